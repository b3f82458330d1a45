/*
 * Plays one network audio URL through an Android MediaPlayer that lives on its own looper thread,
 * and reports connecting, playing, error and completion back to a StreamPlayerListener. The public
 * pause, play, stop and setVolume calls become messages or calls into MediaPlayerThread, whose
 * handler runs the MediaPlayer lifecycle in order on that thread. Going the other way, the thread
 * posts small numbered messages to MediaPlayerThreadHandler, which runs on the looper of the
 * thread that called startPlayback and updates state before calling the listener. When a
 * connection fails, drops or stalls, the thread retries with a growing delay and reports an error
 * only after several failed attempts.
 */
package com.evsatro.evsatro.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evsatro.evsatro.tool.LogUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class StreamPlayer {
    private String TAG = "STREAM_PLAYER";
    private MediaPlayerThread thread;
    private StreamPlayerListener listener;
    private MediaPlayerThreadHandler handler;
    /**
     * Mirrors the last event received from the stream thread; only the on*State methods write it.
     */
    private StreamPlayerState state = StreamPlayerState.STREAM_PLAYER_STATE_NONE;
    /**
     * The URL the MediaPlayer actually reads; createPlayer uses this field rather than the copy
     * passed to the thread.
     */
    private String source;
    /**
     * Passed to each new thread; when false, the once-a-second progress polling that feeds the
     * reconnect resume position is skipped.
     */
    private boolean autoReconnect = true;

    /**
     * Each on*State method is reached only from MediaPlayerThreadHandler, so the state change and
     * listener call happen on the handler's thread, not the stream thread.
     */
    private void onConnectingState() {
        state = StreamPlayerState.STREAM_PLAYER_STATE_CONNECTING;
        if (listener != null)
            listener.onConnecting();
    }

    private void onPlayingState() {
        state = StreamPlayerState.STREAM_PLAYER_STATE_PLAYING;
        if (listener != null)
            listener.onPlaying();
    }

    private void onErrorState() {
        state = StreamPlayerState.STREAM_PLAYER_STATE_ERROR;
        if (listener != null)
            listener.onError();
    }

    private void onCompletedState() {
        state = StreamPlayerState.STREAM_PLAYER_STATE_COMPLETED;
        if (listener != null)
            listener.onCompleted();
    }

    public StreamPlayer(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public StreamPlayer() {
    }

    public void onReady() {
    }

    public void setListener(StreamPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The handler uses the no-argument constructor, so it binds to the calling thread's Looper and
     * the caller must have one; it is reused on later calls. The thread field is overwritten, so
     * only the newest thread is reachable from stop, pause and play.
     */
    public void startPlayback(String url) {
        LogUtils.logDebug(TAG, "Start: " + url);
        source = url;
        if (handler == null)
            handler = new MediaPlayerThreadHandler();
        thread = new MediaPlayerThread(url, 0, autoReconnect);
        thread.setPriority(Thread.MIN_PRIORITY);
        onReady();
        thread.setListenerHandler(handler);
        thread.start();
    }

    /**
     * Asks the MediaPlayer directly from the caller's thread; before the stream thread has created
     * its player this returns false.
     */
    public boolean isPlaying() {
        if (thread != null) {
            return thread.isPlayingSafe();
        }
        return false;
    }

    /**
     * Only queues a message; the pause happens later on the stream thread, so isPlaying can still
     * return true right after this returns.
     */
    public void pause() {
        LogUtils.logDebug(TAG, "Pause action");
        if (thread != null) {
            thread.requestPause();
        }
    }

    public void play() {
        LogUtils.logDebug(TAG, "Play action");
        if (thread != null)
            thread.requestPlay();
    }

    /**
     * requestDestroy blocks until the thread has built its handler, so stopping right after
     * startPlayback waits for run to reach that point. Clearing the field makes later pause, play
     * and volume calls do nothing.
     */
    public void stop() {
        LogUtils.logDebug(TAG, "Stop action");
        if (thread != null) {
            thread.requestDestroy();
            thread = null;
        }
    }

    public void setVolume(float left, float right) {
        if (thread != null)
            thread.setVolume(left, right);
    }

    /**
     * The numbers match those sent by the thread's notify methods: 1 connecting, 2 connected, 3
     * error, 5 complete; anything else is ignored.
     */
    private class MediaPlayerThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    LogUtils.logDebug(TAG, "MediaPlayerThreadHandler>>> received message: error id: ");
                    onErrorState();
                    break;
                case 5:
                    LogUtils.logDebug(TAG, "MediaPlayerThreadHandler>>> received message: complete id: ");
                    onCompletedState();
                    break;
                case 2:
                    LogUtils.logDebug(TAG, "MediaPlayerThreadHandler>>> received message: connected id: ");
                    onPlayingState();
                    break;
                case 1:
                    LogUtils.logDebug(TAG, "MediaPlayerThreadHandler>>> received message: connecting id: ");
                    onConnectingState();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Owns the MediaPlayer and a Looper; create, play, pause, stop, reconnect and seek all run in
     * handleMessage on this thread, so they never overlap. Other threads go through the request
     * methods, which wait on readyLatch until run has created the handler.
     */
    private class MediaPlayerThread extends Thread {

        /**
         * Codes for this thread's own handler, separate from the numbers posted to
         * listenerHandler.
         */
        private final static int MEDIA_PLAYER_THREAD_MSG_CREATE = 1;
        private final static int MEDIA_PLAYER_THREAD_MSG_PLAY = 2;
        private final static int MEDIA_PLAYER_THREAD_MSG_PAUSE = 3;
        private final static int MEDIA_PLAYER_THREAD_MSG_STOP = 4;
        private final static int MEDIA_PLAYER_THREAD_MSG_RECONNECT = 5;
        private final static int MEDIA_PLAYER_THREAD_MSG_PROGRESS = 6;
        private final static int MEDIA_PLAYER_THREAD_MSG_DESTROY = 7;
        private final static int MEDIA_PLAYER_THREAD_MSG_SEEK = 8;
        /**
         * Position in milliseconds to seek to after preparing; updateProgress overwrites it with
         * the last playback position so a reconnect resumes near where the stream dropped.
         */
        private int startPosition = -1;
        private Timer reconnectTimer;
        private Handler handler;
        private MediaPlayer player;
        private String url;
        private int duration = -1;
        /**
         * Remembered so a recreated player and a completed seek get the caller's last volume
         * again.
         */
        private float volume = 1f;
        private int seekPosition = 0;
        /**
         * Incremented by every createPlayer and reset to zero when the player reports prepared; it
         * drives both the retry delay and the give-up limit in scheduleReconnect.
         */
        private int reconnectAttempts;
        private boolean running;
        private boolean seekPending = false;
        /**
         * Counted down once in run after handler is assigned; awaitHandler blocks on it, so
         * requests from other threads cannot see the handler before the looper exists.
         */
        private CountDownLatch readyLatch = new CountDownLatch(1);
        private boolean autoReconnect;
        private Runnable progressRunnable;
        private Runnable bufferingRunnable;
        private MediaPlayerThreadHandler listenerHandler;
        /**
         * True only while reconnect is tearing down the old player; the completion listener and
         * buffer check skip scheduling another reconnect while it is set.
         */
        private boolean reconnecting;

        private Handler messageHandler;

        private boolean needsPrepare;

        private MediaPlayerThreadState threadState;

        // State set after each handled thread message
        private MediaPlayerThreadState actionState;

        public MediaPlayerThread(String url, int startPosition, boolean autoReconnect) {
            this.url = url;
            this.startPosition = startPosition;
            this.autoReconnect = autoReconnect;
            threadState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_IDDLE;
            running = true;
            needsPrepare = true;
            reconnecting = false;
            messageHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                    }
                }
            };
        }

        public void setListenerHandler(MediaPlayerThreadHandler listenerHandler) {
            this.listenerHandler = listenerHandler;
        }

        /**
         * Catches the IllegalStateException that isPlaying throws in invalid player states and
         * reports false instead.
         */
        public boolean isPlayingSafe() {
            boolean result = false;
            if (player != null) {
                try {
                    result = player.isPlaying();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
            return result;
        }

        /**
         * Blocks the calling thread for one second and compares positions: 42000 then 42000 gives
         * false, 42000 then 43000 gives true, and a starting position of 0 always counts as
         * progress. Returns false outright when not playing.
         */
        public boolean hasProgressed() {
            if (player == null)
                return false;
            boolean result = false;
            if (this.isPlayingSafe()) {
                int lastProgress = player.getCurrentPosition();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
                if (lastProgress != player.getCurrentPosition() || lastProgress == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }

        public void requestCreate() {
            if (this.awaitHandler()) {
                handler.obtainMessage(MEDIA_PLAYER_THREAD_MSG_CREATE).sendToTarget();
            }
        }

        public void requestPause() {
            if (this.awaitHandler()) {
                handler.obtainMessage(MEDIA_PLAYER_THREAD_MSG_PAUSE).sendToTarget();
            }
        }

        /**
         * Unlike the other requests, play is dropped while no MediaPlayer exists, such as before
         * the first CREATE has run.
         */
        public void requestPlay() {
            if (player != null && this.awaitHandler())
                handler.obtainMessage(MEDIA_PLAYER_THREAD_MSG_PLAY).sendToTarget();
        }

        public void requestDestroy() {
            if (this.awaitHandler()) {
                handler.obtainMessage(MEDIA_PLAYER_THREAD_MSG_DESTROY).sendToTarget();
            }
        }

        /**
         * Stores left as the single volume later applied to both channels when a player is rebuilt
         * or a seek completes; right is applied only to the current player.
         */
        public void setVolume(float left, float right) {
            volume = left;
            if (player != null)
                player.setVolume(left, right);
        }

        /**
         * These run on the stream thread and only post to listenerHandler, so the listener itself
         * is called on the handler's thread.
         */
        private void notifyConnecting() {
            listenerHandler.obtainMessage(1).sendToTarget();
        }

        private void notifyConnected() {
            listenerHandler.obtainMessage(2).sendToTarget();
        }

        private void notifyError() {
            listenerHandler.obtainMessage(3).sendToTarget();
        }

        private void notifyComplete() {
            listenerHandler.obtainMessage(5).sendToTarget();
        }

        /**
         * Runs on the stream thread for each CREATE message, the first from run and each retry
         * from reconnect. Counting the attempt and announcing connecting come before any network
         * work, so every retry is reported as connecting again.
         */
        private void createPlayer() {
            if (player != null) {
                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> _create: WTF player not released");
            }
            player = new MediaPlayer();
            player.setLooping(false);

            player.setVolume(volume, volume);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Listeners are attached before prepare so the prepared callback can reset the attempt
            // count and announce connected.
            this.attachListeners();
            reconnectAttempts++;
            notifyConnecting();

            // Check that we got a valid URL before attempting to use it
            if (player != null && source != null) {
                try {
                    LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> step 1: ");
                    if (player == null) return;
                    // Concatenation turns source into a String for setDataSource. Each of the four
                    // exceptions leaves the player allocated and schedules a retry, and reconnect
                    // later releases that player.
                    player.setDataSource("" + source);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after setDataSource exception. id: ");
                    scheduleReconnect();
                    return;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after setDataSource exception. id: ");
                    scheduleReconnect();
                    return;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after setDataSource exception. id: ");
                    scheduleReconnect();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after setDataSource exception. id: ");
                    scheduleReconnect();
                    return;
                }
                if (player != null) {
                    try {
                        LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> step 2: ");
                        if (player == null) {
                            Log.e("STREAM_PLAYER", "MediaPlayerThread>>> player not exist before step 2: ");
                            return;
                        }
                        // prepare blocks this thread until the stream is ready or fails; both
                        // failure types also lead to scheduleReconnect.
                        player.prepare();
                        duration = player.getDuration();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Log.e("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after Prepare exception. id: ");
                        scheduleReconnect();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after Prepare exception. id: ");
                        scheduleReconnect();
                        return;
                    }

                }


                // Only positive positions seek, so the initial 0 skips it. Example: after a drop
                // at 95000 ms, updateProgress has stored 95000 and the next createPlayer seeks
                // there.
                if (startPosition > 0) { // only seek forward

                    LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> seek to " + (startPosition / 1000) + " sec");

                    player.setVolume(volume, volume);

                    player.seekTo(startPosition);
                }


                // Playback starts right after prepare and any seek, and the one-second progress
                // polling begins.
                this.startPlayer();
                this.scheduleProgress();
            } else {
                // With no source there is nothing to open; this path still schedules a retry that
                // counts toward the attempt limit.
                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> mistic detected");
                this.scheduleReconnect();
            }
        }

        private void attachListeners() {
            // MediaPlayer keeps only the last error listener, so this one is replaced by the one
            // set below.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    reconnectAttempts = 0;
                    notifyConnected();
                }
            });

            // Returning false makes MediaPlayer call the completion listener next, so an error
            // also passes through isNearEnd and, unless near the end, ends in a reconnect.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> error what= " + what + ", extra= " + extra + ". id: ");
                    cancelProgress();
                    return false;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A completion within two seconds of a known duration is a real end; any other
                    // completion is treated as a dropped stream.
                    if (isNearEnd()) {
                        notifyComplete();
                        return;
                    }
                    if (!reconnecting) {
                        LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after onCompletion id: ");
                        scheduleReconnect();
                    }
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Duration is refreshed on every info event, before the event type is
                    // examined.
                    duration = mp.getDuration();
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            // Buffering start queues a stall check five seconds later.
                            scheduleBufferCheck(5);
                            break;
                    }

                    return false;
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    // Reapplies the stored volume once the seek has finished.
                    MediaPlayerThread.this.player.setVolume(volume, volume);
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    LogUtils.logInfo(TAG, "Loaded: " + percent + "%");
                    BasePlayer.onBufferingUpdate(percent);
                }
            });


        }

        /**
         * Clears every listener set by attachListeners so no callback fires while the player is
         * being stopped and released.
         */
        private void detachListeners() {
            if (player == null) return;
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnPreparedListener(null);
            player.setOnInfoListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnBufferingUpdateListener(null);
        }

        private void pausePlayer() {
            if (player != null) {
                try {
                    LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> apply action: pause. id: ");
                    if (player == null) return;
                    player.pause();
                } catch (IllegalStateException e) {
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> error applying action: pause. id: ");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stops the player
         * cancels the listeners
         * releases the player
         * */
        private void stopPlayer() {
            if (player != null) {
                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> apply action: stop. id: ");
                try {
                    if (player == null) return;
                    detachListeners();
                    player.stop();
                } catch (IllegalStateException e) {
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> applying action: stop. id: ");
                }
                // release runs even when stop threw, and the reference is cleared so later
                // requests see no player.
                player.release();
                player = null;
            }
            cancelProgress();
        }

        private void startPlayer() {
            // After destroy has cleared running, a pending play or create no longer starts audio
            // and the thread is marked destroyed instead.
            if (!this.running) {
                threadState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_DESTROY;
                this.needsPrepare = true;
                return;
            }
            if (player != null) {
                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> apply action: play. id: ");
                try {
                    if (player == null) return;
                    player.start();
                } catch (IllegalStateException e) {
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> applying action: play. id: ");
                }
            }

        }

        private void seekPlayer() {
            if (player != null) {
                try {
                    if (player == null) {
                        LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> apply action: seekTo. id: ");
                        return;
                    }
                    // Cleared again by the next progress update.
                    seekPending = true;
                    player.seekTo(seekPosition);
                } catch (IllegalStateException e) {
                    Log.e("STREAM_PLAYER", "MediaPlayerThread>>> applying action: seekTo. id: ");
                }
            }

        }

        /**
         * Clearing running first turns any later scheduleReconnect or startPlayer into a no-op,
         * and the pending retry timer is cancelled before the player is released.
         */
        private void destroyThread() {
            running = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            stopPlayer();
        }

        /**
         * Example: the first failed createPlayer leaves attempts at 1 and retries after 1000 ms;
         * the fifth waits 5000 ms; once the sixth attempt fails, attempts is 6 and the listener
         * gets an error instead. The timer fires on its own thread and hands the retry back to the
         * looper as a RECONNECT message.
         */
        private void scheduleReconnect() {
            if (!running) return;
            if (reconnectAttempts < 6) {
                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> apply action: reconnect after " + reconnectDelay() + "ms. id: ");
                // A pending timer is cancelled so at most one retry is queued at a time.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                reconnectTimer = new Timer();
                try {
                    reconnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (MediaPlayerThread.this.awaitHandler()) {
                                handler.obtainMessage(MEDIA_PLAYER_THREAD_MSG_RECONNECT).sendToTarget();
                            }
                        }
                    }, reconnectDelay());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            } else {
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                notifyError();
            }
        }

        private int reconnectDelay() {
            // Grows one second per attempt: 1000 ms for attempt 1, 3000 ms for attempt 3, and
            // 10000 ms beyond attempt 5.
            return (reconnectAttempts <= 5 ? (1000 * reconnectAttempts) : 10000); // max delay 10 seconds
        }

        /**
         * With no player the RECONNECT message does nothing. Otherwise the old player is released
         * first and a CREATE message is queued behind any messages already waiting.
         */
        private void reconnect() {
            if (player != null) {
                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> reconnect action");
                reconnecting = true;
                stopPlayer();
                reconnecting = false;
                this.requestCreate();
            }
        }

        /**
         * Runs every second on the stream thread; a positive position with a known duration
         * becomes the resume point for the next reconnect. It reschedules itself even after an
         * exception.
         */
        private void updateProgress() {
            if (player != null) {
                try {
                    int progress = player.getCurrentPosition();
                    int duration = player.getDuration();
                    if (seekPending) {
                        seekPending = !seekPending;
                    }
                    LogUtils.logInfo(TAG, "Progress: " + progress + "/" + duration);
                    if (duration > 0 && progress > 0) {
                        startPosition = progress;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            this.scheduleProgress();
        }

        private void scheduleProgress() {
            if (!autoReconnect) return;
            // The same Runnable is reused, so cancelProgress can remove it by reference.
            if (progressRunnable == null) {
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                };
            }
            handler.postDelayed(progressRunnable, 1000);
        }

        private void cancelProgress() {
            if (!autoReconnect) return;
            handler.removeCallbacks(progressRunnable);
        }

        /**
         * Example: duration 180000 and position 178500 give 1500, under 2000, so true; a duration
         * of 0 or less always gives false.
         */
        private boolean isNearEnd() {
            if (player != null) {
                try {
                    int progress = player.getCurrentPosition();
                    int duration = player.getDuration();
                    int difference = 2 * 1000; // less than 2 seconds left
                    int estimation = Math.abs(duration - progress);
                    LogUtils.logInfo(TAG, "Progress: " + progress + "/" + duration);
                    if (estimation < difference && duration > 0 && progress > 0) {
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * After the delay, a stream that reports playing but has not moved for a second stops
         * polling and is reconnected. Runs on this thread's looper, so hasProgressed
         * blocks this thread for a second. Re-posting adds another check rather than replacing
         * one.
         */
        private void scheduleBufferCheck(int seconds) {
            if (bufferingRunnable == null) {
                bufferingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (MediaPlayerThread.this.isPlayingSafe() && !MediaPlayerThread.this.hasProgressed()) {
                            MediaPlayerThread.this.cancelProgress();
                            if (!reconnecting) {
                                LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> launch reconnect after bufferring id: ");
                                MediaPlayerThread.this.scheduleReconnect();
                            }
                        }
                    }
                };
            }
            handler.postDelayed(bufferingRunnable, seconds * 1000);
        }

        /**
         * Returns false only if interrupted while waiting; once the latch is open, handler has
         * already been set by run.
         */
        private boolean awaitHandler() {
            try {
                readyLatch.await();
                return handler != null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Error: " + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Creates the handler to deal with menages
         * Defines the states of the thread
         * Starts the destruction of the thread
         * Starts the creation of the player
         */
        @Override
        public void run() {
            // Looper.prepare must come before the Handler is built so the handler binds to this
            // thread's queue.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        case MEDIA_PLAYER_THREAD_MSG_CREATE:
                            createPlayer();
                            actionState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_IDDLE;
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_PLAY:
                            startPlayer();
                            actionState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_PLAY;
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_PAUSE:
                            pausePlayer();
                            actionState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_PAUSE;
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_STOP:
                            stopPlayer();
                            actionState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_STOP;
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_RECONNECT:
                            reconnect();
                            actionState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_RECONNECT;
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_PROGRESS:
                            updateProgress();
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_DESTROY:
                            destroyThread();
                            actionState = MediaPlayerThreadState.MEDIA_PLAYER_THREAD_STATE_DESTROY;
                            // Quitting ends Looper.loop in run and discards messages still queued;
                            // the thread then logs and finishes.
                            handler.getLooper().quit();
                            break;

                        case MEDIA_PLAYER_THREAD_MSG_SEEK:
                            seekPlayer();
                            break;
                    }
                }
            };
            readyLatch.countDown();
            // Queues the first CREATE, which opens the URL on this thread.
            this.requestCreate();
            Looper.loop();
            LogUtils.logDebug("STREAM_PLAYER", "MediaPlayerThread>>> quit looper");
            this.interrupt();
        }

    }

    private enum MediaPlayerThreadState {
        MEDIA_PLAYER_THREAD_STATE_IDDLE,
        MEDIA_PLAYER_THREAD_STATE_PLAY,
        MEDIA_PLAYER_THREAD_STATE_PAUSE,
        MEDIA_PLAYER_THREAD_STATE_STOP,
        MEDIA_PLAYER_THREAD_STATE_RECONNECT,
        MEDIA_PLAYER_THREAD_STATE_DESTROY
    }

    public enum StreamPlayerState {
        STREAM_PLAYER_STATE_NONE,
        STREAM_PLAYER_STATE_CONNECTING,
        STREAM_PLAYER_STATE_PLAYING,
        STREAM_PLAYER_STATE_PAUSED,
        STREAM_PLAYER_STATE_STOPPED,
        STREAM_PLAYER_STATE_ERROR,
        STREAM_PLAYER_STATE_COMPLETED
    }
}
