/*
 * Serves files like FileProvider, except that every cursor returned by a query is wrapped in a
 * LegacyCompatCursorWrapper.
 */
package com.velralio.mdm.mobile.slnx;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

/**
 * FileProvider whose query results are wrapped in a LegacyCompatCursorWrapper
 *
 */
public class LegacyCompatFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Passes the query through unchanged and wraps only the resulting cursor.
        return new LegacyCompatCursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder));
    }
}
