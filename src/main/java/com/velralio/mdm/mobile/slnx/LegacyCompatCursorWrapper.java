/*
 * Wraps a content cursor and appends whichever of the _data and mime_type columns it lacks, after
 * the wrapped cursor's own columns, so the original indices stay valid. The column-name methods
 * answer from the merged name list. getString, getType and isNull serve the appended indices
 * themselves and hand every other index to the wrapped cursor.
 */
package com.velralio.mdm.mobile.slnx;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adds the _data (always null) and mime_type columns that older apps expect from a content
 * cursor, when the wrapped FileProvider cursor lacks them.
 */
public class LegacyCompatCursorWrapper extends CursorWrapper {

	private final String[] columnNames;
	private final int dataIndex;
	private final int mimeTypeIndex;

	public LegacyCompatCursorWrapper(Cursor cursor) {
		super(cursor);
		// Example: wrapped columns [_display_name, _size] become [_display_name, _size, _data,
		// mime_type], giving dataIndex 2 and mimeTypeIndex 3.
		ArrayList<String> names = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		dataIndex = addColumn(names, cursor, MediaStore.MediaColumns.DATA);
		mimeTypeIndex = addColumn(names, cursor, MediaStore.MediaColumns.MIME_TYPE);
		columnNames = names.toArray(new String[names.size()]);
	}

	private static int addColumn(ArrayList<String> names, Cursor cursor, String name) {
		// A column the wrapped cursor already has is not added, and -1 marks it so reads of that
		// column fall through to the wrapped cursor.
		if (cursor.getColumnIndex(name) >= 0)
			return -1;
		names.add(name);
		return names.size() - 1;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String[] getColumnNames() {
		// Returns a copy so callers cannot change the merged name list.
		return columnNames.clone();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public int getColumnIndex(String columnName) {
		return Arrays.asList(columnNames).indexOf(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
		int index = getColumnIndex(columnName);
		if (index < 0)
			throw new IllegalArgumentException("column '" + columnName + "' does not exist");
		return index;
	}

	@Override
	public String getString(int columnIndex) {
		if (columnIndex == dataIndex)
			return null;
		if (columnIndex == mimeTypeIndex) {
			// Derives the type from the display name's last extension: "Scan.PDF" gives "pdf" for
			// the MimeTypeMap lookup, and no display name column or no dot gives null.
			int nameIndex = super.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			String name = nameIndex < 0 ? null : super.getString(nameIndex);
			if (name == null || name.lastIndexOf('.') < 0)
				return null;
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		}
		return super.getString(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		// Appended columns do not exist in the wrapped cursor, so their type follows from whatever
		// value getString produces.
		if (columnIndex == dataIndex || columnIndex == mimeTypeIndex)
			return getString(columnIndex) == null ? Cursor.FIELD_TYPE_NULL : Cursor.FIELD_TYPE_STRING;
		return super.getType(columnIndex);
	}

	@Override
	public boolean isNull(int columnIndex) {
		if (columnIndex == dataIndex || columnIndex == mimeTypeIndex)
			return getString(columnIndex) == null;
		return super.isNull(columnIndex);
	}
}
