package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID's result (firebase-iid is not served): the instance's push token. */
public interface InstanceIdResult {
    String getToken();
}
