// Stand-in for the VolleyPlus NetworkImageView (VolleyPlus is not served here): shows the default
// image, loads the URL through the ImageLoader, then shows the bitmap or the error image.
package com.android.volley.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

public class NetworkImageView extends ImageView {
    private String url;
    private int defaultImageId;
    private int errorImageId;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageResId(int defaultImage) {
        defaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        errorImageId = errorImage;
    }

    /**
     * Loads at once whatever the view's size, whereas Volley's NetworkImageView waits until it has
     * been laid out.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.url = url;
        if (defaultImageId != 0) setImageResource(defaultImageId);
        if (url != null && !url.isEmpty()) imageLoader.get(url, this);
    }

    public String getImageURL() {
        return url;
    }

    /** Called by the ImageLoader on the main thread; an answer for an older URL is dropped. */
    public void onImageLoaded(String loadedUrl, Bitmap bitmap) {
        if (!loadedUrl.equals(url)) return;
        if (bitmap != null) setImageBitmap(bitmap);
        else if (errorImageId != 0) setImageResource(errorImageId);
    }
}
