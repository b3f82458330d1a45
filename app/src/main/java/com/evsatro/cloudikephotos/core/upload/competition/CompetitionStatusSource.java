/*
 * Common type for competition analyzers, exposing the current list of reasons that block
 * uploading.
 */
package com.evsatro.cloudikephotos.core.upload.competition;

import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

public interface CompetitionStatusSource {

    BehaviorSubject<List<UploadStatus.Reason>> getStatuses();
}
