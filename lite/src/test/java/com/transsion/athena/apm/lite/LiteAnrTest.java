/*
 * Checks how the lite APM handles ANR exits found at startup. A fake ANR exit record is placed in
 * Robolectric's ActivityManager before each start. The test then checks three cases: with a
 * listener set, the trace goes only to the listener (cropped or whole, depending on sCropTrace).
 * Without a listener, simple, full and exit-log events are tracked. The same trace seen again is
 * not tracked at all. The fields trace and exits carry state across the steps of the single test,
 * and restart() repeats the start sequence.
 */
package com.transsion.athena.apm.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import com.transsion.athena.apm.ApmTests;
import com.transsion.athena.upload.DataUtils;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.TestServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiteAnrTest {

    private static final int APP_ID = 2001;
    private static TestServer server;
    private Application app;
    private String trace;
    /**
     * Increases for each record, so every new exit record has a later timestamp than the ones
     * before it.
     */
    private long exits;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestServer("{\"20010001\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":1}}", "{\"cv\":12,\"threshold\":150,\"once\":1}");
    }

    @AfterClass
    public static void stopServer() {
        server.server.stop();
    }

    /**
     * A new ANR exit record of this process, as the next start finds it.
     */
    private void addAnrExit() {
        // The pid matches the "pid 4242" header in the trace, and the process name is the app's
        // package, so the record belongs to this process.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_ANR)
                        .setPid(4242)
                        .setProcessName(app.getPackageName())
                        .setTimestamp(++exits)
                        .setTraceInputStream(new ByteArrayInputStream(trace.getBytes()))
                        .build());
    }

    /**
     * Reads the newest exit record as a start does, and waits for its task.
     */
    private void restart() throws InterruptedException {
        addAnrExit();
        AnrHandler.getInstance().init(app);
        CountDownLatch done = new CountDownLatch(1);
        // TaskExecutor has a single thread, so when this marker counts down, any task that
        // AnrHandler.init queued earlier has already run.
        TaskExecutor.submit(new TaskExecutor.Task() {
            @Override
            public Object execute() {
                done.countDown();
                return "done";
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void anrExitReachesListenerOrIsTrackedOncePerTrace() throws Exception {
        app = RuntimeEnvironment.getApplication();
        trace = LiteRulesTest.trace(app.getPackageName());
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<String> anrs = new CopyOnWriteArrayList<>();
        List<String> tracked = ApmTests.trackedEvents();
        try {
            AthenaAnalytics.init(app, APP_ID);
            // Waits for the server's config to enable the full ANR event. LiteRulesTest shows that
            // init installs nothing for events the config disables.
            assertTrue(TestServer.await(() -> AthenaAnalytics.isEventEnable(APP_ID, TransApmLite.ANR_FULL_EVENT)));
            // Added before init, so the very first start already finds an ANR exit.
            addAnrExit();
            TransApmLite.instance().init(app, APP_ID, true, new TransCrashListener() {
                @Override
                public void onCrash(Thread thread, Throwable t) {
                }

                @Override
                public void onAnr(String mainTrace) {
                    anrs.add(mainTrace);
                }
            });
            // Runs what init posted to the main looper, covering 3 seconds of looper time.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertTrue(TestServer.await(() -> anrs.size() == 1));
            // With cropping on, the listener gets only the main thread's frames.
            assertEquals(AnrHandler.cropTrace(trace), anrs.get(0));

            TransApmLite.sCropTrace = false;
            // Changes only the main thread's state word; the frames stay the same. With sCropTrace
            // off, the listener gets the whole new trace.
            trace = trace.replace("Blocked", "Native"); // another ANR at the same place
            restart();
            assertEquals(trace, anrs.get(1));
            // While a listener is set, nothing is tracked.
            assertTrue(tracked.isEmpty());

            TransApmLite.crashListener = null;
            // Changes the state of Thread-2. With no listener, this trace is tracked as simple,
            // full and exit-log events.
            trace = trace.replace("Sleeping", "Waiting");
            restart();
            assertEquals(Arrays.asList("athena_anr_simple", "athena_anr_full", "athena_exit_log"), tracked);
            File records = new File(app.getFilesDir(), "data_recorder/f_" + APP_ID + "-");
            assertTrue(ApmTests.awaitStored(records, "athena_exit_log", 1));
            // Takes the second stored line of the recorder file.
            String exitLog = DataUtils.readFile(records).split("\n")[1];
            // exit_info holds the whole trace as Base64 of its gzip; LiteRulesTest decodes it
            // back.
            assertEquals(AnrHandler.encodeTrace(trace), new JSONObject(exitLog).getString("exit_info"));
            JSONObject full = new JSONObject(DataUtils.readFile(new File(app.getFilesDir(), "event/" + APP_ID + "_athena_anr_full.event")));
            // The key comes from the first app frame, "  at
            // <package>.MainActivity.onClick(MainActivity.java:42)", with the file and line
            // dropped.
            assertEquals(app.getPackageName() + ".MainActivity.onClick", full.getString("stackKey"));
            assertEquals("activity", full.getString("sence"));

            // The same trace again adds no event, not even a simple one. Crashes differ here: a
            // repeated crash still tracks a simple event.
            restart();
            assertEquals(3, tracked.size());
        } finally {
            // Puts back the handler that was in place before, since init may have installed
            // JavaCrashHandler process-wide.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
