/*
 * Checks the timing record of an activity launched after init. With ANR off and startup on, the
 * clock is advanced 300 ms before the activity is built. Exactly one performance trace is then
 * stored, carrying the activity's class name, a cold start flag and the times.
 */
package com.transsion.athena.apm;

import static com.transsion.athena.apm.ApmTests.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.transsion.athena.upload.DataUtils;
import com.transsion.ga.AthenaAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void activityLaunchedAfterInitTracksItsTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AthenaAnalytics.init(app, APP_ID);
        TransApm.instance().init(app, APP_ID, new TransApmConfig.Builder().enableAnr(false).build());
        // Building the activity takes no time on Robolectric's clock, so this 300 ms advance is
        // the whole of furl_ct.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Robolectric.buildActivity(Activity.class).setup();

        File records = new File(app.getFilesDir(), "data_recorder/f_" + APP_ID + "-");
        assertTrue(ApmTests.awaitStored(records, "athena_performance_trace", 1));
        // The file holds that single record, so it parses as one JSON object.
        JSONObject record = new JSONObject(DataUtils.readFile(records));
        assertEquals(Activity.class.getName(), record.getString("url"));
        // The first launch after init is cold.
        assertFalse(record.getBoolean("warm_ind"));
        assertEquals(300, record.getLong("furl_ct"));
        // The total is the app time plus the 300 ms first-activity time.
        assertEquals(record.getLong("app_ct") + 300, record.getLong("ttl_ct"));
    }
}
