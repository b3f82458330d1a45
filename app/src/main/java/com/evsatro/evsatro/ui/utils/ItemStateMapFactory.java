/*
 * A singleton function that returns a new, empty HashMap of item states on each call.
 * SelectionManager passes it to LazyKt.lazy, so its map is created only on first use.
 */
package com.evsatro.evsatro.ui.utils;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ItemStateMapFactory extends Lambda<HashMap<Object, SelectionManager.ItemState>> implements Function0<HashMap<Object, SelectionManager.ItemState>> {
    public static final ItemStateMapFactory INSTANCE = new ItemStateMapFactory();

    ItemStateMapFactory() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public HashMap<Object, SelectionManager.ItemState> invoke() {
        return createItemStateMap();
    }

    public final HashMap<Object, SelectionManager.ItemState> createItemStateMap() {
        return new HashMap<>();
    }
}
