/*
 * Client side of a message exchange with a cleaning service. Its static helpers store the auth
 * token, base URL and user agent through ApiStorage, send a stop intent and check free storage.
 * Each instance wraps a Communicator node whose name ends in the given uid. Callers connect first,
 * which starts the service and the communicator, and then issue clean, task or current-task
 * requests as numbered Messages sent to the node named CleanerService. Each request drops the
 * listeners of the previous one, so ServiceMessageHandler routes replies only to the listener of
 * the latest request. The digest options, state listener and SSL fields are static and shared by
 * every instance.
 */
package com.evsatro.cloudikecleaner.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;

import com.evsatro.cloudikecleaner.cleaning.ApiStorage;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class CleanerClient {

    /**
     * Carries messages both ways; its handler is the inner ServiceMessageHandler, so every reply
     * passes through onMessage below.
     */
    private final Communicator communicator;

    private CleaningListener cleaningListener;
    private TaskListener taskListener;
    private CurrentTaskListener currentTaskListener;
    private ConnectionListener connectionListener;
    /**
     * Tracks whether the service node is reachable: set by connect and onNodeAdded, cleared by
     * disconnect and onNodeRemoved.
     */
    private boolean connected;

    /**
     * Held statically, so it is shared across every instance and outlives any single client.
     */
    private static StateListener stateListener;

    /**
     * Global digest choice; defaults to plain binary chunk digests (DIGEST) until it is replaced
     * through setOptions.
     */
    private static DigestOptions options = new DigestOptions();

    public static SSLSocketFactory sslSocketFactory = null;
    public static X509TrustManager trustManager = null;

    /**
     * Persists the credentials and endpoint through ApiStorage without messaging the service. The
     * user agent is written only when non-empty, so a null or empty value keeps whatever was
     * stored before.
     */
    public static void startCleaning(Context context, String storageUrl, String token, String userAgent) {
        ApiStorage.setAuthToken(context, token);
        ApiStorage.setGlobalBaseUrl(context, storageUrl);
        if (!TextUtils.isEmpty(userAgent)) {
            ApiStorage.setUserAgent(context, userAgent);
        }
    }

    public static void setStateListener(StateListener stateListener) {
        CleanerClient.stateListener = stateListener;
    }

    public static StateListener getStateListener() {
        return stateListener;
    }

    public static class DigestOptions {

        public enum DigestType {
            DIGEST,
            HEX_DIGEST
        }

        public DigestType type = DigestType.DIGEST;

        /**
         * Package-private, so only code in this package can query the chosen type.
         */
        boolean isHexDigest() {
            return type == DigestType.HEX_DIGEST;
        }
    }

    public static void setOptions(DigestOptions options) {
        CleanerClient.options = options;
    }

    public static DigestOptions getOptions() {
        return options;
    }

    /**
     * Delivers the stop request as an Intent action through startService instead of the
     * Communicator, so it needs no instance or open connection.
     */
    private static void stopCleanerService(Context context) {
        context.startService(new Intent(context, CleanerService.class)
                .setAction("com.evsatro.cloudikecleaner.core.CleanerService.STOP_ACTION"));
    }

    public static void stopCleaning(Context context) {
        stopCleanerService(context);
        // Stored credentials are wiped once the stop intent is issued, so startCleaning must be
        // called again before the next run.
        ApiStorage.clear(context);
    }

    public static boolean isLowStorage() {
        try {
            // Measures the volume holding external storage; StatFs throws IllegalArgumentException
            // for an unusable path, which falls through and reports the storage as not low.
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availBytes = fs.getAvailableBytes();
            // low means less than 10% of the storage is free
            long totalBytes = fs.getTotalBytes();
            // Computed in double. Example: with 64 GB total the threshold is 6.4 GB, so 5 GB
            // available returns true and 7 GB returns false.
            return availBytes < (totalBytes * 0.1);
        } catch (IllegalArgumentException ignored) {
        }

        return false;
    }

    /**
     * The uid suffix gives each client its own node name, so several clients can talk to the same
     * service without colliding.
     */
    public CleanerClient(String uid) {
        this.communicator = new Communicator(new ServiceMessageHandler(), "com.evsatro.cloudikecleaner.core.CleanerServiceClient" + uid);
    }

    /**
     * The service is started before the communicator so that the CleanerService node can appear.
     * The listener is stored first so that onNodeAdded can report to it. connected is set before
     * the node is confirmed.
     */
    public void connect(Context context, ConnectionListener connectionListener) {
        CleanerService.start(context);
        this.connectionListener = connectionListener;
        this.connected = true;
        this.communicator.start(context);
    }

    /**
     * connected is cleared before stopping, so it stays false even when stop throws; the
     * RemoteException is only printed.
     */
    public void disconnect(Context context) {
        try {
            this.connected = false;
            this.communicator.stop(context);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends request 1001 with the directory in the bundle; start, progress and deleted events for
     * it go only to the given listener.
     */
    public void cleanDirectory(String dir, CleaningListener listener) {
        clearListeners();
        this.cleaningListener = listener;
        sendMessage(createCleanMessage(dir));
    }

    /**
     * Same payload as cleanDirectory but sent as request 1002, whose replies arrive as states 201
     * and 202 for a TaskListener.
     */
    public void cleanDirectoryForTask(String dir, TaskListener listener) {
        clearListeners();
        this.taskListener = listener;
        sendMessage(createCleanTaskMessage(dir));
    }

    /**
     * Request 1003 carries no data; the 2006 reply is handed to this listener.
     */
    public void requestCurrentTask(CurrentTaskListener listener) {
        clearListeners();
        this.currentTaskListener = listener;
        sendMessage(createCurrentTaskMessage());
    }

    /**
     * Only one listener is active at a time; a new request detaches the previous request's
     * listener, which then receives nothing further.
     */
    void clearListeners() {
        cleaningListener = null;
        taskListener = null;
        currentTaskListener = null;
    }

    /**
     * Request 1999 with no data; listeners stay attached, so a later stop, finish or error reply
     * can still reach them.
     */
    public void cancelCleaning() {
        sendMessage(createCancelMessage());
    }

    private Message createCancelMessage() {
        return createMessage(1999, null);
    }

    private Message createCurrentTaskMessage() {
        return createMessage(1003, null);
    }

    private Message createCleanMessage(String dir) {
        Bundle bundle = new Bundle();
        bundle.putString("com.evsatro.cloudikecleaner.core.EXTRA_CLEANING_DIR", dir);
        return createMessage(1001, bundle);
    }

    private Message createCleanTaskMessage(String dir) {
        Bundle bundle = new Bundle();
        bundle.putString("com.evsatro.cloudikecleaner.core.EXTRA_CLEANING_DIR", dir);
        return createMessage(1002, bundle);
    }

    /**
     * A null bundle leaves the message data unset.
     */
    private Message createMessage(int msg, Bundle bundle) {
        Message message = new Message();
        message.what = msg;
        if (bundle != null) {
            message.setData(bundle);
        }
        return message;
    }

    /**
     * Send failures are printed and swallowed, so a request made while the service node is
     * unreachable produces no callback.
     */
    private void sendMessage(Message msg) {
        try {
            communicator.sendTo("CleanerService", msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public interface CleaningListener extends CleaningEventListener {
        void onStarted();

        void onProgress(String name, int deleted, int total, long savedCapacity);

        void onDeleted(long capacity);
    }

    public interface TaskListener extends CleaningEventListener {
        void onStarted();

        void onDeleted(long capacity);
    }

    /**
     * Shared end-of-run callbacks; onError gets the code, message and body from the service, with
     * -1 and empty strings when they are missing.
     */
    public interface CleaningEventListener {
        void onFinished();

        void onStopped();

        void onTaskFinished();

        void onError(int error, String message, String body);
    }

    public interface CurrentTaskListener {
        void onCurrentTask(int taskType);
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * The state and both storage values are passed through from whoever invokes it; this class
     * only stores the listener.
     */
    public interface StateListener {
        void onStateChanged(int state, long systemStorage, long apiStorage);
    }

    /**
     * Turns service replies into listener calls; messages from any node other than CleanerService
     * are dropped.
     */
    private class ServiceMessageHandler implements Communicator.Listener {

        @Override
        public void onMessage(String fromNodeId, Message msg) {
            if (!(fromNodeId.equals("CleanerService"))) {
                return;
            }

            switch (msg.what) {
                // 2001 carries a sub-state in EXTRA_STATE, which handleState dispatches together
                // with the full bundle.
                case 2001:
                    handleState(msg.getData().getInt("com.evsatro.cloudikecleaner.core.EXTRA_STATE"), msg.getData());
                    break;
                case 2002:
                    if (cleaningListener != null) {
                        cleaningListener.onFinished();
                    }
                    if (taskListener != null) {
                        taskListener.onFinished();
                    }
                    // A missing task type reads as -1, which matches neither 10001 nor 10002, so
                    // only onFinished fires. Example: a 2002 with type 10002 while a
                    // CleaningListener is set calls its onFinished but not its onTaskFinished.
                    int taskType = msg.getData().getInt("com.evsatro.cloudikecleaner.core.EXTRA_TASK_TYPE", -1);
                    if (cleaningListener != null && taskType == 10001) {
                        cleaningListener.onTaskFinished();
                    }
                    if (taskListener != null && taskType == 10002) {
                        taskListener.onTaskFinished();
                    }
                    break;
                // The service sends 2003 for a stopped task and 2004 for a network failure.
                case 2003:
                    if (cleaningListener != null) {
                        cleaningListener.onStopped();
                    }
                    if (taskListener != null) {
                        taskListener.onStopped();
                    }
                    break;
                case 2006:
                    handleCurrentTask(msg);
                    break;
                // Both codes share the same error extras and reach every listener still attached.
                case 2004:
                case 2005:
                    handleError(msg);
                    break;
            }
        }

        private void handleError(Message msg) {
            int error = msg.getData().getInt("com.evsatro.cloudikecleaner.core.EXTRA_RESPONSE_ERROR_CODE", -1);
            String errorMsg = msg.getData().getString("com.evsatro.cloudikecleaner.core.EXTRA_RESPONSE_ERROR_MESSAGE", "");
            String errorBody = msg.getData().getString("com.evsatro.cloudikecleaner.core.EXTRA_RESPONSE_ERROR_BODY", "");
            if (cleaningListener != null) {
                cleaningListener.onError(error, errorMsg, errorBody);
            }
            if (taskListener != null) {
                taskListener.onError(error, errorMsg, errorBody);
            }
        }

        private void handleCurrentTask(Message msg) {
            // Without the extra the task reads as 0.
            int task = msg.getData().getInt("com.evsatro.cloudikecleaner.core.EXTRA_CURRENT_TASK");
            if (currentTaskListener != null) {
                currentTaskListener.onCurrentTask(task);
            }
        }

        /**
         * States 101 to 103 target the cleaning listener and 201 to 202 the task listener. Each
         * case returns early when its listener is absent, and unknown states are ignored.
         */
        private void handleState(int state, Bundle data) {
            switch (state) {
                case 101:
                    if (cleaningListener == null) return;
                    cleaningListener.onStarted();
                    break;
                case 102:
                    if (cleaningListener == null) return;
                    // A missing progress or max reads as 0, a missing path as null and a missing
                    // saved capacity as 0.
                    int deleted = data.getInt("com.evsatro.cloudikecleaner.core.EXTRA_PROGRESS", 0);
                    int total = data.getInt("com.evsatro.cloudikecleaner.core.EXTRA_MAX", 0);
                    String name = data.getString("com.evsatro.cloudikecleaner.core.EXTRA_PATH");
                    long savedCapacity = data.getLong("com.evsatro.cloudikecleaner.core.EXTRA_CAPACITY_SAVED");
                    cleaningListener.onProgress(name, deleted, total, savedCapacity);
                    break;
                case 103:
                    if (cleaningListener == null) return;
                    long capacity = data.getLong("com.evsatro.cloudikecleaner.core.EXTRA_DELETED_SIZE", 0);
                    cleaningListener.onDeleted(capacity);
                    break;

                case 202:
                    if (taskListener == null) return;
                    capacity = data.getLong("com.evsatro.cloudikecleaner.core.EXTRA_DELETED_SIZE", 0);
                    taskListener.onDeleted(capacity);
                    break;
                // onStarted fires before onDeleted, and a missing deleted size is reported as 0.
                case 201:
                    if (taskListener == null) return;
                    taskListener.onStarted();
                    // the start of a task also reports the deleted size
                    if (taskListener != null) {
                        capacity = data.getLong("com.evsatro.cloudikecleaner.core.EXTRA_DELETED_SIZE", 0);
                        taskListener.onDeleted(capacity);
                    }
                    break;
            }
        }

        @Override
        public void onNodeAdded(String nodeName) {
            // Only the service node changes the flag and fires the connection callback; other node
            // names are ignored.
            if (nodeName.equals("CleanerService")) {
                connected = true;
                if (connectionListener != null) {
                    connectionListener.onConnected();
                }
            }
        }

        @Override
        public void onNodeRemoved(String nodeName) {
            if (nodeName.equals("CleanerService")) {
                connected = false;
                if (connectionListener != null) {
                    connectionListener.onDisconnected();
                }
            }
        }
    }
}
