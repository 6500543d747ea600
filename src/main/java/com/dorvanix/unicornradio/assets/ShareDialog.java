/*
 * Holds the share texts, and each open method builds its own share from them. Facebook goes
 * through the SDK dialog with a callback registered on the given CallbackManager. Twitter opens a
 * tweet URL in whatever app handles ACTION_VIEW.
 */
package com.dorvanix.unicornradio.assets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shares the station's site with a caption, on Facebook through the SDK's share dialog or on
 * Twitter through the tweet web intent.
 */
public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=%s&url=%s";
    private final String site;
    private final String message;
    private final String title;
    private final String caption;
    private final String imageUrl;
    private final CallbackManager callbackManager;
    private final Activity activity;

    public ShareDialog(String site, String message, String title, String caption, String imageUrl,
                       CallbackManager callbackManager, Activity activity) {
        this.site = site;
        this.message = message;
        this.title = title;
        this.caption = caption;
        this.imageUrl = imageUrl;
        this.callbackManager = callbackManager;
        this.activity = activity;
    }

    public ShareDialog(String site, String message, String caption, Activity activity) {
        // The short form leaves title, imageUrl and callbackManager null.
        this(site, message, null, caption, null, null, activity);
    }

    public void openFacebookShareDialog() {
        // Uses site as the link, title as the title, caption as the description and imageUrl as
        // the image.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(site))
                .setContentTitle(title)
                .setContentDescription(caption)
                .setImageUrl(Uri.parse(imageUrl))
                .build();
        com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(activity);
        // Each outcome is only logged, and the caller is not told.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "shared on Facebook");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook share cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook share failed", error);
            }
        });
        shareDialog.show(content);
    }

    public void openTwitterDialog() {
        try {
            // The tweet text is caption, a space and message. Both that text and site are
            // form-encoded, so spaces become "+" and ":" and "/" become %3A and %2F.
            String tweetUrl = String.format(TWEET_URL, URLEncoder.encode(caption + " " + message, "UTF-8"),
                    URLEncoder.encode(site, "UTF-8"));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl)));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is only there to satisfy the
            // checked exception.
            e.printStackTrace();
        }
    }
}
