/*
 * Gson model of one remote file entry: its byte size, its checksum string and its client data.
 * MediaCleaner compares the client data's device reference and modified time with a local file's
 * path and File.lastModified value before it checks the checksum.
 */
package com.evsatro.cloudikecleaner.api.model;

import com.google.gson.annotations.SerializedName;

public class RemoteFile {

    @SerializedName("bytes")
    long bytes;

    @SerializedName("checksum")
    String checksum;

    @SerializedName("client_data")
    ClientData clientData;

    public static class ClientData {
        @SerializedName("device_reference")
        String deviceReference;

        @SerializedName("modified")
        long modified;

        public String getDeviceReference() {
            return deviceReference;
        }

        public long getModified() {
            return modified;
        }
    }

    public long getBytes() {
        return bytes;
    }

    public String getChecksum() {
        return checksum;
    }

    public ClientData getClientData() {
        return clientData;
    }
}
