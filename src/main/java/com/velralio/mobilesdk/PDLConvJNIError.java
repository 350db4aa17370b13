package com.velralio.mobilesdk;

/**
 * PDLConvのJNIで発生するエラー。<P>
 */
enum PDLConvJNIError{
	/** PDLConvライブラリ初期化でエラー */
	CREATE_HANDLE(0),
	/** 印刷ジョブ開始でエラー */
	START_JOB(1),
	/** デバイス情報を取得する処理でエラー */
	GET_DEVICE_CAPS(2),
	/** PDFから画像を取り出しビットマップを書き出す処理でエラー */
	PRINT_PAGE_IMAGE(3),
	/** 印刷ジョブが中断された時 */
	ABORT_JOB(4),
	/** ファイルオープンエラー */
	FILE_OPEN(5),
	/** 終了処理でエラー */
	END_JOB(6),
	/** PJL取得時にエラー */
	GET_PJL(7),
	/** StartCommand取得時にエラー */
	GET_START_COMMAND(8),
	/** EndCommand取得時にエラー */
	GET_END_COMMAND(9),

	/** その他のエラー。内部エラー */
	OTHER(10);

	/**
	 * IDs match the ordinals 0–10 but are stored explicitly, so reordering the constants does not
	 * change getValue().
	 */
	private int mErrorId;

	/**
	 * コンストラクタ<P>
	 * @param id エラーID
	 */
	private PDLConvJNIError(int id){
		this.mErrorId = id;
	}

	/**
	 * IDを取得する。<P>
	 * @return ID
	 */
	int getValue(){
		return this.mErrorId;
	}

	/**
	 * IDから、PDLConvJNIErrorを取得する。<P>
	 * @param id ID
	 * @return PDLConvJNIError
	 */
	static PDLConvJNIError getKey(int id) {
	    // This is a linear search over 11 values. An unmatched ID such as -1 or 11 maps to OTHER,
	    // never to null.
	    for (PDLConvJNIError e : values()) {
	        if (id == e.getValue()) {
	            return e;
	        }
	    }
	    return OTHER;
	}
}
