/*
 * Queued task that stores one received stream as a zip under the given file name. It holds the
 * stream and name from construction until the task queue runs it.
 */
package co.touchlab.wear.despicable.watchface.tasks;

import android.content.Context;

import co.touchlab.android.threading.tasks.Task;
import co.touchlab.wear.despicable.watchface.imagemanager.StorageManager;

import java.io.InputStream;

public class SaveZipFilesTask extends Task {
    private final InputStream inputStream;
    private final String fileName;

    public SaveZipFilesTask(InputStream inputStream, String fileName) {
        this.inputStream = inputStream;
        this.fileName = fileName;
    }

    @Override
    protected void run(Context context) throws Exception {
        // The stream is first read here, after the task that created it has moved on to its next
        // item.
        StorageManager.storeInputStreamAsZip(context, fileName, inputStream);
    }

    @Override
    protected boolean handleError(Throwable e) {
        return true;
    }
}
