package com.evsatro.evsatro;

import kotlin.e.b.l;

import com.evsatro.evsatro.ui.utils.NetworkLiveData;

/**
 * Supplies a fresh NetworkLiveData on each call to a(). INSTANCE is shared.
 */
final class StateFactory extends l implements kotlin.e.a.a_2 {
    public static final StateFactory INSTANCE = new StateFactory();

    @Override
    public Object a() {
        return create();
    }

    public final NetworkLiveData create() {
        return new NetworkLiveData();
    }

    StateFactory() {
        super(0);
    }
}
