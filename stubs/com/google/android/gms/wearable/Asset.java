// Stand-in for the Wearable Data Layer (com.google.android.gms): bytes attached to a data item.
package com.google.android.gms.wearable;

public class Asset
{
    private final byte[] data;

    private Asset(byte[] data)
    {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data)
    {
        return new Asset(data.clone());
    }

    byte[] getData()
    {
        return data;
    }
}
