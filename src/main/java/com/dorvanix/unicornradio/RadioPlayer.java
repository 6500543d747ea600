/*
 * MediaPlayer drives everything here through callbacks. startMediaPlayer releases any old player,
 * reports onPrepeard and prepares asynchronously. onPrepared then either starts at once or seeks
 * first, and onSeekComplete starts playback while isBuffering is still set. Errors and completion
 * release the player and report to the interface. The flags isPlaying, isBuffering and isPause are
 * shared state that the callbacks and the public calls both read. setRadioPlayerInterface must be
 * called before any play or stop call, because the interface is used without a null check. The
 * Handler binds to the constructing thread's looper, and timer results are posted back to that
 * thread.
 */
package com.dorvanix.unicornradio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one item at a time through MediaPlayer: a radio station (channel_name, bg_image,
 * content_type, stream_high, stream_low) or a podcast (song_id, name, mp3, podcast_thumbnail), and
 * tells its RadioPlayerInterface what happens. While radio plays, a timer reads the stream's ICY
 * StreamTitle and reports each change as metadata.
 */
public class RadioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Chosen by setStationJsonObject from the presence of "mp3".
     */
    public enum Playback {PLAYBACK_RADIO, PLAYBACK_PODCAST}

    public interface RadioPlayerInterface {
        /** Buffering has started. */
        void onPrepeard();

        /**
         * Reported once MediaPlayer.start has run, from started or from a podcast resume.
         */
        void onStartPlayed();

        void onStopPlayed();

        /**
         * Receives MediaPlayer's "what" code, including MEDIA_ERROR_UNKNOWN when the source could
         * not be opened.
         */
        void onPlayerError(int errorType);

        /**
         * Delivered through the handler on the player's thread, and only from the timer that is
         * still current.
         */
        void onMetaDataAvaliable(JSONObject metadata);

        /**
         * Reports the position in milliseconds after a seekToPosition. A seek to a start position
         * does not reach it.
         */
        void onSeekComplete(int position);
    }

    private static final String TAG = "RadioPlayer";
    /**
     * A new poll runs every 5 s, and the first one runs at once.
     */
    private static final long METADATA_PERIOD_MS = 5000;
    /**
     * Non-greedy, so the match stops at the first "';". For example, "StreamTitle='A -
     * B';StreamUrl='';" yields "A - B".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private final Context context;
    /**
     * Created on the thread that builds the player, which must have a Looper.
     */
    private final Handler handler = new Handler();
    private RadioPlayerInterface radioPlayerInterface;
    private MediaPlayer mediaPlayer;
    private JSONObject stationJsonObject;
    private Playback playbackType;
    /**
     * isPause is set only by pausePocast and cleared when playback starts or resumes.
     * releaseMediaPlayer leaves it untouched.
     */
    private boolean isPlaying, isBuffering, isPause;
    /**
     * Holds -1 when no network is active. Otherwise it holds ConnectivityManager's type of the
     * active network as read by getStreamUrl.
     */
    private int currentConnectionType = -1;
    private String streamUrl;
    /** Where a podcast starts once prepared. */
    private int startPosition;
    private Timer metadataTimer;

    public RadioPlayer(Context context) {
        this.context = context;
    }

    public void setRadioPlayerInterface(RadioPlayerInterface radioPlayerInterface) {
        this.radioPlayerInterface = radioPlayerInterface;
    }

    public JSONObject getStationJsonObject() {
        return stationJsonObject;
    }

    /** Sets the current item; one with an "mp3" is a podcast, any other a radio station. */
    public void setStationJsonObject(JSONObject stationJsonObject) {
        this.stationJsonObject = stationJsonObject;
        playbackType = stationJsonObject.has("mp3") ? Playback.PLAYBACK_PODCAST : Playback.PLAYBACK_RADIO;
    }

    public Playback getPlaybackType() {
        return playbackType;
    }

    /** The station's stream for the active network: stream_high on Wi-Fi, stream_low otherwise. */
    public String getStreamUrl() throws JSONException {
        // Also records the connection type and streamUrl as side effects, which startTimer relies
        // on. With no active network, stream_low is used. A station without the chosen key throws
        // JSONException.
        NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        currentConnectionType = netInfo != null ? netInfo.getType() : -1;
        streamUrl = stationJsonObject.getString(currentConnectionType == ConnectivityManager.TYPE_WIFI ? "stream_high" : "stream_low");
        return streamUrl;
    }

    public int getCurrentConnectionType() {
        return currentConnectionType;
    }

    public void setCurrentConnectionType(int currentConnectionType) {
        this.currentConnectionType = currentConnectionType;
    }

    public void playRadio(JSONObject stationJsonObject) throws JSONException {
        setStationJsonObject(stationJsonObject);
        playRadio();
    }

    public void playRadio() throws JSONException {
        startMediaPlayer(getStreamUrl().replace("icy://", "http://"), 0);
    }

    /** Stops whatever plays and reports onStopPlayed. */
    public void stopRadio() {
        releaseMediaPlayer();
        // Always reported, even when no player existed.
        radioPlayerInterface.onStopPlayed();
    }

    public void stopRadioForCast() {
        stopPlayback();
    }

    public void playRadioAfterCast() throws JSONException {
        playRadio();
    }

    /** The same podcast, prepared and not playing, resumes; another one starts from its beginning. */
    public void playPodcast(JSONObject podcastJsonObject) throws JSONException {
        // A resume needs an existing player that is neither playing nor buffering and the same
        // song_id. For example, song "7" paused and then played again continues with start(). A
        // different song, or one still buffering, is prepared anew from 0.
        if (mediaPlayer != null && !isPlaying && !isBuffering && playbackType == Playback.PLAYBACK_PODCAST
                && podcastJsonObject.getString("song_id").equals(stationJsonObject.getString("song_id"))) {
            mediaPlayer.start();
            isPlaying = true;
            isPause = false;
            radioPlayerInterface.onStartPlayed();
            return;
        }
        // The old item reports onStopPlayed before the new one starts buffering.
        if (mediaPlayer != null) stopRadio();
        setStationJsonObject(podcastJsonObject);
        startMediaPlayer(podcastJsonObject.getString("mp3"), 0);
    }

    public void pausePocast() {
        // The flags change and onStopPlayed is sent even when nothing was playing.
        if (mediaPlayer != null && isPlaying) mediaPlayer.pause();
        isPlaying = false;
        isPause = true;
        radioPlayerInterface.onStopPlayed();
    }

    /** Stops the podcast without reporting it, as Cast takes it over. */
    public void stopPocast() {
        releaseMediaPlayer();
    }

    public void playPodcastAfterCast(long position) throws JSONException {
        // The long position is cast to int milliseconds. A positive value goes through the
        // seek-then-start path in onPrepared.
        startMediaPlayer(stationJsonObject.getString("mp3"), (int) position);
    }

    public void seekToPosition(int position) {
        // Without a player, the seek is ignored. Its result arrives through onSeekComplete.
        if (mediaPlayer != null) mediaPlayer.seekTo(position);
    }

    public int getPoscastPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getPodcastDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public boolean isMediaPlayer() {
        return mediaPlayer != null;
    }

    /** Starts the current item again after stopPlayback; a paused podcast resumes where it was. */
    public void startPlayback() {
        try {
            if (playbackType == Playback.PLAYBACK_PODCAST) {
                // A podcast paused by stopPlayback passes the resume test in playPodcast, because
                // its song_id matches itself. Radio is prepared again, with the stream chosen for
                // the network active now.
                playPodcast(stationJsonObject);
            } else {
                playRadio();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Stops quietly, without onStopPlayed: radio is released, a podcast paused. */
    public void stopPlayback() {
        // Only a podcast that is playing is kept. A podcast that is buffering or paused is
        // released, so a later startPlayback prepares it from its start.
        if (playbackType == Playback.PLAYBACK_PODCAST && mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
        } else {
            releaseMediaPlayer();
        }
        isPlaying = false;
        isBuffering = false;
    }

    /** Lowers the volume of what plays; true when it did. */
    public boolean lowVolume() {
        // Returns false when nothing plays, so the caller knows whether highVolume is needed
        // afterwards.
        if (mediaPlayer == null || !isPlaying) return false;
        // Sets each channel to 20% of full volume.
        mediaPlayer.setVolume(0.2f, 0.2f);
        return true;
    }

    public void highVolume() {
        if (mediaPlayer != null) mediaPlayer.setVolume(1f, 1f);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isBuffering() {
        return isBuffering;
    }

    public void setIsBuffering(boolean isBuffering) {
        this.isBuffering = isBuffering;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }

    private void startMediaPlayer(String url, int position) {
        releaseMediaPlayer();
        isPause = false;
        // Before the player exists: the phone listener taken here reports the call state at once.
        radioPlayerInterface.onPrepeard();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Saved before prepareAsync so that onPrepared can read it.
        startPosition = position;
        isBuffering = true;
        try {
            mediaPlayer.setDataSource(url);
            // Returns at once, and onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + url, e);
            // A source that cannot be set takes the same path as a player error: the player is
            // released and onPlayerError is reported.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releaseMediaPlayer() {
        // The timer stops first, so no metadata is reported for a released player.
        stopTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        isBuffering = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A position of 0 starts playback at once.
        if (startPosition > 0) {
            // Started from onSeekComplete once the player is there.
            mp.seekTo(startPosition);
        } else {
            started(mp);
        }
    }

    private void started(MediaPlayer mp) {
        mp.start();
        // isBuffering is cleared here. onSeekComplete checks it to tell the start seek from later
        // seeks.
        isBuffering = false;
        isPlaying = true;
        radioPlayerInterface.onStartPlayed();
        // Stream metadata is polled only for radio.
        if (playbackType == Playback.PLAYBACK_RADIO) startTimer();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Still buffering means this seek is the start position from onPrepared.
        if (isBuffering) {
            started(mp);
        } else {
            radioPlayerInterface.onSeekComplete(mp.getCurrentPosition());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releaseMediaPlayer();
        radioPlayerInterface.onPlayerError(what);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of a podcast or of a radio stream releases the player and reports onStopPlayed.
        stopRadio();
    }

    /** Reads the StreamTitle of the current stream now and then, reporting each change. */
    public void startTimer() {
        stopTimer();
        // Runs as a daemon thread, so the timer does not keep the process alive.
        final Timer timer = new Timer("metadata", true);
        // Captured now, so a later getStreamUrl does not change what this timer polls.
        final String url = streamUrl;
        metadataTimer = timer;
        timer.schedule(new TimerTask() {
            // Held per timer, so a new timer reports its first title even when it repeats the old
            // one.
            private String lastTitle;

            @Override
            public void run() {
                try {
                    String title = readStreamTitle(url);
                    // The first title always differs from the null start value. Repeated titles
                    // are skipped.
                    if (title.equals(lastTitle)) return;
                    lastTitle = title;
                    final JSONObject metadata = toMetadata(title);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Results from a timer that was stopped or replaced are dropped.
                            if (metadataTimer == timer) radioPlayerInterface.onMetaDataAvaliable(metadata);
                        }
                    });
                } catch (Exception e) {
                    // Any failure skips this round only, and the next round tries again.
                    Log.w(TAG, "No metadata from " + url + ": " + e);
                }
            }
        }, 0, METADATA_PERIOD_MS);
    }

    public void stopTimer() {
        if (metadataTimer != null) {
            metadataTimer.cancel();
            metadataTimer = null;
        }
    }

    /** The StreamTitle of the first metadata block of the stream at url. */
    private static String readStreamTitle(String url) throws Exception {
        // Each poll opens a new connection and reads only up to the first metadata block.
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Icy-MetaData", "1");
        InputStream in = connection.getInputStream();
        try {
            DataInputStream data = new DataInputStream(in);
            // icy-metaint gives how many audio bytes come before the block. A missing header makes
            // parseInt throw, which ends the poll in the caller's catch.
            data.readFully(new byte[Integer.parseInt(connection.getHeaderField("icy-metaint"))]);
            // The length byte counts 16-byte units. A byte of 3 gives a 48-byte block, and 0 gives
            // an empty block and an empty title.
            byte[] block = new byte[data.readUnsignedByte() * 16];
            data.readFully(block);
            Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
            return matcher.find() ? matcher.group(1) : "";
        } finally {
            in.close();
        }
    }

    /** "Artist - Title" is a song; anything else is not. */
    private static JSONObject toMetadata(String title) throws JSONException {
        // is_schedule is always false here.
        JSONObject metadata = new JSONObject().put("is_schedule", false);
        int dash = title.indexOf(" - ");
        // A result of -1 (no " - ") or 0 (" - " at the start) means the title is not a song.
        if (dash <= 0) return metadata.put("is_song", false);
        // For example, "A - B" has dash 1, which gives artist "A" and song "B". artist_json is an
        // empty object, so readers of it get an object and not null.
        return metadata.put("is_song", true)
                .put("artist_name", title.substring(0, dash).trim())
                .put("song_name", title.substring(dash + 3).trim())
                .put("artist_json", new JSONObject());
    }
}
