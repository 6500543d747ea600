/*
 * Shadows that take effect only when a test's Robolectric configuration lists them, plus two
 * helpers for waiting and recording. ShadowSession stores the app session's callback in the static
 * sessionCallback, and ShadowTransportControls hands play, stop and custom actions straight to it.
 * The session must therefore set its callback before any transport control is used. waitFor drains
 * the main looper, so work posted there from other threads runs before each check.
 */
package com.dorvanix.unicornradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaSession;

/** Helpers of the tests: the host's media-session routing, waiting, recording broadcasts. */
public class TestSupport {
    /**
     * Holds the most recently set callback; a later session's setCallback replaces an earlier one.
     */
    static MediaSession.Callback sessionCallback;

    /** Keeps the session's callback, which Android calls for the session's own controller. */
    @Implements(MediaSession.class)
    public static class ShadowSession extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The handler is not kept, so the callback runs on whichever thread calls the
            // transport control, not on that handler's thread.
            sessionCallback = callback;
        }
    }

    /** Robolectric sends transport controls to an empty binder; Android delivers them to the session. */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @Implementation
        protected void play() {
            // If no session has set a callback yet, sessionCallback is null and this throws
            // NullPointerException.
            sessionCallback.onPlay();
        }

        @Implementation
        protected void stop() {
            sessionCallback.onStop();
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            sessionCallback.onCustomAction(action, args);
        }
    }

    /** Android parcels a broadcast when it is sent; Robolectric delivers the sender's Intent object later. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowBroadcastCopy extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // The copy is taken now, so changes the sender makes to its Intent after sending do
            // not reach receivers.
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle() runs everything queued on the main looper, including Runnables that worker
            // threads posted there, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The deadline is checked after the condition, so a condition that first holds on the
            // last pass still succeeds; fail throws AssertionError.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Records each broadcast of the given actions as it is delivered. */
    static class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            RuntimeEnvironment.getApplication().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Copied so that later changes to the delivered Intent object do not alter the record.
            intents.add(new Intent(intent));
        }

        /** The values of key, in the order they came. */
        List<Integer> codes(String key) {
            List<Integer> codes = new ArrayList<>();
            // Intents without the key are skipped. For example, extras 3, none and 5 give [3, 5].
            // The -1 appears only if the extra exists but is not an int.
            for (Intent intent : intents) if (intent.hasExtra(key)) codes.add(intent.getIntExtra(key, -1));
            return codes;
        }

        Intent last(String key) {
            // Scans from newest to oldest and returns null when no recorded intent has the key.
            for (int i = intents.size() - 1; i >= 0; i--) if (intents.get(i).hasExtra(key)) return intents.get(i);
            return null;
        }
    }
}
