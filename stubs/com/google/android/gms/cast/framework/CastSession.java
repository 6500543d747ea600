// Stand-in for the Google Cast CastSession (the Cast framework and its receiver device are not
// here): a connected session with one receiver's media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    boolean connected = true;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public boolean isConnected() {
        return connected;
    }

    /**
     * Keeps returning the client after the session ends, whereas Cast returns null when not
     * connected.
     */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
