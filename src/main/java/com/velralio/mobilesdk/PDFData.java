/*
 * Reads a PDF through PdfiumCore so its pages can be counted, measured and rendered into ARGB_8888
 * bitmaps, and its print permission can be checked. openFile opens a read-only descriptor and
 * calls setup, which builds the core at 144 dpi and sets mIsCompleteSetup. It then loads the
 * document; a PdfPasswordException sets mNeedPassword instead. authenticatePassword can then retry
 * with a password, reusing that descriptor and core. The query and render methods act only after
 * setup, and onDestroy releases the descriptor and document.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

/**
 * PDFファイル読込管理クラス。
 */
class PDFData {

	private PdfiumCore mPdfiumCore = null;
	private PdfDocument mPdfDocument = null;

	/**
	 * Opened once and reused by both openFile and authenticatePassword, so the file is not
	 * reopened on a password retry.
	 */
	private ParcelFileDescriptor mFileDescriptor;
	private boolean mNeedPassword = false;
	private Context mContext = null;
	/**
	 * Set by setup; the query, render and authenticate methods act only when it is true.
	 */
	private boolean mIsCompleteSetup = false;

	/**
	 * コンストラクタ。
	 *
	 * @param context コンテキスト
	 */
	PDFData(final Context context){
		this.mContext = context;

		return;
	}

	/**
	 * pdfiumCore初期化。
	 */
	void setup(){
		mPdfiumCore = new PdfiumCore(mContext);
		//144dpi。A4で約1190x1684[pixel]
		mPdfiumCore.setDpi(144);
		mIsCompleteSetup = true;

		return;
	}

	/**
	 * ページ数取得
	 *
	 * @return ページ数
	 */
	int countPages(){
		// -1 is returned when setup has not run.
		int ret = -1;

		if(mIsCompleteSetup == true) {
			ret = mPdfiumCore.getPageCount(mPdfDocument);
		}

		return ret;
	}

	/**
	 * ページ描写。
	 *
	 * @param pageIndex		ページID
	 * @param bitmapWidth	ビットマップの幅
	 * @param bitmapHeight	ビットマップの高さ
	 * @param startX		描写範囲の開始位置。X
	 * @param startY		描写範囲の開始位置。Y
	 * @param drawSizeX		描写範囲の幅
	 * @param drawSizeY		描写範囲の高さ
	 * @return 出力するページのビットマップ
	 */
	Bitmap drawPage(final int pageIndex, final int bitmapWidth, final int bitmapHeight,
					final int startX, final int startY, final int drawSizeX, final int drawSizeY ){

		// Allocated before the setup check, so without setup a blank bitmap of the requested size
		// is returned.
		Bitmap  bitmap =  Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

		if(mIsCompleteSetup == true) {
			// The page is opened first so that renderPageBitmap can draw the region starting at
			// (startX, startY) with size drawSizeX by drawSizeY.
			mPdfiumCore.openPage(mPdfDocument, pageIndex);							//ページを開く
			mPdfiumCore.renderPageBitmap(mPdfDocument, bitmap, pageIndex,
										startX, startY, drawSizeX, drawSizeY );
		}

		return bitmap;
	}

	/**
	 * ページサイズ取得
	 *
	 * @param  pageIndex ページID
	 * @return PointF ページサイズ
	 */
	PointF getPageSize(final int pageIndex){
		// Stays (0, 0) when setup has not run.
		PointF pointF = new PointF();

		if(mIsCompleteSetup == true) {
			mPdfiumCore.openPage(mPdfDocument, pageIndex);	//ページを開く

			pointF.set(mPdfiumCore.getPageWidth(mPdfDocument, pageIndex), mPdfiumCore.getPageHeight(mPdfDocument, pageIndex));
		}

		return pointF;
	}

	/**
	 * 後処理。
	 * PDFファイルを閉じる。
	 * PDFiumCore を破棄する。
	 */
	void onDestroy(){
		// The descriptor is closed even when no document was loaded, for example after a password
		// failure.
		if (mFileDescriptor != null) {
			try {
				mFileDescriptor.close();
			} catch (IOException e) {
				RMLogger.w("onDestroy", "catch IOException", e);
			}
		}

		if(mIsCompleteSetup == true) {
			if(mPdfDocument != null) {
				mPdfiumCore.closeDocument(mPdfDocument);
				mPdfiumCore = null;

			}
		}

		return;
	}

	/**
	 * PDFファイルを開く処理。
	 *
	 * @param filePath ファイルパス
	 * @return true:正常終了。false:異常終了.
	 */
	boolean openFile(final String filePath){

		boolean result = false;

		try {
			// When a descriptor is already open, filePath is ignored and the existing one is
			// reused.
			if( mFileDescriptor == null ){
				final File file = new File( filePath );
				mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}

			try {
				// Runs on every call, so each openFile builds a new PdfiumCore.
				setup();		// Create the library

				mPdfDocument = mPdfiumCore.newDocument( mFileDescriptor );	//ドキュメント取得
				result = true;
			}catch (PdfPasswordException e) {
				RMLogger.w("openFile", "catch PdfPasswordException", e);
				// result stays false; callers check isNeedPassword to choose authenticatePassword.
				mNeedPassword = true;
			}

		} catch (IOException e) {
			// This catch covers descriptor open failures; mNeedPassword is left unchanged.
			RMLogger.w("openFile", "catch IOException", e);
		}

		return result;
	}

	/**
	 * 暗号化PDFファイルかチェックする。
	 *
	 * @return true:暗号化PDFファイルである。false:暗号化PDFファイルでない。
	 */
	boolean isNeedPassword(){
		return mNeedPassword;
	}

	/**
	 * 暗号化PDFファイルのパスワードを認証する。
	 *
	 * @param jobPassword ジョブパスワード
	 * @param filePath ファイルパス
	 * @return true:成功。false:失敗。
	 */
	boolean authenticatePassword(final String jobPassword, final String filePath){

		boolean result = false;

		try {
			if( mFileDescriptor == null ){
				final File file = new File( filePath );
				mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}

			// Needs a core from an earlier openFile; without one, this returns false.
			if (mIsCompleteSetup == true) {			//setup()済みかチェック
				try {
					mPdfDocument = mPdfiumCore.newDocument( mFileDescriptor, jobPassword );	//ドキュメントの取得
					result = true;

				}catch (PdfPasswordException e) {
					// On a wrong password, result stays false and mNeedPassword keeps its value.
					RMLogger.w("authenticatePassword", "catch PdfPasswordException", e);
				}
			}
		} catch (IOException e) {
			RMLogger.w("authenticatePassword", "catch IOException", e);
		}

		return result;
	}

	/**
	 * 印刷許可状態を取得する。
	 *
	 * @return true:印刷許可。false:印刷禁止。
	 */
	boolean isPrintable(){
		boolean ret = false;

		// Gives false when no document has loaded, such as before a successful authentication.
		if(mIsCompleteSetup == true && mPdfDocument != null) {
			ret = mPdfiumCore.getDocumentPermissions( mPdfDocument ).allowPrint();
		}

		return ret;
	}
}
