/*
 * Logs "Logged out" under the PhMgr tag; PhotoManager.logout runs it as its last completion step,
 * after PhotoManagerLogoutAction.
 */
package com.evsatro.cloudikephotos.core;

import com.evsatro.logging.Logger2;

import io.reactivex.functions.Action;

final class LoggedOutAction implements Action {

    public static final LoggedOutAction INSTANCE = new LoggedOutAction();

    @Override
    public final void run() {
        Logger2.getLogger().info("PhMgr", "Logged out");
    }
}
