package com.velralio.mobilesdk;

import java.util.List;
import java.util.Locale;

/**
 * Maps a printer name to an OEM type by case-insensitive substring match against each type's name
 * list.
 */
final class PurchasedModelUtil {

    private PurchasedModelUtil() {
    }

	/*
	 * OEM Printer Type
	 */
    enum OemPrinterModel {
        /**
         * Declaration order matters. On a tie in match length, getOemType keeps the type declared
         * first, because it only replaces on a strictly longer match.
         */
        MIDAS_P1(PurchasedModelUtilArrays.mOemModelList_Midas_P1),
        MOSEL_P1(PurchasedModelUtilArrays.mOemModelList_Mosel_P1),
        PERSEUS_MF3(PurchasedModelUtilArrays.mOemModelList_Perseus_MF3),
        LIONEL_MF1(PurchasedModelUtilArrays.mOemModelList_Lionel_MF1),
        RINMEI_1SERIES(PurchasedModelUtilArrays.mOemModelList_Rinmei_1series),
        RINMEI_2SERIES(PurchasedModelUtilArrays.mOemModelList_Rinmei_2series),
        PERSEUS_4SERIES(PurchasedModelUtilArrays.mOemModelList_Perseus_4series),
        OPAL_2SERIES(PurchasedModelUtilArrays.mOemModelList_Opal_2series),
        REMY_1SERIES(PurchasedModelUtilArrays.mOemModelList_Remy_1series),
        REMY_2SERIES(PurchasedModelUtilArrays.mOemModelList_Remy_2series),
        OPAL_3SERIES(PurchasedModelUtilArrays.mOemModelList_Opal_3series),
        PERSEUS_5SERIES(PurchasedModelUtilArrays.mOemModelList_Perseus_5series);

        private List<String> mOemModelList;

        OemPrinterModel(List<String> oemModelList) {
            mOemModelList = oemModelList;
        }

        public List<String> getOemModelList() {
            return mOemModelList;
        }
    }

    /***************************************************************
    * 	static methods
    ***************************************************************/

    /**
     * check whether OEM printer type
     * @param printerName target printer name
     * @return true: OEM printer, false: non OEM printer
     */
    static boolean isOemPrinter(String printerName) {
        // Null means not OEM. getOemType has no such check and needs a non-null name.
        if(printerName == null) {
            return false;
        }
        for (OemPrinterModel model : OemPrinterModel.values()) {
            if (isMatch(printerName, model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get OEM printer type method
     * @param printerName target printer name
     * @return OEM printer type
     */
    static OemPrinterModel getOemType(String printerName) {
        // Longest fragment wins across types. For "SP 2100L", OPAL_2SERIES matches "SP 210" (6
        // chars) and REMY_1SERIES matches "SP 2100L" (8), so REMY_1SERIES is returned. It stays
        // null when nothing matches, because max starts at 0.
        OemPrinterModel oemModel = null;
        int max = 0;
        for (OemPrinterModel model : OemPrinterModel.values()) {
            int tempLength = searchPrinterName(printerName, model);
            if (max < tempLength) {
                max = tempLength;
                oemModel = model;
            }
        }
        return oemModel;
    }

    private static boolean isMatch(String printerName, OemPrinterModel model) {
        // Locale.ROOT keeps case mapping independent of the device language. A Turkish locale
        // would map the "I" in "IPSiO" to a dotless i and miss the match.
        printerName = printerName.toLowerCase(Locale.ROOT);
        // Any single fragment found anywhere in the name is enough, so no length or position rule
        // applies here.
        for (String oemModel : getOemPrinters(model)) {
            if (printerName.contains(oemModel.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * get OEM model list corresponding to target OEM printer type
     * @param model target printer type
     * @return list of model containing the target printer type name
     */
    private static List<String> getOemPrinters(OemPrinterModel model) {
        return model.getOemModelList();
    }

    /**
     * retrieve OEM model name containing the target OEM printer type name
     * @param printerName printer type name which you want to compare
     * @param model target OEM printer type
     * @return length of OEM model name containing printer type name which you want to compare
     */
    private static int searchPrinterName(String printerName, OemPrinterModel model) {
        // Returns 0 when no fragment of this type occurs in the name. The length taken is the
        // fragment's own, not that of the printer name.
        int max = 0;
        printerName = printerName.toLowerCase(Locale.ROOT);
        for (String oemModel : getOemPrinters(model)) {
            if (printerName.contains(oemModel.toLowerCase(Locale.ROOT))) {
                int tempLen = oemModel.length();
                if (max < tempLen) {
                    max = tempLen;
                }
            }
        }
        return max;
    }


}
