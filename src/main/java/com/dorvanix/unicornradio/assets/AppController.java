/*
 * Keeps a static reference to the running Application so that static helpers such as Desing can
 * reach resources and preferences, and creates the shared request queue and image loader lazily on
 * first use.
 */
package com.dorvanix.unicornradio.assets;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * The application: holds the one request queue and image loader that the screens share.
 */
public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance returns null before the Application's onCreate.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue();
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Built on the shared queue, so image requests go through the same queue as other
            // requests.
            mImageLoader = new ImageLoader(getRequestQueue());
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
