// Stand-in for the Google Play services WebImage (not here): an image address for the receiver.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
