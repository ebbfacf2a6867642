/*
 * Checks that a blocked main thread is reported as an ANR. The test registers an issue listener,
 * starts the SDK and then APM with startup tracing off, and leaves the main looper un-idled while
 * it waits, so the main thread stays blocked. Idling between the two waits lets a second stall be
 * seen. The test then checks the order of tracked events, which shows the full event sent only for
 * the first stall of a stack tag, and that the log file holds the latest trace.
 */
package com.transsion.athena.apm;

import static com.transsion.athena.apm.ApmTests.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.transsion.athena.upload.DataUtils;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnrTest {

    /**
     * Taken when the test object is built, before APM's init installs its own default handler, so
     * that handler can be put back after each test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void blockedMainThreadIsReportedAndFullEventOncePerTag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> anrs = new CopyOnWriteArrayList<>();
        // Called before init so the step callback records every event from the start.
        List<String> tracked = ApmTests.trackedEvents();
        AthenaAnalytics.init(app, APP_ID);
        TransApm.instance().issusListener(new TransApm.IssueListener() {
            @Override
            public void onCrash(String stackTrace) {
            }

            @Override
            public void onAnr(String stackTrace) {
                anrs.add(stackTrace);
            }

            @Override
            public void onStartup(String stackTrace) {
            }
        }).init(app, APP_ID, new TransApmConfig.Builder().enableStartup(false).build());

        // Pass i waits for the i-th report. Idling in between runs what was posted to the main
        // looper during the stall before the next wait blocks it again.
        for (int i = 1; i <= 2; i++) {
            int stalls = i;
            // the main looper is not idled while this waits: the main thread is blocked
            assertTrue(TestServer.await(() -> anrs.size() == stalls));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test thread is the main thread, so the first trace shows it parked in the sleep
        // inside TestServer.await.
        assertTrue(anrs.get(0).contains("\tat java.lang.Thread.sleep(Native Method)"));
        assertTrue(ApmTests.awaitStored(new File(app.getFilesDir(), "data_recorder/f_" + APP_ID + "-"), "athena_anr_simple", 2));
        // Simple, full, simple: the full event goes out only for the first stall with a given
        // stack tag.
        assertEquals(Arrays.asList("athena_anr_simple", "athena_anr_full", "athena_anr_simple"), tracked);
        assertTrue(new File(app.getFilesDir(), "event/" + APP_ID + "_athena_anr_full.event").exists());
        // Equal to the second report, so the log file holds only the latest trace.
        assertEquals(anrs.get(1), DataUtils.readFile(new File(app.getFilesDir(), TransApm.LOG_NAME)));
    }
}
