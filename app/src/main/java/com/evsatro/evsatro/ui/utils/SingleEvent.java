/*
 * Holds a value that getContent returns only until setHandled(true) is called, and null after
 * that; reading it does not mark it handled.
 */
package com.evsatro.evsatro.ui.utils;

public class SingleEvent<T> {
    private final T content;

    private boolean handled;
    public SingleEvent(T content) {
        this.content = content;
    }

    public final void setHandled(boolean handled) {this.handled = handled;}

    public final boolean isHandled() {return handled;}

    public final T getContent() {
        return handled ? null : content;
    }
}
