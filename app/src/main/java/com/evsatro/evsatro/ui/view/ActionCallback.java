/*
 * Callback that reports whether actions are enabled and handles one by identifier.
 */
package com.evsatro.evsatro.ui.view;

public interface ActionCallback {
    boolean isActionEnabled();

    boolean handleAction(String actionId);
}
