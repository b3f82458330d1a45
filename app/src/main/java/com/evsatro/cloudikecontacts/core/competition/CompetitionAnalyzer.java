/*
 * Supplies the current competition status that decides whether backups may run.
 */
package com.evsatro.cloudikecontacts.core.competition;

import io.reactivex.subjects.BehaviorSubject;

public interface CompetitionAnalyzer {
    BehaviorSubject<CompetitionStatus> observeState();
}
