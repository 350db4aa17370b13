package com.velralio.mobilesdk;

/**
 * <pre>
 * PDL変換ヘッダ定義クラス。
 * </pre>
 *
 */
@SuppressWarnings("PMD.FieldDeclarationsShouldBeAtStartOfClass")
final class PDLConvHeader {

	/** 最大PJLコマンド長. */
	static final int MAX_PJL_LENGTH = 256;

	/**
	 * コンストラクタ。
	 */
	private PDLConvHeader() {
		// 処理なし
	}

	/**
	 * <pre>
	 * PJL IDタイプ.
	 * </pre>
	 *
	 */
	enum E_PJL_ID implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** PJLID:色. */
		ePJL_COLOR(0),
		/** PJLID:部数. */
		ePJL_COPIES(1),
		/** PJLID:数量. */
		ePJL_QTY(2),
		/** PJLID:両面. */
		ePJL_DUPLEX(3),
		/** PJLID:閉じ位置. */
		ePJL_BINDING(4),
		/** PJLID:Nアップ. */
		ePJL_NUP(5),
		/** PJLID:Nアップ用ページ順. */
		ePJL_NUPPAGEORDER(6),
		/** PJLID:メディア種類. */
		ePJL_MEDIATYPE(7),
		/** PJLID:用紙トレイ. */
		ePJL_TRAY(8),
		/** PJLID:ジョブタイプ. */
		ePJL_JOBTYPE(9),
		/** PJLID:ジョブパスワード2. */
		ePJL_JOBPASSWORD2(10),
		/** PJLID:ユーザID. */
		ePJL_USERID(11),
		/** PJLID:認証ユーザID. */
		ePJL_AUTHENTICATIONUSERNAME(12),
		/** PJLID:認証パスワード. */
		ePJL_AUTHENTICATIONPASSWORD(13),
		/** PJLID:印刷ページ. */
		ePJL_PRINTPAGES(14),
		/** PJLID:印刷言語. */
		ePJL_ENTER_LANGUAGE(15),
		/** ePJL_FITTOPAGESIZE. */
		ePJL_FITTOPAGESIZE(16),											//用紙サイズにフィットさせる
		/** ePJL_HOSTCHARSET2. */
		ePJL_HOSTCHARSET2(17),
		/** PJLID:ホスト名. */
		ePJL_HOSTNAME(18),
		/** PJLID:ホストログイン名. */
		ePJL_HOSTLOGINNAME(19),
		/** PJLID:ホスト印刷名. */
		ePJL_HOSTPRINTERNAME(20),
		/** PJLID:ジョブ名. */
		ePJL_JOBNAME(21),
		/** PJLID:認証ユーザ名文字種別. */
		ePJL_AUTHENTICATIONUSERNAMECHARSET(22),
		/** PJLID:認証パスワード文字種別. */
		ePJL_AUTHENTICATIONPASSWORDCHARSET(23),
		/** PJLID:認証暗号化設定. */
		ePJL_AUTHENTICATIONENCRYPTSETTING(24),
		/** PJLID:認証暗号化方式. */
		ePJL_AUTHENTICATIONENCRYPTMETHOD(25),
		/** PJLID:ユーザーコード. */
		ePJL_USERCODE(26),
		/** PJLID:OEM種別冗長性確保ユーザーコード. */
		ePJL_USERCODEOEM(27),
		/** PJLID:日付. */
		ePJL_DATE(28),
		/** PJLID:時刻. */
		ePJL_TIME(29),
		/** PJLID:ジョブ中総頁數. */
		ePJL_JOBPAGECNT(30),
		/** PJLID:ステイプル. */
		ePJL_STAPLE(31),											// ステイプル
		/** PJLID:PDFパスワード. */
		ePJL_PDFPASSWORD(32),										// PDFパスワード
		/** PJLID:印刷情報. */
		ePJL_PRINTINFO(33),											//印刷に関するコマンド
		/** PJLID:SmartDeviceAppli商品ID. */
		ePJL_SMARTDEVICEAPLPRODUCTID(34);							// SmartDeviceAppli商品ID
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_PJL_ID(final int id) {
			// IDs are stored explicitly rather than taken from ordinal(), so reordering constants
			// does not change id(). IDs here run 0–34 with no gaps, and a new constant needs its
			// own unused number.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			// Callers pass this number, not the enum, so two constants sharing a value could not
			// be told apart.
			return mID;
		}
	}

	/**
	 * <pre>
	 * コントロールタイプ.
	 * </pre>
	 *
	 */
	enum E_CTL_TYPE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** リコータイプ. */
		eCtlType_Ricoh(0),
		/** OEMタイプ. */
		eCtlType_OEM(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_CTL_TYPE(final int id) {
			// Two control types: 0 and 1.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ステイプルタイプ.
	 * </pre>
	 *
	 */
	enum E_STAPLE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** なし. */
		eSTAPLE_NONE(0),
		/** 左上. */
		eSTAPLE_LEFTTOP(1),
		/** 右上. */
		eSTAPLE_RIGHTTOP(2),
		/** 左2箇所. */
		eSTAPLE_LEFT2(3),
		/** 上2箇所. */
		eSTAPLE_TOP2(4),
		/** 右2箇所. */
		eSTAPLE_RIGHT2(5);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_STAPLE(final int id) {
			// 0 means no staple. Values 1–5 are positions.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 文字種別タイプ.
	 * </pre>
	 *
	 */
	enum E_CHARSET implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** none. */
		eCHAR_CODE_NONE(0),
		/** SJIS.  */
		eCHAR_CODE_SJIS(1),
		/** EUC-JP. */
		eCHAR_CODE_EUSTD(2),
		/** CE. */
		eCHAR_CODE_CE(3),
		/** GREEK. */
		eCHAR_CODE_GREEK(4),
		/** CYR. */
		eCHAR_CODE_CYR(5),
		/** TUR. */
		eCHAR_CODE_TUR(6),
		/** BALTIC. */
		eCHAR_CODE_BALTIC(7),
		/** GB2312/GBK/GB18030. */
		eCHAR_CODE_GB(8),
		/** BIG5/BIG5HKSCS. */
		eCHAR_CODE_BIG(9),
		/** HEBREW. */
		eCHAR_CODE_HEBREW(10),
		/** ARBIC. */
		eCHAR_CODE_ARBIC(11),
		/** THAI. */
		eCHAR_CODE_THAI(12),
		/** EUC-KR/JOHAB/UHC. */
		eCHAR_CODE_KS(13),
		/** 終端文字. */
		eEND_OF_CHARCODE(14),
		/** UTF-8. */
		eCHAR_CODE_UTF8(33);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_CHARSET(final int id) {
			// IDs are not contiguous. They run 0–14, then UTF-8 is 33, while its ordinal() is 15.
			// Neither ordinal() nor a range up to eEND_OF_CHARCODE (14) gives UTF-8's ID.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * イメージバンディングタイプ.
	 * </pre>
	 *
	 */
	enum E_IMAGEBANDING implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** OFF. */
		eIMAGEBANDING_OFF(0),
		/** ON. */
		eIMAGEBANDING_ON(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_IMAGEBANDING(final int id) {
			// 0 is off and 1 is on.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * イメージフォーマットタイプ.
	 * </pre>
	 *
	 */
	enum E_IMAGEFORMAT implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** BITMAP. */
		eBITMAP(0),
		/** JPEG. */
		eJPEG(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_IMAGEFORMAT(final int id) {
			// Two formats: bitmap is 0 and JPEG is 1.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * イメージアラインメントタイプ.
	 * </pre>
	 *
	 */
	enum E_ALIGNFORMAT implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 1byte. */
		e1BYTE(1),
		/** 4byte. */
		e4BYTE(4);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_ALIGNFORMAT(final int id) {
			// The ID is the byte count itself, 1 or 4, not an index. There is no 0.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * イメージビットマップフォーマットタイプ.
	 * </pre>
	 *
	 */
	enum E_BITMAPFORMAT implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** BGR. */
		eBGR(0),
		/** RGB. */
		eRGB(1),
		/** ARGB. */
		eARGB(2),
		/** RGBA. */
		eRGBA(3);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_BITMAPFORMAT(final int id) {
			// The IDs 0–3 name channel orders. The names alone do not tie any of them to
			// Bitmap.Config.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ユーザーコードタイプ.
	 * </pre>
	 *
	 */
	enum E_USERCODETYPE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** リコー用ユーザーコード. */
		eUSERCODE(0),
		/** OEM用ユーザーコード. */
		eUSERCODEOEM(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_USERCODETYPE(final int id) {
			// This chooses which user code applies: standard (0) or OEM (1). Compare startJob,
			// which takes both userCode and userCodeOEM plus userCodeType.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ColorProfile設定（種類）タイプ.
	 * </pre>
	 *
	 */
	enum E_COLORPROFILETYPE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** ColorProfile設定値. */
		eCOLORPROFILE(0),
		/** ColorProfileOEM設定値. */
		eCOLORPROFILEOEM(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_COLORPROFILETYPE(final int id) {
			// This chooses between the standard profile values (E_COLORPROFILE) and the OEM ones
			// (E_COLORPROFILEOEM).
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ColorProfileOEM設定タイプ.
	 * </pre>
	 *
	 */
	 enum E_COLORPROFILEOEM implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 原稿服従. */
		eNOTREATMENTOEM(0),
		/** スクリーン一致. */
		eSCREENMATCHOEM(1),
		/** ビビッド. */
		eVIVIDOEM(2);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_COLORPROFILEOEM(final int id) {
			// The OEM profile has three values (0–2). The same numbers mean different settings in
			// E_COLORPROFILE.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ColorProfile設定タイプ.
	 * </pre>
	 *
	 */
	enum E_COLORPROFILE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** しない. */
		eNONE(0),
		/** 出力プロファイルを適用. */
		eTONE(1),
		/** CAD Normal	. */
		eCHARVIVID(2),
		/** CAD Rich. */
		eVIVID(3);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_COLORPROFILE(final int id) {
			// The standard profile has four values (0–3). 0 applies no profile.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ディザーテーブルタイプ.
	 * </pre>
	 *
	 */
	enum E_DITHER implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 写真用. */
		ePHOTO(0),
		/** 文章用. */
		eTEXT(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_DITHER(final int id) {
			// Two dither tables: photo is 0 and text is 1.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 印刷方向タイプ.
	 * </pre>
	 *
	 */
	enum E_ORIENTATION implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 横向き. */
		eLANDSCAPE(0),
		/** 縦向き. */
		ePORTRAIT(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_ORIENTATION(final int id) {
			// Landscape is 0 and portrait is 1.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * ジョブタイプ.
	 * </pre>
	 *
	 */
	enum E_JOBTYPE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 普通印刷. */
		eNORMALPRINT(0),
		/** 保留印刷. */
		eLOCKEDPRINT(1),
		/** OEM用保留印刷. */
		eLOCKEDPRINTOEM(2);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_JOBTYPE(final int id) {
			// 0 is normal print. Both locked variants are nonzero.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 給紙段選択タイプ.
	 * </pre>
	 *
	 */
	enum E_TRAY implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 自動. */
		eALL(0),
		/** 1段目. */
		eTRAY1(1),
		/** 2段目. */
		eTRAY2(2),
		/** バイパス. */
		eBYPASS(3),
		/** フロントバイパス. */
		eFRONTBYPASS(4);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_TRAY(final int id) {
			// 0 is automatic tray selection. Values 1–4 name specific feeds.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * メディアタイプ.
	 * </pre>
	 *
	 */
	enum E_MEDIATYPE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** プリンター既定. */
		ePRINTERDEFAULT(0),
		/** 普通紙. */
		ePLAIN(1),
		/** 普通紙／再生紙. */
		ePLAINORRECYCLED(2),
		/** 再生紙. */
		eRECYCLED(3),
		/** コート紙. */
		eCOATED(4);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_MEDIATYPE(final int id) {
			// 0 leaves the media type to the printer default.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 用紙サイズタイプ.
	 * </pre>
	 *
	 */
	enum E_PAPERSIZETYPE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 用紙サイズ. */
		ePAPERSIZE(0),
		/** OEM用紙サイズ. */
		ePAPERSIZEOEM(1),
		/** 用紙サイズ文字列. */
		ePAPERSIZESTRING(2);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_PAPERSIZETYPE(final int id) {
			// This says which paper size form is in use. The standard and OEM sets share IDs 0–8,
			// but ID 9 is original size in one and Japanese postcard in the other.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 用紙サイズ（OEM）タイプ.
	 * </pre>
	 *
	 */
	enum E_PAPERSIZEOEM implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** A4. */
		eA4OEM(0),
		/** A5. */
		eA5OEM(1),
		/** A3. */
		eA3OEM(2),
		/** B4. */
		eB4OEM(3),
		/** B5. */
		eB5OEM(4),
		/** HALFLETTER. */
		eHALFLETTEROEM(5),
		/** LETTER. */
		eLETTEROEM(6),
		/** DOUBLELETTER. */
		eDOUBLELETTEROEM(7),
		/** LEGAL. */
		eLEGALOEM(8),
		/** JPOSTCARD */
		eJPOSTCARDOEM(9);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_PAPERSIZEOEM(final int id) {
			// The OEM sizes run 0–9 only. The large-format sizes of E_PAPERSIZE have no OEM
			// counterpart.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 用紙サイズタイプ.
	 * </pre>
	 *
	 */
	 enum E_PAPERSIZE implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** A4. */
		eA4(0),
		/** A5. */
		eA5(1),
		/** A3. */
		eA3(2),
		/** B4. */
		eB4(3),
		/** B5. */
		eB5(4),
		/** HALFLETTER. */
		eHALFLETTER(5),
		/** LETTER. */
		eLETTER(6),
		/** DOUBLELETTER. */
		eDOUBLELETTER(7),
		/** LEGAL. */
		eLEGAL(8),
		/** オリジナルサイズ. */
		eORIGINAL_SIZE(9),
		/** A0. */
		eA0(10),
		/** A1. */
		eA1(11),
		/** A2. */
		eA2(12),
		/** B0. */
		eB0(13),
		/** B1. */
		eB1(14),
		/** B2. */
		eB2(15),
		/** B3. */
		eB3(16),
		/** inch 36x48. */
		eINCH36x48(17),
		/** inch 34x44. */
		eINCH34x44(18),
		/** inch 30x42. */
		eINCH30x42(19),
		/** inch 24x36. */
		eINCH24x36(20),
		/** inch 22x34. */
		eINCH22x34(21),
		/** inch 21x30. */
		eINCH21x30(22),
		/** inch 18x24. */
		eINCH18x24(23),
		/** inch 9x12. */
		eINCH9x12(24),
		/** JPOSTCARD */
		eJPOSTCARD(25);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_PAPERSIZE(final int id) {
			// Standard sizes run 0–25. Japanese postcard is 25 here but 9 in the OEM set.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * Nアップ用ページ順タイプ.
	 * </pre>
	 *
	 */
	enum E_NUPPAGEORDER implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 右から下へ. */
		eRIGHTTHENDOWN(0),
		/** 下から右へ. */
		eDOWNTHENRIGHT(1),
		/** 左から下へ. */
		eLEFTTHENDOWN(2),
		/** 下から左へ. */
		eDOWNTHENLEFT(3);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_NUPPAGEORDER(final int id) {
			// The four orders are 0–3. This matters only when more than one page goes on a sheet.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * Nアップタイプ.
	 * </pre>
	 *
	 */
	enum E_NUP implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 1ページ/シート. */
		e1PAGEPERSHEET(1),
		/** 2ページ/シート. */
		e2PAGEPERSHEET(2),
		/** 4ページ/シート. */
		e4PAGEPERSHEET(4);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_NUP(final int id) {
			// The ID equals the pages per sheet: 1, 2 or 4. There is no 0 or 3, so an arbitrary
			// count is not a valid value.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 閉じ位置タイプ.
	 * </pre>
	 *
	 */
	enum E_BINDING implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 左/上. */
		eLEFT(0),
		/** 右/下. */
		eRIGHT(1),
		/** 上. */
		eTOP(2),
		/** 長辺. */
		eLONGEDGE(3),
		/** 短辺. */
		eSHORTEDGE(4);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_BINDING(final int id) {
			// IDs 0–4. Left and right also cover top and bottom, as their own comments state.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 両面タイプ.
	 * </pre>
	 *
	 */
	enum E_DUPLEX implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 片. */
		eDUPLEX_OFF(0),
		/** 両面. */
		eDUPLEX_ON(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_DUPLEX(final int id) {
			// 0 is single-sided and 1 is duplex.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * 色タイプ.
	 * </pre>
	 *
	 */
	enum E_COLOR implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** カラー. */
		eCOLOR(0),
		/** モノクロ. */
		eMONO(1),
		/** OEMモノクロ. */
		eMONOOEM(2),
		/** 多色(2色) */
		eBLACK_CYAN(3),
		/**
		 * These continue the two-colour range after 3. IDs 6 and 7 pair the same two colours in
		 * opposite order and are different values.
		 */
		eBLACK_MAGENTA(4),
		eBLACK_YELLOW(5),
		eBLACK_RED_TONER(6),
		eRED_TONER_BLACK(7);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_COLOR(final int id) {
			// 0 is colour. Monochrome and the two-colour settings are nonzero.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * プリンター認証タイプ.
	 * </pre>
	 *
	 */
	enum E_AUTHENTICATION implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** 認証オフ. */
		eAUTH_OFF(0),
		/** 認証オン. */
		eAUTH_ON(1);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_AUTHENTICATION(final int id) {
			// 0 is off and 1 is on.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

	/**
	 * <pre>
	 * PDL.
	 * </pre>
	 *
	 */
	enum E_PDL implements PDLConvHeaderIF {
        //CHECKSTYLE:OFF
        /** RPCS. */
		eRPCS(0),
		/** RPCSR. */
		eRPCSR(1),
		/** PDF. */
		ePDF(2),
		/** PCL6. */
		ePCL6(3),
		/** DDST. */
		eDDST(4);
        //CHECKSTYLE:ON

		private int mID = 0;

		/**
		 * ID値を受け取るコンストラクタ。
		 *
		 * @param id ID値
		 */
		private E_PDL(final int id) {
			// IDs 0–4, one per output language.
			mID = id;
		}

		/**
		 * ID値取得。
		 *
		 * @return ID値
		 */
		@Override
		public int id() {
			return mID;
		}
	}

    /**
     * <pre>
     *  PDLConvHeaderIF.
     * </pre>
     *
     */
    public interface PDLConvHeaderIF {

        /**
         * ID値取得。
         *
         * @return ID値
         */
        int id();
    }
}
