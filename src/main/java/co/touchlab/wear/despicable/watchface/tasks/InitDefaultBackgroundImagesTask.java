/*
 * Loads the default active and ambient background bitmaps on the task queue, then posts itself on
 * the event bus so a listener can read both public fields. While the videos-inited preference is
 * still false, it first writes the default manifest and images and queues the task that unpacks
 * the bundled animation sets. That task is only queued here, not awaited, so the bitmaps may be
 * read before the sets are unpacked.
 */
package co.touchlab.wear.despicable.watchface.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.wear.despicable.watchface.imagemanager.StorageManager;
import co.touchlab.wear.despicable.watchface.utils.AppPrefs;

public class InitDefaultBackgroundImagesTask extends Task{
    public Bitmap active;
    public Bitmap ambient;

    @Override
    protected void run(Context context) throws Exception {
        AppPrefs prefs = AppPrefs.getInstance(context);
        if(!prefs.isVideosInited()){
            StorageManager.initDefaultManifest(context);
            StorageManager.initDefaultImages(context);
            TaskQueue.loadQueueDefault().execute(context, new InitDefaultImageSetTask());
        }

        active = StorageManager.getDefaultActive(context);
        ambient = StorageManager.getDefaultAmbient(context);
    }

    @Override
    protected void onComplete(Context context) {
        // Posts the task object itself, so a subscriber such as the watch face engine reads active
        // and ambient straight from it.
        EventBusExt.getDefault().post(this);
    }

    @Override
    protected boolean handleError(Throwable e) {
        return true;
    }
}
