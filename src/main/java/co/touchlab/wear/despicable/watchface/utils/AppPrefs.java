/*
 * Lazily created, process-wide wrapper over one private SharedPreferences file holding two values:
 * whether the bundled videos were unpacked, and the time of the last asset refresh. Writes use
 * apply, so they return before the value reaches disk.
 */
package co.touchlab.wear.despicable.watchface.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private static AppPrefs instance;

    private SharedPreferences prefs;
    public final static String ASSETS_LAST_UPDATED = "ASSETS_LAST_UPDATED";
    public final static String VIDEOS_INITED = "VIDEOS_INITED";

    /**
     * The first call's context opens the file, and later calls ignore their context.
     */
    public static synchronized AppPrefs getInstance(Context context){
        if(instance == null) {
            instance = new AppPrefs();
            instance.prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        }

        return instance;
    }

    public boolean isVideosInited(){
        return prefs.getBoolean(VIDEOS_INITED, false);
    }

    public void setVideosInited(boolean inited){
        prefs.edit().putBoolean(VIDEOS_INITED, inited).apply();
    }

    public void setLastUpdate(long when){
        prefs.edit().putLong(ASSETS_LAST_UPDATED, when).apply();
    }

    public long getLastUpdate(){
        // Zero when never set, so the first daily check in the watch face always finds a full day
        // elapsed.
        return prefs.getLong(ASSETS_LAST_UPDATED, 0l);
    }
}
