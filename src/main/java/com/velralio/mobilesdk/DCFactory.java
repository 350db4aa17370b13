/*
 * Picks a DocumentConverter from the DCData type: IMAGE gives an ImageConverter and PDF gives a
 * PDFConverter. UNKNOWN or null data give null, so callers must check the result.
 */
package com.velralio.mobilesdk;

import java.util.List;

/**
 * DocumentConverterを作成するクラス.
 */
final class DCFactory {

    private DCFactory() {
    }

    /**
     * Builds the converter with no extended converters, passing both lists as null.
     */
    static DocumentConverter createDocumentConverter(DCData data, int maxPage, int maxSide) {
        return createDocumentConverter(data, maxPage, maxSide, null, null);
    }

    static DocumentConverter createDocumentConverter(
            DCData data,
            int maxPage,
            int maxSide,
            List<SingleExtendedConverter> eConverters,
            List<MultiExtendedConverter> mConverters) {

        DocumentConverter ret = null;
        if (data == null) {
            return null;
        }

        switch (data.getDataType()) {
        case IMAGE:
            ret = new ImageConverter(data, maxPage, maxSide, eConverters, mConverters);
            break;

        case PDF:
            ret = new PDFConverter(data, maxPage, maxSide, eConverters, mConverters);
            break;

        // UNKNOWN leaves ret null, so the caller gets the same null as for null data.
        case UNKNOWN:
            break;
        }
        return ret;
    }
}
