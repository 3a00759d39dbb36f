/*
 * Runs the watch face from its first start to a time zone change inside one Robolectric test. It
 * plays the phone by putting each file of a data folder on the Data Layer, and plays the system by
 * calling the engine's callbacks and drawing it. Each drawing is written as a PNG to the output
 * folder, and each step prints a numbered line. The steps share the application's files folder,
 * the default task queue and the shadow clock, so each step settles before the next one reads what
 * it left.
 */
package co.touchlab.wear.despicable.watchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import co.touchlab.wear.despicable.watchface.watchfaces.DespicableWatchFaceService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start: Robolectric plays the watch, and this plays the phone, for the watch face. Run it with
 * mvn -q test -Dtest=WatchFaceHost -Dwatchface.data=example -Dwatchface.out=target/watchface
 * and optionally -Dwatchface.round=false and -Dwatchface.zone=Asia/Tokyo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost
{
    private File out;

    @Test
    public void run() throws Exception
    {
        File data = new File(System.getProperty("watchface.data", "example"));
        out = new File(System.getProperty("watchface.out", "target/watchface"));
        // Round unless the property is exactly "false"; an absent property or any other value
        // keeps it round.
        boolean round = !"false".equals(System.getProperty("watchface.round"));
        String zone = System.getProperty("watchface.zone", "Pacific/Kiritimati");
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Starts the shadow clock at the host's real time, so the faces show the present hour.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        Watch.settle();
        // The files present after setup; step 5 removes these names, leaving only what the refresh
        // added.
        List<String> stored = list(app.getFilesDir());
        System.out.println("1 first-run setup, files: " + stored);

        List<String> put = list(data);
        // If the data folder is missing, dir.list() gives null to list, and Arrays.sort throws.
        for (String name : put)
            Watch.putOnDataLayer("/" + name, Files.readAllBytes(new File(data, name).toPath()));
        System.out.println("2 phone put on the Data Layer: " + put);

        DespicableWatchFaceService.Engine engine = Watch.startEngine(round, false);
        System.out.println("3 engine created, round " + round + ", visible " + engine.isVisible());
        System.out.println("4 drew " + write(engine, "interactive.png"));

        engine.onTimeTick();
        Watch.settle();
        List<String> now = list(app.getFilesDir());
        now.removeAll(stored);
        System.out.println("5 time tick, refresh stored: " + now);

        engine.onAmbientModeChanged(true);
        System.out.println("6 ambient, drew " + write(engine, "ambient.png"));
        Watch.settle();

        // Plays the watch's wearer: glances until the chance lets the animation play
        int glances = 0;
        // A glance is a return from ambient, and each glance after the first goes back to ambient
        // and settles first. Taking the request before the draw clears the one the mode change
        // made. The take in the loop condition is then true only when the draw itself asked for
        // another, that is, when an animation is playing. The loop gives up after 50 glances, and
        // frame_00.png is overwritten at each one.
        do
        {
            if (glances++ > 0)
            {
                engine.onAmbientModeChanged(true);
                Watch.settle();
            }
            engine.onAmbientModeChanged(false);
            engine.takeInvalidated();
            write(engine, "frame_00.png");
        }
        while (!engine.takeInvalidated() && glances < 50);
        int frames = 1;
        do
        {
            // Each pass moves the clock one frame delay and draws. frames ends as the count of
            // files written, frame_00 included: for example, 4 after frame_01 to frame_03.
            ShadowSystemClock.advanceBy(Duration.ofMillis(DespicableWatchFaceService.PER_FRAME_DELAY));
            write(engine, String.format("frame_%02d.png", frames++));
        }
        while (engine.takeInvalidated());
        System.out.println("7 glance " + glances + " played, drew " + frames + " frames, wake lock held "
                + wakeLockHeld());
        // Runs the main looper's delayed work for the post-video delay, after which the wake lock
        // is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DespicableWatchFaceService.POST_VIDEO_DELAY));
        System.out.println("7 after 2 s, wake lock held " + wakeLockHeld());
        engine.onAmbientModeChanged(true);
        System.out.println("7 ambient, drew " + write(engine, "ambient_end.png"));

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("8 time zone " + zone + ", drew " + write(engine, "zone.png"));
    }

    private static List<String> list(File dir)
    {
        // Sorted so the printed lists are stable. The names are copied into an ArrayList because
        // Arrays.asList is fixed-size, and removeAll on it would throw.
        String[] names = dir.list();
        Arrays.sort(names);
        return new ArrayList<String>(Arrays.asList(names));
    }

    private static boolean wakeLockHeld()
    {
        return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private File write(DespicableWatchFaceService.Engine engine, String name) throws Exception
    {
        File file = new File(out, name);
        try (FileOutputStream stream = new FileOutputStream(file))
        {
            Watch.draw(engine).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
