/*
 * Converts print settings between text and platform values: it maps color-mode names to the
 * PrintAttributes color-mode integers and back, and resolves a media size ID string to its
 * PrintAttributes.MediaSize constant. The ID lookup reads a static map that the class initializer
 * fills once from the platform's predefined size constants. Each entry is keyed by that constant's
 * own getId() value, so callers need no setup call before using any method. The color-mode methods
 * keep no state and throw IllegalArgumentException for any value outside the two supported modes.
 * The media lookup instead reports an unmatched ID by returning null.
 */
package com.velralio.mdm.mobile.slnx.print;

import android.print.PrintAttributes;

import java.util.HashMap;

/**
 * 内部使用Utils类定义。
 */
public final class Utils {
    /** PrintAttributes.MediaSize ID List */
    private static final HashMap<String, PrintAttributes.MediaSize> idToMediaSize = new HashMap<String, PrintAttributes.MediaSize>();

    static {
        // Static initializers run in textual order, so the map field above is already constructed
        // when this call fills it; moving this block above the field declaration would make every
        // put hit a null reference. Class initialization also makes the filled map visible to
        // every thread, and no method in this class writes to it afterwards.
        initIdToMediaSize();
    }

    /**
     * 构造PrintAttributes.MediaSize ID List。
     */
    private static void initIdToMediaSize() {

        // Each key comes from the constant's own getId() rather than a hand-written string, so
        // looking up that ID returns the identical constant object. If two constants reported the
        // same ID, the later put would replace the earlier entry. The two unknown sizes are
        // registered too, so their IDs resolve instead of yielding null.
        idToMediaSize.put(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT.getId(), PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
        idToMediaSize.put(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE.getId(), PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);

        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A0.getId(), PrintAttributes.MediaSize.ISO_A0);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A1.getId(), PrintAttributes.MediaSize.ISO_A1);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A2.getId(), PrintAttributes.MediaSize.ISO_A2);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A3.getId(), PrintAttributes.MediaSize.ISO_A3);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A4.getId(), PrintAttributes.MediaSize.ISO_A4);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A5.getId(), PrintAttributes.MediaSize.ISO_A5);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A6.getId(), PrintAttributes.MediaSize.ISO_A6);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A7.getId(), PrintAttributes.MediaSize.ISO_A7);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A8.getId(), PrintAttributes.MediaSize.ISO_A8);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A9.getId(), PrintAttributes.MediaSize.ISO_A9);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_A10.getId(), PrintAttributes.MediaSize.ISO_A10);

        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B0.getId(), PrintAttributes.MediaSize.ISO_B0);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B1.getId(), PrintAttributes.MediaSize.ISO_B1);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B2.getId(), PrintAttributes.MediaSize.ISO_B2);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B3.getId(), PrintAttributes.MediaSize.ISO_B3);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B4.getId(), PrintAttributes.MediaSize.ISO_B4);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B5.getId(), PrintAttributes.MediaSize.ISO_B5);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B6.getId(), PrintAttributes.MediaSize.ISO_B6);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B7.getId(), PrintAttributes.MediaSize.ISO_B7);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B8.getId(), PrintAttributes.MediaSize.ISO_B8);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B9.getId(), PrintAttributes.MediaSize.ISO_B9);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_B10.getId(), PrintAttributes.MediaSize.ISO_B10);

        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C0.getId(), PrintAttributes.MediaSize.ISO_C0);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C1.getId(), PrintAttributes.MediaSize.ISO_C1);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C2.getId(), PrintAttributes.MediaSize.ISO_C2);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C3.getId(), PrintAttributes.MediaSize.ISO_C3);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C4.getId(), PrintAttributes.MediaSize.ISO_C4);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C5.getId(), PrintAttributes.MediaSize.ISO_C5);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C6.getId(), PrintAttributes.MediaSize.ISO_C6);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C7.getId(), PrintAttributes.MediaSize.ISO_C7);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C8.getId(), PrintAttributes.MediaSize.ISO_C8);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C9.getId(), PrintAttributes.MediaSize.ISO_C9);
        idToMediaSize.put(PrintAttributes.MediaSize.ISO_C10.getId(), PrintAttributes.MediaSize.ISO_C10);

        // The groups below follow the same one-line pattern. To support a further platform size,
        // add one more put keyed by that constant's getId().
        idToMediaSize.put(PrintAttributes.MediaSize.NA_LETTER.getId(), PrintAttributes.MediaSize.NA_LETTER);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_GOVT_LETTER.getId(), PrintAttributes.MediaSize.NA_GOVT_LETTER);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_LEGAL.getId(), PrintAttributes.MediaSize.NA_LEGAL);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_JUNIOR_LEGAL.getId(), PrintAttributes.MediaSize.NA_JUNIOR_LEGAL);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_LEDGER.getId(), PrintAttributes.MediaSize.NA_LEDGER);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_TABLOID.getId(), PrintAttributes.MediaSize.NA_TABLOID);

        idToMediaSize.put(PrintAttributes.MediaSize.NA_INDEX_3X5.getId(), PrintAttributes.MediaSize.NA_INDEX_3X5);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_INDEX_4X6.getId(), PrintAttributes.MediaSize.NA_INDEX_4X6);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_INDEX_5X8.getId(), PrintAttributes.MediaSize.NA_INDEX_5X8);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_MONARCH.getId(), PrintAttributes.MediaSize.NA_MONARCH);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_QUARTO.getId(), PrintAttributes.MediaSize.NA_QUARTO);
        idToMediaSize.put(PrintAttributes.MediaSize.NA_FOOLSCAP.getId(), PrintAttributes.MediaSize.NA_FOOLSCAP);

        idToMediaSize.put(PrintAttributes.MediaSize.ROC_8K.getId(), PrintAttributes.MediaSize.ROC_8K);
        idToMediaSize.put(PrintAttributes.MediaSize.ROC_16K.getId(), PrintAttributes.MediaSize.ROC_16K);

        idToMediaSize.put(PrintAttributes.MediaSize.PRC_1.getId(), PrintAttributes.MediaSize.PRC_1);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_2.getId(), PrintAttributes.MediaSize.PRC_2);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_3.getId(), PrintAttributes.MediaSize.PRC_3);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_4.getId(), PrintAttributes.MediaSize.PRC_4);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_5.getId(), PrintAttributes.MediaSize.PRC_5);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_6.getId(), PrintAttributes.MediaSize.PRC_6);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_7.getId(), PrintAttributes.MediaSize.PRC_7);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_8.getId(), PrintAttributes.MediaSize.PRC_8);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_9.getId(), PrintAttributes.MediaSize.PRC_9);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_10.getId(), PrintAttributes.MediaSize.PRC_10);
        idToMediaSize.put(PrintAttributes.MediaSize.PRC_16K.getId(), PrintAttributes.MediaSize.PRC_16K);

        idToMediaSize.put(PrintAttributes.MediaSize.OM_PA_KAI.getId(), PrintAttributes.MediaSize.OM_PA_KAI);
        idToMediaSize.put(PrintAttributes.MediaSize.OM_DAI_PA_KAI.getId(), PrintAttributes.MediaSize.OM_DAI_PA_KAI);
        idToMediaSize.put(PrintAttributes.MediaSize.OM_JUURO_KU_KAI.getId(), PrintAttributes.MediaSize.OM_JUURO_KU_KAI);

        // The JIS B sizes are put from the highest index down to B0. A HashMap ignores insertion
        // order, so entries can be added or reordered anywhere in this method without changing
        // lookups.
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B10.getId(), PrintAttributes.MediaSize.JIS_B10);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B9.getId(), PrintAttributes.MediaSize.JIS_B9);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B8.getId(), PrintAttributes.MediaSize.JIS_B8);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B7.getId(), PrintAttributes.MediaSize.JIS_B7);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B6.getId(), PrintAttributes.MediaSize.JIS_B6);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B5.getId(), PrintAttributes.MediaSize.JIS_B5);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B4.getId(), PrintAttributes.MediaSize.JIS_B4);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B3.getId(), PrintAttributes.MediaSize.JIS_B3);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B2.getId(), PrintAttributes.MediaSize.JIS_B2);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B1.getId(), PrintAttributes.MediaSize.JIS_B1);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_B0.getId(), PrintAttributes.MediaSize.JIS_B0);
        idToMediaSize.put(PrintAttributes.MediaSize.JIS_EXEC.getId(), PrintAttributes.MediaSize.JIS_EXEC);

        idToMediaSize.put(PrintAttributes.MediaSize.JPN_CHOU4.getId(), PrintAttributes.MediaSize.JPN_CHOU4);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_CHOU3.getId(), PrintAttributes.MediaSize.JPN_CHOU3);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_CHOU2.getId(), PrintAttributes.MediaSize.JPN_CHOU2);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_HAGAKI.getId(), PrintAttributes.MediaSize.JPN_HAGAKI);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_OUFUKU.getId(), PrintAttributes.MediaSize.JPN_OUFUKU);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_KAHU.getId(), PrintAttributes.MediaSize.JPN_KAHU);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_KAKU2.getId(), PrintAttributes.MediaSize.JPN_KAKU2);
        idToMediaSize.put(PrintAttributes.MediaSize.JPN_YOU4.getId(), PrintAttributes.MediaSize.JPN_YOU4);
    }


    /**
     * PrintAttributes.COLOR_MODE_MONOCHROMEと PrintAttributes.COLOR_MODE_COLORの変換
     * @param colorMode カラーモード文字列
     * @return カラーモード整数
     */
    public static int colorModeStringToInt(final String colorMode) {
        // Calling equalsIgnoreCase on the literal lets any capitalization match, for example
        // "color_mode_monochrome" gives COLOR_MODE_MONOCHROME. A null argument simply compares
        // false here instead of throwing a NullPointerException, so it falls through to the
        // exception below.
        if ("COLOR_MODE_MONOCHROME"
            .equalsIgnoreCase(colorMode)) {
            return PrintAttributes.COLOR_MODE_MONOCHROME;
        } else if ("COLOR_MODE_COLOR"
            .equalsIgnoreCase(colorMode)) {
            return PrintAttributes.COLOR_MODE_COLOR;
        } else {
            // Every string that matched neither name ends here. The message appends the input as
            // given, so a null argument shows as "Unknown value for ColorMode:null".
            throw new IllegalArgumentException("Unknown value for ColorMode:"
            + colorMode);
        }
    }

    /**
     * PrintAttributes.COLOR_MODE_MONOCHROMEと PrintAttributes.COLOR_MODE_COLORの変換
     * @param colorMode カラーモード整数
     * @return カラーモード文字列
     */
    public static String intToColorModeString(final int colorMode) {
        // This is the inverse of colorModeStringToInt, and it always returns the upper-case
        // spelling. A round trip therefore normalizes case: "Color_Mode_Color" becomes
        // COLOR_MODE_COLOR and comes back as "COLOR_MODE_COLOR".
        switch (colorMode) {
        case PrintAttributes.COLOR_MODE_COLOR:
            return "COLOR_MODE_COLOR";
        case PrintAttributes.COLOR_MODE_MONOCHROME:
            return "COLOR_MODE_MONOCHROME";
        // Any integer other than the two handled constants, for example 0, throws rather than
        // returning a default, which matches how the string method treats unknown input.
        default:
            throw new IllegalArgumentException("Unknown value for ColorMode:"
            + colorMode);
        }
    }

    /**
     * 用紙サイズの取得
     * @param id ID
     * @return 用紙サイズ
     */
    public static PrintAttributes.MediaSize mediaSizeIdToMediaSize(String id) {
        // HashMap.get returns null for an ID that no listed constant reported. It also returns
        // null for a null ID, because no null key is ever stored. Callers must null-check the
        // result. A hit is the shared platform constant itself, not a new object.
        return idToMediaSize.get(id);
    }
}
