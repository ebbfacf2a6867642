/*
 * Runs CollectionServer on a new temp folder holding uploadconf.json and secret.json, and reads
 * what it stored under data as <recordId>-fixed<n>. start can run again after stop, and await
 * gives the SDK's worker time to act.
 */
package com.transsion.ga;

import com.transsion.athena.upload.DataUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import collection.CollectionServer;

/**
 * The stand-in collection server on config files in a new folder, and waits for the SDK's worker.
 */
public final class TestServer {

    final File config;
    final File data;
    public CollectionServer server;

    public TestServer(String uploadConf, String secret) throws Exception {
        config = Files.createTempDirectory("server").toFile();
        data = new File(config, "data");
        Files.write(new File(config, "uploadconf.json").toPath(), uploadConf.getBytes());
        Files.write(new File(config, "secret.json").toPath(), secret.getBytes());
        start();
    }

    public void start() throws Exception {
        server = new CollectionServer(config, data);
        server.start();
    }

    public String received(String recordId, int fixed) {
        return DataUtils.readFile(new File(data, recordId + "-fixed" + fixed));
    }

    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 checks 100 ms apart, about 15 s, then one last check gives the result; a
        // condition already true returns at once.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
