// Stand-in for the task queue library's EventBusExt (co.touchlab.android.threading): it hands on to
// greenrobot EventBus, which calls subscribers' onEventMainThread methods on the main thread.
package co.touchlab.android.threading.eventbus;

import de.greenrobot.event.EventBus;

public class EventBusExt
{
    private static EventBus defaultBus;

    public static synchronized EventBus getDefault()
    {
        if (defaultBus == null)
            defaultBus = new EventBus();
        return defaultBus;
    }
}
