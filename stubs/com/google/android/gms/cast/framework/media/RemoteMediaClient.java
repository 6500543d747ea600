// Stand-in for the Google Cast RemoteMediaClient (the Cast framework and its receiver device are
// not here): keeps what was loaded on the receiver, its player state, idle reason and position,
// and tells its listeners onStatusUpdated on every change. setStreamDuration and finishMedia
// stand for the receiver reporting the media's length and playing it to its end.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    private final List<Listener> listeners = new ArrayList<Listener>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position, positionTime, streamDuration;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void load(MediaInfo mediaInfo) {
        load(mediaInfo, true, 0);
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        streamDuration = 0;
        // Goes straight to PLAYING or PAUSED, whereas with Cast, load returns a PendingResult and
        // the receiver's status, often BUFFERING first, arrives later.
        update(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE, playPosition);
    }

    public void play() {
        update(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
    }

    public void pause() {
        update(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
    }

    public void stop() {
        update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, 0);
    }

    public void seek(long seekPosition) {
        update(playerState, idleReason, seekPosition);
    }

    public void setStreamDuration(long streamDuration) {
        this.streamDuration = streamDuration;
    }

    public void finishMedia() {
        update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, streamDuration);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public long getApproximateStreamPosition() {
        return isPlaying() ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    /**
     * Listeners are called on the caller's thread before the command returns, whereas Cast's
     * client sends commands to the receiver and reports status afterwards.
     */
    private void update(int playerState, int idleReason, long position) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.position = position;
        positionTime = SystemClock.elapsedRealtime();
        for (Listener listener : new ArrayList<Listener>(listeners)) listener.onStatusUpdated();
    }
}
