/*
 * Pins the pure rules of TransApm: how a stack trace is reduced to a key, how a trace is hashed to
 * a tag, and the app id range that init accepts.
 */
package com.transsion.athena.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApmRulesTest {

    @Test
    public void stackKeyIsAppFrameElseCauseElseExceptionType() {
        Application app = RuntimeEnvironment.getApplication();
        String appFrame = "\tat " + app.getPackageName() + ".Foo.bar(Foo.java:12)";
        String cause = "java.lang.RuntimeException: a\n\tat x.Y.z(Y.java:1)\nCaused by: java.io.IOException: b\n"
                + "Caused by: java.lang.Error: c";
        // An app frame wins over the causes even when it comes last, and the key keeps the class
        // and method but drops the file and line.
        assertEquals(app.getPackageName() + ".Foo.bar", TransApm.getStackKey(app, cause + "\n" + appFrame));
        // With no app frame the key is java.io.IOException, the first of the two Caused by lines,
        // not the top exception.
        assertEquals("java.io.IOException", TransApm.getStackKey(app, cause));
        assertEquals("java.lang.IllegalStateException", TransApm.getStackKey(app, "java.lang.IllegalStateException: x\n\tat x.Y.z(Y.java:1)"));
        // An OutOfMemoryError with neither an app frame nor a cause gives no key.
        assertNull(TransApm.getStackKey(app, "java.lang.OutOfMemoryError: x\n\tat x.Y.z(Y.java:1)"));
    }

    @Test
    public void stackTagIgnoresDigits() {
        String tag = TransApm.getStackTag("\tat x.Y.z(Y.java:12)");
        assertEquals(32, tag.length());
        assertEquals(tag, TransApm.getStackTag("\tat x.Y.z(Y.java:345)"));
        assertNotEquals(tag, TransApm.getStackTag("\tat x.Y.w(Y.java:12)"));
    }

    @Test
    public void initTakesFourDigitAppIdOnce() {
        Application app = RuntimeEnvironment.getApplication();
        TransApmConfig config = new TransApmConfig.Builder().enableAnr(false).enableStartup(false).build();
        // Init installs a default handler even with ANR and startup tracing off, so the old one is
        // restored in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // 999 and 10000 fall just outside the four-digit range 1000..9999.
            assertThrows(IllegalArgumentException.class, () -> TransApm.instance().init(app, 999, config));
            assertThrows(IllegalArgumentException.class, () -> TransApm.instance().init(app, 10000, config));
            TransApm.instance().init(app, 1234, config);
            // A second valid init is ignored: sAppId stays 1234.
            TransApm.instance().init(app, 5678, config);
            assertEquals(1234, TransApm.sAppId);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
