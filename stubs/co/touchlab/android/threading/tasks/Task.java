// Stand-in for the task queue library's Task (co.touchlab.android.threading), written from its callers.
package co.touchlab.android.threading.tasks;

import android.content.Context;

/**
 * A unit of background work for a TaskQueue: run on the queue's thread, then onComplete on the main
 * thread.
 */
public abstract class Task
{
    protected abstract void run(Context context) throws Exception;

    protected void onComplete(Context context)
    {
    }

    /**
     * @return true when the task has handled the error; the queue then goes on to onComplete.
     */
    protected abstract boolean handleError(Throwable e);
}
