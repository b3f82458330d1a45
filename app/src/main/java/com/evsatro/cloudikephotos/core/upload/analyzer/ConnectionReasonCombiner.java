/*
 * Maps one network state and one upload config to at most one reason for
 * ConnectionConditionAnalyzer, and logs the resulting list.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionReasonCombiner<T1, T2, R> implements BiFunction<T1, T2, R> {
    @Override
    public final R apply(T1 t1, T2 t2) {
        NetworkMonitor.NetworkState networkState = (NetworkMonitor.NetworkState) t1;
        UploadConfig uploadConf = (UploadConfig) t2;
        List reasons = new ArrayList();
        // Checks run from broadest to narrowest. No connection gives NO_CONNECTION, and a mobile
        // link with mobile upload off gives NO_CONNECTION_WIFI. A roaming mobile link with roaming
        // upload off gives CONNECTION_ROAMING, while Wi-Fi or a permitted mobile link gives an
        // empty list.
        if (!networkState.isConnected()) {
            reasons.add(UploadStatus.Reason.NO_CONNECTION);
        } else if (!networkState.isWifi()) {
            if (!uploadConf.isMobileUploadAllowed()) {
                reasons.add(UploadStatus.Reason.NO_CONNECTION_WIFI);
            } else if (networkState.isRoaming() && !uploadConf.isRoamingUploadAllowed()) {
                reasons.add(UploadStatus.Reason.CONNECTION_ROAMING);
            }
        }
        Logger2.getLogger().debug("PhConnectAnalyzer", "Reason list: " + reasons);
        return (R) reasons;
    }
}
