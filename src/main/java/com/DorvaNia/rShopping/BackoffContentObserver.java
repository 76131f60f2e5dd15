/*
 * Runs onThrottledChange for content changes on the main handler, spacing runs out as changes
 * repeat. Each change cancels pending runs, then either runs at once or, if the last run was
 * within currentDelay, waits that long. Each immediate run multiplies the delay, capped at 2300
 * ms, and delayedRunner shrinks it again once changes stop.
 */
package com.DorvaNia.rShopping;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

abstract class BackoffContentObserver extends ContentObserver {

    abstract void onThrottledChange();

    private long lastChangeTime = 0;
    private final long initialDelay;
    private long currentDelay;
    private long multiplier;
    private boolean backoffEnabled = true;
    private boolean paused;
    private final Runnable runNow = this::runAndRecord;
    private final Runnable delayedRunner = new Runnable() {
        @Override
        public void run() {
            // Divides until below multiplier, then resets to multiplier. With the default 2, a
            // delay of 8 goes to 4, then 2, then 1, which resets it to 2. Each step waits half the
            // new delay.
            currentDelay /= BackoffContentObserver.this.multiplier;
            if (currentDelay < multiplier)
                currentDelay = multiplier;
            else
                HandlerThreads.mainHandler.postDelayed(this, BackoffContentObserver.this.currentDelay / 2);
        }
    };

    public BackoffContentObserver() {
        this(2);
    }

    public BackoffContentObserver(long delay) {
        super(HandlerThreads.mainHandler);
        this.currentDelay = delay;
        this.initialDelay = delay;
        this.multiplier = delay;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Handler handler = HandlerThreads.mainHandler;
        // Clearing both runners first means a burst of changes leaves at most one pending run and
        // one decay chain.
        handler.removeCallbacks(runNow);
        handler.removeCallbacks(delayedRunner);

        if (paused)
            return;

        if (backoffEnabled &&
                (System.currentTimeMillis() - lastChangeTime) < currentDelay) {
            handler.postDelayed(runNow, currentDelay);
        } else {
            handler.post(runNow);
            currentDelay *= multiplier;

            if (currentDelay > 2300)
                currentDelay = 2300;
        }
        handler.postDelayed(delayedRunner, currentDelay + 100);
    }

    private void runAndRecord() {
        lastChangeTime = System.currentTimeMillis();
        this.onThrottledChange();
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Zero makes the elapsed-time test fail, so the catch-up change runs at once. The
            // delay stays 0 until the decay raises it to multiplier.
            currentDelay = 0;
            this.onChange(true, null);
        }
    }

}
