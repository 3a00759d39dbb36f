// Stand-in for the watch's own watch-face framework (com.google.android.support:wearable), which no
// registry here serves. On a watch the system calls these methods; here the start plays the system.
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

public abstract class WatchFaceService extends WallpaperService
{
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int INTERRUPTION_FILTER_NONE = 3;

    public abstract class Engine extends WallpaperService.Engine
    {
        private WatchFaceStyle watchFaceStyle;
        private boolean visible;

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle)
        {
            // Only stored here; the real engine hands the style to the system.
            this.watchFaceStyle = watchFaceStyle;
        }

        public void onPropertiesChanged(Bundle properties)
        {
        }

        public void onTimeTick()
        {
        }

        public void onAmbientModeChanged(boolean inAmbientMode)
        {
        }

        public void onInterruptionFilterChanged(int interruptionFilter)
        {
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets)
        {
        }

        /**
         * The system sets the visibility before it tells the engine.
         */
        @Override
        public void onVisibilityChanged(boolean visible)
        {
            this.visible = visible;
        }

        @Override
        public boolean isVisible()
        {
            return visible;
        }
    }
}
