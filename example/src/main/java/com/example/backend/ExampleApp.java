/*
 * Starts the analytics SDK and then APM for app id 2001, with an APM listener that only logs what
 * it is handed, and tracks two events at startup. ExampleLauncher waits for upload files named
 * after these two events' last arguments.
 */
package com.example.backend;

import android.app.Application;
import android.util.Log;

import com.transsion.athena.apm.TransApm;
import com.transsion.athena.apm.TransApmConfig;
import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

/**
 * An app as it uses the SDK: starts it and APM, then tracks a plain and a mergeable event.
 */
public class ExampleApp extends Application {

    private static final String TAG = "ExampleApp";
    public static final int APP_ID = 2001;

    @Override
    public void onCreate() {
        super.onCreate();
        AthenaAnalytics.init(this, APP_ID);
        // issusListener is called first in the chain, so the listener is set before init runs on
        // the value it returns.
        TransApm.instance().issusListener(new TransApm.IssueListener() {
            @Override
            public void onCrash(String stackTrace) {
                Log.e(TAG, "crash: " + stackTrace);
            }

            @Override
            public void onAnr(String stackTrace) {
                Log.e(TAG, "ANR: " + stackTrace);
            }

            @Override
            public void onStartup(String stackTrace) {
                Log.i(TAG, "startup: " + stackTrace);
            }
        }).init(this, APP_ID, new TransApmConfig.Builder().build());
        // The last argument, 20010001, is the number in the upload file name that ExampleLauncher
        // waits for ("20010001-fixed1"); the next event's 20010002 works the same way.
        AthenaAnalytics.getInstance(APP_ID).track("app_open", new TrackData().add("screen", "home"), 20010001);
        AthenaAnalytics.getInstance(APP_ID).track("app_use", new TrackData().add("opens", "1&add").add("screens", "home&append"), 20010002);
    }
}
