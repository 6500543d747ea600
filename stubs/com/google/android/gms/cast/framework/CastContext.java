// Stand-in for the Google Cast CastContext (the Cast framework and its receiver device are not
// here): one shared context per process, whose SessionManager has no session until one is started.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    /**
     * Reads no OptionsProvider from the manifest, which Cast's getSharedInstance requires.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
