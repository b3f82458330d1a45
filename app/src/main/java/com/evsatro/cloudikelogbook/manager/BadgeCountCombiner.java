/*
 * Combines two warning flags and a new-event count into one badge number. It serves as the
 * combining function of a three-source RxJava combineLatest, and one stateless instance is shared.
 */
package com.evsatro.cloudikelogbook.manager;

import io.reactivex.functions.Function3;

final class BadgeCountCombiner implements Function3<Boolean, Boolean, Integer, Integer> {
    public static final BadgeCountCombiner INSTANCE = new BadgeCountCombiner();

    BadgeCountCombiner() {
    }

    // New events plus one for each active warning
    public final int badgeCount(Boolean lowStorage, Boolean subscriptionExpiring, Integer newEventsCount) {
        // For example, 5 new events with low storage true and expiring false give 5 + 1 + 0 = 6. A
        // null argument throws NullPointerException on unboxing.
        return (newEventsCount.intValue() + (lowStorage.booleanValue() ? 1 : 0)) + (subscriptionExpiring.booleanValue() ? 1 : 0);
    }

    @Override
    public Integer apply(Boolean lowStorage, Boolean subscriptionExpiring, Integer newEventsCount) {
        return Integer.valueOf(badgeCount(lowStorage, subscriptionExpiring, newEventsCount));
    }
}
