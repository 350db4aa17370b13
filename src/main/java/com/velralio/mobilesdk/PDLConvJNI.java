package com.velralio.mobilesdk;

import android.graphics.Bitmap;

/**
 * PDL変換JNIラッパー。
 */
final class PDLConvJNI {
	//ライブラリロード処理
	static {
		// A load failure is logged, not thrown, so the class still initialises. The first native
		// call then throws UnsatisfiedLinkError.
		try {
            System.loadLibrary("pdlconvjni");
        } catch (final Throwable e) {
            // Throwable is caught because a missing or incompatible library surfaces as
            // UnsatisfiedLinkError, which is an Error, not an Exception.
            RMLogger.w("PDLConvJNI", "catch Throwable", e);
        }
	}

	/**
	 * コンストラクタ。
	 */
	private PDLConvJNI() {
		// 処理なし
	}

	/**
	 * PDLConv ライブラリ初期化。<br>
	 * ライブラリの使用を開始する前に必ず呼び出してください。<br>
	 *
	 * @param tempFolderPath TempFolderパス
	 * @param fontFolderPath FontFolderパス
	 *
	 * @return 0＝成功／それ以外＝エラーコード
	 */
	static native int initializeLib(final String tempFolderPath, final String fontFolderPath);

	/**
	 * PDLConv ライブラリコールバック登録。<br>
	 *
	 * @param pdlConvJNIListerner PDLConvJNIListener
	 *
	 * @return 0＝成功／それ以外＝エラーコード
	 */
	static native int setCallback(final PDLConvJNIListener pdlConvJNIListerner);

	/**
	 * PDLConv ライブラリ終了処理。<br>
	 * ライブラリの使用を終了する場合に必ず呼び出してください。<br>
	 */
	static native void finalizeLib();

	/**
	 * 印刷ジョブ開始。
	 */
	static native void startJob(final int pdlConvType, final byte[] userId, final byte[] userName, final byte[] paswrd, final int jobType,
            final long jobNo, final byte[] jobName, final byte[] hostName, final int copies, final byte[] mediaType, final byte[] tray,
            final int duplex, final int binding, final int nup, final int nupPageOrder, final int color, final int paperSize,
            final int orientation, final int staple, final int colorProfile, final int dither, final int imageFormat, final int imageBanding, final int bitmapFormat,
            final int alignFormat, final int authentication, final byte[] printPages,
            final byte[] userCode, final byte[] userCodeOEM, final int userCodeType, final byte[] charsetName, final int fitToPageSize, final byte[] hostCharset,
            final int pdfPasswordType, final int sDAProductID, final int colorProfileType, final byte[] jobPassword, final byte[] printInfo,
            final int jobPageCnt, final String paperSideTypeStartCmd, final String paperSideTypeEndCmd);

	/**
	 * 印刷ジョブ終了。
	 */
	static native void endJob();

	/**
	 * 印刷ジョブ中断。
	 */
	static native void abortJob();

	/**
	 * ページイメージ送信（JPEG ライブラリを使用）。
	 *
	 * @param pagePDFData PDFファイルの内容を格納したバイト配列
	 * @param width       取得したイメージの横幅
	 * @param height      取得したイメージの縦幅
	 * @param pdfDpi      PDFファイル自身の解像度
	 * @param renderDpi   イメージを取得したい解像度
	 * @param imageFormat イメージフォーマット
	 */
	static native void createPageImageForLibJpeg(final int index, final int width, final int height, final int posX, final int posY,
			final int renderScale, final byte[] pagePDFData, final int pdfDpi, final int renderDpi, final String imageFilePath,
            final int imageFormat);

	/**
	 * ページイメージ送信（Bmpのみ対応）。
	 *
	 * @param pagePDFData PDFファイルの内容を格納したバイト配列
	 * @param width       取得したイメージの横幅
	 * @param height      取得したイメージの縦幅
	 * @param pdfDpi      PDFファイル自身の解像度
	 * @param renderDpi   イメージを取得したい解像度
	 * @param bitmap      ビットマップ
	 * @param bitmapType  ビットマップタイプ
	 */

	static native void createPageImageForBmp(final int index, final int width, final int height, final int posX, final int posY,
			final int renderScale, final byte[] pagePDFData, final int pdfDpi, final int renderDpi, final Bitmap bitmap,
            final int bitmapType);

	/** PJLコマンド取得. */
	static native byte[] getPJL(final int id, final long val1, final byte[] val2);

	/** StartCommand取得. */
	static native String getStartCommand();

	/** EndCommand取得. */
	static native String getEndCommand();

	/**
	 * パスワードを暗号化する。
	 */
	static native String encryptPassword(final String password, final String salt, final String banner);

}
