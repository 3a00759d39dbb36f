// Stand-in for the task queue library's TaskQueue (co.touchlab.android.threading), written from its
// callers.
package co.touchlab.android.threading.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in the order given, on one background thread; each task's onComplete
 * then runs on the main thread.
 */
public class TaskQueue
{
    private static TaskQueue defaultQueue;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TaskQueue");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<Task>();

    public static synchronized TaskQueue loadQueueDefault()
    {
        if (defaultQueue == null)
            defaultQueue = new TaskQueue();
        return defaultQueue;
    }

    public void execute(final Context context, final Task task)
    {
        synchronized (tasks)
        {
            tasks.add(task);
        }
        executor.execute(() -> {
            Throwable error = null;
            try
            {
                task.run(context);
            }
            catch (Throwable e)
            {
                error = e;
            }
            final Throwable unhandled = error != null && !task.handleError(error) ? error : null;
            mainHandler.post(() -> {
                synchronized (tasks)
                {
                    tasks.remove(task);
                }
                if (unhandled != null)
                    throw new RuntimeException(unhandled);
                task.onComplete(context);
            });
        });
    }

    /**
     * @return true while a task of the type waits, runs or has its onComplete still to come.
     */
    public boolean hasTasksOfType(Class<?> type)
    {
        synchronized (tasks)
        {
            for (Task task : tasks)
            {
                if (type.isInstance(task))
                    return true;
            }
            return false;
        }
    }
}
