// Stand-in for the Wearable Data Layer (com.google.android.gms): the assets of a data item by key.
package com.google.android.gms.wearable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DataMap
{
    private final Map<String, Asset> assets = new HashMap<String, Asset>();

    public Asset getAsset(String key)
    {
        return assets.get(key);
    }

    public void putAsset(String key, Asset asset)
    {
        assets.put(key, asset);
    }

    Collection<Asset> assets()
    {
        return assets.values();
    }
}
