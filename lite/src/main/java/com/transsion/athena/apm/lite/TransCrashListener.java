/*
 * Callbacks for crash and ANR reports; onAnr receives cropped or full trace.
 */
package com.transsion.athena.apm.lite;

public interface TransCrashListener {

    void onCrash(Thread thread, Throwable t);

    void onAnr(String mainTrace);
}
