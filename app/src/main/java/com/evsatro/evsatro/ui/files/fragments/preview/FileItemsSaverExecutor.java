/*
 * Runs FileItemsSaver tasks one at a time on a single worker thread and queues the rest without
 * limit in submission order. Around each task it names the thread after the saver, gives the saver
 * that thread, and publishes the saver in FileItemsHolder.currentSaver, clearing it afterwards.
 */
package com.evsatro.evsatro.ui.files.fragments.preview;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

final class FileItemsSaverExecutor extends ThreadPoolExecutor {

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        Intrinsics.checkNotNullParameter(t, "t");
        Intrinsics.checkNotNullParameter(r, "r");
        super.beforeExecute(t, r);
        // A submitted task that is not a FileItemsSaver fails here with ClassCastException.
        FileItemsSaver saver = (FileItemsSaver) r;
        StringBuilder threadName = new StringBuilder();
        threadName.append("FileItemsSaver-");
        threadName.append(saver.getIndex());
        threadName.append("-");
        t.setName(threadName.toString());
        saver.setThread(t);
        FileItemsHolder.INSTANCE.getCurrentSaver().set(saver);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        FileItemsHolder.INSTANCE.getCurrentSaver().set(null);
    }

    public FileItemsSaverExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, (BlockingQueue) (new LinkedBlockingQueue()));
    }
}
