/*
 * Checks that an uncaught exception is reported once, tracked and then passed on. The test
 * installs a recording default handler before init, so APM's handler sees it as the previous one
 * and hands every throwable on to it. Two identical crashes give two onCrash calls and the simple,
 * full, simple event order. A TimeoutException and a RuntimeException caused by
 * DeadSystemException are still handed on but neither reported nor tracked.
 */
package com.transsion.athena.apm;

import static com.transsion.athena.apm.ApmTests.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.DeadSystemException;

import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void uncaughtExceptionIsTrackedThenHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> crashes = new CopyOnWriteArrayList<>();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        List<String> tracked = ApmTests.trackedEvents();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before init so that APM chains to this handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            AthenaAnalytics.init(app, APP_ID);
            TransApm.instance().issusListener(new TransApm.IssueListener() {
                @Override
                public void onCrash(String stackTrace) {
                    crashes.add(stackTrace);
                }

                @Override
                public void onAnr(String stackTrace) {
                }

                @Override
                public void onStartup(String stackTrace) {
                }
            }).init(app, APP_ID, new TransApmConfig.Builder().enableAnr(false).enableStartup(false).build());

            // The same exception twice gives the same stack tag, so the second crash adds no full
            // event.
            for (int i = 0; i < 2; i++) {
                ApmTests.crash(new IllegalStateException("boom"));
            }
            // No wait is needed: crash joins the thread, and the listener ran in the handler on
            // that thread.
            assertEquals(2, crashes.size());
            assertTrue(crashes.get(0).startsWith("java.lang.IllegalStateException: boom"));
            assertEquals(2, handedOn.size());
            assertEquals(Arrays.asList("athena_crash_simple", "athena_crash_full", "athena_crash_simple"), tracked);
            // Saves run later on the SDK's worker, so the stored records and event file are
            // polled.
            assertTrue(ApmTests.awaitStored(new File(app.getFilesDir(), "data_recorder/f_" + APP_ID + "-"), "athena_crash_simple", 2));
            assertTrue(TestServer.await(() -> new File(app.getFilesDir(), "event/" + APP_ID + "_athena_crash_full.event").exists()));

            ApmTests.crash(new TimeoutException());
            ApmTests.crash(new RuntimeException(new DeadSystemException()));
            // Both are handed on (4 in total), but the crash count stays 2 and the tracked count
            // stays 3.
            assertEquals(4, handedOn.size());
            assertEquals(2, crashes.size());
            assertEquals(3, tracked.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
