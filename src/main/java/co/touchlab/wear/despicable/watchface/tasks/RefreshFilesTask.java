/*
 * Pulls every data item the Wearable Data API holds for this app and saves the asset each one
 * carries. An item whose last path segment is the manifest name replaces the stored manifest at
 * once. Any other item is handed to a queued SaveZipFilesTask under that segment as its file name.
 * The task blocks while connecting a GoogleApiClient and while awaiting results, so it has to run
 * off the main thread, and it disconnects in a finally block once the items are handled.
 */
package co.touchlab.wear.despicable.watchface.tasks;

import android.content.Context;
import android.util.Log;

import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.wear.despicable.watchface.imagemanager.StorageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;

public class RefreshFilesTask extends Task{
    /**
     * Key under which each data map carries its file asset.
     */
    public static final String DATA_ASSET_KEY = "data";
    public static final String MANIFEST_FILE_NAME = "manifest.json";

    @Override
    protected void run(Context context) throws Exception {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        googleApiClient.blockingConnect();

        try {
            DataItemBuffer dataItemBuffer = Wearable.DataApi.getDataItems(googleApiClient).await();
            Log.w("-------asdf", "status: " + dataItemBuffer.getStatus() + "/count: " + dataItemBuffer.getCount());
            // Items are handled one at a time in buffer order, each blocking on its asset stream
            // before the next is read.
            for (DataItem dataItem : dataItemBuffer) {
                handleDataItem(context, googleApiClient, dataItem);
            }
            dataItemBuffer.release();
        } finally {
            googleApiClient.disconnect();
        }
    }

    /**
     * Takes the file name from the item URI after the last slash; for example, a URI ending in
     * /files/kiss.zip gives kiss.zip. Items with no asset, or whose asset yields no stream, are
     * skipped without error.
     */
    public void handleDataItem(Context context, GoogleApiClient googleApiClient, DataItem dataItem) throws IOException {
        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
        Asset asset = dataMapItem.getDataMap().getAsset(DATA_ASSET_KEY);

        String path = dataItem.getUri().toString();
        Log.w("-------asdf", path);
        String fileName = path.substring(path.lastIndexOf("/") + 1);

        InputStream inputStream = loadAssetInputStream(googleApiClient, asset);

        // The manifest is applied on this thread before the next item is read, while a zip is
        // saved later by a queued task that receives the open stream.
        if (fileName.equals(MANIFEST_FILE_NAME)) {
            if(inputStream != null) {
                Log.w("-------asdf", fileName);
                StorageManager.updateManifest(context, inputStream);
            }
        } else if(inputStream != null) {
            Log.w("-------asdf", fileName);
            TaskQueue.loadQueueDefault().execute(context, new SaveZipFilesTask(inputStream, fileName));
        }
    }

    /**
     * Returns null for a null asset or when the Data API gives no stream, and handleDataItem
     * treats null as nothing to save. The await blocks, so this carries the same threading rule as
     * run.
     */
    public InputStream loadAssetInputStream(GoogleApiClient googleApiClient, Asset asset) {
        if (asset == null) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        DataApi.GetFdForAssetResult getFdForAssetResult =
                Wearable.DataApi.getFdForAsset(
                        googleApiClient, asset).await();
        InputStream assetInputStream = getFdForAssetResult.getInputStream();

        if (assetInputStream == null) {
            Log.w("asdf", "Requested an unknown Asset.");
            return null;
        }
        return assetInputStream;
    }

    @Override
    protected boolean handleError(Throwable e) {
        return true;
    }
}
