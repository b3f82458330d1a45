/*
 * Turns one battery status and one upload config into the reason list used by
 * BatteryConditionAnalyzer, and logs each result.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.BatteryStateReceiver;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;
import java.util.List;

public final class BatteryReasonCombiner<T1, T2, R> implements BiFunction<T1, T2, R> {
    @Override
    public final R apply(T1 t1, T2 t2) {
        BatteryStateReceiver.BatteryStatus battStatus = (BatteryStateReceiver.BatteryStatus) t1;
        UploadConfig uploadConf = (UploadConfig) t2;
        List reasons = new ArrayList();
        // Only a device that is not charging and is below the configured minimum is blocked: level
        // 15 with minimum 20 gives [LOW_BATTERY], level 20 gives an empty list, and charging at
        // any level gives an empty list.
        if (!battStatus.isCharging() && battStatus.getLevel() < uploadConf.getMinBatteryLevel()) {
            reasons.add(UploadStatus.Reason.LOW_BATTERY);
        }
        Logger2.getLogger().debug("PhBatteryAnalyzer", "Reason list: " + reasons);
        return (R) reasons;
    }
}
