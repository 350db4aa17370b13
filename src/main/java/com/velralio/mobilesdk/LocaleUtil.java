package com.velralio.mobilesdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Class of helper methods for locale of supported language
 * This class is non-instantiable.
 */
final class LocaleUtil
{
    /**
     * Application internal encoding
     */
    public enum AppCharset
    {
        /**
         * These names are passed to Charset.forName, so each must be a name the platform
         * recognises.
         */
        WIN_LATIN_1("windows-1252"),
        SHIFT_JIS("Shift-JIS"),
        ASCII("US-ASCII");

        private String mCharsetName;

        private AppCharset(String name)
        {
            mCharsetName = name;
        }

        public String charsetName()
        {
            return mCharsetName;
        }
    }

    private LocaleUtil()
    {
        // do nothing.
    }

    /**
     * Get the internal encoding to be used in this application
     *
     * @param context context
     * @return encoding
     * <ul>
     * <li>Japanese: Shift-JIS</li>
     * <li>Others: windows-1252</li>
     * <li>If exception error, US-ASCII</li>
     * </ul>
     */
    static public Charset applicationEncoding(Context context)
    {
        try
        {
            if (isLanguageJapanese(context))
            {
                return Charset.forName(AppCharset.SHIFT_JIS.charsetName());
            }
            else
            {
                return Charset.forName(AppCharset.WIN_LATIN_1.charsetName());
            }
        }
        catch (Exception e)
        {
            RMLogger.e("applicationEncoding", "catch Exception", e);
            // Reached when a charset lookup fails or when isLanguageJapanese throws, for example
            // on a null context.
            return Charset.forName(AppCharset.ASCII.charsetName());
        }
    }

    /**
     * Check currently supported language is Japanese or not
     *
     * @param context context
     * @return true:Japanese, false:Others
     */
    public static boolean isLanguageJapanese(Context context)
    {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale;
        boolean isJapanese = false;
        // Condition according to API version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            // Before API 24 (N) only the single deprecated locale field exists. From N onward, the
            // first entry of the locale list is the primary language.
            locale = configuration.locale;
        }
        else
        {
            locale = configuration.getLocales().get(0);
        }
        // Check for Japanese
        if (Locale.JAPANESE.equals(locale) || Locale.JAPAN.equals(locale))
        {
            isJapanese = true;
        }
        return isJapanese;
    }
}
