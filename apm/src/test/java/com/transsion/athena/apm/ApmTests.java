/*
 * trackedEvents replaces the SDK's global step callback, so only the list from the latest call
 * fills. awaitStored polls through TestServer.await. crash throws on a fresh thread so that the
 * default uncaught handler receives the throwable, not the test.
 */
package com.transsion.athena.apm;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.upload.DataUtils;
import com.transsion.ga.TestServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests of APM share: the events tracked, a crash on a thread of its own and a wait for a
 * stored event.
 */
public final class ApmTests {

    /**
     * Four digits, so it passes init's range check.
     */
    public static final int APP_ID = 1234;

    /**
     * The names of the events tracked from now on, as the SDK's step callback reports them.
     */
    public static List<String> trackedEvents() {
        List<String> tracked = new CopyOnWriteArrayList<>();
        Config.setStepCallBack((tid, step, info) -> {
            // Only the begin step is kept, so every track call adds its name once, even when the
            // event is later dropped.
            if (step == StepCallBack.STEP_TRACK_BIGIN) {
                tracked.add(info);
            }
        });
        return tracked;
    }

    public static boolean awaitStored(File file, String event, int times) throws InterruptedException {
        // Counts the event name in the file: text "a b a" split on "a" with limit -1 keeps the
        // empty tail, giving 3 pieces and a count of 2.
        return TestServer.await(() -> DataUtils.readFile(file).split(event, -1).length - 1 == times);
    }

    /**
     * Throws the throwable, checked or not, uncaught on a new thread and waits for that thread.
     */
    public static void crash(Throwable throwable) throws InterruptedException {
        // The type argument RuntimeException lets the lambda throw checked throwables such as
        // TimeoutException. The cast is erased at runtime, so the original throwable goes out
        // unchanged.
        Thread thread = new Thread(() -> ApmTests.<RuntimeException>sneakyThrow(throwable));
        thread.start();
        // The join means the handler has finished before the caller asserts.
        thread.join();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
