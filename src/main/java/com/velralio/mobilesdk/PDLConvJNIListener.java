/*
 * Receives job events from the PDLConv library: start, each page, end, abort and error.
 */
package com.velralio.mobilesdk;

/**
 * PDLConv ライブラリからのコールバック。引数は出力されたファイルのパス。
 */
interface PDLConvJNIListener {
	void onJobStarted(String data);

	void onPageJobCreated(String data);

	void onJobEnded(String data);

	void onJobAborted(String data);

	void onErrorOccured(int errorCode, String data);
}
