/*
 * Single radio player that owns at most one StreamPlayer at a time and turns its events into
 * PlaybackState changes and PlaybackListener calls. playUrl releases any previous stream before
 * starting a new one, release detaches and stops it, and togglePause pauses or resumes the current
 * stream.
 */
package com.evsatro.evsatro.player;

import android.content.Intent;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.LogUtils;

public class RadioPlayer extends BasePlayer {

    private static RadioPlayer instance = null;
    private boolean pendingStop = false;

    public static RadioPlayer getInstance() {
        if (instance == null) {
            instance = new RadioPlayer();
        }
        return instance;
    }

    private void pauseStream() {
        if (player != null)
            player.pause();
    }

    private void playStream() {
        if (player != null)
            player.play();
    }

    @Override
    public void stop() {


    }

    @Override
    public void release() {
        // Clearing the listener first means messages the old stream thread still posts reach a
        // StreamPlayer with no listener, so they no longer change this player's state.
        if (player != null) {
            player.setListener(null);
            player.stop();
            player = null;
            state = PlaybackState.PLAYBACK_STATE_IDDLE;
        }
    }

    @Override
    public boolean isPlaying() {
        if (player != null)
            return player.isPlaying();
        else
            return false;
    }

    @Override
    public void play() {
        if (player != null)
            player.onReady();
    }

    @Override
    public void onConnecting() {
        state = PlaybackState.PLAYBACK_STATE_CONNECTING;
        if (listener != null)
            listener.onConnecting();
    }

    @Override
    public void onPlaying() {
        state = PlaybackState.PLAYBACK_STATE_PLAYING;
        if (listener != null)
            listener.onPlaying();
    }

    @Override
    public void onError() {
        state = PlaybackState.PLAYBACK_STATE_IDDLE;
        if (listener != null)
            listener.onIdle();
    }

    // Actions
    public void playTrack(int showId, int channelId) {
        // -1 marks an undefined show; it is logged and ignored without touching the current
        // stream.
        if (showId == -1) {
            LogUtils.logWarning("RADIO_PLAYBACK", "Trying play undefined track!");
            return;
        }
        if (999 == channelId && -1 == showId && player != null) {
            return;
        }
        // The old stream is released before the new track is prepared, and state becomes
        // connecting before listeners and broadcast receivers hear of the change.
        release();
        this.prepareTrack(showId);
        state = PlaybackState.PLAYBACK_STATE_CONNECTING;
        broadcastTrackChanged();
    }

    private void prepareTrack(int showId) {
    }

    private void broadcastTrackChanged() {
        if (listener != null)
            listener.onTrackChanged();
        // Besides the in-process listener, a system broadcast with this action reaches broadcast
        // receivers outside this class.
        Intent collectionChangedIntent = new Intent("com.evsatro.evsatro.collection_playback.COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION");
        App.getInstance().getBaseContext().sendBroadcast(collectionChangedIntent);
    }

    public void togglePause() {
        if (player != null) {
            // Playing pauses and marks PAUSED; PAUSED resumes and marks CONNECTING until the
            // stream reports playing; other states leave the stream alone.
            if (this.isPlaying()) {
                pauseStream();
                state = PlaybackState.PLAYBACK_STATE_PAUSED;
            } else if (this.isPaused()) {
                state = PlaybackState.PLAYBACK_STATE_CONNECTING;
                playStream();
            }
            notifyListenerStopped();
        } else {
            playTrack(-1, 999);
        }
    }

    private boolean isPaused() {
        return (state == PlaybackState.PLAYBACK_STATE_PAUSED);
    }

    public void playUrl(String url) {
        // Releasing before the null check means a null url just stops the current stream.
        release();
        if(url == null)
            return;
        player = new StreamPlayer(true);
        player.setListener(this);
        player.startPlayback(url);
    }

    public void onReleased() {

    }

    public void onPrepared() {

    }

}
