/*
 * Plays radio streams and podcasts, either through the local RadioPlayer or on a Cast receiver,
 * and reports state to the UI through broadcasts. Commands arrive as start intents, and the action
 * of each one picks a branch in onStartCommand. RadioPlayer calls back through
 * RadioPlayerInterface, and the Cast RemoteMediaClient calls back through onStatusUpdated. Both
 * paths end in the same helpers: numeric state broadcasts on BROADCAST_BUFFER or PODCAST_BUFFER,
 * and MediaSession transport controls whose callback rebuilds the single media notification. They
 * also share paired acquire and release of audio focus, the call-state listener, the Wi-Fi lock,
 * and the connectivity and seek receivers. Several command branches choose local or Cast playback
 * by testing for a non-null castContext with a connected session.
 */
package com.dorvanix.unicornradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.dorvanix.unicornradio.assets.IcyURLStreamHandler;
import com.dorvanix.unicornradio.dataclass.Desing;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces so that one instance receives player events, audio-focus
 * changes and Cast status; prepareCast and playPodcastOnCast register it with the
 * RemoteMediaClient.
 */
public class RadioService extends Service implements RadioPlayer.RadioPlayerInterface,
        AudioManager.OnAudioFocusChangeListener, RemoteMediaClient.Listener {

    /**
     * Intent actions handled by onStartCommand; the notification actions built in generateAction
     * reuse SERVICE_PLAY, SERVICE_STOP, SERVICE_PODCAST_PLAY and SERVICE_PODCAST_PAUSE.
     */
    public static final String SERVICE_PLAY = "com.dorvanix.dorvanix.RadioService.SERVICE_PLAY";
    public static final String SERVICE_STOP = "com.dorvanix.dorvanix.RadioService.SERVICE_STOP";
    public static final String SERVICE_IS_PLAY = "com.dorvanix.dorvanix.RadioService.SERVICE_IS_PLAY";
    public static final String SERVICE_STOP_AND_PLAY = "com.dorvanix.dorvanix.RadioService.SERVICE_STOP_AND_PLAY";
    public static final String SERVICE_CAST_PLAY = "com.dorvanix.dorvanix.RadioService.SERVICE_CAST_PLAY";
    public static final String SERVICE_CAST_STOP = "com.dorvanix.dorvanix.RadioService.SERVICE_CAST_STOP";
    /**
     * Outgoing broadcast actions: BROADCAST_BUFFER carries an int "buffering" state for radio,
     * PODCAST_BUFFER carries an int "podcastBuffer" state, and PODCAST_SEEKBAR carries position,
     * duration and song_id; PODCAST_RECIEVER is the incoming action whose "seek" extra moves
     * playback.
     */
    public static final String BROADCAST_BUFFER = "com.dorvanix.dorvanix.RadioService.broadcastbuffer";
    public static final String PODCAST_BUFFER = "com.dorvanix.dorvanix.RadioService.PODCAST_BUFFER";
    public static final String PODCAST_RECIEVER = "com.dorvanix.dorvanix.RadioService.PODCAST_RECIEVER";
    public static final String PODCAST_SEEKBAR = "com.dorvanix.dorvanix.RadioService.PODCAST_SEEKBAR";
    public static final String SERVICE_PODCAST_PLAY = "com.dorvanix.dorvanix.RadioService.SERVICE_PODCAST_PLAY";
    public static final String SERVICE_PODCAST_PAUSE = "com.dorvanix.dorvanix.RadioService.SERVICE_PODCAST_PAUSE";
    public static final String SERVICE_IS_PODCAST_PLAY = "com.dorvanix.dorvanix.RadioService.SERVICE_IS_PODCAST_PLAY";
    /**
     * Extra keys that hold a station or podcast as JSON text; it is parsed with new JSONObject, so
     * malformed text throws and the surrounding catch drops the command.
     */
    public static final String STATION_JSON = "STATION_JSON";
    public static final String PODCAST_JSON = "PODCAST_JSON";
    private static final String TAG = "RadioService";
    /**
     * Created on the thread that constructs the service, so the seek runnable runs there; the same
     * handler both schedules and cancels updateSeekBarRunnable.
     */
    private final Handler seekPositionHandler = new Handler();
    private MediaControllerCompat mController;
    private MediaSessionCompat mSession;
    private RadioPlayer radioPlayer;
    private CastContext castContext;
    private TelephonyManager telephonyManager;
    private AudioManager audioManager;
    /**
     * One Wi-Fi lock for the whole service lifetime; its acquire and each release are guarded by
     * isHeld.
     */
    private WifiManager.WifiLock mwWifiLock;
    private Intent bufferIntent, podcastBufferIntent;
    /**
     * True only after a duck request actually lowered the volume, so a later AUDIOFOCUS_GAIN
     * raises the volume only in that case.
     */
    private boolean isVolumeDown;
    /**
     * Track whether the connectivity and seek receivers are registered, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean isBroadcastRegister, isSeekRegister;
    /**
     * Last metadata passed to onMetaDataAvaliable; it is replayed for SERVICE_IS_PLAY while radio
     * plays, and cleared on stop or error.
     */
    private JSONObject lastMetadata;
    /**
     * Reports podcast progress once per second. It reads position and duration from the Cast
     * client when a connected session is playing, and from the local player otherwise. It then
     * broadcasts them with the current song_id and reposts itself. It stops rescheduling when the
     * item is no longer a playing podcast, when neither source applies, or when reading song_id
     * throws.
     */
    private Runnable updateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (radioPlayer.isPlaying() && radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                try {
                    if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()
                            && castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().isPlaying()) {
                        // Cast reports long values; they are narrowed to int before being put as
                        // extras.
                        long position = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getApproximateStreamPosition();
                        long duration = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getStreamDuration();
                        podcastSeekbarIntent.putExtra("position", (int) position);
                        podcastSeekbarIntent.putExtra("duration", (int) duration);
                    } else {
                        if (radioPlayer.isMediaPlayer()) {
                            podcastSeekbarIntent.putExtra("position", radioPlayer.getPoscastPosition());
                            podcastSeekbarIntent.putExtra("duration", radioPlayer.getPodcastDuration());
                        } else {
                            // Neither casting nor a local media player: the runnable returns
                            // without reposting, which ends the loop until startSeekHandler runs
                            // again.
                            return;
                        }
                    }

                    podcastSeekbarIntent.putExtra("song_id", radioPlayer.getStationJsonObject().getString("song_id"));
                    sendBroadcast(podcastSeekbarIntent);
                    // Each successful run schedules the next one 1000 ms later.
                    seekPositionHandler.postDelayed(this, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    };
    private NotificationCompat.Builder builder;
    private Picasso picasso;
    /**
     * Receives the cover art requested in buildNotification and reposts the notification with it
     * as the large icon.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            switch (from) {
                case DISK:
                    Log.e(TAG, "onBitmapLoaded from DISK");
                    break;
                case MEMORY:
                    Log.e(TAG, "onBitmapLoaded from MEMORY");
                    break;
                case NETWORK:
                    Log.e(TAG, "onBitmapLoaded from NETWORK");
                    break;
            }

            // builder is the shared builder from buildNotification, so the title, text, action and
            // extras it last set are reused here.
            builder.setLargeIcon(bitmap);
            Notification notification = builder.build();

            // build() returns a fresh Notification without the manual flags. The ongoing and
            // no-clear flags are therefore added again when the builder extras mark the Pause
            // state, matching buildNotification.
            if (builder.getExtras().getString("title", "").equals("Pause"))
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // Uses the same tag and id as buildNotification, so this replaces the notification
            // posted there instead of adding a second one.
            NotificationManagerCompat.from(RadioService.this)
                    .notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.e(TAG, "onBitmapFailed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.e(TAG, "onPrepareLoad");
        }
    };
    private Intent notificationIntent, podcastSeekbarIntent;
    /**
     * On RINGING or OFFHOOK, active or buffering playback is stopped and marked paused. On IDLE,
     * if nothing is playing but the pause flag is set, playback restarts and the flag clears.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.v(TAG, "Starting CallStateChange");
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (radioPlayer.isPlaying() || radioPlayer.isBuffering()) {
                        radioPlayer.stopPlayback();
                        // Stopping the session's transport controls makes its onStop callback
                        // rebuild the notification with a Play action.
                        mController.getTransportControls().stop();
                        // The pause flag marks this stop as caused by a call, which is what lets
                        // the IDLE branch below restart playback.
                        radioPlayer.setIsPause(true);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!radioPlayer.isPlaying() && !radioPlayer.isBuffering() && radioPlayer.isPause()) {
                        radioPlayer.startPlayback();
                        radioPlayer.setIsPause(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Restarts radio playback when the active network changes type, and stops it when connectivity
     * is lost. It is registered by the local radio paths and unregistered on stop, error or
     * handover to Cast.
     */
    private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check internet connection
            if (intent == null || intent.getExtras() == null || radioPlayer.getPlaybackType() != RadioPlayer.Playback.PLAYBACK_RADIO)
                return;

            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                Log.d(TAG, "connected to " + (netInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "3G"));

                // Example: a stream started on Wi-Fi that receives another Wi-Fi CONNECTED
                // broadcast keeps playing; a switch to mobile data stops and restarts the radio.
                if (radioPlayer.getCurrentConnectionType() == netInfo.getType())
                    Log.d(TAG, "no need to change quality");
                else {
                    Log.d(TAG, "need to change quality");
                    radioPlayer.stopRadio();
                    try {
                        // The no-argument playRadio is the same call that SERVICE_STOP_AND_PLAY
                        // uses to replay the stored station.
                        radioPlayer.playRadio();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d(TAG, "disconnected");
                // -1 matches no network type returned by getType, so the next CONNECTED broadcast
                // of any type takes the restart branch.
                radioPlayer.setCurrentConnectionType(-1);
                radioPlayer.stopRadio();

            }
        }
    };

    /**
     * Handles seek requests from the UI: action PODCAST_RECIEVER, with int extra "seek" defaulting
     * to 0.
     */
    private BroadcastReceiver seekBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Stop the updating seek bar
            stopSeekHandler();

            // Progress updates stay off until the seek lands. Locally, onSeekComplete restarts
            // them; on Cast, the next PLAYING status in onStatusUpdated does.
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().seek(intent.getIntExtra("seek", 0));
            } else {
                radioPlayer.seekToPosition(intent.getIntExtra("seek", 0));
            }

        }
    };
    /**
     * A single id and tag shared by every notification post, so each state change replaces the
     * previous notification.
     */
    public static final int NOTIFICATION_ID = 2;
    public static final String NOTIFICATION_TAG = "NOTIFICATION_TAG";

    /**
     * Returning null means no client can bind; the service is driven only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The JVM accepts a URL stream handler factory only once and throws an Error on a
            // second call, for example when the service is created again in the same process; the
            // Throwable catch absorbs that.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {

                    Log.d(TAG, "Asking for stream handler for protocol: '" + protocol + "'");

                    // Only the "icy" scheme gets a custom handler; returning null leaves every
                    // other protocol to the default handlers.
                    if ("icy".equals(protocol))
                        return new IcyURLStreamHandler();

                    return null;
                }

            });

        } catch (Throwable t) {
            Log.w(TAG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        // Creates an instance of WifiLock
        mwWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "myLock");

        // These broadcast intents are created once and reused; each send puts new values only for
        // the keys it sets.
        bufferIntent = new Intent(BROADCAST_BUFFER);
        podcastBufferIntent = new Intent(PODCAST_BUFFER);
        podcastSeekbarIntent = new Intent(PODCAST_SEEKBAR);

        // The service registers itself as the player's callback target before any command can
        // start playback.
        radioPlayer = new RadioPlayer(this);
        radioPlayer.setRadioPlayerInterface(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        picasso = Picasso.with(this);


        // getSharedInstance throws when Cast cannot be set up; the exception is swallowed and
        // castContext stays null, which the castContext != null checks handle.
        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start but creates the session only once, so mController exists before
        // any branch below uses it.
        initMediaSession();

        // A START_STICKY restart can deliver a null intent; in that case nothing is done.
        if (intent == null || intent.getAction() == null)
            return Service.START_STICKY;

        if (intent.getAction().equals(SERVICE_PLAY)) {

            try {
                if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                    // With a connected Cast session, the station is sent to the receiver instead
                    // of being played locally.
                    prepareCast(new JSONObject(intent.getStringExtra(STATION_JSON)));
                } else {
                    // The connectivity receiver is registered only for local radio playback.
                    registerBroadcastReciever();
                    radioPlayer.playRadio(new JSONObject(intent.getStringExtra(STATION_JSON)));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals(SERVICE_STOP)) {

            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
            } else {
                unregisterBroadcastReciever();
                radioPlayer.stopRadio();
            }

        } else if (intent.getAction().equals(SERVICE_IS_PLAY)) {
            // Lets a newly attached UI learn the current state. While radio plays, it receives
            // code 2 and the last metadata again; otherwise it receives code 3.
            if (radioPlayer.isPlaying() && radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                resetPlayButtonToPause();
                onMetaDataAvaliable(lastMetadata);
            } else {
                bufferIntent.putExtra("buffering", 3);
                sendBroadcast(bufferIntent);
            }
        } else if (intent.getAction().equals(SERVICE_STOP_AND_PLAY)) {

            // Restarts only playback that is running and not buffering; in any other state the
            // command is ignored.
            if (radioPlayer.isPlaying() && !radioPlayer.isBuffering()) {

                if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                    castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();

                } else {
                    radioPlayer.stopRadio();
                }

                try {
                    // Waits one second between stopping and restarting, blocking the thread that
                    // runs onStartCommand.
                    Thread.sleep(1000);
                    if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                        prepareCast(new JSONObject(intent.getStringExtra(STATION_JSON)));
                    } else {
                        // Restore the radio station if one was passed along
                        if (intent.hasExtra(STATION_JSON)) {
                            radioPlayer.setStationJsonObject(new JSONObject(intent.getStringExtra(STATION_JSON)));
                        }
                        radioPlayer.playRadio();
                    }
                } catch (Exception e) {

                }

            }
        } else if (intent.getAction().equals(SERVICE_CAST_PLAY)) {
            try {
                playCast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(SERVICE_CAST_STOP)) {
            // Hands Cast playback back to local playback; the remote position arrives as the long
            // extra "cast_position", or 0 if absent.
            stopCast(intent.getLongExtra("cast_position", 0));
        } else if (intent.getAction().equals(SERVICE_IS_PODCAST_PLAY)) {
            // Answers with code 0 on PODCAST_BUFFER when the given song_id is the podcast now
            // playing, and with code 3 otherwise.
            isPodcastPlaying(intent.getStringExtra("song_id"));
        } else if (intent.getAction().equals(SERVICE_PODCAST_PLAY)) {
            try {
                if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                    // A missing PODCAST_JSON extra is passed on as null.
                    playPodcastOnCast(intent.hasExtra(PODCAST_JSON) ? new JSONObject(intent.getStringExtra(PODCAST_JSON)) : null);
                } else {
                    radioPlayer.playPodcast(intent.hasExtra(PODCAST_JSON) ? new JSONObject(intent.getStringExtra(PODCAST_JSON)) : null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(SERVICE_PODCAST_PAUSE)) {
            // Pauses on Cast only when the remote client is actually playing; otherwise the local
            // podcast is paused.
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected() && castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().isPlaying()) {
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().pause();
            } else {
                radioPlayer.pausePocast();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The teardown matches onTaskRemoved, plus releasing the media session. Each step that can
        // throw has its own try, so one failure does not skip the rest.
        super.onDestroy();

        unregisterBroadcastReciever();
        stopSelf();
        try {
            radioPlayer.stopRadio();
            // mController and mSession exist only after onStartCommand ran initMediaSession; if
            // they are null, the exception lands in this catch.
            mController.getTransportControls().stop();
            mSession.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mwWifiLock.isHeld()) mwWifiLock.release();
        try {
            cancelAudioFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cancelPhoneListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
        NotificationManagerCompat.from(this).cancelAll();

    }

    /**
     * Runs when the user removes the app's task. It performs the same teardown as onDestroy,
     * except that the media session is not released.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved");
        unregisterBroadcastReciever();
        stopSelf();
        try {
            radioPlayer.stopRadio();
            mController.getTransportControls().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mwWifiLock.isHeld()) mwWifiLock.release();
        try {
            cancelAudioFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cancelPhoneListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationManagerCompat.from(this).cancelAll();

    }

    /**
     * Sends code 3 on the channel of the current playback type. For podcasts it also ends progress
     * updates and stops listening for seeks. Any other playback type sends nothing.
     */
    private void resetPlayButtonToPlay() {
        if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
            bufferIntent.putExtra("buffering", 3);
            sendBroadcast(bufferIntent);
        } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
            podcastBufferIntent.putExtra("podcastBuffer", 3);
            sendBroadcast(podcastBufferIntent);
            stopSeekHandler();
            unregisterSeekBroadcastReceiver();
        }
    }

    /**
     * Sends code 2. Any non-radio type is treated as a podcast, which starts the progress loop and
     * the seek receiver.
     */
    private void resetPlayButtonToPause() {
        if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
            bufferIntent.putExtra("buffering", 2);
            sendBroadcast(bufferIntent);
        } else {
            podcastBufferIntent.putExtra("podcastBuffer", 2);
            sendBroadcast(podcastBufferIntent);
            startSeekHandler();
            registerSeekBroadcastReciever();
        }
    }

    /**
     * Moves local playback to Cast, but only when the local player is playing. It releases the
     * listeners that matter only locally, gives up audio focus, and passes the current station or
     * podcast JSON to prepareCast.
     */
    private void playCast() throws Exception {
        if (radioPlayer.isPlaying()) {
            if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                radioPlayer.stopRadioForCast();
                cancelPhoneListener();
                unregisterBroadcastReciever();
            } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                unregisterSeekBroadcastReceiver();
                stopSeekHandler();
            }
            cancelAudioFocus();
            prepareCast(radioPlayer.getStationJsonObject());
        }
    }

    private void prepareCast(JSONObject stationJsonObject) throws Exception {
        // A receiver that is still playing is stopped first and given one second before the new
        // load.
        if (castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().isPlaying()) {
            castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
            Thread.sleep(1000);
        }

        // Set first so that getStationJsonObject below returns this item.
        radioPlayer.setStationJsonObject(stationJsonObject);

        if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {

            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Live Stream");
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, radioPlayer.getStationJsonObject().getString("channel_name"));
            mediaMetadata.addImage(new WebImage(Uri.parse(radioPlayer.getStationJsonObject().getString("bg_image"))));
            MediaInfo mediaInfo = new MediaInfo.Builder(radioPlayer.getStreamUrl().replace("icy://", "http://"))
                    .setMetadata(mediaMetadata)
                    .setContentType(radioPlayer.getStationJsonObject().getString("content_type"))
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .build();

            try {
                // Removing before adding keeps this service registered only once, even when
                // prepareCast runs repeatedly.
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().removeListener(this);
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().addListener(this);
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().load(mediaInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {

            // The local position is read before the local podcast is stopped, then passed to load
            // with autoplay so Cast resumes where local playback left off.
            int position = radioPlayer.getPoscastPosition();
            radioPlayer.stopPocast();

            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, radioPlayer.getStationJsonObject().getString("name"));
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Podcast");
            mediaMetadata.addImage(new WebImage(Uri.parse(radioPlayer.getStationJsonObject().getString("podcast_thumbnail"))));
            MediaInfo mediaInfo = new MediaInfo.Builder(radioPlayer.getStationJsonObject().getString("mp3"))
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .setContentType("audio/mpeg")
                    .build();
            castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().removeListener(this);
            castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().addListener(this);
            castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().load(mediaInfo, true, position);
        }

    }

    /**
     * Called when casting ends. If the player's playing flag is still set, local playback resumes:
     * radio from the live stream with its call and connectivity listeners, or a podcast from
     * castPosition. Audio focus is then taken again. Failures are only logged.
     */
    private void stopCast(long castPosition) {
        try {
            if (radioPlayer.isPlaying()) {
                if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                    radioPlayer.playRadioAfterCast();
                    requestPhoneListener();
                    registerBroadcastReciever();
                } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                    radioPlayer.playPodcastAfterCast(castPosition);
                }
                requestAudioFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a podcast with song_id "42" playing and songId "42" gives code 0; a radio stream,
     * or any other id, gives 3.
     */
    private void isPodcastPlaying(String songId) {
        try {
            if (radioPlayer.isPlaying() && radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST && songId.equals(radioPlayer.getStationJsonObject().getString("song_id"))) {
                podcastBufferIntent.putExtra("podcastBuffer", 0);
                sendBroadcast(podcastBufferIntent);
            } else {
                podcastBufferIntent.putExtra("podcastBuffer", 3);
                sendBroadcast(podcastBufferIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether to resume, replace or start a podcast on Cast. If the remote is playing
     * radio or a different podcast, it is stopped; if it is playing the same podcast, play() is
     * sent and nothing more. A paused remote resumes with the same song_id and is stopped with a
     * different one. Otherwise, after a one-second wait, the new podcast becomes the current item
     * and is loaded.
     */
    private void playPodcastOnCast(JSONObject podcastJsonObject) throws Exception {
        if (castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().isPlaying()) {

            if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
                // Radio was on Cast, so the radio UI is reset with code 3 before the podcast
                // loads.
                resetPlayButtonToPlay();
            } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                if (podcastJsonObject != null && !podcastJsonObject.getString("song_id").equals(radioPlayer.getStationJsonObject().getString("song_id"))) {
                    castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
                } else if (podcastJsonObject.getString("song_id").equals(radioPlayer.getStationJsonObject().getString("song_id"))) {
                    // Same podcast as the current one: resume it.
                    castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().play();
                    return;
                }
            }
        }
        if (castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().isPaused()) {
            if (podcastJsonObject.getString("song_id").equals(radioPlayer.getStationJsonObject().getString("song_id"))) {
                // Same podcast as the current one: resume it.
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().play();
                return;
            } else {
                castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
            }
        }
        Thread.sleep(1000);
        // The podcast becomes the player's current item, so later progress updates and
        // notifications use its song_id and name.
        radioPlayer.setStationJsonObject(podcastJsonObject);
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, podcastJsonObject.getString("name"));
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Podcast");
        mediaMetadata.addImage(new WebImage(Uri.parse(podcastJsonObject.getString("podcast_thumbnail"))));
        MediaInfo mediaInfo = new MediaInfo.Builder(podcastJsonObject.getString("mp3"))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .setContentType("audio/mpeg")
                .build();
        castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().removeListener(this);
        castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().addListener(this);
        // Loaded with the default options: autoplay from the beginning.
        castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().load(mediaInfo);
    }

    private void pausePodcastOnCast() {
    }

    /**
     * post runs the runnable on the handler's thread as soon as possible; the runnable then
     * reposts itself each second.
     */
    private void startSeekHandler() {
        seekPositionHandler.post(updateSeekBarRunnable);

    }

    /**
     * Removes the pending run, which ends the progress loop.
     */
    private void stopSeekHandler() {
        seekPositionHandler.removeCallbacks(updateSeekBarRunnable);
    }

    /**
     * Code 1. The phone listener, audio focus and Wi-Fi lock are taken here, before playback starts.
     */
    @Override
    public void onPrepeard() {
        //Notify listeners that buffering has started
        if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
            bufferIntent.putExtra("buffering", 1);
            sendBroadcast(bufferIntent);
        } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
            podcastBufferIntent.putExtra("podcastBuffer", 1);
            sendBroadcast(podcastBufferIntent);
        }

        requestPhoneListener();
        requestAudioFocus();
        // WifiLock is reference-counted by default, so acquiring only when not held means a single
        // release frees it.
        if (!mwWifiLock.isHeld()) mwWifiLock.acquire();
    }

    @Override
    public void onStartPlayed() {
        // Code 2 goes out first; the session's play then makes onPlay rebuild the notification
        // with a Pause action.
        resetPlayButtonToPause();
        mController.getTransportControls().play();
    }

    /**
     * Releases what onPrepeard took, plus the receivers and the progress loop; clearing
     * lastMetadata keeps old song data from being replayed.
     */
    @Override
    public void onStopPlayed() {
        resetPlayButtonToPlay();
        cancelAudioFocus();
        cancelPhoneListener();
        if (mwWifiLock.isHeld()) mwWifiLock.release();
        unregisterBroadcastReciever();
        stopSeekHandler();
        unregisterSeekBroadcastReceiver();
        mController.getTransportControls().stop();
        lastMetadata = null;

    }

    /**
     * Sends code 4 with the player's errorType on the channel of the playback type; any non-radio
     * type uses the podcast channel.
     */
    @Override
    public void onPlayerError(int errorType) {

        if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
            bufferIntent.putExtra("buffering", 4);
            bufferIntent.putExtra("errorType", errorType);
            sendBroadcast(bufferIntent);
        } else {
            podcastBufferIntent.putExtra("podcastBuffer", 4);
            podcastBufferIntent.putExtra("errorType", errorType);
            sendBroadcast(podcastBufferIntent);
        }

        cancelAudioFocus();
        cancelPhoneListener();
        unregisterBroadcastReciever();
        if (mwWifiLock.isHeld()) mwWifiLock.release();
        lastMetadata = null;

    }

    /**
     * Broadcasts code 5 with the metadata JSON text, then derives cover, artist and title for the
     * notification. These go to the session as the custom action "metadata", whose callback stores
     * them as session extras and rebuilds the notification.
     */
    @Override
    public void onMetaDataAvaliable(JSONObject metadata) {

        try {
            if (metadata != null) {
                bufferIntent.putExtra("buffering", 5);
                bufferIntent.putExtra("metadata", metadata.toString());
                sendBroadcast(bufferIntent);
            }

            // Stored before parsing, so SERVICE_IS_PLAY can replay it even if building the bundle
            // fails.
            lastMetadata = metadata;

            Bundle bundle = new Bundle();

            if (lastMetadata.getBoolean("is_song")) {

                // The cover comes from the first of these keys present in artist_json, checked in
                // order: data, thumb_image_360, artist, results. With none of them the bundle has
                // no cover, and buildNotification falls back to the launcher icon.
                if (lastMetadata.getJSONObject("artist_json").has("data")) {
                    bundle.putString("cover", lastMetadata.getJSONObject("artist_json").getJSONArray("data")
                            .getJSONObject(0).getJSONObject("track").getString("imageurl"));
                } else if (lastMetadata.getJSONObject("artist_json").has("thumb_image_360")) {
                    bundle.putString("cover", lastMetadata.getJSONObject("artist_json").getString("thumb_image_360"));
                } else if (lastMetadata.getJSONObject("artist_json").has("artist")) {
                    // Takes the "#text" of the fourth entry, index 3, in the artist's image array.
                    bundle.putString("cover", lastMetadata.getJSONObject("artist_json")
                            .getJSONObject("artist").getJSONArray("image").getJSONObject(3).getString("#text"));
                } else if (lastMetadata.getJSONObject("artist_json").has("results")) {
                    bundle.putString("cover", lastMetadata.getJSONObject("artist_json")
                            .getJSONArray("results").getJSONObject(0).getString("artworkUrl100"));
                }

                bundle.putString("artist", metadata.getString("artist_name"));
                bundle.putString("title", metadata.getString("song_name"));

            } else if (lastMetadata.getBoolean("is_schedule")) {
                // Schedule items prefer sch_thumb_150 and fall back to sch_image when the
                // thumbnail is an empty string.
                if (lastMetadata.getString("sch_thumb_150").isEmpty())
                    bundle.putString("cover", lastMetadata.getString("sch_image"));
                else
                    bundle.putString("cover", lastMetadata.getString("sch_thumb_150"));

                bundle.putString("artist", getString(R.string.app_name));
                bundle.putString("title", lastMetadata.getString("title"));
            } else {
                // Neither song nor schedule: the cover and title are empty, so the notification
                // shows only the app name and no cover image.
                bundle.putString("cover", "");
                bundle.putString("artist", getString(R.string.app_name));
                bundle.putString("title", "");
            }

            // Routed through the session so that onCustomAction both saves the bundle as extras
            // and rebuilds the notification with a Pause action.
            mController.getTransportControls().sendCustomAction("metadata", bundle);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A local seek finished, so the one-second progress broadcasts stopped by the seek receiver
     * resume.
     */
    @Override
    public void onSeekComplete(int position) {
        startSeekHandler();
    }

    /**
     * Requests lasting music focus with this service as listener; the answers arrive in
     * onAudioFocusChange.
     */
    private void requestAudioFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    private void cancelAudioFocus() {
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Call-state listening is switched on and off by passing LISTEN_CALL_STATE or LISTEN_NONE for
     * the same listener object.
     */
    private void requestPhoneListener() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void cancelPhoneListener() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Guarded by isBroadcastRegister, so repeated calls from the stop, error and teardown paths do
     * nothing after the first.
     */
    private void unregisterBroadcastReciever() {
        if (isBroadcastRegister) {
            unregisterReceiver(connectionBroadcastReceiver);
            isBroadcastRegister = false;
        }
    }

    private void registerBroadcastReciever() {
        if (!isBroadcastRegister) {
            registerReceiver(connectionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isBroadcastRegister = true;
        }
    }

    /**
     * Listens for PODCAST_RECIEVER seek requests; the flag keeps the same receiver from being
     * registered twice.
     */
    private void registerSeekBroadcastReciever() {
        if (!isSeekRegister) {
            registerReceiver(seekBroadcastReceiver, new IntentFilter(PODCAST_RECIEVER));
            isSeekRegister = true;
        }
    }

    private void unregisterSeekBroadcastReceiver() {
        if (isSeekRegister) {
            unregisterReceiver(seekBroadcastReceiver);
            isSeekRegister = false;
        }

    }

    private void initMediaController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    /**
     * Builds the session, its controller and its callback on the first call only. The controller
     * wraps this same session, so each getTransportControls() call in this service reaches the
     * callback below, where the notification is rebuilt.
     */
    private void initMediaSession() {

        if (mSession == null) {

            ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            // Media button events are routed through MediaButtonReceiver to this session.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mSession = new MediaSessionCompat(this, "RadioService", mediaButtonReceiver, mediaPendingIntent);

            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mController = new MediaControllerCompat(this, mSession);

            mSession.setActive(true);

            mSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.e(TAG, "onPlay");

                    try {
                        // The Pause action sends SERVICE_STOP for radio and SERVICE_PODCAST_PAUSE
                        // for podcasts; exceptions while building are ignored.
                        buildNotification(android.R.drawable.ic_media_pause, "Pause", radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO ? SERVICE_STOP : SERVICE_PODCAST_PAUSE);
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.e(TAG, "onStop");
                    try {
                        // The Play action sends SERVICE_PLAY or SERVICE_PODCAST_PLAY, which
                        // generateAction fills with the current item's JSON.
                        buildNotification(android.R.drawable.ic_media_play, "Play", radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO ? SERVICE_PLAY : SERVICE_PODCAST_PLAY);
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);
                    Log.e(TAG, "onCustomAction");
                    // Saved as session extras so that a later buildNotification call without a
                    // bundle can read artist and title through mController.getExtras().
                    mSession.setExtras(extras);

                    try {
                        // The custom action here builds a Pause notification whose action sends
                        // SERVICE_STOP.
                        buildNotification(android.R.drawable.ic_media_pause, "Pause", SERVICE_STOP, extras);
                    } catch (Exception e) {
                    }

                }

            });
        }
    }

    /**
     * Wraps a start intent for this service in a PendingIntent. Play actions carry the current
     * item's JSON so the restarted command knows what to play. Request code 1 with
     * FLAG_UPDATE_CURRENT makes an existing PendingIntent for the same action take the newest
     * JSON.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent i = new Intent(getApplicationContext(), RadioService.class);
        i.setAction(intentAction);

        if (intentAction.equals(SERVICE_PLAY)) {
            i.putExtra(STATION_JSON, radioPlayer.getStationJsonObject().toString());
        } else if (intentAction.equals(SERVICE_PODCAST_PLAY)) {
            i.putExtra(PODCAST_JSON, radioPlayer.getStationJsonObject().toString());
        }

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Posts the single media notification. The builder is created once and reused, and its action
     * is replaced on each call; metadata is an optional bundle with title, artist and cover keys.
     */
    private void buildNotification(int icon, String title, String intentAction, Bundle... metadata) throws JSONException {

        Notification notification;
        NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
        // Tapping the notification opens the tablet or phone main activity, chosen by
        // Desing.isTabletDevice(); the flags bring an existing instance to the top instead of
        // stacking a new one.
        Intent intent = new Intent(this, Desing.isTabletDevice() ? TabletMainActivity.class : PhoneMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (builder == null) {
            builder = new NotificationCompat.Builder(this);

            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(RadioService.this.getResources(), R.mipmap.ic_launcher))
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setStyle(style)
                    .setColor(Color.parseColor(Desing.getDesingColor("top_bar_color")));
        }

        if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
            // Radio titles come from the given bundle, or else from the session extras saved by
            // onCustomAction; a missing extras bundle is absorbed by the catch.
            if (metadata != null && metadata.length >= 1) {
                builder.setContentTitle(metadata[0].getString("title", ""));
                builder.setContentText(metadata[0].getString("artist", ""));
            } else {
                try {
                    builder.setContentText(mController.getExtras().getString("artist", ""));
                    builder.setContentTitle(mController.getExtras().getString("title", ""));
                } catch (Exception e) {
                }
            }
        } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
            // Podcasts show the app name as the title and the podcast name as the text.
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(radioPlayer.getStationJsonObject().getString("name"));
        }

        if (title.equals("Pause"))
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        else
            builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Any previous action is cleared, so the notification carries a single action for the
        // current state.
        if (builder.mActions == null || builder.mActions.isEmpty()) {
            builder.addAction(generateAction(icon, title, intentAction));
        } else {
            builder.mActions.clear();
            builder.addAction(generateAction(icon, title, intentAction));
        }

        // The state label is kept in the builder extras so that the Picasso target can tell
        // whether to restore the ongoing flags after rebuilding.
        Bundle extras = new Bundle();
        extras.putString("title", title);
        builder.setExtras(extras);
        style.setShowActionsInCompactView(0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notification = builder.build();

        //If the status is pause, notification should not be able to clear
        if (title.equals("Pause"))
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // With a non-empty cover URL, Picasso loads and resizes it, and the target reposts the
        // notification with the image; the notification posted below shows the current large icon
        // until then. Without a cover, the launcher icon is set in the content view.
        if (metadata != null && metadata.length >= 1) {

            if (!metadata[0].getString("cover", "").equals("")) {
                picasso.load(metadata[0].getString("cover", ""))
                        .resizeDimen(R.dimen.rss_image_dimen, R.dimen.rss_image_dimen)
                        .error(R.mipmap.ic_launcher)
                        .placeholder(R.mipmap.ic_launcher)
                        .into(target);
            } else {
                notification.contentView.setImageViewResource(android.R.id.icon, R.mipmap.ic_launcher);
            }

        }

        notificationManager
                .notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
    }

    /**
     * Ducks and restores volume and stops playback on permanent loss; transient loss and the other
     * values are only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG, "AUDIOFOCUS_GAIN");
                if (isVolumeDown)
                    radioPlayer.highVolume();
                isVolumeDown = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss stops playback and, through the session's onStop, switches the
                // notification to Play.
                radioPlayer.stopPlayback();
                mController.getTransportControls().stop();
                Log.i(TAG, "AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The return value of lowVolume decides whether a later GAIN calls highVolume.
                isVolumeDown = radioPlayer.lowVolume();
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Log.i(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                break;
            default:
                break;

        }
    }

    /**
     * Mirrors the Cast player state into RadioPlayer flags, the progress loop and the UI
     * broadcasts. Any exception, including one caused by a missing current session, ends the
     * update silently.
     */
    @Override
    public void onStatusUpdated() {
        try {
            RemoteMediaClient remoteMediaClient = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
            int playerState = remoteMediaClient.getPlayerState();
            int idleReason = remoteMediaClient.getIdleReason();

            switch (playerState) {
                // PLAYING: the session's play rebuilds a Pause notification. Radio starts the
                // player's timer, podcasts start progress updates and seek handling, and then code
                // 2 goes out.
                case MediaStatus.PLAYER_STATE_PLAYING:
                    mController.getTransportControls().play();
                    radioPlayer.setIsBuffering(false);
                    radioPlayer.setIsPlaying(true);
                    if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                        radioPlayer.startTimer();
                    } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                        registerSeekBroadcastReciever();
                        startSeekHandler();
                    }
                    resetPlayButtonToPause();
                    break;

                // BUFFERING: sends code 1 on the channel of the playback type, like onPrepeard,
                // but takes no focus or locks.
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    radioPlayer.setIsBuffering(true);
                    //Notify listeners that buffering has started
                    if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                        bufferIntent.putExtra("buffering", 1);
                        sendBroadcast(bufferIntent);
                    } else if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                        podcastBufferIntent.putExtra("podcastBuffer", 1);
                        sendBroadcast(podcastBufferIntent);
                    }
                    break;
                // PAUSED: clears the playing flag and sends code 3; only podcasts are marked
                // paused and lose their progress updates.
                case MediaStatus.PLAYER_STATE_PAUSED:
                    mController.getTransportControls().stop();

                    radioPlayer.setIsPlaying(false);
                    resetPlayButtonToPlay();
                    if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {
                        radioPlayer.setIsPause(true);
                        stopSeekHandler();
                    }
                    break;

                case MediaStatus.PLAYER_STATE_IDLE:
                    switch (idleReason) {
                        case MediaStatus.IDLE_REASON_INTERRUPTED:
                            Log.d("", "");
                            break;
                        case MediaStatus.IDLE_REASON_ERROR:
                            Log.d("", "");
                            break;
                        // A finished podcast resets all player flags; a finished radio stream
                        // changes nothing.
                        case MediaStatus.IDLE_REASON_FINISHED:
                            if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_PODCAST) {

                                mController.getTransportControls().stop();
                                resetPlayButtonToPlay();
                                radioPlayer.setIsPlaying(false);
                                radioPlayer.setIsPause(false);
                                radioPlayer.setIsBuffering(false);
                                stopSeekHandler();

                            }
                            Log.d("", "");
                            break;
                        // CANCELED clears playing and paused for either type, stops the radio
                        // timer and sends code 3.
                        case MediaStatus.IDLE_REASON_CANCELED:
                            mController.getTransportControls().stop();

                            radioPlayer.setIsPlaying(false);
                            radioPlayer.setIsPause(false);
                            if (radioPlayer.getPlaybackType() == RadioPlayer.Playback.PLAYBACK_RADIO) {
                                radioPlayer.stopTimer();
                            }
                            resetPlayButtonToPlay();
                            Log.d("", "");
                            break;
                        case MediaStatus.IDLE_REASON_NONE:
                            Log.d("", "");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The remaining RemoteMediaClient.Listener callbacks take no action; onStatusUpdated handles
     * all Cast state changes.
     */
    @Override
    public void onMetadataUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }
}
