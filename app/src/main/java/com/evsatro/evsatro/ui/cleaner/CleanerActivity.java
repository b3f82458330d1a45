package com.evsatro.evsatro.ui.cleaner;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsatro.cloudikecleaner.core.CleanerClient;
import com.telkomsel.cloudmax.R;

/**
 * The cleaner screen: a scan tells how much the local photos and videos already in the cloud take,
 * a clean deletes them and tells how many and how much, cancel stops the run. A run that is still
 * going when the screen comes back is shown again: the screen asks the service for its current
 * task and takes over its updates by asking for the same task.
 */
public class CleanerActivity extends AppCompatActivity implements View.OnClickListener,
        CleanerClient.ConnectionListener, CleanerClient.CurrentTaskListener,
        CleanerClient.CleaningListener, CleanerClient.TaskListener {

    /** The cloud folder whose files the cleaner compares with the device's media. */
    public static final String REMOTE_DIR = "/Photos";

    private static final int TASK_NONE = -1;
    private static final int TASK_CLEAN = 10001;
    private static final int TASK_SCAN = 10002;

    private final CleanerClient client = new CleanerClient("-screen");
    private int task = TASK_NONE;
    private int removed;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaner);
        setTitle(R.string.sidemenu__item__cleaner);
        status = findViewById(R.id.cleaner_status);
        findViewById(R.id.cleaner_scan).setOnClickListener(this);
        findViewById(R.id.cleaner_clean).setOnClickListener(this);
        findViewById(R.id.cleaner_cancel).setOnClickListener(this);
        showTask(TASK_NONE, getString(R.string.cleaner__status__idle));
        client.connect(this, this);
    }

    @Override
    protected void onDestroy() {
        client.disconnect(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cleaner_scan) {
            startTask(TASK_SCAN);
        } else if (v.getId() == R.id.cleaner_clean) {
            startTask(TASK_CLEAN);
        } else {
            client.cancelCleaning();
        }
    }

    private void startTask(int type) {
        removed = 0;
        showTask(type, getString(type == TASK_SCAN ? R.string.cleaner__status__scanning : R.string.cleaner__status__cleaning));
        if (type == TASK_SCAN) {
            client.cleanDirectoryForTask(REMOTE_DIR, this);
        } else {
            client.cleanDirectory(REMOTE_DIR, this);
        }
    }

    /** Buttons follow the task: scan and clean while idle, cancel while a task runs. */
    private void showTask(int type, String text) {
        task = type;
        status.setText(text);
        findViewById(R.id.cleaner_scan).setEnabled(type == TASK_NONE);
        findViewById(R.id.cleaner_clean).setEnabled(type == TASK_NONE);
        findViewById(R.id.cleaner_cancel).setEnabled(type != TASK_NONE);
    }

    @Override
    public void onConnected() {
        client.requestCurrentTask(this);
    }

    @Override
    public void onDisconnected() {
        showTask(TASK_NONE, getString(R.string.cleaner__status__idle));
    }

    @Override
    public void onCurrentTask(int taskType) {
        if (taskType == TASK_SCAN || taskType == TASK_CLEAN) {
            startTask(taskType);
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(String name, int deleted, int total, long savedCapacity) {
        removed = deleted;
        status.setText(getString(R.string.cleaner__status__removing, deleted, total));
    }

    @Override
    public void onDeleted(long capacity) {
        String size = Formatter.formatFileSize(this, capacity);
        status.setText(task == TASK_SCAN ? getString(R.string.cleaner__status__scanned, size)
                : getString(R.string.cleaner__status__cleaned, removed, size));
    }

    @Override
    public void onFinished() {
        showTask(TASK_NONE, status.getText().toString());
    }

    @Override
    public void onStopped() {
        showTask(TASK_NONE, getString(R.string.cleaner__status__stopped));
    }

    @Override
    public void onTaskFinished() {
    }

    @Override
    public void onError(int error, String message, String body) {
        showTask(TASK_NONE, getString(R.string.common__error__checkConnection__tryAgain));
    }
}
