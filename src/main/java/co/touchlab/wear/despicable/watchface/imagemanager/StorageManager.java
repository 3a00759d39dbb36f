package co.touchlab.wear.despicable.watchface.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.wear.despicable.watchface.tasks.LoadNextAnimationTask;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StorageManager
{
    public static final String DEFAULT_ACTIVE = "default_active.png";
    public static final String DEFAULT_AMBIENT = "default_ambient.png";
    public static final String MANIFEST_JSON = "manifest.json";

    /**
     * Get the next random animation based on chance data included in the manifest.
     *
     * @return BitmapQueue with the frames of the next random animation. Use BitmapQueue.nextBitmap
     * to get the decompressed image frames for your animations.
     * Make sure to use Bitmap.recycle to release the image frames from memory when done.
     * @throws IOException
     */
    public static BitmapQueue grabNextAnimation(Context context) throws IOException
    {
        BitmapQueue ret = null;

        Manifest manifest = getManifest(context);

        if (manifest != null)
        {
            // Picks a bucket by cumulative chance; e.g. chances 0.5, 0.3, 0.2 and a draw of 0.6
            // selects the second bucket. If the chances sum to less than the draw, nothing is
            // chosen and null is returned.
            double chance = new Random().nextDouble();
            double totalChance = 0;

            for (Manifest.Bucket buck : manifest.buckets)
            {
                totalChance += buck.chance;

                if (chance <= totalChance)
                {
                    // Returns null if the bucket's directory is missing or holds no frames.
                    ret = loadBitmapQueue(context, buck.name);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * The manifest.json file includes chance and version data to pick and load a random animation
     * file.
     */
    public static Manifest getManifest(Context context)
    {
        // Returns null if the file is missing or unreadable; callers treat that as no animation.
        Manifest ret = null;
        File manifestFile = new File(context.getFilesDir(), MANIFEST_JSON);
        if (manifestFile.exists())
        {
            try
            {
                String json = FileUtils.readFileToString(manifestFile);
                Gson gson = new Gson();
                ret = gson.fromJson(json, Manifest.class);
            }
            catch (IOException e)
            {
            }
        }

        return ret;
    }

    public static void initDefaultManifest(Context context) throws IOException
    {
        InputStream inputStream = context.getAssets().open(MANIFEST_JSON);
        // Writes to a temp file first and then renames, so a reader never sees a half-written
        // manifest.
        File tempFile = new File(context.getFilesDir(), "temp_" + System.currentTimeMillis());
        FileOutputStream outputStream = new FileOutputStream(tempFile);
        IOUtils.copy(inputStream, outputStream);
        outputStream.close();
        inputStream.close();
        tempFile.renameTo(new File(context.getFilesDir(), MANIFEST_JSON));
    }

    public static void updateManifest(Context context, InputStream inputStream) throws IOException
    {
        File tempFile = new File(context.getFilesDir(), "temp_" + System.currentTimeMillis());
        FileOutputStream outputStream = new FileOutputStream(tempFile);
        IOUtils.copy(inputStream, outputStream);
        outputStream.close();
        inputStream.close();

        Manifest manifest = null;
        try
        {
            String json = FileUtils.readFileToString(tempFile);
            Gson gson = new Gson();
            manifest = gson.fromJson(json, Manifest.class);
        }
        catch (IOException e)
        {
        }

        // Only a manifest that parses replaces the current one; otherwise the temp file stays
        // behind.
        if (manifest != null)
        {
            tempFile.renameTo(new File(context.getFilesDir(), MANIFEST_JSON));
        }

        // Queues loading of the next animation even when the new manifest was rejected.
        TaskQueue.loadQueueDefault().execute(context, new LoadNextAnimationTask());
    }

    public static void initDefaultImages(Context context) throws IOException
    {
        initDefaultImage(context, DEFAULT_ACTIVE);
        initDefaultImage(context, DEFAULT_AMBIENT);
    }

    public static Bitmap getDefaultActive(Context context)
    {
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), DEFAULT_ACTIVE).getPath());
    }

    public static Bitmap getDefaultAmbient(Context context)
    {
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), DEFAULT_AMBIENT).getPath());
    }

    /**
     * Scales an image from the assets to the display size and stores it in the files directory.
     */
    private static void initDefaultImage(Context context, String filename) throws IOException
    {
        InputStream inputStream = context.getAssets().open(filename);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Stretches to the full display size without keeping the aspect ratio.
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inputStream),
                width, height, true);
        inputStream.close();

        File tempFile = new File(context.getFilesDir(), "temp_" + System.currentTimeMillis());
        FileOutputStream outputStream = new FileOutputStream(tempFile);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        outputStream.close();
        File file = new File(context.getFilesDir(), filename);
        tempFile.renameTo(file);
    }

    /**
     * Load compressed frames for an animation into a BitmapQueue object. The passed directory should contain the
     * compressed images for the animation.
     *
     * @param animDir the name of the animation directory. This should be the actual directory that contains the
     *                compressed images for the animation.
     * @return The BitmapQueue with lazy-loaded images for the animation.
     * @throws IOException
     * @see BitmapQueue
     */
    public static BitmapQueue loadBitmapQueue(Context context, String animDir) throws IOException
    {
        BitmapQueue ret = null;
        File dir = new File(context.getFilesDir(), animDir);
        // Files whose names start with "ambient" are the still frame for ambient mode; all other
        // files are animation frames.
        if (dir.exists())
        {
            File[] ambientList = dir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.getName().startsWith("ambient");
                }
            });
            Bitmap ambientEnd = null;
            // Only the first match is used, in whatever order listFiles returns.
            if(ambientList!=null && ambientList.length>0)
            {
                ambientEnd = BitmapFactory.decodeFile(ambientList[0].getPath());
            }
            List<byte[]> rawData = loadAllCompressedImages(context, animDir);
            Queue<byte[]> dataQueue = new LinkedList<byte[]>(rawData);
            // Null is returned rather than a queue with no frames.
            if (dataQueue.isEmpty() == false)
                ret = new BitmapQueue(dataQueue, ambientEnd);
        }

        return ret;
    }

    private static List<byte[]> loadAllCompressedImages(Context context, String filesetDir) throws IOException
    {
        List<byte[]> ret = null;

        File dir = new File(context.getFilesDir(), filesetDir);
        if (dir.exists())
        {
            File[] fileList = dir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return !pathname.getName().startsWith("ambient");
                }
            });

            //Just to make sure we keep the image order consistent, sort the file list
            Arrays.sort(fileList, new Comparator<File>()
            {
                @Override
                public int compare(File lhs, File rhs)
                {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            ret = new ArrayList<byte[]>(fileList.length);

            for (File file : fileList)
            {
                FileInputStream inputStream = new FileInputStream(file);
                ret.add(IOUtils.toByteArray(inputStream));
                inputStream.close();
            }
        }

        return ret;
    }

    /**
     * Unzip and prepare an animation included with the application assets
     */
    public static void storeFromAssets(Context context, String filename) throws IOException
    {
        InputStream inputStream = context.getAssets().open(filename);
        storeInputStreamAsZip(context, filename, inputStream);
        inputStream.close();
    }

    public static void storeInputStreamAsZip(Context context, String filename, InputStream inputStream) throws IOException
    {

        File inputFile = new File(context.getFilesDir(), filename);
        // The package directory name comes from the zip name before its first dot, so an existing
        // directory means this set is already stored and the stream is not copied.
        File packageDir = findPackageDir(context, inputFile);

        Log.w("copy", "Package: " + packageDir.getPath() + ":" + packageDir.exists());

        if (!packageDir.exists())
        {

            File tempFile = new File(context.getFilesDir(), "assets_" + System.currentTimeMillis());
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            IOUtils.copy(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
            // The zip is kept in the files directory under its own name after the rename.
            tempFile.renameTo(inputFile);

            storeImageSet(context, inputFile);
        }
    }

    /**
     * Prepares an animation from a zip file. The zip file should contain all frames for an animation, and optionally, the
     * ambient animation frame. The frames are scaled to screen size and stored compressed in
     * a directory in files attached to the application context.
     *
     * @param context   context for application that will use the animation
     * @param filesZip  file zip that contains the animation
     * @throws IOException
     */
    public static void storeImageSet(Context context, File filesZip) throws IOException
    {
        File packageDir = findPackageDir(context, filesZip);

        if (!packageDir.exists())
        {
            // Frames are built in a timestamped directory and renamed into place at the end, so
            // the package directory only appears once it is complete.
            File targetDir = new File(context.getFilesDir(), "build_" + System.currentTimeMillis());
            targetDir.mkdirs();

            expandZip(filesZip, targetDir);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            File[] imageFileList = targetDir.listFiles();

            for (File imageFile : imageFileList)
            {
                Bitmap source = BitmapFactory.decodeFile(imageFile.getPath());

                //Folders and files that are not images are no frames, and are dropped
                if (source == null)
                {
                    FileUtils.deleteQuietly(imageFile);
                    continue;
                }

                //Frames already at screen width are kept as they are
                if (source.getWidth() == width)
                {
                    continue;
                }

                imageFile.delete();

                Bitmap bitmap = Bitmap.createScaledBitmap(source,
                        width, height, true);

                FileOutputStream outputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            }

            // Renamed only after all frames are processed; an exception above leaves the build
            // directory in place.
            targetDir.renameTo(packageDir);
        }
    }

    private static File findPackageDir(Context context, File filesZip)
    {
        String packageName = packageNameFromZip(filesZip);

        return new File(context.getFilesDir(), packageName);
    }

    public static String packageNameFromZip(File filesZip)
    {
        // Requires a dot in the name; a name without one throws from substring.
        return filesZip.getName().substring(0, filesZip.getName().indexOf('.'));
    }

    private static void expandZip(File file, File outputFolder) throws IOException
    {
        InputStream inputStream;
        FileOutputStream fos;
        ZipFile zipFile = new ZipFile(file);
        // A trailing separator makes the prefix check match only paths inside the folder, not a
        // sibling whose name begins the same way.
        String outputRoot = outputFolder.getCanonicalPath() + File.separator;
        for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); )
        {
            ZipEntry entry = e.nextElement();
            if (entry.isDirectory())
            {
                // Assume directories are stored parents first then children.
                File dirFile = new File(outputFolder, entry.getName());
                // Directory entries that resolve outside the output folder are ignored.
                if (dirFile.getCanonicalPath().startsWith(outputRoot))
                    dirFile.mkdirs();
                continue;
            }

            File outputFile = new File(outputFolder, entry.getName());
            //Skip entries that would be written outside the output folder
            if (!outputFile.getCanonicalPath().startsWith(outputRoot))
                continue;

            inputStream = zipFile.getInputStream(entry);
            fos = new FileOutputStream(outputFile);

            Log.w("watch", "Out file: " + outputFile.getPath());

            IOUtils.copy(inputStream, fos);
            fos.close();
            inputStream.close();
        }
        zipFile.close();
    }
}
