/*
 * Turns Android battery broadcasts into an RxJava stream of BatteryStatus values. subscribe
 * registers this same object as a receiver for battery changes and arranges for it to be
 * unregistered when the stream is disposed. It then emits the current state, read from the sticky
 * battery broadcast. Each later broadcast reaches onReceive, which converts it and forwards it
 * through the emitter that subscribe stored in a field, so subscribe must run before onReceive can
 * emit.
 */
package com.evsatro.cloudikephotos.network2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evsatro.logging.Logger;
import com.evsatro.logging.Logger2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public final class BatteryStateReceiver extends BroadcastReceiver implements ObservableOnSubscribe<BatteryStateReceiver.BatteryStatus> {

    public static final Companion Companion = new Companion();

    /**
     * Immutable snapshot of the charge fraction and the charging flag; level is the ratio computed
     * in toBatteryStatus, for example 0.5 for half charge.
     */
    public static final class BatteryStatus {
        private final float level;
        private final boolean isCharging;

        public final float getLevel() {
            return this.level;
        }

        public final boolean isCharging() {
            return this.isCharging;
        }

        public BatteryStatus(float level, boolean isCharging) {
            this.level = level;
            this.isCharging = isCharging;
        }

        @Override
        public String toString() {
            return "BatteryStatus(level=" + this.level + ", isCharging=" + this.isCharging + ")";
        }

        @Override
        public int hashCode() {
            // The hash is the float's bits times 31, plus 1 when charging. This matches equals,
            // which compares level with Float.compare, so two NaN levels count as equal and 0.0
            // differs from -0.0, just as their bit patterns do.
            int i = Float.floatToIntBits(this.level) * 31;
            boolean z = this.isCharging;
            return i + (z ? 1 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof BatteryStatus) {
                    BatteryStatus batteryStatus = (BatteryStatus) obj;
                    if (Float.compare(this.level, batteryStatus.level) == 0) {
                        boolean z = this.isCharging;
                        if (z == batteryStatus.isCharging) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
    }
    
    /**
     * Set by subscribe and read by onReceive; a later subscribe on the same instance overwrites
     * it.
     */
    private ObservableEmitter<BatteryStatus> emitter;
    private final Context context;

    @Override
    public void subscribe(ObservableEmitter<BatteryStatus> emitter) throws Exception {
        Intent registerReceiver;
        this.emitter = emitter;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        this.context.registerReceiver(this, intentFilter);
        Logger2.getLogger().info("PhBatteryState", "Registered");
        emitter = this.emitter;
        // Disposing the stream unregisters this receiver, so broadcasts stop reaching onReceive
        // once the subscriber is gone.
        emitter.setCancellable(new Cancellable() {
            @Override
            public final void cancel() {
                BatteryStateReceiver.this.context.unregisterReceiver(BatteryStateReceiver.this);
                Logger2.getLogger().info("PhBatteryState", "Unregistered");
            }
        });
        emitter = this.emitter;
        // If the subscriber disposed during setup, the cancellable has already unregistered the
        // receiver and no initial value is sent.
        if (!emitter.isDisposed()) {
            // sticky broadcast: returns the last battery state without registering a receiver
            IntentFilter intentFilter2 = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            // A null result means no battery broadcast has been sent yet; nothing is emitted then
            // until onReceive fires.
            registerReceiver = this.context.registerReceiver(null, intentFilter2);
            if (registerReceiver != null) {
                ObservableEmitter<BatteryStatus> emitter2 = this.emitter;
                emitter2.onNext(toBatteryStatus(registerReceiver));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryStatus toBatteryStatus = toBatteryStatus(intent);
        Logger logger = Logger2.getLogger();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Battery level update received: ");
        stringBuilder.append(toBatteryStatus.getLevel());
        stringBuilder.append("; ");
        stringBuilder.append(toBatteryStatus.isCharging() ? "charging" : "unplugged");
        logger.info("PhBatteryState", stringBuilder.toString());
        ObservableEmitter<BatteryStatus> emitter = this.emitter;
        // Broadcasts arriving after disposal but before unregistration are logged but not
        // forwarded.
        if (!emitter.isDisposed()) {
            emitter = this.emitter;
            emitter.onNext(new BatteryStatus(toBatteryStatus.getLevel(), toBatteryStatus.isCharging()));
        }
    }

    private final BatteryStatus toBatteryStatus(Intent intent) {
        // status 2 is BatteryManager.BATTERY_STATUS_CHARGING
        boolean isCharging = intent.getIntExtra("status", -1) == 2;
        // Level is divided by scale to give a fraction: level 45 with scale 100 gives 0.45. Any
        // status value other than 2, including a missing extra read as -1, makes isCharging false.
        return new BatteryStatus(((float) intent.getIntExtra("level", -1)) / ((float) intent.getIntExtra("scale", -1)), isCharging);
    }

    public BatteryStateReceiver(Context context) {
        super();
        this.context = context;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
