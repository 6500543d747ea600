// Stand-in for the Google Cast SessionManager (the Cast framework and its receiver device are not
// here). startSession() stands for the user picking a receiver in the Cast dialog.
package com.google.android.gms.cast.framework;

public class SessionManager {
    private CastSession currentCastSession;

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    public CastSession startSession() {
        currentCastSession = new CastSession();
        return currentCastSession;
    }

    /**
     * Ends the session at once and tells no SessionManagerListener, unlike Cast.
     */
    public void endCurrentSession(boolean stopCasting) {
        if (currentCastSession == null) return;
        if (stopCasting) currentCastSession.getRemoteMediaClient().stop();
        currentCastSession.connected = false;
        currentCastSession = null;
    }
}
