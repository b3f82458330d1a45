/*
 * Callbacks StreamPlayer fires as its stream connects, plays, fails or completes.
 */
package com.evsatro.evsatro.player;

public interface StreamPlayerListener {
    void onConnecting();
    void onPlaying();
    void onError();
    void onCompleted();
}
