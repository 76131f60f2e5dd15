/*
 * Tracks progress-bar controllers per 36-character UUID key and tells them when to show or hide
 * and what progress to display. Controller lists live in the application's cache map, and the last
 * progress value per key lives in progressValues; every access goes through one lock. notifyNow
 * posts a show or hide to the main handler. Each show restarts a 751 ms delayed hide, so a burst
 * of show requests keeps the bar visible until 751 ms after the last one.
 */
package com.DorvaNia.rShopping;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

abstract class ObserverRegistry {

    private static final Map<String, Integer> progressValues = new HashMap<>(10);
    private static final char[] lock = new char[0];

    /**
     * The listener map is the application object's cache field, reached through the Firebase app
     * context. Entries are untyped, keyed by UUID string, with Vector values.
     */
    private static Map getListenerMap() {
        return ((ShopWithApplication)
                com.google.firebase.auth.FirebaseAuth.getInstance().getApp().getApplicationContext())
                .cache;
    }

    private static void notifyListeners(String uuid, boolean show) {
        synchronized(lock) {
            Map observerMap = getListenerMap();
            @SuppressWarnings("unchecked") Vector<ProgressBarController> listenerList =
                    (Vector<ProgressBarController>)observerMap.get(uuid);
            // A key with no registered controllers does nothing here: no hide is scheduled and the
            // stored progress is not cleared.
            if (listenerList != null) {
                for (ProgressBarController listener : listenerList) {
                    listener.setVisible(show);
                }
                // once shown, hide again after a delay
                if (show) {
                    Runnable notifyRunnable = getNotifyRunnable(uuid, false);
                    Handler mainHandler = HandlerThreads.mainHandler;
                    // Removing the pending hide first restarts the delay, so repeated shows push
                    // the hide back.
                    mainHandler.removeCallbacks(notifyRunnable);
                    mainHandler.postDelayed(notifyRunnable, 751L);
                } else {
                    // Hiding forgets the stored value, so controllers registered afterwards get no
                    // onProgressEnd catch-up.
                    progressValues.remove(uuid);
                }
            }
        }
    }

    static void resetProgress(String uuid, int highest) {
        synchronized(lock) {
            Integer progress = progressValues.get(uuid);
            // A missing value counts as 0. Example: with 5 stored, highest 3 keeps 5, while
            // highest 5 or 7 resets it to 0.
            if (highest >= (progress == null ? 0 : progress)) {
                progressValues.put(uuid, 0);
            }
            @SuppressWarnings("unchecked") Vector<ProgressBarController> listenerList =
                    (Vector<ProgressBarController>)getListenerMap().get(uuid);
            if (listenerList != null) {
                for (ProgressBarController listener : listenerList) {
                    if (listener instanceof ProgressBarController.ProgressListener) {
                        ((ProgressBarController.ProgressListener) listener).onProgressStart(highest);
                    }
                }
            }
        }
    }

    static void register(ProgressBarController progressBarController, String uuid) {
        // 36 is the length of a canonical UUID string. Any other key is silently ignored.
        if (progressBarController == null || uuid == null || uuid.length() != 36) {
            return;
        }
        synchronized(lock) {
            Map observerMap = getListenerMap();
            @SuppressWarnings("unchecked") Vector<ProgressBarController> listenerList =
                    (Vector<ProgressBarController>)observerMap.get(uuid);
            if (listenerList == null) {
                listenerList = new Vector<>(25);
                observerMap.put(uuid, listenerList);
            }
            listenerList.add(progressBarController);
            // New controllers start hidden. If the key already has a stored value, they receive it
            // through onProgressEnd to catch up.
            progressBarController.setVisible(false);
            if (progressBarController instanceof ProgressBarController.ProgressListener) {
                Integer currentValue = progressValues.get(uuid);
                if (currentValue != null) {
                    ((ProgressBarController.ProgressListener) progressBarController)
                            .onProgressEnd(currentValue);
                }
            }
        }
    }

    static void registerPair(PairHolder pair, String uuid) {
        register(pair.first, uuid);
        register(pair.second, uuid);
    }

    /**
     * The registered key is not known, so the controller is removed from every key's list. Lists
     * left empty stay in the map.
     */
    static void unregister(ProgressBarController progressBarController) {
        if (progressBarController == null) {
            return;
        }
        synchronized(lock) {
            Map observerMap = getListenerMap();
            for (String key : (Set<String>)observerMap.keySet()) {
                @SuppressWarnings("unchecked") Vector<ProgressBarController> listenerList =
                        (Vector<ProgressBarController>)observerMap.get(key);
                if (listenerList != null) {
                    listenerList.remove(progressBarController);
                }
            }
        }
    }

    static void unregisterPair(PairHolder pair) {
        unregister(pair.first);
        unregister(pair.second);
    }

    static void setProgress(String uuid, int value) {
        synchronized(lock) {
            // Stored before notifying, so controllers that register later get this value too.
            progressValues.put(uuid, value);
            @SuppressWarnings("unchecked") Vector<ProgressBarController> listenerList =
                    (Vector<ProgressBarController>)getListenerMap().get(uuid);
            if (listenerList != null) {
                for (ProgressBarController listener : listenerList) {
                    if (listener instanceof ProgressBarController.ProgressListener) {
                        ((ProgressBarController.ProgressListener) listener).onProgressEnd(value);
                    }
                }
            }
        }
    }

    /**
     * Cached runnables: for each key, one that shows and one that hides. Entries are never
     * removed.
     */
    private static final Map<String, Runnable> immediateCallbacks = new HashMap<>(10);
    private static final Map<String, Runnable> delayedCallbacks = new HashMap<>(10);

    // one cached runnable per key and flag, so pending posts can be removed
    private static Runnable getNotifyRunnable(String uuid, boolean fireImmediately) {
        synchronized(lock) {
            Map<String, Runnable> callbackMap =
                    (fireImmediately ? immediateCallbacks : delayedCallbacks);
            // Handler.removeCallbacks matches the exact Runnable instance, so a fresh lambda on
            // each call could not cancel an earlier post.
            Runnable notifyRunnable = callbackMap.get(uuid);
            if (notifyRunnable == null) {
                notifyRunnable = () -> runNotify(uuid, fireImmediately);
                callbackMap.put(uuid, notifyRunnable);
            }
            return notifyRunnable;
        }
    }

    private static void runNotify(String uuid, boolean immediate) {
        // The flag means show when true and hide when false.
        notifyListeners(uuid, immediate);
    }

    static void notifyNow(boolean fireImmediately, String uuid) {
        if (uuid == null || uuid.length() != 36) {
            return;
        }
        synchronized(lock) {
            Runnable notifyRunnable = getNotifyRunnable(uuid, fireImmediately);
            Handler mainHandler = HandlerThreads.mainHandler;
            // Dropping any pending post of the same runnable merges repeated calls made before the
            // main thread runs into one.
            mainHandler.removeCallbacks(notifyRunnable);
            mainHandler.post(notifyRunnable);
        }
    }
}
