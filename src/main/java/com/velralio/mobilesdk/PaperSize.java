/*
 * Computes a paper width and height in device pixels for a given paper size, PDL and DPI by
 * reading a per-PDL JSON asset and scaling its 600 DPI figures. The constructor stores the Context
 * and then calls setPaperSize. setPaperSize gets the asset bytes from readJsonFile, looks up the
 * paper-size key and then the "600" entry, and scales width and height by dpi/600. The results are
 * fixed at construction and are only read back through getWidth and getHeight. The Context must be
 * set before setPaperSize runs, since readJsonFile opens the assets through it.
 */
package com.velralio.mobilesdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * PrintTicketファイルに与えられたDPI情報にあわせて用紙サイズを決定するクラス<br/>
 * PDLによって異なるサイズの情報ファイルより指定されたDPIのときのサイズを計算し保持、Getter有<br/>
 * PDLごとの用紙サイズ情報ファイルをassetsに保持
 * <p>
 * 
 */
class PaperSize {
    /**
     * コンストラクタで指定された用紙サイズの幅<br/>
     * PrintTicketのDPI単位
     */
    private int mWidth;
    /**
     * コンストラクタで指定された用紙サイズの高さ<br/>
     * PrintTicketのDPI単位
     */
    private int mHeight;

    /**
     * 用紙サイズ情報ファイルの格納されているフォルダ名
     */
    private static final String ASSETS_PAPERSIZE_FOLDER = "print/papersize/";

    /** 用紙サイズを取得するのに使う DPI の基準値 */
    private static final int PAPER_SIZE_BASE_DPI = 600;

    /** JSON内のwidthキー */
    private static final String KEY_WIDTH = "width";
    /** JSON内のheightキー */
    private static final String KEY_HEIGHT = "height";

    /**
     * <p>
     * PDLごとの用紙サイズファイル取得用Map<br/>
     * 個別のPDLに対応する用紙サイズファイルがない場合はRPCSファイルを使う
     * <p>
     */
    private final EnumMap<PDLConvHeader.E_PDL, String> mPaperSizeFileMap = new EnumMap<PDLConvHeader.E_PDL, String>(
            PDLConvHeader.E_PDL.class) {
        {
            // A PDL missing from this map falls back to the eRPCS entry in readJsonFile, so each
            // file read lives under ASSETS_PAPERSIZE_FOLDER in the app assets.
            put(PDLConvHeader.E_PDL.eRPCS, ASSETS_PAPERSIZE_FOLDER + "rpcs.json");
            put(PDLConvHeader.E_PDL.ePCL6, ASSETS_PAPERSIZE_FOLDER + "pcl6.json");
            put(PDLConvHeader.E_PDL.eRPCSR, ASSETS_PAPERSIZE_FOLDER + "rpcsr.json");
            put(PDLConvHeader.E_PDL.ePDF, ASSETS_PAPERSIZE_FOLDER + "pdf.json");
            put(PDLConvHeader.E_PDL.eDDST, ASSETS_PAPERSIZE_FOLDER + "ddst.json");
        }
    };

    /**
     * 用紙サイズの対応表
     */
    private final EnumMap<PDLConvHeader.E_PAPERSIZE, String> mPaperSizeKeyMap = new EnumMap<PDLConvHeader.E_PAPERSIZE, String>(
            PDLConvHeader.E_PAPERSIZE.class) {
        {
            // Each value names the top-level object in the JSON asset that holds that paper size's
            // dimensions.
            put(PDLConvHeader.E_PAPERSIZE.eA3, "a3");
            put(PDLConvHeader.E_PAPERSIZE.eA4, "a4");
            put(PDLConvHeader.E_PAPERSIZE.eA5, "a5");
            put(PDLConvHeader.E_PAPERSIZE.eDOUBLELETTER, "dlt");
            put(PDLConvHeader.E_PAPERSIZE.eHALFLETTER, "hlt");
            put(PDLConvHeader.E_PAPERSIZE.eB4, "jisb4");
            put(PDLConvHeader.E_PAPERSIZE.eB5, "jisb5");
            put(PDLConvHeader.E_PAPERSIZE.eLEGAL, "legal");
            put(PDLConvHeader.E_PAPERSIZE.eLETTER, "letter");
            put(PDLConvHeader.E_PAPERSIZE.eJPOSTCARD, "jpost");
            put(PDLConvHeader.E_PAPERSIZE.eORIGINAL_SIZE, "original");
        }
    };

    /**
     * リソースファイル取得用Content Object
     */
    private Context mContext;

    /**
     * コンストラクタ
     * 
     * @param paperSize
     *            PrintTicketより取得した用紙サイズ
     * @param pdl
     *            変換処理で使用するPDL種
     * @param dpi
     *            指定されたDPI
     */
    PaperSize(Context context, PDLConvHeader.E_PAPERSIZE paperSize, PDLConvHeader.E_PDL pdl, int dpi) {
        // Assigned first because setPaperSize reads the assets through mContext.
        mContext = context;
        setPaperSize(paperSize, pdl, dpi);
    }

    /**
     * 用紙幅を返します。
     * 
     * @return 用紙幅
     */
    int getWidth() {
        return mWidth;
    }

    /**
     * 用紙長を返します。
     * 
     * @return 用紙高さ
     */
    int getHeight() {
        return mHeight;
    }

    /**
     * 指定されたPDLと用紙サイズの組み合わせに対応する用紙サイズを取得して幅と高さに設定する
     * 
     * @param dpi
     *            指定DPI
     */
    private void setPaperSize(PDLConvHeader.E_PAPERSIZE papersize, PDLConvHeader.E_PDL pdl, int dpi) {
        try {
            // PDL別のファイルより取得
            byte[] defaultPapersize = readJsonFile(pdl);
            
            // new String decodes the asset bytes with the platform default charset.
            JSONObject jsonobj = new JSONObject(new String(defaultPapersize));
            
            // The expected layout is {"a4": {"600": {"width": w, "height": h}}}. A missing key at
            // any level throws JSONException, which leaves mWidth and mHeight at their default of
            // 0.
            JSONObject sizeJsonObj = jsonobj.getJSONObject(mPaperSizeKeyMap.get(papersize)).getJSONObject(String.valueOf(PAPER_SIZE_BASE_DPI));
            // The cast to float makes this real division: dpi 300 gives 0.5, whereas int division
            // would give 0.
            float scale = (float) dpi / PAPER_SIZE_BASE_DPI;
            // The int cast truncates: a stored width of 4001 at dpi 300 gives 4001 * 0.5 = 2000.5,
            // which is stored as 2000.
            mWidth = (int) (sizeJsonObj.getInt(KEY_WIDTH) * scale);
            mHeight = (int) (sizeJsonObj.getInt(KEY_HEIGHT) * scale);
        }
        catch (JSONException e) {
            // Jsonファイルの記述されている値と異なる場合
            RMLogger.w("setPaperSize", "catch JSONException", e);
        }
    }

    /**
     * <p>
     * Json形式の用紙サイズ情報ファイルをassetsから読込む<br/>
     * 
     * @param pdl
     *            使用しているPDL種
     * @return 該当PDLの取得したバイナリ形式のJSON用紙サイズ情報ファイル、読込みに失敗した場合はnull
     */
    private byte[] readJsonFile(PDLConvHeader.E_PDL pdl) {
        // ファイル形式のまま読み出し
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        // Chunk buffer for copying the asset; its size only changes how many reads are made, not
        // the bytes collected.
        byte readbuf[] = new byte[1024];
        int len = 0;

        String jsonfilename = null;
        InputStream is = null;
        try {
            // Unmapped PDLs read rpcs.json instead.
            if (mPaperSizeFileMap.containsKey(pdl)) {
                jsonfilename = mPaperSizeFileMap.get(pdl);
            }
            else {
                jsonfilename = mPaperSizeFileMap.get(PDLConvHeader.E_PDL.eRPCS);
            }
            is = mContext.getResources().getAssets().open(jsonfilename);
            // Copies until read returns a non-positive count; -1 marks the end of the stream.
            while (true) {
                len = is.read(readbuf, 0, readbuf.length);
                if (len > 0) {
                    stream.write(readbuf, 0, len);
                }
                else {
                    break;
                }
            }
        }
        catch (IOException e) {
            RMLogger.w("readJsonFile", "catch IOException", e);
            // The finally block still closes both streams before this null is returned.
            return null;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the collected bytes.
                stream.close();
            }
            catch (IOException e) {
                RMLogger.w("readJsonFile", "catch IOException", e);
            }
        }
        return stream.toByteArray();
    }
}
