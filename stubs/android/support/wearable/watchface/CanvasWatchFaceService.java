// Stand-in for the watch's own watch-face framework (com.google.android.support:wearable), which no
// registry here serves. On a watch the system draws the face on its own frame clock after
// invalidate(); here the start plays the system: it reads invalidate's request and calls onDraw on a
// canvas of its own.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class CanvasWatchFaceService extends WatchFaceService
{
    public class Engine extends WatchFaceService.Engine
    {
        private boolean invalidated;

        public void onDraw(Canvas canvas, Rect bounds)
        {
        }

        /**
         * Asks the system for a draw; it does no drawing of its own.
         */
        public void invalidate()
        {
            invalidated = true;
        }

        /**
         * The system's side: whether a draw was asked for since it last looked.
         */
        public boolean takeInvalidated()
        {
            boolean was = invalidated;
            invalidated = false;
            return was;
        }
    }
}
