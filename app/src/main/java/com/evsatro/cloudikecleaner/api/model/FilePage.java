/*
 * Wraps one page of remote file metadata parsed by Gson. It offers a lookup keyed by each file's
 * device reference, which MediaCleaner uses to match local media paths. merge appends a later
 * page's entries and takes over that page's last-page flag.
 */
package com.evsatro.cloudikecleaner.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilePage {

    @SerializedName("content")
    private List<RemoteFile> files;

    @SerializedName("is_last_page")
    private boolean lastPage;

    private Map<String, RemoteFile> filesByReference;

    /**
     * The index is built on the first call and then cached, so pages merged afterwards do not
     * appear in it; merge all pages before calling this.
     */
    public Map<String, RemoteFile> getFilesByReference() {
        if (filesByReference == null) {
            filesByReference = buildIndex();
        }
        return filesByReference;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public FilePage merge(FilePage page) {
        files.addAll(page.files);
        this.lastPage = page.isLastPage();
        return this;
    }

    public int size() {
        return files.size();
    }

    /**
     * When two entries share a device reference, the one later in the list replaces the earlier
     * one in the map.
     */
    private Map<String, RemoteFile> buildIndex() {
        filesByReference = new HashMap<>(files.size());
        for (RemoteFile remoteFile: files) {
            filesByReference.put(remoteFile.getClientData().getDeviceReference(), remoteFile);
        }
        return filesByReference;
    }
}
