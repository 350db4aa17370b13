/*
 * Static helpers that each open a PDF at a path with a fresh PDFData, answer one query about it
 * such as a page's size or rendering, and release it with onDestroy. Password-protected files go
 * through the private authenticatePassword, or an inline check, before the query. The only shared
 * state is the static mPassword, set by setPassword. It must be set before calls on a protected
 * file and applies to every file opened afterwards. Exceptions and Errors thrown during a query
 * are logged, and the method returns its default value instead.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * PDFファイルの処理ユーティリティです。
 * 
 */
class PdfFileUtil {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private PdfFileUtil() {}
	
    /**
     * 指定されたファイルのビットマップを生成します。
     * 
     * @param filePath
     * @return
     */
    static Bitmap createBitmap(String filePath, int pageNo, Context context) {
        PDFData pdf = new PDFData(context);
        Bitmap bitmap = null;
        try {
            pdf.openFile(filePath);
            // A protected file is rendered only when mPassword authenticates; otherwise the
            // PDFData is released and null is returned.
            if (!authenticatePassword(pdf, filePath)) {
                pdf.onDestroy();
                return bitmap;
            }
            // ページ情報取得
            PointF pointF = pdf.getPageSize(pageNo);
            // Multiplying by 1.0f keeps the size, and the int cast truncates: a page of 612.7 by
            // 792.0 gives a 612 by 792 bitmap.
            int width = (int) (pointF.x * 1.0f);
            int height = (int) (pointF.y * 1.0f);
            bitmap = pdf.drawPage(pageNo, width, height, 0, 0, width, height);
        }
        catch (Exception e) {
            RMLogger.w("createBitmap", "catch Exception", e);
        }
        catch (Error e) {
            RMLogger.w("createBitmap", "catch Error", e);
        }
        // Reached after success or after a caught throwable, so the PDFData is released on both
        // paths; the early return above releases it itself.
        pdf.onDestroy();
        return bitmap;
    }

    /**
     * PDFのページ数を取得する
     * 
     * @param filePath PDFのファイルパス
     * @param context 呼び出し先のコンテキスト
     * @return PDFのページ数
     */
    static int getPageNum(String filePath, Context context) {
        PDFData pdf = new PDFData(context);
        // 1, not 0, is returned when authentication fails or the query throws.
        int pageNum = 1;
        try {
            pdf.openFile(filePath);
            if (!authenticatePassword(pdf, filePath)) {
                pdf.onDestroy();
                return pageNum;
            }
            pageNum = pdf.countPages();
        }
        catch (Exception e) {
            RMLogger.w("getPageNum", "catch Exception", e);
        }
        catch (Error e) {
            RMLogger.w("getPageNum", "catch Error", e);
        }
        pdf.onDestroy();
        return pageNum;
    }

    /**
     * PDFファイルのPointFを返却する
     * 
     * @param filePath PDFのファイルパス
     * @param context 呼び出し元のコンテキスト
     * @return ファイルのPointF
     */
    static PointF getPointF(String filePath, int pageNo, Context context) {
        // A new PointF is 0,0, which is what callers get when authentication fails or an error is
        // caught.
        PointF pdfPageInfo = new PointF();
        PDFData pdf = new PDFData(context);
        try {
            pdf.openFile(filePath);
            if (!authenticatePassword(pdf, filePath)) {
                pdf.onDestroy();
                return pdfPageInfo;
            }
            pdfPageInfo = pdf.getPageSize(pageNo);
        }
        catch (Exception e) {
            RMLogger.w("getPointF", "catch Exception", e);
        }
        catch (Error e) {
            RMLogger.w("getPointF", "catch Error", e);
        }
        pdf.onDestroy();
        return pdfPageInfo;
    }

    /**
     * このPDFがパスワード認証が必要かどうかを取得する。
     * 
     * @param filePath
     *            ファイルパス
     * @return パスワード認証が必要な場合はtrue、必要でない場合はfalse。
     */
    static boolean isNeedPassword(String filePath, Context context) {
        PDFData pdf = new PDFData(context);
        boolean isNeed = false;
        try {
            pdf.openFile(filePath);
            // Only checks whether a password is needed; no authentication is attempted.
            isNeed = pdf.isNeedPassword();
        }
        catch (Exception e) {
            RMLogger.w("isNeedPassword", "catch Exception", e);
        }
        catch (Error e) {
            RMLogger.w("isNeedPassword", "catch Error", e);
        }
        pdf.onDestroy();
        return isNeed;
    }

    /**
     * このPDFのパスワード認証が成功するかを取得します。
     * 
     * @param filePath
     *            ファイルパス
     * @return パスワード認証が成功する場合はtrue、認証に失敗した場合はfalse。
     */
    static boolean authenticatePassword(String filePath, Context context) {
        PDFData pdf = new PDFData(context);
        boolean isAuth = false;
        try {
            pdf.openFile(filePath);
            // Unlike the private overload, this returns false for a file that needs no password,
            // and also false when no password is set.
            if (pdf.isNeedPassword() && mPassword != null) {
                isAuth = pdf.authenticatePassword(mPassword, filePath);
            }
        }
        catch (Exception e) {
            RMLogger.w("authenticatePassword", "catch Exception", e);
        }
        catch (Error e) {
            RMLogger.w("authenticatePassword", "catch Error", e);
        }

        pdf.onDestroy();
        return isAuth;
    }

    /**
     * PDFの認証に使うパスワードを設定する。
     * 
     * @param password
     */
    static void setPassword(String password) {
        mPassword = password;
    }

    /**
     * このPDFの印刷可否判定を行う。
     * 
     * @param context
     * @param filePath
     * @return
     */
    static boolean isPrintable(String filePath, Context context) {
        PDFData pdf = new PDFData(context);
        boolean isPrintable = false;
        try {
            pdf.openFile(filePath);
            if (pdf.isNeedPassword() && mPassword != null) {
                // The authentication result is ignored, and isPrintable is asked either way.
                pdf.authenticatePassword(mPassword, filePath);
            }
            isPrintable = pdf.isPrintable();
        }
        catch (Exception e) {
            RMLogger.w("isPrintable", "catch Exception", e);
        }
        catch (Error e) {
            RMLogger.w("isPrintable", "catch Error", e);
        }
        pdf.onDestroy();
        return isPrintable;
    }

    /**
     * Static, so one password is shared by all callers and all files until setPassword changes it.
     */
    private static String mPassword;

    /**
     * A file that needs no password passes; one that needs one fails outright when no password has
     * been set.
     */
    private static boolean authenticatePassword(PDFData pdf, String filePath) {
        if (!pdf.isNeedPassword()) {
            return true;
        }
        if (mPassword == null) {
            return false;
        }
        else {
            return pdf.authenticatePassword(mPassword, filePath);
        }
    }
}
