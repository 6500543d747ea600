// Stand-in for the VolleyPlus ImageLoader (VolleyPlus is not served here): fetches an image over
// HttpURLConnection on the request queue's worker threads and hands the bitmap, or null on
// failure, to the view on the main thread.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.RequestQueue;
import com.android.volley.ui.NetworkImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
    private final RequestQueue requestQueue;

    public ImageLoader(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * Every call fetches again, with no image cache and no size limit on decoding, unlike Volley's
     * ImageLoader.
     */
    public void get(final String url, final NetworkImageView view) {
        requestQueue.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap loaded = bitmap;
                requestQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        view.onImageLoaded(url, loaded);
                    }
                });
            }
        });
    }
}
