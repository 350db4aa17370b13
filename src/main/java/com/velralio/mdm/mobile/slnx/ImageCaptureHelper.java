/*
 * Resolves a photo Uri to a filesystem path by trying four sources in turn and returning the first
 * that succeeds. The sources are a file in the app's private "photos" directory named after the
 * Uri's last path segment, a media-store image row whose id is the number ending the Uri, the Uri
 * read directly as a file Uri, and the data column returned by the Uri's own content provider.
 * Both media-store lookups close their cursor in a finally block.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCaptureHelper {

	/**
	 * Evaluated once, when the class is initialized, through the resources of the SLNX singleton.
	 */
	public static final String DESCRIPTION = SLNX.getInstance().getResources().getString(R.string.dcim_photo_tag);

	private static final String PHOTOS = "photos";

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ImageCaptureHelper() {

	}

	/**
	 * Gets the file path of the photo with the given Uri, looking in the
	 * internal storage first and then in the media store
	 * 
	 * @param context
	 * @param photoImageUri
	 * @return the path of the associated photo
	 */
	public static String getPhotoPath(Context context, Uri photoImageUri) {

		// The private copy is checked first, so it wins over every other source.
		File filePath = new File(new File(context.getFilesDir(), PHOTOS), photoImageUri.getLastPathSegment());

		File file = new File(filePath.getPath());

		if (file.exists()) {
			return file.getPath();
		} else {

			// Gets an empty string back when the Uri does not end in digits or no image row
			// matches.
			file = new File(getRealPathFromDocumentUri(context, photoImageUri));

			if (file.exists()) {
				return file.getPath();
			}

			file = null;
			String str = photoImageUri.toString();

			try {
				// Non-file Uris, such as content Uris, make the URI or File construction throw.
				// The catch leaves file null, and the code moves on to the provider query.
				file = new File(new URI(str));
			} catch (Exception e) {
				file = null;
			}

			if (file != null && file.exists()) {
				return file.getPath();
			} else {

				return getPath(photoImageUri);
			}
		}
	}

	/**
	 * Asks the Uri's own provider for the DATA column of its first row. It returns null when there
	 * is no cursor or no rows. getColumnIndexOrThrow throws if the column is absent, and the
	 * finally block still closes the cursor.
	 */
	private static String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = SLNX.getInstance().getBaseContext().getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (!cursor.moveToFirst())
				return null;
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	private static String getRealPathFromDocumentUri(Context context, Uri uri) {
		String filePath = "";
		// Takes the trailing digits as the image id. For example, ".../images/media/42" yields
		// "42", which is matched against _ID in the external images table.
		Pattern p = Pattern.compile("(\\d+)$");
		Matcher m = p.matcher(uri.toString());
		if (!m.find()) {
			return filePath;
		}
		String imgId = m.group();

		String[] column = { MediaStore.Images.Media.DATA };
		String sel = MediaStore.Images.Media._ID + "=?";
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { imgId }, null);

		try {
			int columnIndex = cursor.getColumnIndex(column[0]);

			// Leaves the empty default in place when there is no row or the stored path is null.
			if (cursor.moveToFirst() && cursor.getString(columnIndex) != null) {
				filePath = cursor.getString(columnIndex);
			}
		} finally {
			cursor.close();
		}
		return filePath;
	}
}
