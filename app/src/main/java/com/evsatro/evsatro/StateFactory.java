package com.evsatro.evsatro;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.evsatro.evsatro.ui.utils.NetworkLiveData;

/**
 * Supplies a fresh NetworkLiveData on each call to invoke(). INSTANCE is shared.
 */
final class StateFactory extends Lambda<NetworkLiveData> implements Function0<NetworkLiveData> {
    public static final StateFactory INSTANCE = new StateFactory();

    @Override
    public NetworkLiveData invoke() {
        return create();
    }

    public final NetworkLiveData create() {
        return new NetworkLiveData();
    }

    StateFactory() {
        super(0);
    }
}
