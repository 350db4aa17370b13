/*
 * Routes SDK log calls through a single handler with a minimum level. The default level depends on
 * the build type, and the default handler writes to android.util.Log. setUp replaces both at once.
 * maskString hides sensitive text unless logging is at DEBUG.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;
import android.util.Log;

import javax.annotation.Nonnull;

/**
 * SDK内部のログ出力を行うクラス
 */

class RMLogger {

    private static final String BUILD_TYPE_RELEASE_INHOUSE = "release_inhouse";
    private static final RMLogger INSTANCE = new RMLogger(); //NOSONAR

    enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    interface LogHandler {
        void log(LogLevel logLevel, String tag, String msg, Throwable tr);
    }

    private LogLevel mLogLevel;

    private LogHandler mLogHandler;

    private RMLogger() {
        // In-house release builds log from DEBUG up; every other build type starts at INFO.
        if (BuildConfig.BUILD_TYPE.equals(BUILD_TYPE_RELEASE_INHOUSE)) {
            // 社内ビルド
            mLogLevel = LogLevel.DEBUG;
        } else {
            mLogLevel = LogLevel.INFO;
        }

        mLogHandler = new DefaultLogHandler();
    }

    static void setUp(LogHandler logHandler, LogLevel logLevel) {
        // Both arguments are required so that log never has a null level or handler to use.
        if (logHandler == null || logLevel == null) {
            throw new IllegalArgumentException("arguments must not be null.");
        }

        INSTANCE.mLogHandler = logHandler;
        INSTANCE.mLogLevel = logLevel;
    }

    static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    static void d(String tag, String msg, Throwable tr) {
        INSTANCE.log(LogLevel.DEBUG, tag, msg, tr);
    }

    static void i(String tag, String msg) {
        INSTANCE.log(LogLevel.INFO, tag, msg, null);
    }

    static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    static void w(String tag, String msg, Throwable tr) {
        INSTANCE.log(LogLevel.WARN, tag, msg, tr);
    }

    static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    static void e(String tag, String msg, Throwable tr) {
        INSTANCE.log(LogLevel.ERROR, tag, msg, tr);
    }

    @Nonnull
    static String maskString(@Nonnull String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        if (INSTANCE.mLogLevel.ordinal() > LogLevel.DEBUG.ordinal()) {
            StringBuilder builder = new StringBuilder(input.length());
            for (int i = 0; i < input.length(); i++) {
                builder.append("*");
            }
            return builder.toString();
        }

        return input;
    }

    private void log(LogLevel logLevel, String tag, String msg, Throwable tr) {
        // Compares enum ordinals. With the level at INFO (ordinal 1), DEBUG (ordinal 0) is
        // dropped, while INFO, WARN and ERROR pass through.
        if (logLevel.ordinal() < mLogLevel.ordinal()) {
            // ログレベルで指定された以上のログのみ出力
            return;
        }

        mLogHandler.log(logLevel, tag, msg, tr);
    }

    /**
     * Sends each level to the matching android.util.Log method, passing the throwable along.
     */
    static class DefaultLogHandler implements LogHandler {

        @Override
        public void log(LogLevel logLevel, String tag, String msg, Throwable tr) {
            switch (logLevel) {
                case DEBUG: //NOSONAR
                    Log.d(tag, msg, tr);
                    break;

                case INFO:
                    Log.i(tag, msg, tr);
                    break;

                case WARN: //NOSONAR
                    Log.w(tag, msg, tr);
                    break;

                case ERROR: //NOSONAR
                    Log.e(tag, msg, tr);
                    break;

                default:
            }
        }

    }

}
