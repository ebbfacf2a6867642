/*
 * A single JUnit test that runs ExampleApp under Robolectric against a local HTTPS server. The
 * test passes once that server has written one file for each of the two tracked events. The class
 * setup starts the server before the application's uploads begin, and the class teardown stops it.
 */
package com.example.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import collection.CollectionServer;

/**
 * Starts the example: the stand-in collection server with the config in stubs/server, then
 * Robolectric as the Android host, which creates ExampleApp. Its main looper runs, and the SDK's
 * worker with it, until the server holds the uploads of both events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleLauncher {

    /**
     * A relative path, so it resolves against the test's working directory, as "../stubs/server"
     * below does too.
     */
    private static final File DATA = new File("target/server-data");
    private static CollectionServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Clears files from earlier runs so that an old upload cannot end the wait early.
        // listFiles gives null when the folder does not exist yet, which the loop condition
        // handles.
        File[] old = DATA.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        server = new CollectionServer(new File("../stubs/server"), DATA);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        File open = new File(DATA, "20010001-fixed1");
        File use = new File(DATA, "20010002-fixed1");
        // Runs at most 300 rounds of about 100 ms each, so roughly 30 seconds, and stops as soon
        // as both files exist.
        for (int i = 0; i < 300 && !(open.exists() && use.exists()); i++) {
            // idle runs only the main-looper tasks that are due now. The sleep lets real time pass
            // for the SDK's other threads and for the server.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(open.exists() && use.exists());
    }
}
