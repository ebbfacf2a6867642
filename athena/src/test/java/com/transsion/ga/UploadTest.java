/*
 * Checks uploads against CollectionServer. Six tids cover a plain upload window (ct 1, read back
 * as fixed 1), merged data (ct 0, fixed 0), a refused or unreachable post, a Wi-Fi-only tid, a
 * count trigger inside a long window, and upload turned off. sync queues an event for a tid with
 * no config and waits for its record; because the worker runs in order, the earlier tracks and
 * their upload checks have finished by then.
 */
package com.transsion.ga;

import static com.transsion.ga.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.TidConfig;
import com.transsion.athena.upload.DataUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static final int APP_ID = 2001;
    private static TestServer server;
    private Application app;
    private int syncs;

    @BeforeClass
    public static void startServer() throws Exception {
        // Windows of 10 minutes for most tids; 20010005 gets 60 minutes and num 2, so only the
        // item count can send it early.
        server = new TestServer("{\"20010001\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":1},"
                + "\"20010002\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":0},"
                + "\"20010003\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":1},"
                + "\"20010004\":{\"cv\":10,\"ur\":100,\"iw\":1,\"ct\":1},"
                + "\"20010005\":{\"cv\":60,\"ur\":100,\"iw\":0,\"ct\":1,\"num\":2},"
                + "\"20010006\":{\"cv\":10,\"ur\":100,\"iw\":0,\"ct\":1}}",
                "{\"cv\":12,\"threshold\":150,\"once\":1}");
    }

    @AfterClass
    public static void stopServer() {
        server.server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts a fresh handler that reads the saved config again.
        AthenaAnalytics.init(app, APP_ID);
    }

    private void track(String event, int tid) {
        AthenaAnalytics.getInstance(APP_ID).track(event, new TrackData().add("page", event), tid);
    }

    private File local(int tid) {
        return new File(app.getFilesDir(), "data_recorder/f_" + tid + "-");
    }

    /**
     * Waits until the worker has run what was tracked before: an event of a tid without pulled
     * config is stored and never uploaded.
     */
    private void sync() throws InterruptedException {
        // A new name per call, so the wait cannot be met by an earlier sync's record.
        String event = "sync" + ++syncs;
        track(event, 20019999);
        assertTrue(await(() -> DataUtils.readFile(local(20019999)).contains(event)));
    }

    @Test
    public void dueWindowUploadsRecordsAndConvertedMergedData() throws Exception {
        long before = System.currentTimeMillis();
        File events = new File(app.getFilesDir(), "event");
        events.mkdirs();
        // an event of the tid that an earlier window stored
        Files.write(new File(events, "20010002_use.event").toPath(), "{\"page\":\"use\"}".getBytes());
        track("open", 20010001);
        // A nine-digit tid starting like 20010002: its merge data must not join 20010002's upload,
        // which holds only two lines.
        AthenaAnalytics.getInstance(APP_ID).track("stray", new TrackData().add("cnt", "1&add"), 200100020);
        AthenaAnalytics.getInstance(APP_ID).track("merge", new TrackData().add("cnt", "2&add"), 20010002);
        sync();
        // trim drops the newline that ends each uploaded line.
        JSONObject record = new JSONObject(server.received("20010001", 1).trim());
        assertEquals("open", record.getString("event"));
        assertEquals(20010001, record.getInt("tid"));
        // After a successful upload the local file is deleted, dataFlag returns to -1 and pushTime
        // moves to the upload time.
        assertFalse(local(20010001).exists());
        TidConfig tid = AppConfig.getInstance().findConfigByTid(20010001).getTidConfig();
        assertEquals(-1, tid.getDataFlag());
        assertTrue(tid.getPushTime() >= before);

        // For ct 0 the stored event file and the converted shift data are sent together, one line
        // each. The merged cnt arrives as the number 2, and the shift file is removed.
        String[] merged = server.received("20010002", 0).trim().split("\n");
        assertEquals(2, merged.length);
        assertEquals("use", new JSONObject(merged[0]).getString("event"));
        assertEquals("merge", new JSONObject(merged[1]).getString("event"));
        assertEquals(2, new JSONObject(merged[1]).getInt("cnt"));
        assertFalse(new File(app.getFilesDir(), "event/20010002_merge.shift").exists());
    }

    @Test
    public void refusedOrUnreachableUploadKeepsTheFile() throws Exception {
        local(20010003).getParentFile().mkdirs();
        // A line that is not JSON makes the server store nothing, so the file is kept with the new
        // event appended.
        Files.write(local(20010003).toPath(), "a line that is no JSON".getBytes());
        track("refused", 20010003);
        sync();
        assertTrue(DataUtils.readFile(local(20010003)).contains("refused"));
        assertEquals("", server.received("20010003", 1));

        // With the server stopped the post fails and the file is kept; finally starts the server
        // again for later tests.
        server.server.stop();
        try {
            track("unreachable", 20010003);
            sync();
            assertTrue(DataUtils.readFile(local(20010003)).contains("unreachable"));
        } finally {
            server.start();
        }
    }

    @Test
    public void wifiOnlyTidHoldsFilesOnMobileNetwork() throws Exception {
        // Robolectric's default active network is mobile, so isWifi is false and the iw 1 tid
        // keeps its file.
        track("mobile", 20010004);
        sync();
        assertTrue(DataUtils.readFile(local(20010004)).contains("mobile"));
        assertEquals("", server.received("20010004", 1));
    }

    @Test
    public void maxCachedItemsUploadBeforeTheWindowEnds() throws Exception {
        track("first", 20010005);
        track("second", 20010005);
        // After two events the count has not yet triggered, so both stay local.
        sync();
        assertTrue(DataUtils.readFile(local(20010005)).contains("second"));
        assertFalse(server.received("20010005", 1).contains("second"));
        track("third", 20010005);
        // No sync here: the poll is on the server, which receives all three once the third event
        // arrives.
        assertTrue(await(() -> server.received("20010005", 1).contains("third")));
        assertTrue(server.received("20010005", 1).contains("second"));
    }

    @Test
    public void forbiddenUploadMovesFilesToTheDataPath() throws Exception {
        File moved = new File(app.getFilesDir(), "moved");
        // With upload forbidden, the files move to this data path instead of being posted; finally
        // puts both settings back so later tests upload.
        Config.setDataPath(moved.getPath());
        Config.setForbidUpload(true);
        try {
            track("kept", 20010006);
            assertTrue(await(() -> DataUtils.readFile(new File(moved, "f_20010006-")).contains("kept")));
            assertFalse(local(20010006).exists());
            assertEquals("", server.received("20010006", 1));
        } finally {
            Config.setForbidUpload(false);
            Config.setDataPath("");
        }
    }
}
