// Stand-in for the task queue library's TaskQueueHelper (co.touchlab.android.threading), written
// from its callers.
package co.touchlab.android.threading.tasks.utils;

import co.touchlab.android.threading.tasks.TaskQueue;

public class TaskQueueHelper
{
    public static boolean hasTasksOfType(TaskQueue queue, Class<?> type)
    {
        return queue.hasTasksOfType(type);
    }
}
