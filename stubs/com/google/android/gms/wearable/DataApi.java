// Stand-in for the Wearable Data Layer (com.google.android.gms): the layer itself, in this process.
// The phone's side puts items with putDataItem; the watch reads them back and opens their assets.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps every put item in memory by path, with a later put replacing an earlier one, and answers
 * at once, unlike the Wearable Data Layer, which syncs items between devices and delivers results
 * asynchronously.
 */
public class DataApi
{
    private final Map<String, DataItem> items = new LinkedHashMap<String, DataItem>();

    public synchronized PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request)
    {
        DataItem item = new DataItem(request.path, request.dataMap);
        items.put(request.path, item);
        return new PendingResult<DataItem>(item);
    }

    public synchronized PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client)
    {
        return new PendingResult<DataItemBuffer>(
                new DataItemBuffer(Status.SUCCESS, new ArrayList<DataItem>(items.values())));
    }

    public synchronized PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset)
    {
        byte[] data = null;
        for (DataItem item : items.values())
        {
            if (item.dataMap.assets().contains(asset))
                data = asset.getData();
        }
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(data));
    }

    public static class GetFdForAssetResult
    {
        private final byte[] data;

        GetFdForAssetResult(byte[] data)
        {
            this.data = data;
        }

        public InputStream getInputStream()
        {
            return data == null ? null : new ByteArrayInputStream(data);
        }
    }
}
