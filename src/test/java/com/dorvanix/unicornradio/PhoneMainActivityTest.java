/*
 * Tests the phone main screen by driving it the way RadioService would. Creating the activity must
 * first ask the service whether it is playing. After that, button taps are checked as service
 * commands, and fake status broadcasts are checked as changes to the button and the now-playing
 * text. The status codes used are 1 for buffering, 2 for playing, 3 for stopped, 4 for error and 5
 * for new metadata, judged by the text each one produces.
 */
package com.dorvanix.unicornradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneMainActivityTest {
    Application app;
    PhoneMainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        // Creating the activity must start the service with SERVICE_IS_PLAY. Reading it here also
        // takes it off the started-service queue, so each test's getNextStartedService sees only
        // later commands.
        assertEquals(RadioService.SERVICE_IS_PLAY, shadowOf(app).getNextStartedService().getAction());
    }

    /** What RadioService broadcasts. */
    void broadcast(int code, String metadata) {
        app.sendBroadcast(new Intent(RadioService.BROADCAST_BUFFER).putExtra("buffering", code).putExtra("metadata", metadata));
        // The receiver runs on the main looper, so the looper is idled before the tests read the
        // updated views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playSendsTheStationAndStopStopsIt() throws Exception {
        // Tapping Play sends SERVICE_PLAY with the station as a JSON extra whose channel_name is
        // Unicorn Radio.
        activity.playButton.performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.SERVICE_PLAY, play.getAction());
        assertEquals("Unicorn Radio", new JSONObject(play.getStringExtra(RadioService.STATION_JSON)).getString("channel_name"));
        // Code 1 shows Buffering... and code 2 turns the button into Stop.
        broadcast(1, null);
        assertEquals("Buffering...", activity.nowPlayingTextView.getText().toString());
        broadcast(2, null);
        assertEquals("Stop", activity.playButton.getText().toString());

        // While playing, the same button sends SERVICE_STOP, and code 3 turns it back into Play.
        activity.playButton.performClick();
        assertEquals(RadioService.SERVICE_STOP, shadowOf(app).getNextStartedService().getAction());
        broadcast(3, null);
        assertEquals("Play", activity.playButton.getText().toString());
    }

    @Test
    public void songIsShownAndOpensItsArtistPage() {
        // Before any song metadata has arrived, tapping the now-playing text opens nothing.
        activity.nowPlayingTextView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Code 5 carries metadata JSON; a song is shown as artist - song, and its artist_json is
        // kept for the artist page.
        broadcast(5, "{\"is_song\":true,\"is_schedule\":false,\"artist_name\":\"Artist\",\"song_name\":\"Title\",\"artist_json\":{\"thumb_image\":\"t\"}}");
        assertEquals("Artist - Title", activity.nowPlayingTextView.getText().toString());
        activity.nowPlayingTextView.performClick();
        // The artist page is FullScreenImageActivity, given the artist_json object as the json
        // extra and the shown text as song.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("{\"thumb_image\":\"t\"}", page.getStringExtra("json"));
        assertEquals("Artist - Title", page.getStringExtra("song"));
    }

    @Test
    public void errorShowsTheNetworkAlert() {
        broadcast(2, null);
        // Code 4 during playback replaces the now-playing text with the network alert and resets
        // the button to Play.
        broadcast(4, null);
        assertEquals(app.getString(R.string.network_alert), activity.nowPlayingTextView.getText().toString());
        assertEquals("Play", activity.playButton.getText().toString());
    }
}
