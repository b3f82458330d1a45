/*
 * Base for the app's players: static helpers send focus changes, stop and resume to the
 * RadioPlayer singleton, and onFocusChange maps audio focus events onto the owned StreamPlayer.
 * The listener callbacks and release, stop, play and isPlaying are empty here, so RadioPlayer's
 * overrides give them their behaviour.
 */
package com.evsatro.evsatro.player;

import android.media.AudioManager;

public class BasePlayer implements StreamPlayerListener {

    public static void handleFocusChange(int focusChange) {
        RadioPlayer.getInstance().onFocusChange(focusChange);
    }

    public static void stopPlayback() {
        RadioPlayer.getInstance().stop();
    }

    public static void resumePlayback() {
        RadioPlayer.getInstance().play();
    }

    public enum PlaybackState {
        PLAYBACK_STATE_IDDLE,
        PLAYBACK_STATE_CONNECTING,
        PLAYBACK_STATE_PLAYING,
        PLAYBACK_STATE_PAUSED,
        PLAYBACK_STATE_INTERRUPTED_PLAYING
    }

    public static void onBufferingUpdate(int percent) {
    }

    protected StreamPlayer player;
    public interface PlaybackListener {
        void onTrackChanged();
        void onConnecting();
        void onPlaying();
        void onIdle();
        void onStopped();
    }
    /**
     * Static, so one listener is shared by every player instance.
     */
    protected static PlaybackListener listener;
    protected boolean active = false;
    protected PlaybackState state = PlaybackState.PLAYBACK_STATE_IDDLE;

    public void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) {
                    player.play();
                    player.onReady();
                }
                break;
            // Permanent loss releases the stream, so playback must be started again rather than
            // resumed.
            case AudioManager.AUDIOFOCUS_LOSS:
                release();
                break;
            // Transient loss only pauses, keeping the MediaPlayer so a later gain can resume it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null && player.isPlaying())
                    player.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null && player.isPlaying())
                    player.setVolume(1.0f, 1.0f);
                break;
        }
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onPlaying() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onCompleted() {

    }

    public void release() {

    }

    public boolean isPlaying() {
        return false;
    }

    public void stop() {

    }

    public void play() {

    }

    public StreamPlayer getPlayer() {
        return player;
    }

    protected void notifyListenerStopped() {
        // Reads the static field once so the null check and the call use the same reference.
        PlaybackListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onStopped();
        }
    }

}
