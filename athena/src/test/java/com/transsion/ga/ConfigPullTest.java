/*
 * Checks that init pulls both the per-tid upload config and the global config and saves them to
 * app.config and global.config. The test reads the files back through Tson and checks the
 * converted units and defaults, plus isEventEnable for three app ids.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.entry.config.TidConfig;
import com.transsion.athena.upload.DataUtils;
import com.transsion.json.Tson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigPullTest {

    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 30010001 belongs to app id 3001, which is never registered, so it is the one entry
        // missing from app.config.
        server = new TestServer("{\"20010001\":{\"cv\":5,\"ur\":99,\"iw\":1,\"ct\":0,\"gmax\":80,"
                + "\"enmin\":3,\"enmax\":70,\"num\":7,\"s\":6},"
                + "\"20020001\":{\"cv\":5,\"ur\":100,\"iw\":0,\"ct\":1,\"gmin\":5,\"gmax\":90},"
                + "\"30010001\":{\"cv\":5,\"ur\":100,\"iw\":0,\"ct\":1}}",
                "{\"cv\":6,\"threshold\":100,\"once\":0}");
    }

    @AfterClass
    public static void stopServer() {
        server.server.stop();
    }

    @Test
    public void initPullsAppAndGlobalConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        // Called before init so that 2002 is registered when the pull runs and its tid is kept.
        AthenaAnalytics.getInstance(2002);
        AthenaAnalytics.init(app, 2001);
        File global = new File(app.getFilesDir(), "global.config");
        // The global file is polled until once 0 shows up as false.
        assertTrue(TestServer.await(() -> DataUtils.readFile(global).contains("\"once\":false")));

        GlobalConfig globalConfig = Tson.fromJson(DataUtils.readFile(global), GlobalConfig.class);
        assertTrue(globalConfig.getPullTime() >= before);
        // The global cv 6 is in hours here (6 × 3600000 ms), and a threshold of 100 becomes 100 ×
        // 1024.
        assertEquals(6 * 3600000L, globalConfig.getPullDuration());
        assertEquals(100 * 1024L, globalConfig.getThreshold());
        assertFalse(globalConfig.isOnce());

        AppConfig appConfig = Tson.fromJson(DataUtils.readFile(new File(app.getFilesDir(), "app.config")), AppConfig.class);
        TidConfig tid = appConfig.findConfigByTid(20010001).getTidConfig();
        // The tid's cv 5 is in minutes: 300000 ms; s 6 likewise becomes 360000 ms.
        assertEquals(5 * 60000L, tid.getPushDuration());
        assertEquals(99, tid.getUrHash());
        assertEquals(1, tid.getNetWorkFlag());
        assertEquals(0, tid.getStreamFlag());
        assertEquals(80, tid.getGmax());
        assertEquals(3, tid.getUnMin());
        assertEquals(70, tid.getUnMax());
        assertEquals(7, tid.getMaxCachedItems());
        assertEquals(6 * 60000L, tid.getSessionExpired());
        // A fresh pull leaves no data flagged for upload.
        assertEquals(-1, tid.getDataFlag());
        assertEquals(5, appConfig.findConfigByTid(20020001).getTidConfig().getGmin());
        assertNull(appConfig.findConfigByTid(30010001));

        assertTrue(AthenaAnalytics.isEventEnable(2001, "any"));
        assertFalse(AthenaAnalytics.isEventEnable(2002, "any"));
        assertFalse(AthenaAnalytics.isEventEnable(3001, "any"));
    }
}
