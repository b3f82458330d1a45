/*
 * Maps a boolean to the fixed strings "-F-" for true and "-P-" for false.
 */
package com.evsatro.cloudikephotos.network2;

public final class ModeSuffix {
    public static final String getSuffix(boolean flag) {
        return flag ? "-F-" : "-P-";
    }
}
