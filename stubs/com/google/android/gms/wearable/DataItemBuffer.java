// Stand-in for the Wearable Data Layer (com.google.android.gms): the items the layer held when asked.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem>
{
    private final Status status;
    private final List<DataItem> items;

    DataItemBuffer(Status status, List<DataItem> items)
    {
        this.status = status;
        this.items = items;
    }

    public Status getStatus()
    {
        return status;
    }

    public int getCount()
    {
        return items.size();
    }

    /** Lets go of the items. */
    public void release()
    {
        items.clear();
    }

    @Override
    public Iterator<DataItem> iterator()
    {
        return items.iterator();
    }
}
