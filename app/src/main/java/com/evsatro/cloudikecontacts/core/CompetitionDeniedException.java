package com.evsatro.cloudikecontacts.core;

/**
 * Published instead of a next backup date while the competition gate is not GRANTED.
 */
public final class CompetitionDeniedException extends Exception {
}
