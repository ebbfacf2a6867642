/*
 * Checks how track stores events. setUp fixes the Android id and version name so the head fields
 * are known, then starts the SDK. A plain event lands as one JSON line in data_recorder/f_<tid>-
 * with head fields. Values ending in &add are summed and values ending in &append are collected
 * into a .shift file, while plain fields go to the .event file. A device outside a tid's ur or
 * bucket range stores nothing, and a value with two ampersands is refused.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.upload.DataUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private static final int APP_ID = 2001;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Read back as gaid in the stored record.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Read back as vid in the stored record.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        AthenaAnalytics.init(app, APP_ID);
    }

    /**
     * Polls up to 100 times at 100 ms and returns the file text either way, so the caller's
     * assertion reports a timeout.
     */
    static String await(File file, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !DataUtils.readFile(file).contains(expected); i++) {
            Thread.sleep(100);
        }
        return DataUtils.readFile(file);
    }

    private void track(String event, TrackData data, int tid) {
        AthenaAnalytics.getInstance(APP_ID).track(event, data, tid);
    }

    @Test
    public void plainEventIsRecordedWithHead() throws Exception {
        track("open", new TrackData().add("page", "home").add("n", 3), 20010001);
        // The record file is named after the tid and holds one JSON line.
        JSONObject record = new JSONObject(await(new File(app.getFilesDir(), "data_recorder/f_20010001-"), "open"));
        assertEquals("open", record.getString("event"));
        assertEquals("home", record.getString("page"));
        assertEquals(3, record.getInt("n"));
        assertEquals("1.2", record.getString("vid"));
        assertEquals(java.util.TimeZone.getDefault().getID(), record.getString("tz"));
        assertEquals("android-id-1", record.getString("gaid"));
        assertEquals(20010001, record.getInt("tid"));

        // A four-digit tid is still stored in a file of its own.
        track("short", new TrackData().add("a", 1), 2001);
        assertTrue(await(new File(app.getFilesDir(), "data_recorder/f_2001-"), "short").contains("short"));
    }

    @Test
    public void mergeableEventsAreSummedAppendedAndCollected() throws Exception {
        Bundle ext = new Bundle();
        ext.putInt("k", 1);
        for (int i = 0; i < 2; i++) {
            // The same event twice: cnt 3&add twice sums to 6, tag x&append gives two x values,
            // and the Bundle becomes an array of its two copies.
            track("merge", new TrackData().add("page", "home").add("cnt", "3&add").add("tag", "x&append").add("ext", ext), 20010002);
        }
        File dir = new File(app.getFilesDir(), "event");
        // The poll waits for 6, the sum after both merges.
        JSONObject shift = new JSONObject(await(new File(dir, "20010002_merge.shift"), "\"cnt\":6"));
        assertEquals(6, shift.getLong("cnt"));
        assertEquals("[\"x\",\"x\"]", shift.getJSONArray("tag").toString());
        assertEquals("[{\"k\":1},{\"k\":1}]", shift.getJSONArray("ext").toString());
        assertEquals("home", new JSONObject(DataUtils.readFile(new File(dir, "20010002_merge.event"))).getString("page"));
    }

    @Test
    public void deviceOutsideUrOrBucketStoresNothing() throws Exception {
        // ur -1 and a gmin of 1 put this device outside both tids.
        AppConfig.getInstance().setServerData("{\"20010003\":{\"cv\":10,\"ur\":-1,\"iw\":0,\"ct\":1},"
                + "\"20010004\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":1,\"gmin\":1,\"gmax\":100}}");
        track("ur", new TrackData().add("a", 1), 20010003);
        track("bucket", new TrackData().add("a", 1), 20010004);
        // The worker runs tasks in order, so once this record appears the two earlier tracks have
        // been handled.
        track("after", new TrackData().add("a", 1), 20010005);
        await(new File(app.getFilesDir(), "data_recorder/f_20010005-"), "after");
        assertFalse(new File(app.getFilesDir(), "data_recorder/f_20010003-").exists());
        assertFalse(new File(app.getFilesDir(), "data_recorder/f_20010004-").exists());
    }

    @Test
    public void valueWithTwoAmpersandsIsRefused() throws Exception {
        // Two ampersands in one value refuse the event, so no shift file is made.
        track("bad", new TrackData().add("cnt", "1&2&add"), 20010006);
        track("after", new TrackData().add("a", 1), 20010007);
        await(new File(app.getFilesDir(), "data_recorder/f_20010007-"), "after");
        assertFalse(new File(app.getFilesDir(), "event/20010006_bad.shift").exists());
    }
}
