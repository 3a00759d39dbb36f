package co.touchlab.wear.despicable.watchface.tasks;

import android.content.Context;

import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.wear.despicable.watchface.imagemanager.BitmapQueue;
import co.touchlab.wear.despicable.watchface.imagemanager.StorageManager;

/**
 * Loads the next animation, picked by chance from the manifest, and posts itself on the event bus;
 * the queue is null when none could be loaded.
 */
public class LoadNextAnimationTask extends Task {
    public BitmapQueue bitmapQueue;

    @Override
    protected void run(Context context) throws Exception {
        bitmapQueue = StorageManager.grabNextAnimation(context);
    }

    @Override
    protected void onComplete(Context context) {
        // Posts the task itself, so subscribers read bitmapQueue from the event.
        EventBusExt.getDefault().post(this);
    }

    @Override
    protected boolean handleError(Throwable e) {
        // Every error counts as handled; bitmapQueue then stays null, the same as when no bucket
        // is picked.
        return true;
    }
}
