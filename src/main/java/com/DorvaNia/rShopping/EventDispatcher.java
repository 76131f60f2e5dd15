/*
 * Fans a payload out to listeners, each on the Handler it names, which is the main handler by
 * default. dispatch copies the registered set into an Event while holding the lock, then posts the
 * deliveries outside the lock, so later register or unregister calls do not affect an event
 * already sent. dispatchTo sends to one listener without registering it. SubState and FirebaseAuth
 * payloads are also logged for each listener before posting.
 */
package com.DorvaNia.rShopping;

import android.os.Handler;
import android.util.ArraySet;

import com.google.firebase.auth.FirebaseAuth;
import com.DorvaNia.rShopping.SubscriptionBilling.SubState;
import com.DorvaNia.rShopping.SubscriptionBilling.SubStateListener;

import java.util.HashMap;
import java.util.Map;

// Delivers payloads to registered listeners on each listener's handler
class EventDispatcher {

    /**
     * An empty array used only as the monitor that guards listeners.
     */
    private final char[] lock = new char[]{};
    private final ArraySet listeners = new ArraySet(5);

    private void dispatchEvent(final Event event) {
        EventLog log = EventLog.getInstance();
        Map<Handler, Integer> handlers = new HashMap<>(2);
        for (final Listener l : (ArraySet<Listener>) event.listeners) {
            if (event.payload instanceof SubState)
                log.logUserState((SubStateListener) l, (SubState) event.payload);
            else if (event.payload instanceof FirebaseAuth)
                log.onAuthStateChanged((FirebaseAccountManager.AuthStateCallback) l, (FirebaseAuth) event.payload);

            final Handler handler = l.getHandler();
            // Each handler has its own delay, starting at 0 ms. Three listeners on the main
            // handler run at 0, 33 and 66 ms, while the first listener on another handler starts
            // again at 0.
            int runWhen = (handlers.containsKey(handler)) ? handlers.get(handler) : 0;
            // postDelayed runs the delivery on the handler's thread, not on the caller's.
            handler.postDelayed(() -> deliver(l, event), runWhen);

            // Space out deliveries on the same handler by 33 ms
            runWhen += 33;
            handlers.put(handler, runWhen);
        }
    }

    private static void deliver(final Listener l, final Event event) {
        l.onEvent2(event.payload);
    }

    boolean register(Listener l) {
        boolean result;
        synchronized (lock) {
            // ArraySet.add returns false if the listener is already present, so each listener is
            // stored once.
            result = this.listeners.add(l);
        }
        return result;
    }

    void dispatchTo(Listener l, Object payload) {
        Event event = new Event(l, payload);
        dispatchEvent(event);
    }

    void unregister(Listener l) {
        if (l != null)
            synchronized (lock) {
                this.listeners.remove(l);
            }
    }

    void dispatch(Object payload) {
        Event event = null;
        synchronized (lock) {
            // No event is built for an empty set, so nothing is logged or posted.
            if (!this.listeners.isEmpty()) event = new Event(this.listeners, payload);
        }

        if (event != null) dispatchEvent(event);
    }

    interface Listener {
        default Handler getHandler() {
            return HandlerThreads.mainHandler;
        }

        void onEvent2(Object payload);
    }

    private class Event {
        final ArraySet listeners;
        final Object payload;

        Event(ArraySet listeners, Object payload) {
            this.payload = payload;
            // Copying makes the event independent of later register or unregister calls.
            this.listeners = new ArraySet(listeners.size());
            for (Object l : listeners)
                this.listeners.add(l);
        }

        Event(Listener l, Object payload) {
            this.payload = payload;
            this.listeners = new ArraySet(1);
            this.listeners.add(l);
        }
    }
}
