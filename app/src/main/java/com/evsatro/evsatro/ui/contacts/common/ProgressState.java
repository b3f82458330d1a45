/*
 * Phases of a progress screen, each handled by ProgressBaseFragment.setState.
 */
package com.evsatro.evsatro.ui.contacts.common;

public enum ProgressState {
    CANCELLED,
    PROCESSING,
    FAILED,
    SUCCEED
}
