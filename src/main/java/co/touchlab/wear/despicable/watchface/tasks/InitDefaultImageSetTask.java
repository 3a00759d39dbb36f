/*
 * Copies the bundled animation archives from app assets into storage once, guarded by the
 * videos-inited preference, and then sets that flag so later runs skip every copy. Each archive is
 * stored by its own call in a fixed order. If any call throws, the flag stays false and all
 * archives are attempted again on the next run.
 */
package co.touchlab.wear.despicable.watchface.tasks;

import android.content.Context;

import co.touchlab.android.threading.tasks.Task;
import co.touchlab.wear.despicable.watchface.imagemanager.StorageManager;
import co.touchlab.wear.despicable.watchface.utils.AppPrefs;

public class InitDefaultImageSetTask extends Task {
    @Override
    protected void run(Context context) throws Exception {
        AppPrefs prefs = AppPrefs.getInstance(context);
        if(!prefs.isVideosInited()){
            // Nineteen archives are copied; a new default set needs its own call here, before the
            // flag is written.
            StorageManager.storeFromAssets(context, "bedo.zip");
            StorageManager.storeFromAssets(context, "kiss.zip");
            StorageManager.storeFromAssets(context, "butterfly.zip");
            StorageManager.storeFromAssets(context, "silly.zip");
            StorageManager.storeFromAssets(context, "angry.zip");
            StorageManager.storeFromAssets(context, "embarrassed.zip");
            StorageManager.storeFromAssets(context, "energetic.zip");
            StorageManager.storeFromAssets(context, "excited.zip");
            StorageManager.storeFromAssets(context, "impatient.zip");
            StorageManager.storeFromAssets(context, "angrystill.zip");
            StorageManager.storeFromAssets(context, "annoyed.zip");
            StorageManager.storeFromAssets(context, "caffeinated.zip");
            StorageManager.storeFromAssets(context, "confident.zip");
            StorageManager.storeFromAssets(context, "confused.zip");
            StorageManager.storeFromAssets(context, "content.zip");
            StorageManager.storeFromAssets(context, "curious.zip");
            StorageManager.storeFromAssets(context, "friendly.zip");
            StorageManager.storeFromAssets(context, "pleased.zip");
            StorageManager.storeFromAssets(context, "banana.zip");
            // Written only after every copy has returned, so a partial copy is retried as a whole
            // rather than left half done.
            prefs.setVideosInited(true);
        }
    }

    @Override
    protected boolean handleError(Throwable e) {
        return true;
    }
}
