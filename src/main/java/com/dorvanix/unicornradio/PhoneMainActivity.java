/*
 * Builds one station's player screen from res/raw/stations and drives RadioService only through
 * intents; all playback state comes back to it through the BROADCAST_BUFFER receiver. The receiver
 * is the only writer of isPlaying and metadata. The button reads isPlaying to choose stop or play,
 * and the text tap reads metadata to open FullScreenImageActivity. The receiver is registered in
 * onResume before the SERVICE_IS_PLAY intent and removed in onPause, so the screen only follows
 * the service while it is in front.
 */
package com.dorvanix.unicornradio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanix.unicornradio.dataclass.Desing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: plays and stops the station at the intent's "position" through RadioService and
 * shows what RadioService broadcasts. A tap on the song opens its full-screen artist page.
 */
public class PhoneMainActivity extends Activity implements View.OnClickListener {
    /**
     * Label switches between "Play" and "Stop" through setPlaying.
     */
    Button playButton;
    TextView nowPlayingTextView;
    /**
     * Stays null when the stations JSON cannot be read or has no entry at the given position.
     */
    JSONObject stationJsonObject;
    /**
     * Last metadata the service reported with is_song true; null until the first song arrives.
     */
    JSONObject metadata;
    /**
     * Set only from broadcasts, never when the button is tapped, so the button follows what the
     * service reports.
     */
    boolean isPlaying;

    /**
     * Acts on the int extra "buffering". A missing extra reads as 0, matches no case and is
     * ignored.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("buffering", 0)) {
                case 1:
                    // Buffering already counts as playing, so a tap during buffering sends
                    // SERVICE_STOP.
                    nowPlayingTextView.setText("Buffering...");
                    setPlaying(true);
                    break;
                case 2:
                    setPlaying(true);
                    break;
                case 3:
                    setPlaying(false);
                    break;
                case 4:
                    nowPlayingTextView.setText(getString(R.string.network_alert));
                    setPlaying(false);
                    break;
                case 5:
                    // Code 5 carries the metadata JSON. Non-song metadata is dropped, so the last
                    // song stays on screen.
                    try {
                        JSONObject _metadata = new JSONObject(intent.getStringExtra("metadata"));
                        if (_metadata.getBoolean("is_song")) {
                            metadata = _metadata;
                            nowPlayingTextView.setText(getSong());
                        }
                    } catch (JSONException e) {
                        // Malformed metadata is only logged, and the previous text and metadata
                        // stay.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        playButton = (Button) findViewById(R.id.playButton);
        nowPlayingTextView = (TextView) findViewById(R.id.nowPlayingTextView);
        try {
            // A missing "position" extra selects the first station, index 0.
            stationJsonObject = new JSONArray(Desing.readRawResource(R.raw.stations)).getJSONObject(getIntent().getIntExtra("position", 0));
            nowPlayingTextView.setText(stationJsonObject.getString("channel_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        playButton.setOnClickListener(this);
        nowPlayingTextView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the service is asked, so the service can answer SERVICE_IS_PLAY
        // through this receiver.
        registerReceiver(bufferReceiver, new IntentFilter(RadioService.BROADCAST_BUFFER));
        // Sent on every resume, so the screen can learn what the service does after being away.
        startService(new Intent(this, RadioService.class).setAction(RadioService.SERVICE_IS_PLAY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bufferReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playButton:
                Intent intent = new Intent(this, RadioService.class);
                if (isPlaying) {
                    intent.setAction(RadioService.SERVICE_STOP);
                } else {
                    intent.setAction(RadioService.SERVICE_PLAY);
                    intent.putExtra(RadioService.STATION_JSON, stationJsonObject.toString());
                }
                startService(intent);
                break;
            case R.id.nowPlayingTextView:
                // With no song reported yet, a tap on the text does nothing.
                if (metadata != null) {
                    Intent fullScreen = new Intent(this, FullScreenImageActivity.class);
                    // Passes the song's "artist_json" object as text, along with the same "Artist
                    // - Song" line the screen shows.
                    fullScreen.putExtra("json", metadata.optJSONObject("artist_json").toString());
                    fullScreen.putExtra("song", getSong());
                    startActivity(fullScreen);
                }
                break;
        }
    }

    private void setPlaying(boolean playing) {
        isPlaying = playing;
        playButton.setText(playing ? "Stop" : "Play");
    }

    private String getSong() {
        // Missing fields become empty strings. For example, artist_name "A" and song_name "B" give
        // "A - B", and neither gives " - ".
        return metadata.optString("artist_name") + " - " + metadata.optString("song_name");
    }
}
