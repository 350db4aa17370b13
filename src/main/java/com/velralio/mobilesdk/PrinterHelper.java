/*
 * Bundles a job's settings, print data and Android context, and derives what page conversion
 * needs. createDocumentConverter builds a converter whose only multi-page stage is a Combiner
 * chosen from the combine setting and page orientation. The file type decides every branch: PDF
 * input reads orientation from the size of the first page to print, other input from the
 * orientation setting. getTargetPageNum turns the converter's page count into a sheet count, and
 * getPrintQuality turns the quality setting into dots per inch.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

class PrinterHelper {

    private final Context mContext;
    private final PrinterParams mPrinterParams;
    private final PrintData mPrintData;

    public PrinterHelper(final Context context, final PrinterParams printerParams, final PrintData printData) {
        this.mContext = context;
        this.mPrinterParams = printerParams;
        this.mPrintData = printData;
    }

    @Nonnull public PrinterParams getPrinterParams() {
        return mPrinterParams;
    }

    @Nonnull public PrintData getPrintData() {
        return mPrintData;
    }

    public String getTempFolder() {
        return FileUtil.getCacheDirPath(mContext);
    }

    /**
     * Builds a converter for the given target size and dpi with no single-page stages and one
     * combining stage; for PDF the settings' start and end pages limit which pages are converted,
     * while images are converted whole.
     */
    public DocumentConverter createDocumentConverter(int width, int height, int dpi) {
        List<SingleExtendedConverter> singleExtendedConverters = new ArrayList<>();
        List<MultiExtendedConverter> multiExtendedConverters = new ArrayList<>();
        multiExtendedConverters.add(createCombiner(dpi)); // Combine full pages to print.
        DocumentConverter documentConverter = DCFactory.createDocumentConverter(DCData.create(mContext, mPrintData),
                width, height,
                singleExtendedConverters, multiExtendedConverters);
        documentConverter.setDpi(dpi);
        documentConverter.setTempFolder(getTempFolder());
        if (isPDFPrint()) {
            documentConverter.setConvertPages(mPrinterParams.getStartPage(), mPrinterParams.getEndPage());
        }
        return documentConverter;
    }


    public String getPDFPath() {
        List<String> files = mPrintData.getFilePathList();
        // An empty file list gives an empty path rather than an exception; only the first file is
        // ever used as the PDF.
        return files.isEmpty() ? "" : files.get(0);
    }

    private boolean isPDFPrint() {
        return mPrinterParams.getFileType().equals(PrinterParamFileType.PDF);
    }

    private Combiner createCombiner(final int dpi) {
        // PDF combining passes 0 for both numeric arguments; image combining passes a tenth of the
        // dpi as the first, e.g. 300 dpi gives 30.0f.
        return isPDFPrint() ? new Combiner(mContext, getPDFCombineType(getPDFPath()), 0, 0) : new Combiner(mContext, getImageCombineType(), dpi * 0.1f, 0);
    }

    private Combiner.CombineType getPDFCombineType(final String pdfPath) {
        return getCombineType(mPrinterParams.getCombine(), isPDFOrientationPortrait(pdfPath));
    }

    private Combiner.CombineType getImageCombineType() {
        return getCombineType(mPrinterParams.getCombine(), !isOrientationPortrait());
    }

    private Combiner.CombineType getCombineType(final PrinterParamCombine combine, final boolean isPappaerHorizontol) {
        // Every PrinterParamCombine value has an entry, so a non-null setting never maps to null;
        // only the two 2-in-1 choices depend on the flag, and both fall back to vertical top when
        // it is false.
        return new HashMap<PrinterParamCombine, Combiner.CombineType>() {{
            put(PrinterParamCombine.NONE, Combiner.CombineType.NONE);

            put(PrinterParamCombine._2_IN_1_HORIZONTAL_LEFT, isPappaerHorizontol ? Combiner.CombineType._2_IN_1_HORIZONTAL_LEFT : Combiner.CombineType._2_IN_1_VERTICAL_TOP);
            put(PrinterParamCombine._2_IN_1_HORIZONTAL_RIGHT, isPappaerHorizontol ? Combiner.CombineType._2_IN_1_HORIZONTAL_RIGHT : Combiner.CombineType._2_IN_1_VERTICAL_TOP);

            put(PrinterParamCombine._4_IN_1_HORIZONTAL_LEFT_TOP, Combiner.CombineType._4_IN_1_HORIZONTAL_LEFT_TOP);
            put(PrinterParamCombine._4_IN_1_HORIZONTAL_RIGHT_TOP, Combiner.CombineType._4_IN_1_HORIZONTAL_RIGHT_TOP);
            put(PrinterParamCombine._4_IN_1_VERTICAL_LEFT_TOP, Combiner.CombineType._4_IN_1_VERTICAL_LEFT_TOP);
            put(PrinterParamCombine._4_IN_1_VERTICAL_RIGHT_TOP, Combiner.CombineType._4_IN_1_VERTICAL_RIGHT_TOP);
        }}.get(combine);
    }

    private boolean isPDFOrientationPortrait(String path) {
        // The start page is at least 1, so the page argument is at least 0; a page wider than tall
        // counts as landscape, and a square one as portrait.
        PointF pointF = ImageFileUtil.getPointF(path, mPrinterParams.getStartPage() - 1, mContext);
        return pointF.x > pointF.y ? false : true;
    }

    public boolean isOrientationPortrait() {
        boolean isPortrait;
        if (isPDFPrint()) {
            final String pdfPath = getPDFPath();
            // For PDF the answer is flipped when the chosen layout puts two pages on a sheet, e.g.
            // a portrait first page with a 2-in-1 layout reports landscape.
            isPortrait = getPDFCombineType(pdfPath).getItemsPerPage() == 2 ? !isPDFOrientationPortrait(pdfPath) : isPDFOrientationPortrait(pdfPath);
        } else {
            isPortrait = mPrinterParams.getOrientation().equals(PrinterParamOrientation.PORTRAIT);
        }
        return isPortrait;
    }

    public int getTargetPageNum(DocumentConverter documentConverter) {
        int fullPageNum = documentConverter.getTargetPageNum();
        if (isPDFPrint()) {
            int combine = getPDFCombineType(getPDFPath()).getItemsPerPage();
            // Ceiling division of converted pages by pages per sheet: 5 pages at 2 per sheet gives
            // 5 / 2 = 2, plus 1 for the remainder, so 3 sheets; image counts pass through
            // unchanged.
            return fullPageNum / combine + (fullPageNum % combine > 0 ? 1 : 0);
        }
        return fullPageNum;
    }

    public int getPrintQuality() {
        // Every quality value is mapped, so the lookup never yields null before unboxing; DPI_300
        // returns 300.
        return new EnumMap<PrinterParamQuality, Integer>(PrinterParamQuality.class) {{
            put(PrinterParamQuality.DPI_200, 200);
            put(PrinterParamQuality.DPI_300, 300);
            put(PrinterParamQuality.DPI_600, 600);
        }}.get(getPrinterParams().getQuality());
    }

}
