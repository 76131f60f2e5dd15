package com.DorvaNia.rShopping;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs a callback on a shared fixed thread pool, handing it the main-thread handler of
 * {@link HandlerThreads}.  Runs it on the calling thread when the pool rejects it.
 */
public class BackgroundJob {

    /**
     * One thread per available processor, shared by every job.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private final Runnable task;

    BackgroundJob(final HandlerCallback callback) {
        this.task = () -> dispatch(callback);
    }

    private static void dispatch(HandlerCallback callback) {
        // The callback gets the main-thread handler even when it runs on a pool thread.
        callback.onReady(HandlerThreads.mainHandler);
    }

    BackgroundJob execute() {
        try {
            EXECUTOR.execute(task);
        } catch (final RejectedExecutionException exception) {
            // When the pool rejects the task, it runs synchronously on the calling thread.
            task.run();
        }
        return this;
    }

    interface HandlerCallback {
        void onReady(Handler handler);
    }
}
