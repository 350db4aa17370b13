/*
 * Holds the input for one document conversion: the file paths, a data type taken from the first
 * path's file type, an optional PDF password and an Android Context. DCFactory reads the type to
 * decide which converter to build.
 */
package com.velralio.mobilesdk;

import android.content.Context;

import java.util.List;

/**
 * Converterに使用するデータを管理するクラス.
 */
@SuppressWarnings("WeakerAccess")
class DCData {

    enum DataType {
        IMAGE,
        PDF,
        UNKNOWN
    }

    /**
     * Reads the password from the parameters stored under the first path only. An empty path list
     * fails at get(0).
     */
    static DCData create(Context context, PrintData printData) {
        DCData dcData = new DCData(printData.getFilePathList());
        dcData.setContext(context);
        String password = printData.getParameter(printData.getFilePathList().get(0)).get(PrintDataKey.PASSWORD);
        dcData.setPdfPassword(password);
        return dcData;
    }

    private List<String> mPathList;
    private DataType mType;
    private String mPdfPassword;         //for pdf
    private Context mContext;

    /**
     * JPEG, PNG and HEIF all become IMAGE, PDF becomes PDF, and every other file type becomes
     * UNKNOWN.
     */
    private void setDataType(String path) {
        switch (FileUtil.toFileType(path)) {
        case PDF:
            mType = DataType.PDF;
            break;

        case JPEG:
        case PNG:
        case HEIF:
            mType = DataType.IMAGE;
            break;

        default:
            mType = DataType.UNKNOWN;
            break;
        }
    }

    /**
     * The type comes from the first path alone, so a mixed list is treated as whatever its first
     * file is.
     */
    DCData(List<String> path) {
        setDataType(path.get(0));
        mPathList = path;
    }

    List<String> getPathList() {
        return mPathList;
    }

    String getPath(int idx) {
        return mPathList.get(idx);
    }

    public DataType getDataType() {
        return mType;
    }

    void setPdfPassword(String pdfPassword) {
        mPdfPassword = pdfPassword;
    }

    String getPdfPassword() {
        return mPdfPassword;
    }

    Context getContext() {
        return mContext;
    }

    void setContext(Context context) {
        mContext = context;
    }
}
