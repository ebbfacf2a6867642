/*
 * Tests the lite APM's trace helpers and its init checks, using a sample ANR trace that
 * LiteAnrTest also uses. cropTrace and encodeTrace are checked directly on that text. The init
 * test checks that init rejects app ids outside four digits before it reads any config. It also
 * checks that, after the config has loaded, init leaves the default handler alone under this
 * server's push config.
 */
package com.transsion.athena.apm.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.transsion.athena.entry.config.AppConfig;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LiteRulesTest {

    /**
     * An ANR trace as the runtime dumps it, with frames of the app in the main thread's block.
     */
    static String trace(String packageName) {
        // Three thread blocks. Only "main" holds app frames, and its block also has a "- waiting
        // to lock" line between two frames. The pid matches the one LiteAnrTest gives its exit
        // records.
        return "----- pid 4242 at 2026-12-15 10:00:00 -----\n"
                + "Cmd line: " + packageName + "\n\n"
                + "\"Signal Catcher\" daemon prio=10 tid=2 Runnable\n"
                + "  | group=\"system\" sCount=0 flags=0 obj=0x12c40258\n"
                + "  at dalvik.system.VMStack.getThreadStackTrace(Native method)\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n"
                + "  | group=\"main\" sCount=1 flags=1 obj=0x72a4f0f8\n"
                + "  at " + packageName + ".MainActivity.onClick(MainActivity.java:42)\n"
                + "  - waiting to lock <0x0a1b2c3d> (a java.lang.Object) held by thread 12\n"
                + "  at android.view.View.performClick(View.java:7448)\n\n"
                + "\"Thread-2\" prio=5 tid=12 Sleeping\n"
                + "  at java.lang.Thread.sleep(Native method)\n\n"
                + "----- end 4242 -----\n";
    }

    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same answers that the other lite tests use, except ur is -1 here instead of 100.
        server = new TestServer("{\"20010001\":{\"cv\":10,\"ur\":-1,\"iw\":0,\"ct\":1}}", "{\"cv\":12,\"threshold\":150,\"once\":1}");
    }

    @AfterClass
    public static void stopServer() {
        server.server.stop();
    }

    @Test
    public void cropTraceKeepsOnlyTheMainThreadsFrames() {
        // Keeps only the "  at" lines of the main block, in order. It drops the header, the thread
        // line, the "| group" line, the "- waiting to lock" line and the other threads.
        assertEquals("  at app.MainActivity.onClick(MainActivity.java:42)\n  at android.view.View.performClick(View.java:7448)\n",
                AnrHandler.cropTrace(trace("app")));
        // With no thread named "main", nothing is kept and the result is "".
        assertEquals("", AnrHandler.cropTrace(trace("app").replace("\"main\"", "\"other\"")));
    }

    @Test
    public void encodedTraceGunzipsBack() throws Exception {
        // encodeTrace is Base64 of the gzipped trace text, so decoding and gunzipping gives back
        // the exact input.
        byte[] gzip = Base64.getDecoder().decode(AnrHandler.encodeTrace(trace("app")));
        assertEquals(trace("app"), new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes()));
    }

    @Test
    public void initTakesFourDigitAppIdAndInstallsNoHandlerForDisabledEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // 999 and 10000, the values on either side of four digits, are rejected even though
        // analytics is not started yet.
        assertThrows(IllegalArgumentException.class, () -> TransApmLite.instance().init(app, 999, true, null));
        assertThrows(IllegalArgumentException.class, () -> TransApmLite.instance().init(app, 10000, true, null));

        AthenaAnalytics.init(app, 2001);
        // Waits until the app config for 2001 has arrived, so init decides with the config
        // present.
        assertTrue(TestServer.await(() -> AppConfig.getInstance().findConfigByAppId(2001) != null));
        TransApmLite.instance().init(app, 2001, true, null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After 3 seconds of looper time no crash handler has replaced the original.
        assertSame(original, Thread.getDefaultUncaughtExceptionHandler());
    }
}
