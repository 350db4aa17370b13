/*
 * Answers feature questions for one OEM printer family. Each instance holds one OemPrinterModel,
 * and each query method reports whether that model is in a fixed static list. The paper size query
 * instead reads the value a static map assigns to the model. The tables are built once, in
 * instance-initializer blocks of anonymous ArrayList and EnumMap subclasses, and the methods here
 * only read them. A null model has no entry anywhere, so every boolean query returns false and the
 * paper size type falls back to the default.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.EnumMap;

class PurchasedModelSpec {

    /**
     * The family every query is checked against; only the constructor sets it, so one instance
     * describes one family for its whole life.
     */
    private PurchasedModelUtil.OemPrinterModel mOemModel;

    /* init model for monochrome */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> OEM_MONOCHROME_MODE_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // Families that get the OEM monochrome mode. MOSEL_P1 is here but not in the tray
            // front bypass list, while RINMEI_1SERIES is the reverse.
            add(PurchasedModelUtil.OemPrinterModel.MIDAS_P1);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_MF3);
            add(PurchasedModelUtil.OemPrinterModel.MOSEL_P1);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES);
        }
    };

    /* tray front bypass model */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> USE_TRAY_FRONT_BYPASS_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // Ten families use the front bypass tray; of the enum's twelve constants only MOSEL_P1
            // and LIONEL_MF1 are left out.
            add(PurchasedModelUtil.OemPrinterModel.MIDAS_P1);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_MF3);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES);
        }
    };
    
    /* OEM locked print model */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> USE_OEM_LOCKED_PRINT_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // The tray list without MIDAS_P1, so MIDAS_P1 gets the bypass tray but not locked
            // print.
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_MF3);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES);
        }
    };

    /* image banding model */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> USE_IMAGE_BANDING_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // Differs from the locked print list by one family each way: it adds MOSEL_P1 and
            // drops PERSEUS_MF3.
            add(PurchasedModelUtil.OemPrinterModel.MOSEL_P1);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES);
        }
    };

    /* paper size type */
    private static final EnumMap<PurchasedModelUtil.OemPrinterModel, PDLConvHeader.E_PAPERSIZETYPE> USING_PAPER_SIZE_TYPE_MAP = new EnumMap<PurchasedModelUtil.OemPrinterModel, PDLConvHeader.E_PAPERSIZETYPE>(PurchasedModelUtil.OemPrinterModel.class) {
        {
            // Only MIDAS_P1 maps to ePAPERSIZEOEM and the other nine keys map to ePAPERSIZESTRING.
            // MOSEL_P1 and LIONEL_MF1 have no key, so usingPaperSizeType gives them the default.
            put(PurchasedModelUtil.OemPrinterModel.MIDAS_P1, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZEOEM);
            put(PurchasedModelUtil.OemPrinterModel.PERSEUS_MF3, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.RINMEI_1SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
            put(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES, PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZESTRING);
        }
    };

    /* color matching */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> USE_OEM_COLOR_MATCHING_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // LIONEL_MF1 is the only family with OEM color matching, and it appears in no other
            // list or map here.
            add(PurchasedModelUtil.OemPrinterModel.LIONEL_MF1);
        }
    };

    /* use job page count */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> USE_JOB_PAGE_COUNT_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // The locked print families except PERSEUS_MF3.
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES);
        }
    };

    /* OEM User Code */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> USE_OEM_USER_CODE_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // The job page count list without RINMEI_1SERIES.
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_5SERIES);
        }
    };

    /* Disable Host Name */
    private static final ArrayList<PurchasedModelUtil.OemPrinterModel> DISABLE_HOST_NAME_MODELS = new ArrayList<PurchasedModelUtil.OemPrinterModel>() {
        {
            // The job page count list without PERSEUS_5SERIES.
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.RINMEI_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.PERSEUS_4SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_1SERIES);
            add(PurchasedModelUtil.OemPrinterModel.REMY_2SERIES);
            add(PurchasedModelUtil.OemPrinterModel.OPAL_3SERIES);
        }
    };

    /**
     * Stores the family without checking it; a null model is accepted and later answers false or
     * the default.
     */
    PurchasedModelSpec(PurchasedModelUtil.OemPrinterModel model) {
        mOemModel = model;
    }

    /**
     * Each boolean query is a linear contains() scan of its list. For example, PERSEUS_MF3 gives
     * true here and false from useImageBanding.
     */
    boolean useOemMonochromeMode() {
        return OEM_MONOCHROME_MODE_MODELS.contains(mOemModel);
    }

    boolean useTrayFrontBypass() {
        return USE_TRAY_FRONT_BYPASS_MODELS.contains(mOemModel);
    }

    boolean useOemLockedPrint() {
        return USE_OEM_LOCKED_PRINT_MODELS.contains(mOemModel);
    }

    boolean useImageBanding() {
        return USE_IMAGE_BANDING_MODELS.contains(mOemModel);
    }


    /**
     * Returns the mapped type when the family has an entry, otherwise ePAPERSIZE. For example,
     * OPAL_2SERIES yields ePAPERSIZESTRING and MOSEL_P1 yields ePAPERSIZE.
     */
    PDLConvHeader.E_PAPERSIZETYPE usingPaperSizeType() {
        // The containsKey check is needed because EnumMap.get returns null for a missing key, not
        // the default.
        if (USING_PAPER_SIZE_TYPE_MAP.containsKey(mOemModel)) {
            return USING_PAPER_SIZE_TYPE_MAP.get(mOemModel);
        }
        return PDLConvHeader.E_PAPERSIZETYPE.ePAPERSIZE;
    }

    boolean useOemColorMatching() {
        return USE_OEM_COLOR_MATCHING_MODELS.contains(mOemModel);
    }

    boolean useJobPageCount() {
        return USE_JOB_PAGE_COUNT_MODELS.contains(mOemModel);
    }

    boolean useOemUserCode() {
        return USE_OEM_USER_CODE_MODELS.contains(mOemModel);
    }


    /**
     * True for seven families. PERSEUS_5SERIES and PERSEUS_4SERIES give the same answer to every
     * other query in this class and differ only here.
     */
    boolean disableHostname() {
        return DISABLE_HOST_NAME_MODELS.contains(mOemModel);
    }
}
