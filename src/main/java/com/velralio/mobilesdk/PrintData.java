/*
 * Collects files to print, each with optional parameters, keyed by file path in insertion order.
 * getFilePathList returns the paths in the order they were first added. getParameter hands package
 * code the matching parameters, substituting an empty PrintDataParameter when none was stored.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 印刷するファイルとそのパラメータを保持するコンテナです。
 *
 */
public class PrintData {

    private static final String INVALID_FILE_PATH_MESSAGE =
            "filePath must not be null.";

    /**
     * LinkedHashMap keeps first-insertion order; adding the same path again replaces its parameter
     * without moving it.
     */
    private final Map<String, PrintDataParameter> mElements = new LinkedHashMap<>();

    /**
     * 印刷するファイルのファイルパスと、そのパラメータをセットで追加します。
     *
     * 追加した順番にパラメータが扱われます。
     *
     * @param filePath 印刷するファイルのファイルパス
     * @param parameter 印刷パラメータ
     * @exception IllegalArgumentException filePathがnullの場合
     */
    public void add(@Nonnull String filePath, @Nullable PrintDataParameter parameter) {
        if (filePath == null) {
            throw new IllegalArgumentException(INVALID_FILE_PATH_MESSAGE);
        }

        // A null parameter is stored as is and replaced by an empty one in getParameter.
        mElements.put(filePath, parameter);
    }

    /**
     * 印刷するファイルのファイルパスを追加します。パラメータは空のものが設定されます。
     *
     * 追加した順番にパラメータが扱われます。
     *
     * @param filePath 印刷するファイルのファイルパス
     * @exception IllegalArgumentException filePathがnull
     */
    public void add(@Nonnull String filePath) {
        add(filePath, new PrintDataParameter());
    }

    /**
     * 追加した印刷するファイルのファイルパスのリストを取得します。
     *
     * @return 印刷するファイルのファイルパスのリスト
     */
    @Nonnull
    public List<String> getFilePathList() {
        if (mElements.isEmpty()) {
            return new ArrayList<>();
        }

        // Returns a copy, so changes to the returned list do not affect mElements.
        return new ArrayList<>(mElements.keySet());
    }

    @Nonnull
    PrintDataParameter getParameter(String filePath) {
        PrintDataParameter param = mElements.get(filePath);
        // null means either the path was never added or it was added with a null parameter; both
        // cases get a fresh empty parameter.
        if (param == null) {
            return new PrintDataParameter();
        }

        return param;
    }
}
