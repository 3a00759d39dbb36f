// Stand-in for the Wearable Data Layer (com.google.android.gms): the phone's side, an item to put
// under a path.
package com.google.android.gms.wearable;

public class PutDataRequest
{
    final String path;
    final DataMap dataMap = new DataMap();

    private PutDataRequest(String path)
    {
        this.path = path;
    }

    public static PutDataRequest create(String path)
    {
        return new PutDataRequest(path);
    }

    public PutDataRequest putAsset(String key, Asset asset)
    {
        dataMap.putAsset(key, asset);
        return this;
    }
}
