/*
 * Every bitmap handed to the view, whether from the network or set directly, restarts a fade from
 * transparent to opaque.
 */
package com.dorvanix.unicornradio.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.android.volley.ui.NetworkImageView;

/**
 * A NetworkImageView that fades its loaded image in.
 */
public class FadingImageView extends NetworkImageView {
    private static final int FADE_IN_TIME_MS = 250;

    public FadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Starts at alpha 0, so each new bitmap first shows as invisible and then fades in over
        // 250 ms.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_IN_TIME_MS);
        startAnimation(fadeIn);
    }
}
