/*
 * Holds the model-name substrings that identify each OEM printer family, one fixed-size
 * Arrays.asList list per family, plus the separate mUsePcl6ModelList. PurchasedModelUtil
 * lowercases both the printer name and each entry and tests with contains. getOemType then keeps
 * the family with the longest matching entry, and because it compares with a strict less-than, a
 * tie keeps the earlier enum constant.
 */
package com.velralio.mobilesdk;

import java.util.Arrays;
import java.util.List;

class PurchasedModelUtilArrays {

    /* Midas_P1 */
    static List<String> mOemModelList_Midas_P1 = Arrays.asList("C311N", "C312DN",
            "SP C311N", "SP C312DN", "SP C311N", "SP C312DN", "SP C310");
    static List<String> mOemModelList_Mosel_P1 = Arrays.asList("GX e3300N", "GX e3350N", "GX e2600");
    /**
     * Short forms such as C240SF also match names that carry the SP prefix. The longest hit is
     * what counts, so SP C240SF scores 9 characters against 6.
     */
    static List<String> mOemModelList_Perseus_MF3 = Arrays.asList("SP C240SF", "SP C242SF",
            "C240SF", "C242SF", "SP C241SF", "SP C230SFL");
    static List<String> mOemModelList_Lionel_MF1 = Arrays.asList("SP 4410SF", "1930 MFP", "1940 MFP");
    /**
     * IPSiO SP 3410 also matches a name containing IPSiO SP 3410SF; both entries belong to this
     * family, so only the length score changes.
     */
    static List<String> mOemModelList_Rinmei_1series = Arrays.asList(
            "IPSiO SP 3410", "SP 3400N", "SP 3410DN", "3400N", "3410DN", "IPSiO SP 3400L",
            "SP 300DN", "IPSiO SP 3410SF", "SP 3410SF", "SP 3400SF", "3400SF", "3410SF");
    static List<String> mOemModelList_Rinmei_2series = Arrays.asList("IPSiO SP 3510", "SP 3500N",
            "SP 3510DN", "3500N", "3510DN", "IPSiO SP 3510SF", "SP 3510SF", "SP 3500SF", "3500SF", "3510SF");
    static List<String> mOemModelList_Perseus_4series = Arrays.asList("SP C250DN", "SP C252DN",
            "C250DN", "C252DN", "SP C250SF", "SP C252SF", "C250SF", "C252SF");
    /**
     * SP 210 is a substring of the Remy_1 entry SP 2100L, so a name containing SP 2100L matches
     * both families. getOemType settles it by length, 8 characters against 6, and picks
     * REMY_1SERIES.
     */
    static List<String> mOemModelList_Opal_2series = Arrays.asList(
            "SP 210", "SP 212Nw", "SP 212w", "SP 211", "SP 213Nw", "SP 213w",
            "SP 210SF", "SP 212SFNw", "SP 212SFw", "SP 210SU", "SP 212SNw", "SP 212SUw",
            "SP 211SF", "SP 213SFNw", "SP 213SFw", "SP 211SU", "SP 213SNw", "SP 213SUw", "SP 210S");
    static List<String> mOemModelList_Remy_1series = Arrays.asList(
            "SP 311SFN", "SP 311SFNw", "SP 310SFN", "SP 310SFNw", "SP 312SFNw",
            "SP 311DN", "SP 311DNw", "SP 310DN", "SP 310DNw", "SP 312DNw", "SP 2100L");
    static List<String> mOemModelList_Remy_2series = Arrays.asList(
            "SP 2200L", "SP 320DN", "SP 325DNw", "SP 377DNwX",
            "SP 2200SFL", "SP 320SN", "SP 320SFN", "SP 325SNw", "SP 325SFNw", "SP 377SNwX", "SP 377SFNwX");
    static List<String> mOemModelList_Opal_3series = Arrays.asList(
            "SP 221", "SP 220Nw", "SP 221Nw", "SP 277NwX",
            "SP 221S", "SP 220SNw", "SP 221SNw", "SP 221SF", "SP 220SFNw", "SP 221SFNw", "SP 277SNwX", "SP 277SFNwX");
    static List<String> mOemModelList_Perseus_5series = Arrays.asList(
            "SP C260SFL", "SP C261SF", "SP C260SFNw", "SP C262SFNw", "C260SFNw", "C262SFNw",
            "SP C261SFNw", "C261SFNw", "SP C260L", "SP C261", "SP C260DNw", "SP C262DNw",
            "C260DNw", "C262DNw", "SP C261DNw", "C261DNw");


    /**
     * Shares entries such as SP 2100L and IPSiO SP 3410 with the family lists, but no
     * OemPrinterModel constant refers to it.
     */
    static List<String> mUsePcl6ModelList = Arrays.asList("IPSiO SP 3410", "IPSiO SP 3400L", "IPSiO SP 3410SF",
    		"IPSiO SP 3510", "IPSiO SP 3510SF", "SP 2100L", "SP 2200L", "SP 2200SFL");
}
