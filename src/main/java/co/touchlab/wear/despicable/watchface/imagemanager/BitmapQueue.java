package co.touchlab.wear.despicable.watchface.imagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Holds the frames for a single animation as Bitmaps. Uses a background thread to decompress bitmaps
 * into memory. nextBitmap can be called from one or more threads.
 * <p/>
 * Make sure to use Bitmap.recycle to release the image frames from memory when done.
 */
public class BitmapQueue
{
    public static final int MAX_BITMAP_QUEUE = 8;

    private Queue<byte[]> rawDataQueue;
    /**
     * Bounded so at most MAX_BITMAP_QUEUE decoded frames sit in memory; the producer blocks on put
     * once full.
     */
    private BlockingQueue<Object> bitmapQueue = new ArrayBlockingQueue<Object>(MAX_BITMAP_QUEUE);
    private StringBuffer memoryLog = new StringBuffer(10000);
    private Bitmap ambientEnd;

    public BitmapQueue(Queue<byte[]> queue, Bitmap ambientEnd)
    {
        rawDataQueue = queue;
        this.ambientEnd = ambientEnd;
        // Decoding starts at once in the constructor; the queued raw data must not be changed by
        // the caller afterwards.
        new Thread()
        {
            @Override
            public void run()
            {
                convertAll();
            }
        }.start();
    }

    public Bitmap getAmbientEnd()
    {
        return ambientEnd;
    }

    /**
     * Indicates that the decompression background thread has loaded the max number of Bitmaps in
     * memory. Additional Bitmaps will be added as calls to nextBitmap are made.
     *
     * @return true when MAX_BITMAP_QUEUE entries are waiting in the queue.
     */
    public boolean isFull()
    {
        return bitmapQueue.size()==MAX_BITMAP_QUEUE;
    }

    /**
     * Get the uncompressed Bitmap queued in memory. Blocks until the next frame is available.
     * <p/>
     * Make sure to use Bitmap.recycle to release the backing memory of your Bitmap object when you are done with it.
     * <p/>
     * nextBitmap returns null once all frames have been returned, or when the waiting thread is interrupted.
     * @return next available Bitmap or null if none available.
     */
    public Bitmap nextBitmap()
    {
        Bitmap ret = null;

        try
        {
            // The log grows on every call for the life of this queue and is only written out once
            // the end marker is reached.
            memoryLog.append("Count: ").append(bitmapQueue.size()).append("\n");
            Object peek = bitmapQueue.take();
            // Anything other than a Bitmap is the end marker, so null is returned once all frames
            // have been read. After that, further calls block, since only one marker is ever put.
            if (peek instanceof Bitmap)
            {
                ret = (Bitmap) peek;
            }
            else
            {
                Log.w("count", memoryLog.toString());
            }
        }
        catch (InterruptedException e)
        {
            ;
        }

        return ret;
    }

    private void convertAll()
    {
        while (rawDataQueue.isEmpty() == false)
        {
            byte[] compressedData = rawDataQueue.poll();
            // If a frame cannot be decoded, decodeByteArray returns null and put then throws, so
            // that exception ends this thread before the end marker is queued.
            Bitmap bitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length);
            try
            {
                //Backgound thread will wait for bitmapQueue to have space when MAX Bitmaps are queued.
                bitmapQueue.put(bitmap);
            }
            catch (InterruptedException e)
            {
            }
        }
        try
        {
            //Non-Bitmap marker for the end of the frames
            bitmapQueue.put("asdf");
        }
        catch (InterruptedException e)
        {
        }
    }

}
