/*
 * Writes a Bitmap or raw bytes to a new file under a parent directory, named by a random UUID.
 * IOExceptions are logged and swallowed, and the File is returned whether or not the write
 * succeeded, so the file may be absent or incomplete.
 */
package com.velralio.mobilesdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 本モジュール内でのUtilクラス.
 */
final class DCUtil {
    /**
     * Returns null only for a null bitmap. PNG is written as PNG, while JPEG and every other
     * format are rewritten as JPEG at quality 100 with a .jpg suffix, so WEBP input also gives a
     * .jpg file.
     */
    static File saveFile(Bitmap bmp, Bitmap.CompressFormat format, String parent) {
        if (bmp == null) {
            return null;
        }
        String suffix;
        switch (format) {
        case PNG:
            suffix = ".png";
            break;
        case JPEG:
        default:
            format = Bitmap.CompressFormat.JPEG;
            suffix = ".jpg";
        }

        FileOutputStream os = null;

        File temp = null;
        try {
            // The random UUID name stops repeated saves into the same directory from overwriting
            // each other.
            temp = new File(parent, UUID.randomUUID().toString() + suffix);

            os = new FileOutputStream(temp);
            bmp.compress(format, 100, os);
        } catch (IOException e) {
            RMLogger.w("saveFile", "catch IOException", e);
        } finally {
            // Closing in finally releases the stream even when compress throws.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    RMLogger.w("saveFile", "catch IOException", e);
                }
            }
        }
        return temp;
    }



    /**
     * The suffix is joined after a dot, so it is passed without one: "pdf" gives a name ending in
     * ".pdf".
     */
    static File saveFile(byte[] data, String parent, String sufix) {
        FileOutputStream os = null;
        File temp = null;

        try {
            temp = new File(parent, UUID.randomUUID().toString() + "." + sufix);

            os = new FileOutputStream(temp);
            os.write(data);

        } catch (IOException e) {
            RMLogger.w("saveFile", "catch IOException", e);

        } finally {
            // As with the bitmap variant, the stream is closed even if write fails.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    RMLogger.w("saveFile", "catch IOException", e);
                }
            }
        }
        return temp;
    }
    private DCUtil() {
    }
}
