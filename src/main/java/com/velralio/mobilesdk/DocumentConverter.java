/*
 * Base for converters that render a document into image files and then run optional
 * post-processing. convert calls the subclass's doConvert and applies every
 * SingleExtendedConverter to each image in turn. It then hands the whole path list to each
 * MultiExtendedConverter, and a null result at any stage is passed straight through. Page range,
 * DPI, target size and temp folder sit in protected fields for subclasses to read, while
 * calculateScale and calculateInSampleSize help them size decoded bitmaps. ConvertJob wraps
 * convert for background use and delivers the outcome on the main thread unless it was cancelled.
 */
package com.velralio.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 文書をJPEG画像に変換するドキュメントコンバーターの抽象クラスです。
 * サブクラスによって変換する文書の種類が変わります。
 */
abstract class DocumentConverter {

    /**
     * Upper bound used by calculateScale, so a computed scale never enlarges the source.
     */
    protected static final int MAX_SCALE = 1;

    protected DCData mDCData;
    protected int mDpi = 200;
    protected int mWidth;
    protected int mHeight;
    protected String mTempFolder;
    protected int mStartPage;
    protected int mEndPage;

    private List<SingleExtendedConverter> mSingleExtendedConverters;
    private List<MultiExtendedConverter> mMultiExtendedConverters;

    /**
     * コンストラクタ
     *
     * @param dcData 変換データ
     * @param width  変換後の画像の幅（px）
     * @param height 変換後の画像の高さ（px）
     * @param singleExtendedConverter 変換エクステンションの処理1（画像1枚に対して実行する処理）
     * @param multiExtendedConverter  変換エクステンションの処理2（画像全体に対して実行する処理）
     */
    public DocumentConverter(DCData dcData, int width, int height,
                             List<SingleExtendedConverter> singleExtendedConverter,
                             List<MultiExtendedConverter> multiExtendedConverter) {
        mDCData = dcData;
        mWidth = width;
        mHeight = height;
        mSingleExtendedConverters = singleExtendedConverter;
        mMultiExtendedConverters = multiExtendedConverter;
    }

    /**
     * 変換するページを指定します。
     * 終了ページが開始ページより前の場合、終了ページは開始ページになります。
     *
     * @param start 開始ページ
     * @param end   終了ページ
     */
    public void setConvertPages(int start, int end) {
        // Zero or negative values are ignored and keep the previous range. Example: (3, 1) stores
        // start 3 and end 3, giving one page.
        if (start <= 0 || end <= 0) {
            return;
        }

        mStartPage = start;
        mEndPage = end >= mStartPage ? end : mStartPage;
    }

    /**
     * 一時ファイルの出力フォルダを指定します。
     *
     * @param tempFolder 一時ファイルの出力フォルダ
     */
    public void setTempFolder(String tempFolder) {
        // The folder is created through FileUtil before it is remembered; deleteTempFolder removes
        // it again.
        FileUtil.create(tempFolder);
        mTempFolder = tempFolder;
    }

    /**
     * 出力画像のDPI値を指定します。
     * デフォルト値は200dpiです。
     *
     * @param dpi 出力画像のDPI値
     */
    public void setDpi(int dpi) {
        mDpi = dpi;
    }

    /**
     * 文書をJPEG画像変換すると同期処理で返します。
     *
     * @return 変換後の画像ファイルのパス
     */
    public ArrayList<String> convert() {
        return convert(Bitmap.CompressFormat.JPEG);
    }

    /**
     * Order matters: single converters see each rendered page on its own, then the multi
     * converters see the list the single step produced.
     */
    ArrayList<String> convert(Bitmap.CompressFormat compressFormat) {
        return convertMultiExtended(
                convertSingleExtended(
                        doConvert(compressFormat), compressFormat));
    }

    abstract ArrayList<String> doConvert(Bitmap.CompressFormat compressFormat);

    /**
     * 文書をJPEG画像変換すると非同期処理で返します。
     *
     * @param listener 変換処理のリスナー
     * @return 変換処理の非同期タスク
     */
    public abstract ConvertJob convertAsync(DCListener listener);

    private ArrayList<String> convertSingleExtended(
            ArrayList<String> paths, Bitmap.CompressFormat compressFormat) {
        if (paths == null) {
            return null;
        }
        if (mSingleExtendedConverters == null || mSingleExtendedConverters.size() == 0) {
            return paths;
        }

        // Each page is decoded to a Bitmap, passed through the single converters in list order
        // together with the source path at the same index, and written to the app cache directory
        // rather than mTempFolder; output order matches input order.
        ArrayList<String> returnImagesPaths = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            Bitmap bitmap = BitmapFactory.decodeFile(paths.get(i));
            for (SingleExtendedConverter ex : mSingleExtendedConverters) {
                bitmap = ex.convert(bitmap, getOriginalPath(i));
            }
            File returnedOutFilePath = saveFile(bitmap, compressFormat,
                    FileUtil.getCacheDirPath(mDCData.getContext()));
            returnImagesPaths.add(returnedOutFilePath.getPath());
        }
        return returnImagesPaths;
    }

    private ArrayList<String> convertMultiExtended(ArrayList<String> paths) {
        if (paths == null) {
            return null;
        }

        if (mMultiExtendedConverters == null || mMultiExtendedConverters.size() == 0) {
            return paths;
        }

        // Each converter receives the previous converter's output list along with the target width
        // and height.
        for (MultiExtendedConverter ex : mMultiExtendedConverters) {
            paths = ex.convert(paths, mWidth, mHeight);
        }
        return paths;
    }

    /**
     * Maps an output index to the entry at the same position in the source path list, or null when
     * that list is missing or shorter.
     */
    private String getOriginalPath(int index) {
        List<String> originalPaths = mDCData.getPathList();
        if (originalPaths == null) {
            return null;
        }
        if (originalPaths.size() <= index) {
            // インデックス外の場合は null を返す
            return null;
        }
        return originalPaths.get(index);
    }

    public void deleteTempFolder() {
        FileUtil.delete(mTempFolder);
    }

    /**
     * 変換するページ数を取得する。
     * setConvertPagesでの指定が反映されます
     *
     * @return 変換するファイルのページ数
     */
    public int getTargetPageNum() {
        // Inclusive count, e.g. pages 2 to 5 give 4. Before a valid setConvertPages call both
        // fields are 0, which gives 1.
        return mEndPage - mStartPage + 1;
    }

    /**
     * 画像を指定したサイズにリサイズするため、元画像のサイズの倍率を算出します。
     * 倍率は最大で {@link #MAX_SCALE} です。
     *
     * @param inWidth   元画像の幅
     * @param inHeight  元画像の高さ
     * @param width     リサイズ後の幅
     * @param height    リサイズ後の高さ
     * @return リサイズするときの元画像のサイズの倍率
     */
    protected float calculateScale(int inWidth, int inHeight, int width, int height) {
        // Takes the smaller of the two ratios so the image fits both bounds, then caps it at
        // MAX_SCALE. Example: 4000x3000 into 1000x1000 gives 0.25 and 0.333, so 0.25; 500x400 into
        // 1000x1000 gives 2 and 2.5, capped to 1.
        float wScale = 1.f;
        float hScale = 1.f;

        wScale = (float) width / inWidth;
        hScale = (float) height / inHeight;

        wScale = Math.min(hScale, wScale);

        // Written as a negation so that a NaN ratio also falls back to MAX_SCALE.
        if (!(MAX_SCALE > wScale)) {
            wScale = MAX_SCALE;
        }

        return wScale;
    }

    /**
     * 指定したスケールでリサイズするため、inSampleSizeを算出します。
     *
     * @param scale リサイズするときのスケール
     * @return inSampleSize
     */
    protected int calculateInSampleSize(float scale) {
        // Keeps doubling while scale stays strictly below 1/2^i and returns the last power of two
        // that passed. Example: 0.3 passes i=0 (1) and i=1 (0.5) but fails i=2 (0.25), giving 2;
        // any scale of 1 or more gives 1.
        int inSampleSize = 1;

        for(int i = 0; true; i++) {
            if(scale < (1.0 / Math.pow(2.0, 1.0 * i))) {
                inSampleSize = (int)Math.pow(2.0, 1.0 * i);
            } else {
                break;
            }
        }

        return inSampleSize;
    }

    protected File saveFile(Bitmap bitmap, Bitmap.CompressFormat compressFormat, String dir) {
        return DCUtil.saveFile(bitmap, compressFormat, dir);
    }

    public interface DCListener {
        void complete(ArrayList<String> filePaths);

        void error();
    }

    /**
     * 文書をJPEG画像に変換する非同期タスクの抽象クラス。
     */
    public static abstract class ConvertJob implements Runnable {
        protected DCListener mListener;
        protected Handler mHandler;
        private DocumentConverter mConverter;
        /**
         * Read and written only inside synchronized methods, so a cancel on one thread and the
         * result check on the main thread see the same value.
         */
        private boolean mIsCancelled = false;
        private Future mFuture;

        ConvertJob(DCListener listener, DocumentConverter converter) {
            mListener = listener;
            mConverter = converter;
            mHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * 文書をJPEG画像に変換する処理をキャンセルします。
         *
         */
        public synchronized void cancel() {
            mIsCancelled = true;
            // The running task is interrupted only if setFuture was given the Future from
            // submitting this job; without it, cancelling just suppresses the callback.
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }

        @Override
        public void run() {
            // Converts to JPEG through the synchronous path on the current thread; the cancelled
            // flag is checked only after convert returns.
            final ArrayList<String> pathList = mConverter.convert();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A cancel that lands before this posted runnable runs suppresses both
                    // callbacks; a null path list from any stage is reported as error.
                    if (isCancelled() || mListener == null) {
                        return;
                    }

                    if (pathList == null) {
                        mListener.error();
                    } else {
                        mListener.complete(pathList);
                    }
                }
            });
        }

        synchronized boolean isCancelled() {
            return mIsCancelled;
        }

        void setFuture(Future future) {
            mFuture = future;
        }
    }
}
