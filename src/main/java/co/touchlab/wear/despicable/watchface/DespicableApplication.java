/*
 * Queues InitDefaultBackgroundImagesTask on the default task queue as soon as the application is
 * created, before its other components start.
 */
package co.touchlab.wear.despicable.watchface;

import android.app.Application;

import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.wear.despicable.watchface.tasks.InitDefaultBackgroundImagesTask;

public class DespicableApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        TaskQueue.loadQueueDefault().execute(this, new InitDefaultBackgroundImagesTask());
    }
}
