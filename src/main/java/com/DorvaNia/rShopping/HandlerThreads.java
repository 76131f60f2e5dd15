package com.DorvaNia.rShopping;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

/**
 * One background HandlerThread per tag, created on first use and kept until quitHandler removes
 * it.
 */
abstract class HandlerThreads {
    /**
     * A zero-length array used only as a monitor for the handlers map.
     */
    private static final char[] lock = {};  // a few bytes to synchronize on

    private static final HashMap handlers = new HashMap<String, Handler>(8);

    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /*
     * Post a new Runnable to a queue.
     *
     * @param tag the queue ID
     * @param r the Runnable to schedule
     */
    static void post2(String tag, Runnable r) {
        // A new tag gets its own thread here, so posting to an unknown tag never fails.
        getHandler(tag).post(r);
    }
    /*
     * Post a new Runnable to a queue, with a delay.
     */
    static void postDelayed2(String tag, Runnable r, int delayMillis) {
        getHandler(tag).postDelayed(r, delayMillis);
    }
    /**
     * Removes the runnable pending for the given name, if there is such a one.
     * Note: only pending Runnables can be removed, not those being processed.
     *
     * @param tag the queue ID
     * @param r the Runnable to remove
     */
    static void removeCallbacks(String tag, Runnable r) {
        // Does not create a handler; an unknown tag is a no-op.
        synchronized (lock) {
            Handler handler = (Handler) handlers.get(tag);
            if (handler != null)
                handler.removeCallbacks(r);
        }
    }

    /**
     * Gets the handler for the given tag, and creates a thread for it, if necessary.
     *
     * @param tag the queue ID
     * @return the Handler associated with the given ID
     */
    static Handler getHandler(String tag) {
        Handler handler;
        synchronized (lock) {
            handler = (Handler) handlers.get(tag);
            if (handler == null) {
                // Every thread gets the same name, whatever its tag.
                HandlerThread handlerThread = new HandlerThread("rShopping List");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                handlers.put(tag, handler);
            }
        }
        return handler;
    }

    /**
     * Interrupts and quits the thread currently running the given queue, if any.
     *
     * @param tag given queue ID to process
     */
    static void quitHandler(String tag) {
        synchronized (lock) {
            Handler handler = (Handler) handlers.get(tag);
            if (handler != null) {
                // interrupt wakes a task blocked in wait or sleep. quitSafely then still delivers
                // messages already due and drops delayed ones.
                handler.getLooper().getThread().interrupt();  // in case it was in wait() or sleep()
                ((HandlerThread) handler.getLooper().getThread()).quitSafely();
                // A later post with the same tag starts a fresh thread.
                handlers.remove(tag);
            }
        }
    }
}
