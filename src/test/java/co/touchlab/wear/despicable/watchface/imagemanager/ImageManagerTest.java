/*
 * Tests storage and frame handling directly on StorageManager and BitmapQueue, under a plain
 * Application so that no first-run setup runs. The tests cover the queue's order, picking a bucket
 * by its chance, keeping the old manifest when a new one fails to parse, and how a zip is unpacked
 * and its frames scaled.
 */
package co.touchlab.wear.despicable.watchface.imagemanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import co.touchlab.wear.despicable.watchface.Watch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The storage and frame rules the jobs rest on, without the first-run setup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp", application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearStatics() throws Exception
    {
        Watch.reset();
    }

    @Test
    public void bitmapQueueGivesTheFramesInOrderThenNull()
    {
        // Three 2 by 2 frames of one colour each, as PNG bytes; reading pixel (0, 0) tells which
        // frame came out.
        Queue<byte[]> frames = new LinkedList<byte[]>();
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE})
        {
            Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            frames.add(png.toByteArray());
        }
        BitmapQueue queue = new BitmapQueue(frames, null);
        assertEquals(Color.RED, queue.nextBitmap().getPixel(0, 0));
        assertEquals(Color.GREEN, queue.nextBitmap().getPixel(0, 0));
        assertEquals(Color.BLUE, queue.nextBitmap().getPixel(0, 0));
        // After the three frames the queue gives null, not an exception.
        assertNull(queue.nextBitmap());
    }

    @Test
    public void aBucketIsPickedByItsChance() throws Exception
    {
        StorageManager.storeInputStreamAsZip(app, "wave.zip", new ByteArrayInputStream(Watch.zip("frame_00.png", 32)));
        // The first bucket has chance 0 and no stored folder, so only wave can be picked; its 32
        // pixel wide frame comes back 320 wide.
        writeManifest("[{\"name\":\"missing\",\"chance\":0},{\"name\":\"wave\",\"chance\":1}]");
        assertEquals(320, StorageManager.grabNextAnimation(app).nextBitmap().getWidth());
        // With wave the only bucket, at chance 0, no bucket is picked and the grab gives null.
        writeManifest("[{\"name\":\"wave\",\"chance\":0}]");
        assertNull(StorageManager.grabNextAnimation(app));
    }

    @Test
    public void aManifestThatDoesNotParseLeavesTheOldOne() throws Exception
    {
        StorageManager.initDefaultManifest(app);
        // An empty stream does not parse, so the default manifest of 19 buckets stays.
        StorageManager.updateManifest(app, new ByteArrayInputStream(new byte[0]));
        assertEquals(19, StorageManager.getManifest(app).buckets.length);
        // A manifest with no version field still parses and replaces it.
        StorageManager.updateManifest(app,
                new ByteArrayInputStream("{\"buckets\":[{\"name\":\"wave\",\"chance\":1}]}".getBytes(UTF_8)));
        assertEquals("wave", StorageManager.getManifest(app).buckets[0].name);
    }

    @Test
    public void aZipIsStoredInsideItsFolderWithFramesAtScreenWidth() throws Exception
    {
        // frame_00 is already 320 wide and the others are 32 wide; one entry's name climbs out of
        // the set's folder.
        StorageManager.storeInputStreamAsZip(app, "set.zip", new ByteArrayInputStream(Watch.zip(
                "frame_00.png", 320, "frame_01.png", 32, "frame_02.png", 32, "frame_03.png", 32,
                "frame_04.png", 32, "../escape.png", 32)));
        // The climbing entry is not written beside the set folder.
        assertFalse(new File(app.getFilesDir(), "escape.png").exists());
        // frame_00 keeps its height of 10 pixels, while frames 01 to 04 become 320 by 320.
        assertEquals(10, frame("set/frame_00.png").getHeight());
        for (int i = 1; i < 5; i++)
        {
            Bitmap frame = frame("set/frame_0" + i + ".png");
            assertNotNull(frame);
            assertEquals(320, frame.getWidth());
            assertEquals(320, frame.getHeight());
        }
    }

    private void writeManifest(String buckets) throws Exception
    {
        // Wraps the buckets in a version 1 manifest.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), StorageManager.MANIFEST_JSON),
                "{\"version\":1,\"buckets\":" + buckets + "}", UTF_8);
    }

    private Bitmap frame(String path)
    {
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), path).getPath());
    }
}
