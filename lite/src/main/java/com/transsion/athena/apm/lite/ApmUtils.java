/*
 * Thin wrappers over TransApm that JavaCrashHandler and TaskExecutor call, plus the logger they
 * share.
 */
package com.transsion.athena.apm.lite;

import android.content.Context;
import android.os.Bundle;

import com.transsion.athena.apm.ApmLogger;
import com.transsion.athena.apm.TransApm;
import com.transsion.core.log.ObjectLogUtils;

/**
 * The helpers of TransApm as this package calls them.
 */
class ApmUtils {

    static final ObjectLogUtils logger = ApmLogger.logger;

    static String buildStackTag(String stack) {
        return TransApm.getStackTag(stack);
    }

    /**
     * TransApm.getStackKey on an ANR trace, whose frames read "  at pkg.Class.method(File.java:12)";
     * "" where it finds no key.
     */
    static String buildStackKey(Context context, String trace) {
        // (?m) makes ^ match at every line start, so each frame's leading spaces become one tab.
        // For example, "  at a.B.c(B.java:1)" becomes "\tat a.B.c(B.java:1)", the form that
        // Log.getStackTraceString writes. Crash traces already in that form pass unchanged.
        String key = TransApm.getStackKey(context, trace.replaceAll("(?m)^\\s+at ", "\tat "));
        // Null becomes "", so callers can add the key to TrackData without a check.
        return key == null ? "" : key;
    }

    static boolean isForeground(Context context) {
        return TransApm.isAppForeground(context);
    }

    static Bundle getDeviceExt() {
        // TransApm.getDeviceExt reads only Build
        return TransApm.getDeviceExt(null);
    }
}
