/*
 * Tests the watch face's jobs with the real application, so its first-run setup fills the files
 * folder before each test. The jobs are the stored defaults and manifest, drawing in both modes on
 * round and square screens, playing an animation set, following a time zone broadcast, and storing
 * at a daily tick what the phone put. Each test starts the engine through Watch and checks drawn
 * pixels against stored images. Shared statics are cleared afterwards, so the next test's setup
 * starts fresh.
 */
package co.touchlab.wear.despicable.watchface;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowInsets;

import co.touchlab.wear.despicable.watchface.imagemanager.Manifest;
import co.touchlab.wear.despicable.watchface.imagemanager.StorageManager;
import co.touchlab.wear.despicable.watchface.utils.AppPrefs;
import co.touchlab.wear.despicable.watchface.watchfaces.DespicableWatchFaceService;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The five jobs of the watch face, through the application, the service's engine and the default
 * queue as the program joins them, on a 320 pixel square display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceJobsTest
{
    /**
     * The ambient background in ARGB with full alpha; the checks compare whole pixels, so the
     * alpha byte has to stay ff.
     */
    private static final int AMBIENT_BACKGROUND = 0xff54534a;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The application queues its first-run setup as it starts; settling waits for it, so every
     * test sees the stored files.
     */
    @Before
    public void firstRunSetupEnds() throws Exception
    {
        Watch.settle();
    }

    @After
    public void clearStatics() throws Exception
    {
        Watch.reset();
    }

    @Test
    public void firstRunStoresManifestDefaultsAndSetsOnce() throws Exception
    {
        File files = app.getFilesDir();
        assertEquals(IOUtils.toString(app.getAssets().open("manifest.json"), UTF_8),
                FileUtils.readFileToString(new File(files, "manifest.json"), UTF_8));
        assertEquals(320, StorageManager.getDefaultActive(app).getWidth());
        assertEquals(320, StorageManager.getDefaultAmbient(app).getHeight());
        Manifest.Bucket[] buckets = StorageManager.getManifest(app).buckets;
        assertEquals(19, buckets.length);
        for (Manifest.Bucket bucket : buckets)
            assertEquals(320, frame(bucket.name + "/frame_00.png").getWidth());

        // Deleting kiss and then starting the engine checks that setup does not run again. Nothing
        // brings the folder back, and the face still draws the default image, sampled at its
        // centre pixel.
        FileUtils.deleteDirectory(new File(files, "kiss"));
        DespicableWatchFaceService.Engine engine = Watch.startEngine(true, false);
        assertFalse(new File(files, "kiss").exists());
        assertEquals(StorageManager.getDefaultActive(app).getPixel(160, 200), Watch.draw(engine).getPixel(160, 200));
    }

    @Test
    public void drawsInteractiveAndAmbientOnRoundAndSquare() throws Exception
    {
        // Round, with low-bit ambient on; (5, 315), near the bottom-left corner, shows the
        // background in each mode.
        DespicableWatchFaceService.Engine engine = Watch.startEngine(true, true);
        Bitmap interactive = Watch.draw(engine);
        assertEquals(Color.WHITE, interactive.getPixel(5, 315));
        assertEquals(StorageManager.getDefaultActive(app).getPixel(160, 200), interactive.getPixel(160, 200));

        engine.onAmbientModeChanged(true);
        Bitmap ambient = Watch.draw(engine);
        assertEquals(AMBIENT_BACKGROUND, ambient.getPixel(5, 315));
        assertEquals(StorageManager.getDefaultAmbient(app).getPixel(160, 200), ambient.getPixel(160, 200));
        // On the round face (130, 10) is black; once the insets say square, the same pixel shows
        // the ambient background.
        assertEquals(Color.BLACK, ambient.getPixel(130, 10));
        // Low-bit ambient: the AM/PM letters are white on the black container, with no edge between
        boolean text = false;
        // Scans a 70 by 40 box, 2,800 pixels. Each pixel must be pure black or white, so there is
        // no blended edge, and at least one must be white.
        for (int x = 230; x < 300; x++)
        {
            for (int y = 30; y < 70; y++)
            {
                int pixel = ambient.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
                text |= pixel == Color.WHITE;
            }
        }
        assertTrue(text);

        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(false).build());
        assertEquals(AMBIENT_BACKGROUND, Watch.draw(engine).getPixel(130, 10));
    }

    @Test
    public void playsTheChosenSetUnderAWakeLock() throws Exception
    {
        // The manifest names only kiss, at chance 1, so kiss is the set that gets loaded.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "manifest.json"),
                "{\"version\":2,\"buckets\":[{\"name\":\"kiss\",\"chance\":1}]}", UTF_8);
        // A one-element array lets the anonymous engine read a value the test changes later; the
        // override lets the test decide whether a loaded set plays.
        final boolean[] chance = {false};
        DespicableWatchFaceService.Engine engine = Watch.startEngine(
                Robolectric.setupService(DespicableWatchFaceService.class).new Engine()
                {
                    @Override
                    public boolean allowAnimation()
                    {
                        return chance[0];
                    }
                }, true, false);
        // Entering ambient and settling lets any work this queues finish before the first glance.
        engine.onAmbientModeChanged(true);
        Watch.settle();
        // The chance says no: the default image stays, with no redraws and no wake lock
        engine.onAmbientModeChanged(false);
        // Clears the request the mode change made, so the next take shows only what the draw asked
        // for.
        engine.takeInvalidated();
        assertEquals(centre(StorageManager.getDefaultActive(app)), centre(Watch.draw(engine)));
        assertFalse(engine.takeInvalidated());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // The set waits, and plays when the chance says yes
        engine.onAmbientModeChanged(true);
        chance[0] = true;
        engine.onAmbientModeChanged(false);

        assertEquals(centre(frame("kiss/frame_00.png")), centre(Watch.draw(engine)));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The first frame holds until ON_ACTIVE_DELAY has passed: one millisecond short it is
        // still frame_00, and the last millisecond brings frame_01.
        ShadowSystemClock.advanceBy(Duration.ofMillis(DespicableWatchFaceService.ON_ACTIVE_DELAY - 1));
        assertEquals(centre(frame("kiss/frame_00.png")), centre(Watch.draw(engine)));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // Frames 01 to 03 then follow one PER_FRAME_DELAY apart. After the last one, frame_03
        // stays and the wake lock is held until the post-video delay runs on the main looper.
        for (int i = 1; i < 4; i++)
        {
            assertEquals(centre(frame("kiss/frame_0" + i + ".png")), centre(Watch.draw(engine)));
            ShadowSystemClock.advanceBy(Duration.ofMillis(DespicableWatchFaceService.PER_FRAME_DELAY));
        }
        assertEquals(centre(frame("kiss/frame_03.png")), centre(Watch.draw(engine)));
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DespicableWatchFaceService.POST_VIDEO_DELAY));
        assertFalse(wakeLock.isHeld());

        engine.onAmbientModeChanged(true);
        // Back in ambient, the face shows the set's own ambient.png instead of the default.
        assertEquals(centre(frame("kiss/ambient.png")), centre(Watch.draw(engine)));
    }

    @Test
    public void aTimeZoneBroadcastMovesTheDrawnHour() throws Exception
    {
        DespicableWatchFaceService.Engine engine = Watch.startEngine(false, false);
        Bitmap utc = drawIn("UTC", engine);
        Bitmap tokyo = drawIn("Asia/Tokyo", engine);
        // Tokyo is nine hours ahead of UTC with no summer time, so UTC nine hours later draws the
        // same face that Tokyo did.
        assertFalse(utc.sameAs(tokyo));
        ShadowSystemClock.advanceBy(Duration.ofHours(9));
        assertTrue(tokyo.sameAs(drawIn("UTC", engine)));

        engine.onVisibilityChanged(false);
        // Hiding the engine unregisters the time zone receiver, and no receiver of any kind is
        // left.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aDailyTimeTickStoresWhatThePhonePut() throws Exception
    {
        Watch.putOnDataLayer("/manifest.json", "{\"version\":2,\"buckets\":[{\"name\":\"wave\",\"chance\":1}]}".getBytes(UTF_8));
        Watch.putOnDataLayer("/wave.zip", Watch.zip("frame_00.png", 32, "frame_01.png", 32));
        DespicableWatchFaceService.Engine engine = Watch.startEngine(true, false);
        // A day passes before the tick, and the refresh then stores the manifest and the zip;
        // frame_01, put as 32 by 10, comes out 320 high.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        engine.onTimeTick();
        Watch.settle();
        assertEquals("wave", StorageManager.getManifest(app).buckets[0].name);
        assertEquals(320, frame("wave/frame_01.png").getHeight());
        // At least 86,400,000 ms, the day the clock was moved.
        assertTrue(AppPrefs.getInstance(app).getLastUpdate() >= Duration.ofDays(1).toMillis());

        Watch.putOnDataLayer("/later.zip", Watch.zip("frame_00.png", 32));
        engine.onTimeTick();
        Watch.settle();
        // A zip put after that refresh, with the clock not moved, is not stored at the next tick.
        assertFalse(new File(app.getFilesDir(), "later").exists());
    }

    private Bitmap drawIn(String zone, DespicableWatchFaceService.Engine engine)
    {
        // "time-zone" is the extra the platform puts on this broadcast; idling the main looper
        // delivers it before the draw.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        shadowOf(Looper.getMainLooper()).idle();
        return Watch.draw(engine);
    }

    private Bitmap frame(String path)
    {
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), path).getPath());
    }

    private static int centre(Bitmap bitmap)
    {
        return bitmap.getPixel(160, 200);
    }
}
