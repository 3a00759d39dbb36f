// Stand-in for the Wearable Data Layer (com.google.android.gms): a data item read as its data map.
package com.google.android.gms.wearable;

public class DataMapItem
{
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap)
    {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem)
    {
        return new DataMapItem(dataItem.dataMap);
    }

    public DataMap getDataMap()
    {
        return dataMap;
    }
}
