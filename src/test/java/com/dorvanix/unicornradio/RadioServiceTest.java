/*
 * Tests RadioService in isolation under Robolectric, with shadow media players, a local Icy-style
 * station server, and shadow cast classes. Each test starts commands through send, which runs the
 * command and then idles the main looper. A Recorder collects the service's buffering,
 * podcast-buffer and position broadcasts so that whole sequences of status codes can be compared.
 * The create listener keeps the field player pointing at the newest MediaPlayer. That lets tests
 * see a restart as a new player, and a release as the old one ending. tearDown destroys the
 * service and ends any cast session, because the CastContext instance is shared across tests.
 */
package com.dorvanix.unicornradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import standin.IcyStationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.ShadowSession.class, TestSupport.ShadowTransportControls.class, TestSupport.ShadowBroadcastCopy.class})
public class RadioServiceTest {
    // One podcast episode with id 7. Its mp3 URL is given a 600000 ms media info in setUp so the
    // shadow player can prepare it.
    static final String PODCAST = "{\"song_id\":\"7\",\"name\":\"Episode 7\",\"mp3\":\"http://localhost/ep7.mp3\",\"podcast_thumbnail\":\"http://localhost/ep7.png\"}";
    // One station server for the whole class, on a free port. Its stream title is reset before
    // every test because one test changes it.
    static IcyStationServer station;
    Application app;
    ServiceController<RadioService> service;
    TestSupport.Recorder broadcasts;
    MediaPlayer player;
    int startId;

    @BeforeClass
    public static void startStation() throws IOException {
        station = new IcyStationServer(0, "Artist - Title", new byte[0]);
    }

    @AfterClass
    public static void stopStation() throws IOException {
        station.close();
    }

    /** A station JSON whose streams are on the stand-in station, under name. */
    static String station(String name) {
        String base = "icy://localhost:" + station.getPort() + "/" + name;
        for (String quality : new String[]{"-high", "-low"}) {
            // Each stream gets a duration of 600000 ms and no preparation delay, so preparing
            // completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base.replace("icy:", "http:") + quality),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        return "{\"channel_name\":\"" + name + " FM\",\"bg_image\":\"http://localhost/" + name + ".png\",\"content_type\":\"audio/mpeg\","
                + "\"stream_high\":\"" + base + "-high\",\"stream_low\":\"" + base + "-low\"}";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The phone call test depends on call-state callbacks, so the permission is granted up
        // front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        station.setStreamTitle("Artist - Title");
        // Every MediaPlayer the service creates replaces player, so a restart shows up as a new
        // object in that field.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/ep7.mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Recording starts before the service is created, so broadcasts sent during creation are
        // captured too.
        broadcasts = new TestSupport.Recorder(RadioService.BROADCAST_BUFFER, RadioService.PODCAST_BUFFER, RadioService.PODCAST_SEEKBAR);
        // Only create() is run here; each test drives the service through send.
        service = Robolectric.buildService(RadioService.class).create();
    }

    void send(String action, String key, String value) {
        send(new Intent(action).putExtra(key, value));
    }

    void send(Intent intent) {
        // startId increases with every command, as it would for separate real start requests.
        service.withIntent(intent).startCommand(0, ++startId);
        // Idling runs everything the command posted, such as prepare callbacks, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    RemoteMediaClient receiver() {
        // Only valid after a test has started a cast session; without one there is no current
        // session to read.
        return CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    void assertSource(String url) {
        // PORT in the expected URL is replaced with the station's real port.
        assertEquals(DataSource.toDataSource(url.replace("PORT", "" + station.getPort())), shadowOf(player).getDataSource());
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under a fixed tag and ID, so a missing notification
        // comes back as null.
        return shadowOf(manager).getNotification(RadioService.NOTIFICATION_TAG, RadioService.NOTIFICATION_ID);
    }

    String action() {
        // The first notification action is titled Pause while playing and Play when stopped.
        return notification().actions[0].title.toString();
    }

    @After
    public void tearDown() {
        service.destroy();
        // Ends any session a cast test started, so the next test begins with no receiver
        // connected.
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(false);
    }

    @Test
    public void playStopAndAskRadio() throws Exception {
        // Asking while idle answers with code 3.
        send(RadioService.SERVICE_IS_PLAY, "", "");
        assertEquals("[3]", broadcasts.codes("buffering").toString());

        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        // Playing adds 1 for buffering and 2 once prepared, and it holds one Wi-Fi lock.
        assertEquals("[3, 1, 2]", broadcasts.codes("buffering").toString());
        assertTrue(player.isPlaying());
        assertEquals("Pause", action());
        WifiManager wifi = (WifiManager) service.get().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Code 5 comes from the station's stream title being read asynchronously, so the test
        // waits for it.
        TestSupport.waitFor(() -> broadcasts.codes("buffering").contains(5));
        send(RadioService.SERVICE_IS_PLAY, "", "");
        // Asking while playing answers 2 and then repeats the last metadata as 5.
        assertEquals("[3, 1, 2, 5, 2, 5]", broadcasts.codes("buffering").toString());

        send(RadioService.SERVICE_STOP, "", "");
        // Stopping adds 3 at index 6, just after 3, 1, 2, 5, 2, 5, and releases the Wi-Fi lock.
        assertEquals(3, (int) broadcasts.codes("buffering").get(6));
        assertEquals("Play", action());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        send(RadioService.SERVICE_IS_PLAY, "", "");
        assertEquals("[3, 1, 2, 5, 2, 5, 3, 3]", broadcasts.codes("buffering").toString());
    }

    @Test
    public void metadataReachesBroadcastAndNotification() throws Exception {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        TestSupport.waitFor(() -> broadcasts.codes("buffering").contains(5));
        JSONObject metadata = new JSONObject(broadcasts.last("buffering").getStringExtra("metadata"));
        // The stream title Artist - Title is split into artist_name and song_name, and these are
        // also used as the notification's text and title.
        assertEquals("Artist", metadata.getString("artist_name"));
        assertEquals("Title", metadata.getString("song_name"));
        assertEquals("Title", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A title without the artist - song form is reported with is_song false, and the
        // notification text falls back to the app name.
        station.setStreamTitle("Station jingle");
        TestSupport.waitFor(() -> !new JSONObject(broadcasts.last("buffering").getStringExtra("metadata")).getBoolean("is_song"));
        assertEquals(app.getString(R.string.app_name), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void stopAndPlayRestartsWithTheNewStation() {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        // Switching stations reports 3 for the old one and then 1, 2 for the new one. Without
        // Wi-Fi the low-quality stream is chosen.
        send(RadioService.SERVICE_STOP_AND_PLAY, RadioService.STATION_JSON, station("two"));
        assertTrue(player.isPlaying());
        assertSource("http://localhost:PORT/two-low");
        assertEquals("[1, 2, 3, 1, 2]", broadcasts.codes("buffering").toString());
    }

    @Test
    public void failingStreamReportsError() {
        String json = station("broken");
        // The shadow player throws when the low stream is set, so only 1 and then 4 are reported,
        // with MEDIA_ERROR_UNKNOWN as errorType.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:" + station.getPort() + "/broken-low"), new IOException("refused"));
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, json);
        assertEquals("[1, 4]", broadcasts.codes("buffering").toString());
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, broadcasts.last("buffering").getIntExtra("errorType", 0));
    }

    @Test
    public void podcastPlaysTicksSeeksPausesAndResumes() throws Exception {
        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST);
        // Podcasts report on their own action: 1 while preparing, 2 once playing.
        assertEquals("[1, 2]", broadcasts.codes("podcastBuffer").toString());
        // Position ticks follow the shadow clock, so three seconds of looper time give a position
        // of 3000. Each tick also carries the 600000 ms duration and the song id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent tick = broadcasts.last("position");
        assertEquals(3000, tick.getIntExtra("position", 0));
        assertEquals(600000, tick.getIntExtra("duration", 0));
        assertEquals("7", tick.getStringExtra("song_id"));

        // Seeking is sent as a broadcast to the service rather than as a start command.
        app.sendBroadcast(new Intent(RadioService.PODCAST_RECIEVER).putExtra("seek", 120000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(broadcasts.last("position").getIntExtra("position", 0) >= 120000);

        // Asking about the playing episode 7 answers 0, asking about 8 answers 3, and pausing adds
        // 3.
        send(RadioService.SERVICE_IS_PODCAST_PLAY, "song_id", "7");
        send(RadioService.SERVICE_IS_PODCAST_PLAY, "song_id", "8");
        send(RadioService.SERVICE_PODCAST_PAUSE, "", "");
        assertFalse(player.isPlaying());
        // Playing the same episode again resumes with 2 only, with no new 1, at or after the seek
        // position.
        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST);
        assertEquals("[1, 2, 0, 3, 3, 2]", broadcasts.codes("podcastBuffer").toString());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 120000);
    }

    @Test
    public void phoneCallStopsAndResumes() {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        MediaPlayer first = player;
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call releases the player and sets the notification action to Play.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals("Play", action());
        // Going off-hook while already stopped creates no new player.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, player);
        // When the call ends, playback starts again, reported as a second 1, 2.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals("[1, 2, 1, 2]", broadcasts.codes("buffering").toString());
    }

    @Test
    public void radioAndPodcastPlayWithoutCastServices() {
        // With castContext null the service must still play radio and podcasts locally.
        ReflectionHelpers.setField(service.get(), "castContext", null);
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        assertTrue(player.isPlaying());
        send(RadioService.SERVICE_STOP, "", "");
        assertEquals("[1, 2, 3]", broadcasts.codes("buffering").toString());

        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.sendBroadcast(new Intent(RadioService.PODCAST_RECIEVER).putExtra("seek", 120000));
        send(RadioService.SERVICE_PODCAST_PAUSE, "", "");
        assertFalse(player.isPlaying());
        // Paused straight after the seek, with no clock advance, the position is exactly 120000.
        assertEquals(120000, player.getCurrentPosition());
    }

    @Test
    public void audioFocusStopsDucksAndRestores() {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume to 0.2, regaining focus restores 1, and a full loss
        // releases the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("Play", action());
    }

    @Test
    public void networkChangeRestartsAndDisconnectStops() {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        // Without Wi-Fi the low stream is used.
        assertSource("http://localhost:PORT/one-low");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connectivity broadcast reporting Wi-Fi restarts the station on the high stream.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertSource("http://localhost:PORT/one-high");

        // With no active network, the next connectivity broadcast stops playback. The full
        // sequence is play 1, 2; restart 3, 1, 2; play 1, 2; disconnect 3.
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("[1, 2, 3, 1, 2, 1, 2, 3]", broadcasts.codes("buffering").toString());
    }

    @Test
    public void taskRemovedAndDestroyStopAndCancelTheNotification() {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        // Removing the task and destroying the service both release the player and cancel the
        // notification.
        service.get().onTaskRemoved(null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(notification());

        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(notification());
    }

    @Test
    public void castTakesRadioOverAndGivesItBack() throws Exception {
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        MediaPlayer local = player;
        // Starting a session alone does not move playback; the SERVICE_CAST_PLAY command that
        // follows does.
        CastContext.getSharedInstance(app).getSessionManager().startSession();
        send(RadioService.SERVICE_CAST_PLAY, "", "");
        // The local player is released, and the receiver gets the http: form of the low stream as
        // a live stream, with the channel name as title and bg_image as image.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(local).getState());
        MediaInfo loaded = receiver().getMediaInfo();
        assertEquals("http://localhost:" + station.getPort() + "/one-low", loaded.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, loaded.getStreamType());
        assertEquals("one FM", loaded.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertEquals("http://localhost/one.png", loaded.getMetadata().getImages().get(0).getUrl().toString());
        TestSupport.waitFor(() -> broadcasts.codes("buffering").contains(5));
        // Casting reports 2 with no new 1, and metadata (5) keeps arriving from the station while
        // the receiver plays.
        assertEquals("[1, 2, 2, 5]", broadcasts.codes("buffering").toString());

        send(RadioService.SERVICE_CAST_STOP, "", "");
        // Stopping the cast starts a new local player.
        assertTrue(player != local && player.isPlaying());
    }

    @Test
    public void castTakesPodcastOverAndResumesItAtTheCastPosition() {
        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CastContext.getSharedInstance(app).getSessionManager().startSession();
        send(RadioService.SERVICE_CAST_PLAY, "", "");
        assertEquals("http://localhost/ep7.mp3", receiver().getMediaInfo().getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, receiver().getMediaInfo().getStreamType());
        // The local position after five seconds, 5000, is handed to the receiver, and the podcast
        // loads as a buffered stream.
        assertEquals(5000, receiver().getApproximateStreamPosition());
        assertTrue(receiver().isPlaying());

        // cast_position is a long in milliseconds; local playback resumes from it, here at 42000.
        send(new Intent(RadioService.SERVICE_CAST_STOP).putExtra("cast_position", 42000L));
        assertTrue(player.isPlaying());
        assertEquals(42000, player.getCurrentPosition());
    }

    @Test
    public void connectedReceiverPlaysStopsSeeksAndEnds() {
        CastContext.getSharedInstance(app).getSessionManager().startSession();
        // With a session already connected, the radio goes straight to the receiver, so only 2 and
        // 3 are reported, never 1.
        send(RadioService.SERVICE_PLAY, RadioService.STATION_JSON, station("one"));
        assertTrue(receiver().isPlaying());
        send(RadioService.SERVICE_STOP, "", "");
        assertEquals("[2, 3]", broadcasts.codes("buffering").toString());

        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST);
        assertEquals("http://localhost/ep7.mp3", receiver().getMediaInfo().getContentId());
        // Ticks read position and duration from the receiver, so a duration is set on it first.
        receiver().setStreamDuration(600000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, broadcasts.last("position").getIntExtra("position", 0));
        assertEquals(600000, broadcasts.last("position").getIntExtra("duration", 0));
        // A seek broadcast is forwarded to the receiver.
        app.sendBroadcast(new Intent(RadioService.PODCAST_RECIEVER).putExtra("seek", 90000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90000, receiver().getApproximateStreamPosition());

        send(RadioService.SERVICE_PODCAST_PAUSE, "", "");
        assertTrue(receiver().isPaused());
        // Playing the same episode again resumes on the receiver at 90000. A different episode,
        // ep8 with id 8, loads new media.
        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST);
        assertTrue(receiver().isPlaying());
        assertEquals(90000, receiver().getApproximateStreamPosition());
        send(RadioService.SERVICE_PODCAST_PLAY, RadioService.PODCAST_JSON, PODCAST.replace("ep7", "ep8").replace("\"7\"", "\"8\""));
        assertEquals("http://localhost/ep8.mp3", receiver().getMediaInfo().getContentId());
        // Finishing the media on the receiver ends the podcast with a final 3. As with radio, no 1
        // appears while a receiver is connected.
        receiver().finishMedia();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2, 2, 3, 2, 3, 2, 3]", broadcasts.codes("podcastBuffer").toString());
    }
}
