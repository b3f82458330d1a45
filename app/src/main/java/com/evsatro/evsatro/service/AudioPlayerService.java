/*
 * Runs as a started, unbound Android service that turns action intents into calls on the shared
 * RadioPlayer and BasePlayer, and tracks audio focus for them. onStartCommand first asks for focus
 * when the action is PLAY, then dispatches on the action string. stopPlayback tears down locks,
 * focus, the player and the notification and broadcasts the new playbackState. Focus changes come
 * back through onAudioFocusChange, which logs known kinds and forwards every change to BasePlayer.
 */
package com.evsatro.evsatro.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.evsatro.evsatro.player.BasePlayer;
import com.evsatro.evsatro.player.RadioPlayer;
import com.evsatro.evsatro.tool.LogUtils;

public class AudioPlayerService extends Service
            implements AudioManager.OnAudioFocusChangeListener
{
    public static String EXTRA_STREAM_URL = "streamURL";
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private boolean started;
    /**
     * Starts at 1 in onCreate and is set to 5 by stopPlayback; broadcastState sends it as the
     * "status" extra.
     */
    private int playbackState;


    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        started = false;
        playbackState = 1;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;

        // Focus is requested before dispatch; for PLAY, startPlayback asks for it once more.
        if (isPlayAction(intent)) {
            requestAudioFocus();
        }

        // A null intent, which a START_STICKY restart can deliver, and any unrecognised action
        // only mark the service as started.
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_STOP".equals(action)) {
                stopPlayback();
            } else if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_PLAY".equals(action)) {
                // The stream URI comes from the "string_uri" extra; with no extras the player gets
                // null.
                startPlayback(extras != null ? extras.getString("string_uri") : null);
            } else if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_COLLECTION_PLAY_PAUSE".equals(action)) {
                RadioPlayer.getInstance().togglePause();
            }  else if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_COLLECTION_NEXT".equals(action)) {
                RadioPlayer.getInstance().onPrepared();
            } else if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_COLLECTION_PREVIOUS".equals(action)) {
                RadioPlayer.getInstance().onReleased();
            } else if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_BITRATE_CHANGED".equals(action)) {
                BasePlayer.stopPlayback();
            } else if ("com.evsatro.evsatro.action.ACTION_PLAYBACK_VOLUME_CHANGED".equals(action)) {
                BasePlayer.resumePlayback();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // The switch only logs; unlisted values pass through it and every value still reaches
        // BasePlayer below.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                LogUtils.logDebug("AUDIO_PLAYER_SERVICE", ">>> focusChanged - AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                LogUtils.logDebug("AUDIO_PLAYER_SERVICE", ">>> focusChanged - AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                LogUtils.logDebug("AUDIO_PLAYER_SERVICE", ">>> focusChanged - AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                LogUtils.logDebug("AUDIO_PLAYER_SERVICE", ">>> focusChanged - AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
        }

        BasePlayer.handleFocusChange(focusChange);
    }


    private void startPlayback(String mediaStreamUri) {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        RadioPlayer.getInstance().playUrl(mediaStreamUri);
    }


    /**
     * Order is locks, focus, state, then player; the broadcast goes out only when a player
     * existed, while notification 1 is cancelled either way.
     */
    private void stopPlayback() {
        releaseLocks();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        playbackState = 5;
        if (RadioPlayer.getInstance().getPlayer() != null) {
            RadioPlayer.getInstance().release();
            broadcastState();
        }
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }


    private void releaseLocks() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }


    private void broadcastState() {
        Intent intent = new Intent("com.asdevel.staroeradio.srplayerservice.STATE_CHANGED");
        intent.putExtra("status", playbackState);
        sendBroadcast(intent);
    }



    /**
     * Gives false for a null intent or an intent without an action.
     */
    private boolean isPlayAction(Intent intent) {
        boolean result = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                result = "com.evsatro.evsatro.action.ACTION_PLAYBACK_PLAY".equals(action);
            }
        }

        return result;
    }


    private boolean requestAudioFocus() {
        boolean result = false;

        int res;
        AudioManager audioManager =
                (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try {
            res = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
            // A thrown exception counts as 0, which is not AUDIOFOCUS_REQUEST_GRANTED, so the
            // warning is logged and false returned.
            res = 0;
        }

        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogUtils.logWarning("AUDIO_PLAYER_SERVICE", "PlayerService: request audio focus error!");
        } else {
            result = true;
        }

        return result;
    }

}
