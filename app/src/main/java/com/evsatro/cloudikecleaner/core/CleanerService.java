/*
 * Runs scan and clean jobs in a started service and reports on them to other components through a
 * Communicator node named CleanerService. A peer node sends MSG_START_SCAN or MSG_START_CLEAN with
 * a directory in EXTRA_CLEANING_DIR. runTask then starts one ServiceTask on an AsyncTask, whose
 * doWork drives MediaCleaner and turns its callbacks into MSG_STATE_UPDATE messages for the node
 * named in currentPath. When the task ends, deliverResult sends one MSG_TASK_* result and clears
 * currentPath, currentTask and lastMessage, which together mark the service as idle. MSG_STOP and
 * the stop action only set a flag that MediaCleaner polls, so work ends at its next check.
 */
package com.evsatro.cloudikecleaner.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.io.IOException;

import retrofit2.Response;

import com.evsatro.cloudikecleaner.cleaning.CleanerApiException;

public class CleanerService extends Service implements Communicator.Listener {
    private static final String ACTION_STOP = "com.evsatro.cloudikecleaner.core.CleanerService.STOP_ACTION";

    private static final String EXTRA_CLEANING_DIR = "com.evsatro.cloudikecleaner.core.EXTRA_CLEANING_DIR";
    private static final String EXTRA_STATE = "com.evsatro.cloudikecleaner.core.EXTRA_STATE";
    private static final String EXTRA_PATH = "com.evsatro.cloudikecleaner.core.EXTRA_PATH";
    private static final String EXTRA_PROGRESS = "com.evsatro.cloudikecleaner.core.EXTRA_PROGRESS";
    private static final String EXTRA_MAX = "com.evsatro.cloudikecleaner.core.EXTRA_MAX";
    private static final String EXTRA_CAPACITY_SAVED = "com.evsatro.cloudikecleaner.core.EXTRA_CAPACITY_SAVED";
    private static final String EXTRA_DELETED_SIZE = "com.evsatro.cloudikecleaner.core.EXTRA_DELETED_SIZE";
    private static final String EXTRA_CURRENT_TASK = "com.evsatro.cloudikecleaner.core.EXTRA_CURRENT_TASK";
    private static final String EXTRA_TASK_TYPE = "com.evsatro.cloudikecleaner.core.EXTRA_TASK_TYPE";
    private static final String EXTRA_RESPONSE_ERROR_CODE = "com.evsatro.cloudikecleaner.core.EXTRA_RESPONSE_ERROR_CODE";
    private static final String EXTRA_RESPONSE_ERROR_MESSAGE = "com.evsatro.cloudikecleaner.core.EXTRA_RESPONSE_ERROR_MESSAGE";
    private static final String EXTRA_RESPONSE_ERROR_BODY = "com.evsatro.cloudikecleaner.core.EXTRA_RESPONSE_ERROR_BODY";

    private static final int MSG_START_CLEAN = 1001;
    private static final int MSG_START_SCAN = 1002;
    private static final int MSG_STATUS = 1003;
    private static final int MSG_STOP = 1999;
    private static final int MSG_STATE_UPDATE = 2001;
    private static final int MSG_TASK_COMPLETE = 2002;
    private static final int MSG_TASK_CANCELED = 2003;
    private static final int MSG_TASK_ERROR = 2004;
    private static final int MSG_TASK_ERROR_RESPONSE = 2005;
    private static final int MSG_STATUS_RESPONSE = 2006;

    /**
     * STATE_* values travel in EXTRA_STATE of a MSG_STATE_UPDATE message.
     */
    private static final int STATE_CLEAN_STARTED = 101;
    private static final int STATE_CLEAN_PROGRESS = 102;
    private static final int STATE_CLEAN_FINISHED = 103;
    private static final int STATE_SCAN_STARTED = 201;
    private static final int STATE_SCAN_COMPLETE = 202;

    /**
     * TASK_NONE is reported in a status reply while no task exists; the other two come from
     * taskType of the running or finished task.
     */
    private static final int TASK_NONE = -1;
    private static final int TASK_CLEAN = 10001;
    private static final int TASK_SCAN = 10002;

    private MediaCleaner mediaCleaner;
    private Communicator communicator;
    /**
     * Holds the name of the node that receives progress and the result, not a file path. runTask
     * treats a non-null value as a task in progress. It is volatile because the main thread writes
     * it and background-thread sends read it.
     */
    private volatile String currentPath;
    private ServiceTask currentTask;
    /**
     * Copy of the latest state update, resent to a node that asks to start while a task is already
     * running; it is cleared with the task.
     */
    private volatile Message lastMessage;

    /**
     * Only starts the service; onBind throws, so commands arrive as Communicator messages rather
     * than through binding.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CleanerService.class);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Communicator builds its Handlers on the calling thread, which is the main thread here,
        // so incoming messages and control commands are handled there.
        communicator = new Communicator(this, "CleanerService");
        communicator.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Setting currentPath to null before stopping keeps deliverResult from sending a
                // result once the task notices the flag.
                if (ACTION_STOP.equals(action)) {
                    if (currentTask != null) {
                        currentTask.requestStop();
                    }
                    currentPath = null;
                    stopSelf();
                }
            }
        }
        // With START_STICKY the system may recreate the service after killing it and pass a null
        // intent, which the null check above accepts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Tells every known node that this one is leaving; a RemoteException is only logged,
            // so onDestroy still completes.
            communicator.stop(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void sendState(int state) {
        sendStateWithData(state, null);
    }

    private void sendDeletedSize(int state, long deletedSize) {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_DELETED_SIZE, deletedSize);
        sendStateWithData(state, bundle);
    }

    private void sendProgress(int state, String filePath, int progress, int max, long capacitySaved) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH, filePath);
        bundle.putInt(EXTRA_PROGRESS, progress);
        bundle.putInt(EXTRA_MAX, max);
        bundle.putLong(EXTRA_CAPACITY_SAVED, capacitySaved);
        sendStateWithData(state, bundle);
    }

    /**
     * Each state update is also kept in lastMessage as a separate copy, because the sent Message
     * is handed to the receiver's queue. For example, a progress update for file 3 of 10 is
     * exactly what a node that asks to start again receives next.
     */
    private void sendStateWithData(int state, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(EXTRA_STATE, state);

        Message message = new Message();
        message.what = MSG_STATE_UPDATE;
        message.setData(bundle);
        lastMessage = Message.obtain(message);

        // If currentPath is null, as after ACTION_STOP, or names a node Communicator does not
        // know, sendTo drops the message.
        sendMessage(currentPath, message);
    }

    /**
     * A newly discovered node gets the status at once, so it learns whether a task is already
     * running.
     */
    @Override
    public void onNodeAdded(String nodeName) {
        sendMessage(nodeName, buildStatus());
    }

    @Override
    public void onMessage(String nodeName, Message message) {
        if (message.what == MSG_START_CLEAN) {
            message.getData().getString(EXTRA_CLEANING_DIR);
            startClean(nodeName, message.getData().getString(EXTRA_CLEANING_DIR));
        } else if (message.what == MSG_START_SCAN) {
            startScan(nodeName, message.getData().getString(EXTRA_CLEANING_DIR));
        } else if (message.what == MSG_STATUS) {
            sendStatus(nodeName);
        } else if (message.what == MSG_STOP) {
            // Only flags the running task; the reply comes later as MSG_TASK_CANCELED from
            // deliverResult.
            if (currentTask != null) {
                currentTask.requestStop();
            }
        }
    }

    @Override
    public void onNodeRemoved(String nodeName) {

    }

    private void sendStatus(String nodeName) {
        sendMessage(nodeName, buildStatus());
    }

    private void startClean(String nodeName, String path) {
        final ServiceTask task = new CleanTask(path);
        runTask(nodeName, task);
    }

    private void startScan(String nodeName, String path) {
        final ScanTask scanTask = new ScanTask(path);
        runTask(nodeName, scanTask);
    }

    /**
     * Only one task runs at a time. While currentPath is set, the new task is never executed;
     * instead the requester becomes the receiver of further updates and gets the latest state at
     * once. For example, node A starts a clean and node B then asks for a scan: B receives the
     * last clean progress and later the clean result, while A receives nothing more.
     */
    private void runTask(String nodeName, ServiceTask task) {
        if (currentPath != null) {
            currentPath = nodeName;
            if (lastMessage != null) {
                resendLastState(nodeName);
            }
        } else {
            currentPath = nodeName;
            currentTask = task;
            // execute runs doInBackground on the AsyncTask executor and onPostExecute on the main
            // thread.
            task.execute();
        }
    }

    /**
     * Reads the volatile field once, so a concurrent clear cannot turn it null between the check
     * and the use.
     */
    private void resendLastState(String nodeName) {
        Message copy = lastMessage;
        if (copy != null) {
            sendMessage(nodeName, Message.obtain(copy));
        }
    }

    /**
     * A failed send is only logged, and the task continues.
     */
    private void sendMessage(String nodeName, Message message) {
        try {
            communicator.sendTo(nodeName, message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private Message buildStatus() {
        Message message = Message.obtain();
        message.what = MSG_STATUS_RESPONSE;

        Bundle data = new Bundle();
        if (currentTask != null) {
            data.putInt(EXTRA_CURRENT_TASK, currentTask.taskType());
        } else {
            data.putInt(EXTRA_CURRENT_TASK, TASK_NONE);
        }
        message.setData(data);

        return message;
    }

    /**
     * The cleaner is created on first use, which happens inside doWork on the background thread.
     */
    private MediaCleaner getMediaCleaner() {
        if (mediaCleaner == null) {
            mediaCleaner = new MediaCleaner(this);
        }
        return mediaCleaner;
    }

    /**
     * Base class for both jobs. doInBackground runs doWork and records how it failed, and
     * onPostExecute turns the recorded outcome into the final message. The flag and the errors are
     * volatile because one thread writes them and another reads them.
     */
    private abstract class ServiceTask extends AsyncTask<Void, Void, Void> {
        private volatile boolean cancelled = false;
        private volatile IOException error = null;
        private volatile CleanerApiException apiError = null;

        @Override
        protected Void doInBackground(Void... params) {
            return processInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResult(aVoid);
        }

        boolean isStopRequested() {
            return cancelled;
        }

        public void requestStop() {
            cancelled = true;
        }

        IOException getError() {
            return error;
        }

        CleanerApiException getApiError() {
            return apiError;
        }

        protected Void processInBackground(Void... params) {
            try {
                doWork();
            } catch (IOException e) {
                this.error = e;
                e.printStackTrace();
            } catch (CleanerApiException e) {
                this.apiError = e;
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                if (currentTask instanceof ScanTask) {
                    sendDeletedSize(STATE_SCAN_COMPLETE, -1);
                }
                if (currentTask instanceof CleanTask) {
                    sendDeletedSize(STATE_CLEAN_FINISHED, -1);
                }
            }
            return null;
        }

        /**
         * A stop request takes precedence over an I/O error, which takes precedence over an API
         * error; the task counts as complete only when none of these is present. For an API error
         * that carries an HTTP response, its code, message and error body are added. Reading the
         * body can throw IOException, which only leaves the body out.
         */
        protected void deliverResult(Void aVoid) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            if (isStopRequested()) {
                message.what = MSG_TASK_CANCELED;
            } else if (getError() != null) {
                message.what = MSG_TASK_ERROR;
            } else if (getApiError() != null) {
                message.what = MSG_TASK_ERROR_RESPONSE;
                if (getApiError().getResponse() != null) {
                    Response response = getApiError().getResponse();
                    bundle.putInt(EXTRA_RESPONSE_ERROR_CODE, getApiError().getResponse().code());
                    if (response.message() != null) {
                        bundle.putString(EXTRA_RESPONSE_ERROR_MESSAGE, getApiError().getResponse().message());
                    }
                    try {
                        if (response.errorBody() != null) {
                            bundle.putString(EXTRA_RESPONSE_ERROR_BODY, getApiError().getResponse().errorBody().string());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                message.what = MSG_TASK_COMPLETE;
            }
            // Every result carries the task type, so the receiver can tell a scan result from a
            // clean result.
            bundle.putInt(EXTRA_TASK_TYPE, taskType());
            message.setData(bundle);

            if (currentPath != null) {
                sendMessage(currentPath, message);
            }
            // Clearing these three fields returns the service to idle, so the next start request
            // runs a new task and no stale state is resent.
            currentPath = null;
            currentTask = null;
            lastMessage = null;
        }

        protected abstract void doWork() throws IOException, CleanerApiException, InterruptedException;
        public abstract int taskType();
    }

    private class CleanTask extends ServiceTask {
        private final String path;

        CleanTask(String path) {
            this.path = path;
        }

        @Override
        protected void doWork() throws IOException, CleanerApiException, InterruptedException {
            // Each callback becomes a state message. onStart maps to CLEAN_STARTED, and each
            // progress call maps to CLEAN_PROGRESS with the path, position, total and bytes so
            // far. The end maps to CLEAN_FINISHED with the total bytes.
            getMediaCleaner().cleanDirectory(path, new MediaCleaner.CleanCallback() {

                @Override
                public boolean isCancelled() {
                    return isStopRequested();
                }

                @Override
                public void onStart() {
                    sendState(STATE_CLEAN_STARTED);
                }

                @Override
                public void onProgress(String filePath, int progress, int max, long capacitySaved) {
                    sendProgress(STATE_CLEAN_PROGRESS, filePath, progress, max, capacitySaved);
                }

                @Override
                public void onFinished(int count, long capacitySaved) {
                    sendDeletedSize(STATE_CLEAN_FINISHED, capacitySaved);
                }
            });
        }

        @Override
        public int taskType() {
            return TASK_CLEAN;
        }
    }

    private class ScanTask extends ServiceTask {
        private final String path;

        ScanTask(String path) {
            this.path = path;
        }

        @Override
        protected void doWork() throws IOException, CleanerApiException, InterruptedException {
            // One object serves as both the scan callback and the cancel signal passed to
            // findCleanable. The returned list is not used; only the byte total sent with
            // SCAN_COMPLETE leaves the task.
            MediaCleaner.ScanCallback cb = new MediaCleaner.ScanCallback() {
                @Override
                public void onStart() {
                    sendState(STATE_SCAN_STARTED);
                }

                @Override
                public void onScanComplete(long freeSpaceAfterClean) {
                    sendDeletedSize(STATE_SCAN_COMPLETE, freeSpaceAfterClean);
                }

                @Override
                public boolean isCancelled() {
                    return isStopRequested();
                }
            };
            getMediaCleaner().findCleanable(path, cb, cb);
        }

        @Override
        public int taskType() {
            return TASK_SCAN;
        }
    }
}
