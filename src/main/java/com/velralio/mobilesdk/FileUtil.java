/*
 * Static helpers for the file system: creating folders, deleting them recursively, choosing a
 * writable cache or files directory, and mapping a path or name to a FileType. Type detection
 * flows from toFileType to toFileTypeFromFileName to toFileTypeFromExtension, which looks the
 * suffix up in SUFFIX_MAP; that map, filled once when the class loads, is the only shared state.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class FileUtil {

    enum FileType {
        FOLDER, PDF, JPEG, PNG, HEIF, UNKNOWN
    }

    /**
     * Keys are lowercase extensions without the dot; lookups lowercase the input with Locale.ROOT,
     * so "JPG" also maps to JPEG.
     */
    private static final Map<String, FileType> SUFFIX_MAP = new HashMap<String, FileType>() {
        {
            put("pdf", FileType.PDF);
            put("jpg", FileType.JPEG);
            put("jpeg", FileType.JPEG);
            put("png", FileType.PNG);
            // HEIF suffixes are registered only on API level 28 and above; on older devices
            // "photo.heic" maps to UNKNOWN.
            if (Build.VERSION.SDK_INT > 27) {
                put("heic", FileType.HEIF);
                put("heif", FileType.HEIF);
            }
        }
    };

    private FileUtil() {
    }

    /**
     * Returns null for a null or empty path; when nothing exists at the path it is created as a
     * directory along with any missing parents, while an existing regular file is returned as is.
     */
    static File create(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Empties a directory by passing each direct child to delete, which recurses into subfolders,
     * but keeps the directory itself; a regular file or a missing path is left untouched.
     */
    static void deleteExceptTargetFolder(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File folder = new File(path);
        if (folder.isFile()) {
            return;
        }
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                delete(file.getPath());
            }
        }
    }

    static boolean isExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return new File(filePath).exists();
    }

    /**
     * Deletes depth-first because File.delete removes only empty directories; the result of each
     * delete is ignored.
     */
    static void delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File innerFile : files) {
                delete(innerFile.getPath());
            }
        }
        file.delete();
    }

    /**
     * Prefers the external cache directory when it exists and is writable, otherwise the internal
     * one; getFilesDirPath applies the same rule to the files directory.
     */
    static String getCacheDirPath(Context context) {
        File file = context.getExternalCacheDir();
        if (file != null && file.canWrite()) {
            return file.getPath();
        }
        return context.getCacheDir().getPath();
    }

    static String getFilesDirPath(Context context) {
        File file = context.getExternalFilesDir(null);
        if (file != null && file.canWrite()) {
            return file.getPath();
        }
        return context.getFilesDir().getPath();
    }

    static FileType toFileType(final String path) {
        FileType type = FileType.UNKNOWN;
        final File file = new File(path);
        // A path that is neither a directory nor a regular file, including one that does not
        // exist, gives UNKNOWN.
        if (file.isDirectory()) {
            type = FileType.FOLDER;
        } else if (file.isFile()) {
            type = toFileTypeFromFileName(file.getName());
        }
        return type;
    }

    static FileType toFileTypeFromFileName(final String fileName) {
        FileType ret = FileType.UNKNOWN;
        if (fileName == null) {
            return ret;
        }
        // Takes the text after the last dot: "scan.final.PDF" splits into three parts and "PDF"
        // maps to PDF; a name without a dot uses the whole name.
        final String[] split = fileName.split("\\.");
        final String suffix = split[split.length - 1];
        ret = toFileTypeFromExtension(suffix);
        return ret;
    }

    static FileType toFileTypeFromExtension(final String extension) {
        FileType ret = FileType.UNKNOWN;
        if (extension == null) {
            return ret;
        }
        // Unregistered extensions fall through to UNKNOWN.
        final FileType type = SUFFIX_MAP.get(extension.toLowerCase(Locale.ROOT));
        if (type != null) {
            ret = type;
        }
        return ret;
    }
}
