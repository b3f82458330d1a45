package com.evsatro.cloudikecontacts.core.tools;

/**
 * Polled by long-running loaders, writers and downloaders; true once their run was cancelled.
 */
public interface InterruptController {
    boolean isInterrupted();
}
