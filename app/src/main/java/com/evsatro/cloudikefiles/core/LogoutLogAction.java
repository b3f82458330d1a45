/*
 * Runs as the last completion step of logout, logging at info level once the earlier steps have
 * finished.
 */
package com.evsatro.cloudikefiles.core;

import com.evsatro.logging.Logger2;

import io.reactivex.functions.Action;

final class LogoutLogAction implements Action {
    public final static LogoutLogAction INSTANCE = new LogoutLogAction();

    @Override
    public final void run() {
        Logger2.getLogger().i("FileMgr", "Logged out");
    }
}
