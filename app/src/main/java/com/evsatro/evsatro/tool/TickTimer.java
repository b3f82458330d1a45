/*
 * Countdown that calls onTick about every countdownInterval until millisInFuture has passed, then
 * calls onFinish, driven by messages to a Handler. start sets the stop time from elapsedRealtime
 * and posts the first message, and each handled message ticks and posts the next one. cancel sets
 * a flag and drops pending messages, and all of these steps run under the timer's lock.
 */
package com.evsatro.evsatro.tool;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class TickTimer
{
    private final long millisInFuture;
    private final long countdownInterval;

    private long stopTime;
    private boolean cancelled = false;

    public TickTimer(long millisInFuture, long countDownInterval)
    {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();


    public final synchronized void cancel()
    {
        cancelled = true;
        handler.removeMessages(MSG);
    }

    public final synchronized TickTimer start()
    {
        cancelled = false;
        // A zero or negative duration finishes at once on the calling thread and posts nothing.
        if (millisInFuture <= 0)
        {
            onFinish();
            return this;
        }
        stopTime = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }

    private static final int MSG = 1;

    /**
     * A Handler made with no Looper runs on the thread that created the timer, so callbacks run
     * there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            synchronized (TickTimer.this)
            {
                // Stops a message that was already being handled when cancel ran.
                if (cancelled) return;

                long millisLeft = stopTime - SystemClock.elapsedRealtime();

                if (millisLeft <= 0)
                {
                    onFinish();
                }
                else
                {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    long delay, lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;

                    // The last wait is shortened so that onFinish falls close to stopTime.
                    if (millisLeft < countdownInterval)
                    {
                        delay = millisLeft - lastTickDuration;
                        if (delay < 0) delay = 0;
                    }
                    else
                    {
                        delay = countdownInterval - lastTickDuration;

                        // Skips ticks that a slow onTick has missed: with interval 1000 and a 2500
                        // ms tick, the delay goes from -1500 to -500 to 500.
                        while (delay < 0)
                            delay += countdownInterval;
                    }
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
