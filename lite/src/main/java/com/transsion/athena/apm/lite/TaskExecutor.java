/*
 * Runs every submitted task on one background thread, one at a time and in submission order.
 * LiteAnrTest relies on this order: once a marker task has run, every task submitted before it has
 * finished.
 */
package com.transsion.athena.apm.lite;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a background thread and logs what they return or throw.
 */
class TaskExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static void submit(Task task) {
        executor.execute(() -> {
            try {
                ApmUtils.logger.d(task.getClass().getSimpleName() + " : " + task.execute());
            } catch (Throwable t) {
                ApmUtils.logger.e(t);
            }
        });
    }

    abstract static class Task {
        public abstract Object execute() throws Throwable;
    }
}
