/*
 * Robolectric tests drive FullScreenImageActivity through the "json" and "song" extras the main
 * screen passes. They check which image URL and info HTML each artist JSON shape yields, how taps
 * on the image toggle the overlay, and what the Amazon, Twitter and Facebook buttons start. open
 * builds and resumes the activity. openSearched also waits for the Amazon search, which ends by
 * setting amazonImageView's content description.
 */
package com.dorvanix.unicornradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class FullScreenImageActivityTest {
    /**
     * This shape carries thumb_image as the image and description as the info HTML.
     */
    static final String SONG_JSON = "{\"thumb_image\":\"http://localhost/thumb.png\",\"description\":\"<b>Bio</b>\"}";

    @Before
    public void setUp() {
        // Grants the permission that network-using code checks in the test application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Resets the SDK's initialized flag so that no test inherits initialization from an
        // earlier test.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
    }

    static FullScreenImageActivity open(String json, String song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity.class)
                .putExtra("json", json).putExtra("song", song);
        // setup runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
    }

    /** Opens the page and waits for the Amazon search to settle. */
    static FullScreenImageActivity openSearched(String json, String song) throws Exception {
        FullScreenImageActivity activity = open(json, song);
        // A content description, whether a link or "unfound", marks the search as settled.
        TestSupport.waitFor(() -> activity.amazonImageView.getContentDescription() != null);
        return activity;
    }

    @Test
    public void imageAndInfoComeFromEachShapeOfArtistJson() {
        // Each row holds the artist JSON, the expected image URL and text expected in the loaded
        // HTML. Shapes without a text field expect only "<body".
        String[][] shapes = {
                {"{\"data\":[{\"track\":{\"imageurl\":\"http://localhost/1.png\"}}],\"description\":\"<i>one</i>\"}", "http://localhost/1.png", "<i>one</i>"},
                {"{\"enclosure\":{\"url\":\"http://localhost/2.png\"}}", "http://localhost/2.png", "<body"},
                {SONG_JSON, "http://localhost/thumb.png", "<b>Bio</b>"},
                {"{\"artist\":{\"image\":[{},{},{},{},{\"#text\":\"http://localhost/4.png\"}],\"bio\":{\"content\":\"Their story\"}}}", "http://localhost/4.png", "Their story"},
                {"{\"results\":[{\"artworkUrl100\":\"http://localhost/5.png\"}]}", "http://localhost/5.png", "<body"},
        };
        for (String[] shape : shapes) {
            FullScreenImageActivity activity = open(shape[0], "Artist - Title");
            // Each shape is opened separately, so one shape's image cannot leak into the next
            // check.
            assertEquals(shape[1], activity.artistImageView.getImageURL());
            assertTrue(shadowOf(activity.infoWebView).getLastLoadDataWithBaseURL().data.contains(shape[2]));
        }
    }

    @Test
    public void tapOnTheImageHidesAndShowsTheOverlay() throws Exception {
        FullScreenImageActivity activity = openSearched(SONG_JSON, "Artist - Title");
        activity.artistImageView.performClick();
        assertEquals(View.INVISIBLE, activity.infoWebView.getVisibility());
        assertEquals(View.INVISIBLE, activity.facebookImageView.getVisibility());
        assertEquals(View.INVISIBLE, activity.twiiterImageView.getVisibility());
        // Amazon goes to GONE while the others go to INVISIBLE.
        assertEquals(View.GONE, activity.amazonImageView.getVisibility());
        activity.artistImageView.performClick();
        assertEquals(View.VISIBLE, activity.infoWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.twiiterImageView.getVisibility());
        assertEquals(View.VISIBLE, activity.amazonImageView.getVisibility());
    }

    @Test
    public void amazonButtonOpensTheFoundLinkOrStaysGone() throws Exception {
        FullScreenImageActivity found = openSearched(SONG_JSON, "Artist - Title");
        assertEquals(View.VISIBLE, found.amazonImageView.getVisibility());
        found.amazonImageView.performClick();
        // "Artist - Title" turns into the "Artist+Title" query that AmazonSearch builds.
        assertEquals("https://www.amazon.com/s?i=digital-music&k=Artist+Title",
                shadowOf(found).getNextStartedActivity().getDataString());

        FullScreenImageActivity unfound = openSearched(SONG_JSON, "");
        // An empty song gives "unfound", and two taps leave the Amazon button gone instead of
        // showing it.
        assertEquals("unfound", unfound.amazonImageView.getContentDescription());
        unfound.artistImageView.performClick();
        unfound.artistImageView.performClick();
        assertEquals(View.GONE, unfound.amazonImageView.getVisibility());
    }

    /** A station whose username string is "112". */
    @Implements(Resources.class)
    public static class ShadowUsername112 extends ShadowResources {
        @RealObject
        Resources resources;

        @Implementation
        protected CharSequence getText(int id) {
            return id == R.string.username ? "112" : reflector(ResourcesReflector.class, resources).getText(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            CharSequence getText(int id);
        }
    }

    @Test
    @Config(shadows = ShadowUsername112.class)
    public void amazonIsNotSearchedForUsername112() throws Exception {
        FullScreenImageActivity activity = open(SONG_JSON, "Artist - Title");
        // No waitFor can be used here, because no content description is ever set. The test sleeps
        // and then idles the main looper to run any posted results before checking.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // With username "112", no search result is set and the button stays gone.
        assertNull(activity.amazonImageView.getContentDescription());
        assertEquals(View.GONE, activity.amazonImageView.getVisibility());
    }

    @Test
    public void twitterShareOpensTheTweetIntent() {
        FullScreenImageActivity activity = open(SONG_JSON, "Artist - Title");
        activity.twiiterImageView.performClick();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet text is the encoded caption and message with the song in it, and the url
        // parameter is the encoded site.
        assertEquals("https://twitter.com/intent/tweet?text=I+recommend+the+song+Artist+-+Title+that+played+on+Unicorn+Radio+By+WaveTuneFM"
                + "&url=https%3A%2F%2Fwww.radio-service.example", tweet.getDataString());
    }

    @Test
    public void facebookShareStartsTheSdkDialogWithTheSite() {
        FullScreenImageActivity activity = open(SONG_JSON, "Artist - Title");
        activity.facebookImageView.performClick();
        // The SDK dialog starts FacebookActivity, and the site is checked in that activity's
        // extras.
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getExtras().toString().contains("https://www.radio-service.example"));
    }
}
