/*
 * Provides small string and logging helpers. The differently named factories all return a fresh
 * StringBuilder seeded with the prefix. The many log methods all route to one private log that
 * writes at error level. Callers build a prefix, then pass it to a log method, which appends the
 * value and logs the text. RepurchaseItemListener does this with newBuilder and appendIntAndLog.
 */
package app.util;

import android.util.Log;

/**
 * StringBuilder-plus-Log helpers. The builder methods return new StringBuilder(prefix); every log
 * method writes prefix + value with Log.e under the given tag (a StringBuilder prefix is appended
 * to).
 */
public class DebugLog {

    public static StringBuilder builder(String prefix) { return new StringBuilder(prefix); }

    public static StringBuilder begin(String prefix) { return new StringBuilder(prefix); }

    public static StringBuilder newBuilder(String prefix) { return new StringBuilder(prefix); }

    public static StringBuilder startBuilder(String prefix) { return new StringBuilder(prefix); }

    /**
     * concatBuilder is the only factory that appends a second string to the prefix.
     */
    public static StringBuilder concatBuilder(String prefix, String text) { return new StringBuilder(prefix).append(text); }

    /**
     * No separator is added: base "a" and name "b" give "ab", so the caller supplies any slash.
     */
    public static String joinUrl(String base, String name) { return base + name; }

    private static void log(CharSequence prefix, Object value, String tag) {
        // A StringBuilder prefix is changed in place. Logging twice with the same builder keeps
        // the first value: prefix "n=" logged with 1 and then 2 prints "n=1" and then "n=12".
        if (prefix instanceof StringBuilder) {
            Log.e(tag, ((StringBuilder) prefix).append(value).toString());
        } else {
            // Other CharSequence prefixes stay unchanged, and String.valueOf turns a null value
            // into the text null.
            Log.e(tag, prefix + String.valueOf(value));
        }
    }

    /**
     * Each public log method below only calls log, so they behave the same and differ in name
     * only.
     */
    public static void logValue(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logInt(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logNumber(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logInfo(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void concatAndLog(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void appendAndLog(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void appendLog(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void appendIntAndLog(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logAppend(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logAppendInt(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logAppendString(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logAppended(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logAppendedNumber(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logText(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void logDebug(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }

    public static void d(CharSequence prefix, Object value, String tag) { log(prefix, value, tag); }
}
