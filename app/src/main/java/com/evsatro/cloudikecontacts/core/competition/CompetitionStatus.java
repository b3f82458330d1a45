/*
 * Backup-rights states; each analyzer starts at UNKNOWN, then moves to GRANTED or DENIED.
 */
package com.evsatro.cloudikecontacts.core.competition;

public enum CompetitionStatus {
    UNKNOWN,
    GRANTED,
    DENIED,
}
