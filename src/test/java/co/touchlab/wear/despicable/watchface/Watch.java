package co.touchlab.wear.despicable.watchface;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.WatchFaceService;
import android.util.DisplayMetrics;
import android.view.WindowInsets;

import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;
import co.touchlab.wear.despicable.watchface.tasks.RefreshFilesTask;
import co.touchlab.wear.despicable.watchface.utils.AppPrefs;
import co.touchlab.wear.despicable.watchface.watchfaces.DespicableWatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start share: the watch's part (waiting for the queue, creating and drawing
 * the engine) and the data they hand it.
 */
public final class Watch
{
    /** Waits until the default queue has run every task and the main looper is idle. */
    public static void settle() throws InterruptedException
    {
        // The sleep gives the queue's thread time to run a task; idling the main looper then runs
        // what the task posts back, which may queue more tasks, so it repeats until none is left.
        do
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(), Task.class));
    }

    /**
     * Statics outlive a test in Robolectric's sandbox, and the next test's application starts
     * before its own setup: so each test clears them when it ends.
     */
    public static void reset() throws Exception
    {
        // Settles first, so no task still running meets the cleared statics.
        settle();
        field(AppPrefs.class, "instance").set(null, null);
        field(TaskQueue.class, "defaultQueue").set(null, null);
        field(EventBusExt.class, "defaultBus").set(null, null);
        ((Map<?, ?>) field(Wearable.DataApi.getClass(), "items").get(Wearable.DataApi)).clear();
    }

    /**
     * Reads private statics by name; a renamed field throws NoSuchFieldException here.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Creates the service's engine and tells it what the watch tells it at start. */
    public static DespicableWatchFaceService.Engine startEngine(boolean round, boolean lowBitAmbient)
            throws InterruptedException
    {
        return startEngine(Robolectric.setupService(DespicableWatchFaceService.class).onCreateEngine(),
                round, lowBitAmbient);
    }

    public static DespicableWatchFaceService.Engine startEngine(DespicableWatchFaceService.Engine engine,
            boolean round, boolean lowBitAmbient) throws InterruptedException
    {
        // Calls come in the order a watch gives them: properties, then insets, then visibility;
        // settle then waits for whatever they put on the queue.
        engine.onCreate(engine.getSurfaceHolder());
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        engine.onPropertiesChanged(properties);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onVisibilityChanged(true);
        settle();
        return engine;
    }

    /** Draws the face as the watch does, on a canvas the size of the display. */
    public static Bitmap draw(DespicableWatchFaceService.Engine engine)
    {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // ARGB_8888 keeps exact colours, so tests can compare single pixels.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        return bitmap;
    }

    /** The phone's part: puts bytes on the Data Layer under a path, as the item's data asset. */
    public static void putOnDataLayer(String path, byte[] data)
    {
        GoogleApiClient phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        phone.blockingConnect();
        // The asset goes under the key that RefreshFilesTask names.
        PutDataRequest request = PutDataRequest.create(path)
                .putAsset(RefreshFilesTask.DATA_ASSET_KEY, Asset.createFromBytes(data));
        // Blocks until the item is stored, so a later refresh can find it.
        Wearable.DataApi.putDataItem(phone, request).await();
    }

    /** A zip of solid PNG frames, each name followed by its width; each frame is 10 high. */
    public static byte[] zip(Object... namesAndWidths) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            // Names and widths come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndWidths.length; i += 2)
            {
                Bitmap frame = Bitmap.createBitmap((Integer) namesAndWidths[i + 1], 10, Bitmap.Config.ARGB_8888);
                // Frames differ in red: 0, 80, 160, 240 for the first four; from a fifth frame on
                // the value leaves 0..255.
                frame.eraseColor(Color.rgb(40 * i, 0, 0));
                zip.putNextEntry(new ZipEntry((String) namesAndWidths[i]));
                frame.compress(Bitmap.CompressFormat.PNG, 100, zip);
                zip.closeEntry();
            }
        }
        // Read after the try block, so the closed stream has written the zip's directory.
        return bytes.toByteArray();
    }
}
