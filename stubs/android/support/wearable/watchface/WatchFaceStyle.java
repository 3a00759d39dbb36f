// Stand-in for the watch's own watch-face framework (com.google.android.support:wearable), which no
// registry here serves: the style a face asks the system for.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle
{
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private int cardPeekMode;
    private int backgroundVisibility;
    private int ambientPeekMode;
    private int viewProtection;
    private boolean showSystemUiTime = true;

    public static class Builder
    {
        private final WatchFaceStyle style = new WatchFaceStyle();

        /**
         * This stub ignores the service, while the library's builder takes the face's component
         * from it.
         */
        public Builder(Service service)
        {
        }

        public Builder setCardPeekMode(int cardPeekMode)
        {
            style.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility)
        {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setAmbientPeekMode(int ambientPeekMode)
        {
            style.ambientPeekMode = ambientPeekMode;
            return this;
        }

        public Builder setViewProtection(int viewProtection)
        {
            style.viewProtection = viewProtection;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime)
        {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public WatchFaceStyle build()
        {
            return style;
        }
    }
}
