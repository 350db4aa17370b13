/*
 * Converts each image path held by the DCData into a new file in the cache directory, scaled and
 * rotated so it fits a page of mWidth by mHeight. doConvert reads each image's size without
 * decoding pixels, reads its EXIF rotation, computes the fit scale, and then either saves the
 * image as decoded or saves a subsampled, rotated and scaled copy. Files that cannot be read, fail
 * to decode or run out of memory are skipped, so the result can hold fewer paths than the input.
 * convertAsync runs the same conversion on a background thread through an ImageConvertJob.
 */
package com.velralio.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.SparseIntArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ImageConverter extends DocumentConverter
{
    /**
     * Maps EXIF orientation codes to clockwise rotation in degrees; mirrored orientations map to
     * 0, so they are left unrotated, and SparseIntArray.get returns 0 for any code not listed.
     */
    private SparseIntArray mExifRotateAngle = new SparseIntArray() {
        {
            put(ExifInterface.ORIENTATION_UNDEFINED, 0);
            put(ExifInterface.ORIENTATION_NORMAL, 0);
            put(ExifInterface.ORIENTATION_ROTATE_180, 180);
            put(ExifInterface.ORIENTATION_ROTATE_270, 270);
            put(ExifInterface.ORIENTATION_ROTATE_90, 90);
            put(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0);
            put(ExifInterface.ORIENTATION_FLIP_VERTICAL, 0);
            put(ExifInterface.ORIENTATION_TRANSPOSE, 0);
            put(ExifInterface.ORIENTATION_TRANSVERSE, 0);
        }
    };
    /**
     * Field initializers run after the superclass constructor returns, so this reads mDCData as
     * the superclass constructor left it.
     */
    private List<String> mPathList = mDCData.getPathList();

    public ImageConverter(DCData data, int width, int height,
                                 List<SingleExtendedConverter> singleExtendedConverterList,
                                 List<MultiExtendedConverter> multiExtendedConverterList)
    {
        super(data, width, height, singleExtendedConverterList, multiExtendedConverterList);
    }

    public ImageConverter(final DCData data, int width, int height)
    {
        this(data, width, height, null, null);
    }

    @Override
    /* package */ ArrayList<String> doConvert(Bitmap.CompressFormat compressFormat)
    {
        // A null or empty list gives null rather than an empty list; callers must handle both null
        // and a shorter list.
        if (mPathList == null || mPathList.size() == 0)
        {
            return null;
        }
        ArrayList<String> convertedPathList = new ArrayList<>();
        for (String srcPath: mPathList)
        {
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a
                // file that is not a decodable image leaves them at or below 0 and is skipped.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(srcPath, options);
                if (options.outWidth <= 0 || options.outHeight <= 0)
                {
                    // The conversion process of this file is skipped.
                    continue;
                }
                int angle = getExifRotateAngle(srcPath);
                // For a 90 or 270 degree rotation the width and height are swapped, so the fit is
                // computed on the image as it will be shown; a 4000x3000 photo with angle 90 is
                // fitted as 3000 wide and 4000 high.
                int srcHeight = (angle == 0 || angle == 180) ? options.outHeight : options.outWidth;
                int srcWidth = (angle == 0 || angle == 180) ? options.outWidth : options.outHeight;
                float maxScale = calculateScale(srcWidth,
                        srcHeight, mWidth, mHeight); // maximum scale to fit the page
                if (angle == 0 && 1.0f <= maxScale)
                {
                    // if scale >= 1 and angle is 0, using original image data.
                    // if truncation is performed here, the unnecessary remaining margin of paper will occur.
                    Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
                    File convertedFile = saveFile(bitmap, compressFormat, FileUtil.getCacheDirPath(mDCData.getContext()));
                    convertedPathList.add(convertedFile.getPath());
                }
                else
                {
                    options.inJustDecodeBounds = false;
                    // Subsampling shrinks the decoded bitmap to save memory; the scale is then
                    // recomputed against the reduced size so the final matrix still fits the page.
                    options.inSampleSize = calculateInSampleSize(maxScale);
                    if (1 < options.inSampleSize) {
                        maxScale = calculateScale(srcWidth/options.inSampleSize, srcHeight/options.inSampleSize, mWidth, mHeight);
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
                    if (bitmap == null)
                    {
                        // The conversion process of this file is skipped.
                        continue;
                    }
                    Matrix matrix = new Matrix();
                    // The matrix rotates first and then scales uniformly, and Bitmap.createBitmap
                    // sizes its output to the transformed bounds with filtering on.
                    matrix.postRotate(angle);
                    matrix.postScale(maxScale, maxScale);
                    Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    File convertedFile = saveFile(modifiedBitmap, compressFormat, FileUtil.getCacheDirPath(mDCData.getContext()));
                    convertedPathList.add(convertedFile.getPath());
                }
            }
            catch (OutOfMemoryError e)
            {
                // Out-of-memory errors affect only this file; the loop goes on with the next path.
                RMLogger.w("doConvert", "catch OutOfMemoryError", e);
                // The conversion process of this file is skipped.
            }
        }
        return convertedPathList;
    }

    @Override
    public ConvertJob convertAsync(DCListener listener)
    {
        ImageConvertJob job = new ImageConvertJob(listener, this);
        // Each call gets its own single-thread executor; shutdown after submit still lets the
        // queued job run, and the thread ends when it finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        job.setFuture(executor.submit(job));
        executor.shutdown();
        return job;
    }

    private int getExifRotateAngle(final String path)
    {
        int angle = 0;
        try
        {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing orientation tag is read as ORIENTATION_NORMAL, which maps to 0 degrees.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            angle = mExifRotateAngle.get(orientation);
        }
        catch (IOException e)
        {
            RMLogger.w("getExifRotateAngle", "catch IOException", e);
            // If failed to get the Exif information, do not rotate
        }
        return angle;
    }

    /**
     * Declares no run method, so its Runnable behaviour comes entirely from ConvertJob.
     */
    private static class ImageConvertJob extends ConvertJob implements Runnable
    {
        /* package */ ImageConvertJob(DCListener listener, ImageConverter converter)
        {
            super(listener, converter);
        }
    }
}
