package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.Locale;

/**
 * Pdf file's information
 */
class ImageFileUtil {
    /**
     * File format
     */
    enum FileFormat {
        /**
         * JPEG
         */
        JPEG,
        /**
         * PDF
         */
        PDF,
        /**
         * Tiff
         */
        TIFF,
        /**
         * PNG
         */
        PNG,
        /**
         * Unknown
         */
        UNKNOWN,
        /**
         * HEIF
         */
        HEIF
    }

    /**
     * Create bitmap from the page of specified file
     *
     * @param path   file path
     * @param index  page number
     * @param context context
     * @return bitmap data (If undefined format, return null)
     */
    static Bitmap createBitmap(final String path, int index, Context context) {
        if (path == null) {
            return null;
        }
        // return value for undefined format
        Bitmap bitmap = null;
        // Only PDF produces a bitmap. Every other format, including the image formats, returns
        // null.
        FileFormat fileFormat = getFileFormatFromPath(path);
        if (fileFormat == FileFormat.PDF) {
            bitmap = PdfFileUtil.createBitmap(path, index, context);
        }
        return bitmap;
    }

    /**
     * Retrieve file format
     *
     * @param path file path
     * @return file format
     */
    static FileFormat getFileFormatFromPath(final String path) {
        FileFormat fileFormat;
        // A null path throws inside the try and is classified UNKNOWN.
        try {
            // Locale.ROOT keeps the case folding independent of the device language. This matters
            // for locales such as Turkish, where "i" would not uppercase to "I".
            if (path.toUpperCase(Locale.ROOT).endsWith(".PDF")) {
                fileFormat = FileFormat.PDF;
            } else if (path.toUpperCase(Locale.ROOT).endsWith(".TIF")
                    || path.toUpperCase(Locale.ROOT).endsWith(".TIFF")) {
                fileFormat = FileFormat.TIFF;
            } else if (path.toUpperCase(Locale.ROOT).endsWith(".JPG")
                    || path.toUpperCase(Locale.ROOT).endsWith(".JPEG")) {
                fileFormat = FileFormat.JPEG;
            } else if (path.toUpperCase(Locale.ROOT).endsWith(".PNG")) {
                fileFormat = FileFormat.PNG;
            } else if (path.toUpperCase(Locale.ROOT).endsWith(".HEIF")
                    || path.toUpperCase(Locale.ROOT).endsWith(".HEIC")) {
                fileFormat = FileFormat.HEIF;
            } else {
                fileFormat = FileFormat.UNKNOWN;
            }
        } catch (Exception e) {
            RMLogger.w("getFileFormatFromPath", "catch Exception", e);
            fileFormat = FileFormat.UNKNOWN;
        }
        return fileFormat;
    }

    /**
     * Retrieve file page number
     *
     * @param path    file path
     * @param context context
     * @return page number (1 for non pdf or on failure)
     */
    static int getPageNum(final String path, Context context) {
        // Return value for non pdf
        int length = 1;
        try {
            // A null path or a failure inside PdfFileUtil is logged and yields 1, the same as for
            // a single-page file.
            if (path.toUpperCase(Locale.ROOT).endsWith(".PDF")) {
                length = PdfFileUtil.getPageNum(path, context);
            }
        } catch (Exception e) {
            RMLogger.w("getPageNum", "catch Exception", e);
        }
        return length;
    }


    /**
     * Retrieve file's page width x height
     *
     * @param path                      file path
     * @param index                     page
     * @param context                   context
     * @return width x height, 0f x 0f (Non pdf or failed)
     */
    static PointF getPointF(final String path, int index, Context context) {
        // For non pdf
        PointF pointF = new PointF();
        try {
            if (path.toUpperCase(Locale.ROOT).endsWith(".PDF")) {
                // On a null path or a failure, the result is a 0 x 0 PointF, the same as for
                // non-PDF files.
                pointF = PdfFileUtil.getPointF(path, index, context);
            }
        } catch (Exception e) {
            RMLogger.w("getPointF", "catch Exception", e);
        }
        return pointF;
    }

    /**
     * Check whether password is need or no
     * @param path file path
     * @param context context
     * @return if password is need in return true
     */
    public static boolean isNeedPassword(final String path, Context context) {
        // Checked at pdf file
        if (getFileFormatFromPath(path) == FileFormat.PDF) {
            // A null path is classified UNKNOWN, so it falls through to false.
            return PdfFileUtil.isNeedPassword(path, context);
        }
        return false;
    }

    /**
     * Password authentication
     *
     * @param path     file path
     * @param context  context
     * @return true: Authentication success or not pdf false: Authentication failure
     */
    public static boolean authenticatePassword(final String path, Context context) {
        // Checked at pdf file
        if (getFileFormatFromPath(path) == FileFormat.PDF) {
            return PdfFileUtil.authenticatePassword(path, context);
        }
        // Non-PDF files count as authenticated.
        return true;
    }

    /**
     * Set password
     * @param password pdf's password
     */
    public static void setPDFPassword(String password) {
        // Set password
        PdfFileUtil.setPassword(password);
    }

    /**
     * Check whether can be print or no
     *
     * @param path     file path
     * @param context  context
     * @return true: Allowed to print or not pdf file false: Not allowed
     */
    static boolean isPrintable(final String path, Context context) {
        // Checked at pdf file
        if (getFileFormatFromPath(path) == FileFormat.PDF) {
            // Only a PDF can be reported as not printable.
            return PdfFileUtil.isPrintable(path, context);
        }
        // Not pdf file
        return true;
    }
}
