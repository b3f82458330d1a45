/*
 * A static, initially empty list of push filters; isSuppressed answers true as soon as one filter
 * suppresses the push, and false when the list is empty or none does.
 */
package com.evsatro.evsatro.notifications;

import java.util.ArrayList;
import java.util.List;

public class PushFilterRegistry {
    public interface PushFilter {
        boolean shouldSuppress(PushDetails pushDetails);
    }

    private static List<PushFilter> filters = new ArrayList<>();

    public static boolean isSuppressed(PushDetails pushDetails) {
        if (!filters.isEmpty()) {
            for (PushFilter filter : filters) {
                if (filter.shouldSuppress(pushDetails)) {
                    return true;
                }
            }
        }
        return false;
    }
}
