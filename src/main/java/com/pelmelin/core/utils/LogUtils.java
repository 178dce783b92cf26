package com.pelmelin.core.utils;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;

/**
 * Debug, info and warning output goes out only with debug enabled, errors always go out, and
 * verbose output never does.
 */
@Keep
public class LogUtils {

    // Verbose logging is disabled
    public static void v(@Nullable String tag, @Nullable String message) {
    }

    /**
     * Both verbose overloads discard their arguments.
     */
    public static void v(@Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
    }

    public static void d(@Nullable String tag, @Nullable String message) {
        /*check for debug mode setting*/
        if (!isDebugEnabled()) return;

        Log.d(tag, message);
    }

    public static void d(@Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
        /*check for debug mode setting*/
        if (!isDebugEnabled()) return;

        Log.d(tag, message, throwable);
    }

    public static void i(@Nullable String tag, @Nullable String message) {
        /*check for debug mode setting*/
        if (!isDebugEnabled()) return;

        Log.i(tag, message);
    }

    public static void i(@Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
        /*check for debug mode setting*/
        if (!isDebugEnabled()) return;

        Log.i(tag, message, throwable);
    }

    public static void w(@Nullable String tag, @Nullable String message) {
        /*check for debug mode setting*/
        if (!isDebugEnabled()) return;

        Log.w(tag, message);
    }

    public static void w(@Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
        /*check for debug mode setting*/
        if (!isDebugEnabled()) return;

        Log.w(tag, message, throwable);
    }

    public static void e(@Nullable String tag, @Nullable String message) {
        // Errors reach the log even with debug off, so messages sent here appear in every build.
        Log.e(tag, message);
    }

    public static void e(@Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Whether the debug mode is enabled or not
     *
     * @return true when the current configuration exists and has debug mode enabled
     */
    private static boolean isDebugEnabled() {
        // The check runs on every call, so a debug change applies at once, and a null
        // configuration counts as disabled.
        Configuration configuration = ReadIDData.getConfiguration();
        return configuration != null && configuration.isDebugEnabled();
    }

}
