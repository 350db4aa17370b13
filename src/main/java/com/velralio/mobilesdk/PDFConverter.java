/*
 * Renders the pages of a PDF from mStartPage to mEndPage (1-based, the whole document by default)
 * into bitmaps and saves each one to the cache directory, returning the list of file paths. Pages
 * whose orientation differs from the first page are rotated, and a page is transformed by
 * calculateScale when that scale is below 1 or the page is rotated. doConvert does this
 * synchronously, and convertAsync hands the converter and listener to a PDFConvertJob on a
 * single-thread executor.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class PDFConverter extends DocumentConverter {

    /**
     * An angle applies only to a page whose orientation differs from the first page: a landscape
     * page in a portrait document turns 270 degrees, and a portrait page in a landscape document
     * turns 90.
     */
    private enum PageOrientation {
        PORTRAIT(90), // Portrait
        LANDSCAPE(270); // Landscape

        private int mRotateAngle;

        PageOrientation(int angle) {
            mRotateAngle = angle;
        }

        public int getRotateAngle() {
            return mRotateAngle;
        }
    }

    private final String mPdfPath;
    private Context mContext;

    PDFConverter(DCData data, int width, int height,
                 List<SingleExtendedConverter> pdfConverters,
                 List<MultiExtendedConverter> hiddenConverters) {
        super(data, width, height, pdfConverters, hiddenConverters);
        mPdfPath = mDCData.getPath(0);
        mContext = mDCData.getContext();
        String pdfPass = mDCData.getPdfPassword();
        // The password is passed on before the page count is read, and only when one was given.
        if (pdfPass != null) {
            ImageFileUtil.setPDFPassword(pdfPass);
        }
        // The default range covers every page, counted from 1.
        mStartPage = 1;
        mEndPage = ImageFileUtil.getPageNum(mPdfPath, mContext);
    }

    @Override
    ArrayList<String> doConvert(Bitmap.CompressFormat format) {

        // A page count of 0 or less, or an empty path, gives null rather than an empty list.
        if ((mStartPage <= 0) || (mEndPage <= 0) || TextUtils.isEmpty(mPdfPath)) {
            return null;
        }

        ArrayList<String> ret = new ArrayList<String>();

        // Converts the range to 0-based indices; pages 1 to 3 become indices 0 to 2.
        int startPage = mStartPage - 1;
        int endPage = mEndPage - 1;
        // Page orientation of the first page
        PageOrientation firstPageOrientation = getPdfPageOrientation(startPage);

        for (int pageNo = startPage; pageNo <= endPage; pageNo++) {
            try {
                Bitmap bitmap = ImageFileUtil.createBitmap(mPdfPath, pageNo, mContext);
                int rotateAngle = 0;
                PageOrientation pageOrientation = getPdfPageOrientation(pageNo);
                if (pageOrientation != firstPageOrientation) {
                    rotateAngle = pageOrientation.getRotateAngle();
                }

                int srcW = bitmap.getWidth();
                int srcH = bitmap.getHeight();
                float scale = calculateScale(srcW, srcH, mWidth, mHeight);

                // Example: with a portrait first page, a landscape page at scale 0.5 is first
                // rotated 270 degrees and then halved, and createBitmap swaps its width and height
                // to fit the rotation.
                if ((rotateAngle != 0) || (1.0f > scale)) {
                    Matrix m = new Matrix();
                    m.postRotate(rotateAngle);
                    m.postScale(scale, scale);
                    ret.add(saveFile(Bitmap.createBitmap(bitmap, 0, 0, srcW, srcH, m, true),
                            format, FileUtil.getCacheDirPath(mDCData.getContext())).getPath());
                } else {
                    ret.add(saveFile(bitmap, format,
                            FileUtil.getCacheDirPath(mDCData.getContext())).getPath());
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory skips only this page, so the list can hold fewer paths
                // than pages while later pages are still tried.
                RMLogger.w("doConvert", "catch OutOfMemoryError", e);
            }
        }
        return ret;
    }

    @Override
    public ConvertJob convertAsync(DCListener listener) {
        PDFConvertJob ret = new PDFConvertJob(listener, this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future future = executor.submit(ret);
        // shutdown() lets the worker thread end after this single job without cancelling it.
        executor.shutdown();
        ret.setFuture(future);
        return ret;
    }

    /**
     * Get the page orientation of the specified PDF page
     * @param pageIndex PDF page number(Page number starts from 0)
     * @return Page orientation
     */
    private PageOrientation getPdfPageOrientation(int pageIndex) {
        PageOrientation pageOrientation = PageOrientation.PORTRAIT; // Default is portraits
        PointF pageSize = ImageFileUtil.getPointF(mPdfPath, pageIndex, mContext);
        // Only a page that is wider than it is tall counts as landscape, so a square page stays
        // portrait.
        if (pageSize.x > pageSize.y) { // width > height
            pageOrientation = PageOrientation.LANDSCAPE;// Landscape
        }
        return pageOrientation;
    }

    private static class PDFConvertJob extends ConvertJob
            implements Runnable {

        PDFConvertJob(DCListener listener, PDFConverter converter) {
            super(listener, converter);
        }
    }
}
