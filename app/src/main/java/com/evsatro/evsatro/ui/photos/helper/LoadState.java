/*
 * Four load outcomes: empty, in progress, non-empty, or failed.
 */
package com.evsatro.evsatro.ui.photos.helper;

public enum LoadState {
    EMPTY, LOADING, NOT_EMPTY, ERROR
}
