/*
 * Checks when JavaCrashHandler takes over and where crashes go. A recording lambda is installed as
 * the default handler before init, so JavaCrashHandler saves it as the previous handler and
 * handedOn counts every crash passed on. The test then checks that the handler is installed at 3
 * seconds of looper time. It checks that a crash goes to the listener and is not tracked. It then
 * checks that, without a listener, two equal crashes give simple, full and then simple again.
 */
package com.transsion.athena.apm.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.transsion.athena.apm.ApmTests;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiteCrashTest {

    static final int APP_ID = 2001;
    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestServer("{\"20010001\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":1}}", "{\"cv\":12,\"threshold\":150,\"once\":1}");
    }

    @AfterClass
    public static void stopServer() {
        server.server.stop();
    }

    @Test
    public void handlerInstalledAfterThreeSecondsHandsCrashesToListenerOrTracksThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> listened = new CopyOnWriteArrayList<>();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        List<String> tracked = ApmTests.trackedEvents();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> handedOn.add(throwable);
        // Must be set before init, because JavaCrashHandler.init captures whatever handler is the
        // default at that moment.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            AthenaAnalytics.init(app, APP_ID);
            // Waits for the config to enable the full crash event before init.
            assertTrue(TestServer.await(() -> AthenaAnalytics.isEventEnable(APP_ID, TransApmLite.CRASH_FULL_EVENT)));
            TransApmLite.instance().init(app, APP_ID, true, new TransCrashListener() {
                @Override
                public void onCrash(Thread thread, Throwable t) {
                    listened.add(t);
                }

                @Override
                public void onAnr(String mainTrace) {
                }
            });
            // At 2.9 seconds the old handler is still the default. The next 100 ms, reaching 3
            // seconds, is what installs JavaCrashHandler.
            ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertSame(JavaCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

            // The listener gets the crash, the previous handler still gets it, and nothing is
            // tracked.
            ApmTests.crash(new IllegalStateException("boom"));
            assertEquals(1, listened.size());
            assertEquals(1, handedOn.size());
            assertTrue(tracked.isEmpty());

            TransApmLite.crashListener = null;
            ApmTests.crash(new IllegalStateException("boom"));
            // Same message and stack, so the same tag: only the first of these two crashes adds a
            // full event.
            ApmTests.crash(new IllegalStateException("boom"));
            // Every crash reaches the previous handler, whether or not it was tracked.
            assertEquals(3, handedOn.size());
            assertEquals(Arrays.asList("athena_crash_simple", "athena_crash_full", "athena_crash_simple"), tracked);
            // Both simple events land in the shared recorder file, while the full event is written
            // to its own event file.
            assertTrue(ApmTests.awaitStored(new File(app.getFilesDir(), "data_recorder/f_" + APP_ID + "-"), "athena_crash_simple", 2));
            assertTrue(new File(app.getFilesDir(), "event/" + APP_ID + "_athena_crash_full.event").exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
