/*
 * The engine draws each frame as a background bitmap plus a framed time readout, and can play an
 * animation from a BitmapQueue when the face becomes visible or leaves ambient mode. Background
 * tasks feed it through main-thread event bus callbacks: default bitmaps come from
 * InitDefaultBackgroundImagesTask and the next queue from LoadNextAnimationTask. Hiding the face
 * or entering ambient clears the last frame and queues the next animation load. A 40% random roll
 * decides whether onDraw pulls frames, holding a wake lock while it plays. A per-second handler
 * and a time-zone receiver keep the clock current, and onTimeTick queues a file refresh once a
 * day.
 */
package co.touchlab.wear.despicable.watchface.watchfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;
import co.touchlab.wear.despicable.watchface.DespicableMeStyle;
import co.touchlab.wear.despicable.watchface.imagemanager.BitmapQueue;
import co.touchlab.wear.despicable.watchface.tasks.InitDefaultBackgroundImagesTask;
import co.touchlab.wear.despicable.watchface.tasks.LoadNextAnimationTask;
import co.touchlab.wear.despicable.watchface.tasks.RefreshFilesTask;
import co.touchlab.wear.despicable.watchface.utils.AppPrefs;
import co.touchlab.wear.despicable.watchface.utils.TextFormatUtils;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Watch face that plays animation frames over a background image and draws the time. On devices with low-bit
 * ambient mode, the text is drawn without anti-aliasing in ambient mode.
 */
public class DespicableWatchFaceService extends CanvasWatchFaceService {

    private static final String TAG = "AnalogWatchFaceService";

    /**
     * Milliseconds after the last frame before the wake lock is released.
     */
    public static final int POST_VIDEO_DELAY = 2000;
    /**
     * Milliseconds between animation frames, about 30 frames per second.
     */
    public static final int PER_FRAME_DELAY = 33;
    /**
     * Milliseconds the first frame of an animation stays up before the second is drawn.
     */
    public static final int ON_ACTIVE_DELAY = 500;
    /**
     * Upper bound in milliseconds on holding the wake lock, scheduled at the moment it is
     * acquired.
     */
    public static final int SUPER_JUST_IN_CASE_DELAY = 10000;
    public static final int NOT_SET = -1;
    /**
     * Period of the visible clock tick, one second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    private int mMaxWaferOffset = NOT_SET;


    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * lastQueueBitmap being null is how onDraw tells that the next frame starts a new animation.
     * mAmbient and mShowAnimation together decide whether frames are pulled at all.
     */
    public class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;

        boolean mAmbient;
        boolean mLowBitAmbient;
        boolean mMute;
        /**
         * Whether the held queue may play; re-rolled when the face becomes visible and when it
         * leaves ambient.
         */
        boolean mShowAnimation;

        /**
         * Non-null exactly while held; acquired at animation start and nulled on release.
         */
        private PowerManager.WakeLock wakeLock;

        private DespicableMeStyle style;
        Paint mTextPaint;
        Paint mTextContPaint;
        Time mTime;

        private Bitmap defaultActive;
        private Bitmap defaultAmbient;
        /**
         * Last animation frame drawn; null means no animation has started since the last cleanup.
         */
        private Bitmap lastQueueBitmap;
        /**
         * Ambient frame of the set being played, shown in ambient mode instead of the default;
         * cleared when leaving ambient.
         */
        private Bitmap lastQueueAmbientBitmap;

        /**
         * Frames of the next animation; set from LoadNextAnimationTask and nulled once it returns
         * no more frames.
         */
        private BitmapQueue bitmapQueue;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // The face draws its own time, so the system clock is hidden, and peeking cards are
            // hidden in ambient mode.
            setWatchFaceStyle(new WatchFaceStyle.Builder(DespicableWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false)
                    .build());

            style = new DespicableMeStyle(getApplicationContext());

            Typeface waferTypeface = Typeface.createFromAsset(getAssets(), "gotham_black.otf");

            mTextPaint = new Paint();
            mTextPaint.setTypeface(waferTypeface);
            // Sized for the hour; onDraw switches between the two sizes for each segment of the
            // time.
            mTextPaint.setTextSize(style.getTextSize(true));
            mTextPaint.setColor(style.getTextColor());
            mTextPaint.setAntiAlias(true);

            mTextContPaint = new Paint();
            mTextContPaint.setAntiAlias(true);
            mTextContPaint.setColor(Color.WHITE);
            mTextContPaint.setStyle(Paint.Style.FILL);


            mTime = new Time();

            // Registering before the task is queued lets the engine receive that task's completion
            // post.
            EventBusExt.getDefault().register(this);



            // Skips queuing when the default queue already holds a task of this type, so repeated
            // creation does not stack loads.
            if(!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(), InitDefaultBackgroundImagesTask.class)) {
                TaskQueue.loadQueueDefault().execute(DespicableWatchFaceService.this, new InitDefaultBackgroundImagesTask());
            }
        }

        /**
         * A null bitmap here leaves onDraw with only the background color in that mode.
         */
        public void onEventMainThread(InitDefaultBackgroundImagesTask task){
            defaultActive = task.active;
            defaultAmbient = task.ambient;
        }

        /**
         * Runs once per animation; the 10-second teardown is scheduled alongside it, so the lock
         * is released even if the animation never reaches its end.
         */
        private void initWakeLock(){
            if(wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakelockTag");
                wakeLock.acquire();
                delayedCallHandler.postDelayed(delayedTearDownRunnable, SUPER_JUST_IN_CASE_DELAY);
            }
        }

        /**
         * Safe to call repeatedly; nulling the field lets initWakeLock acquire again for the next
         * animation.
         */
        private void tearDownWakeLock(){
            if(wakeLock != null){
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        public void onDestroy() {
            // Stops the clock handler so no more ticks redraw a destroyed engine.
            EventBusExt.getDefault().unregister(this);
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Read here and applied on the next ambient change, where low-bit screens get text
            // without anti-aliasing.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            invalidate();
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            Log.d(TAG, "onTimeTick: ambient = " + mAmbient);
            invalidate();

            long now = System.currentTimeMillis();
            long then = AppPrefs.getInstance(getApplicationContext()).getLastUpdate();
            // 24*60*60*1000 is 86,400,000 ms, one day, and fits in an int. With the stored default
            // of zero, the first tick always refreshes.
            if(now - then >= 24*60*60*1000) {
                // records the daily tick and refreshes the files from the phone
                AppPrefs.getInstance(getApplicationContext()).setLastUpdate(now);
                TaskQueue.loadQueueDefault().execute(DespicableWatchFaceService.this, new RefreshFilesTask());
            }
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Lets the style compute its layout from the window insets.
            style.setWindowSize(getResources(), insets);
        }

        /**
         * Keeps the first queue delivered; a post that arrives while a queue is still held is
         * dropped, because the field is set only when null.
         */
        public void onEventMainThread(LoadNextAnimationTask task){
            if(bitmapQueue == null)
                bitmapQueue = task.bitmapQueue;
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the "none" interruption filter counts as mute.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        /**
         * Wall-clock time in ms when onDraw may take the next frame.
         */
        private long nextFrameGrab;

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();

            canvas.drawColor(style.getBackgroundColor());

            Bitmap bitmap = null;

            // Ambient mode draws one still image: the stored frame of the played set if there is
            // one, otherwise the default.
            if(mAmbient) {
                if (lastQueueAmbientBitmap != null) {
                    bitmap = lastQueueAmbientBitmap;
                } else {
                    bitmap = defaultAmbient;
                }
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            }else{
                long now = System.currentTimeMillis();

                // Frames are pulled only once due, so redraws that come sooner repeat the last
                // frame.
                if (now >= nextFrameGrab && bitmapQueue != null && mShowAnimation) {

                    Bitmap nextBitmap = bitmapQueue.nextBitmap();
                    // At the end of the queue, dropping it stops the continuous redraws. The last
                    // frame stays on screen, and the lock is released after POST_VIDEO_DELAY.
                    if (nextBitmap == null) {
                        bitmapQueue = null;
                        delayedCallHandler.postDelayed(delayedTearDownRunnable, POST_VIDEO_DELAY);
                    } else {
                        // The first frame of a queue is held for ON_ACTIVE_DELAY: drawn at t, the
                        // next is due at t+500. Each later frame is due 33 ms after the previous
                        // schedule rather than after now, so a late draw makes the next frame due
                        // at once.
                        if(lastQueueBitmap == null) {
                            nextFrameGrab = now + ON_ACTIVE_DELAY;
                            initWakeLock();
                            // The set's ambient frame is kept so ambient mode shows it once
                            // the animation has played.
                            lastQueueAmbientBitmap = bitmapQueue.getAmbientEnd();
                        }else
                            nextFrameGrab += PER_FRAME_DELAY;
                        lastQueueBitmap = nextBitmap;
                    }
                }

                // The last frame persists after the queue ends, until cleanAndReloadAnimation
                // clears it.
                if (lastQueueBitmap != null) {
                    bitmap = lastQueueBitmap;
                } else if (defaultActive != null) {
                    bitmap = defaultActive;
                }

                if(bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, null);

                    // Asks for another draw at once while a queue plays; this is what drives the
                    // animation loop.
                    if (bitmapQueue != null && mShowAnimation)
                        invalidate();
                }
            }

            // The container is filled and then stroked with the same paint, so its color and style
            // are set again on every draw.
            mTextContPaint.setColor(style.getTextContFill());
            mTextContPaint.setStyle(Paint.Style.FILL);
            Path textContainer = style.getTextContainerPath();
            canvas.drawPath(textContainer, mTextContPaint);
            mTextContPaint.setColor(style.getTextContStroke());
            mTextContPaint.setStyle(Paint.Style.STROKE);
            mTextContPaint.setStrokeWidth(style.getTextContStrokeWidth());
            canvas.drawPath(textContainer, mTextContPaint);

            // Each segment is measured at its own size so the style can place the whole string.
            // textWidth is an int, so each += truncates the float measurement.
            int textWidth = 0;
            mTextPaint.setColor(style.getTextColor());
            mTextPaint.setTextSize(style.getTextSize(true));
            // For example, 13:05 gives hour "1" and minString ":05PM".
            String hourString = String.valueOf(TextFormatUtils.convertTo12Hour(mTime.hour));
            float hourWidth = mTextPaint.measureText(hourString);
            textWidth += hourWidth;

            mTextPaint.setTextSize(style.getTextSize(false));
            String minString = ":" + TextFormatUtils.formatTwoDigitNumber(mTime.minute)
                    + TextFormatUtils.getAmPmString(mTime.hour);
            textWidth += mTextPaint.measureText(minString);
            float yOffset = style.getTextYOffset();
            float xOffset = style.getTextXOffset(textWidth);
            mTextPaint.setTextSize(style.getTextSize(true));
            canvas.drawText(hourString, xOffset, yOffset, mTextPaint);
            mTextPaint.setTextSize(style.getTextSize(false));
            // Minutes start where the hour ends, using the untruncated hour width.
            xOffset += hourWidth;
            canvas.drawText(minString, xOffset, yOffset, mTextPaint);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Registers the receiver and restarts the per-second tick. mShowAnimation is
            // re-rolled, so an animation plays on about 40% of wakes.
            if (visible) {
                registerReceiver();

                mShowAnimation = allowAnimation();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            } else {
                mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
                unregisterReceiver();
            }
            // Hiding resets the animation, so a fresh queue can be ready the next time the face is
            // shown.
            if (!visible) {
               cleanAndReloadAnimation();
            }
        }

        /**
         * Releases the wake lock, cancels a pending teardown and forgets the last frame. A new
         * load is queued only when no queue is held and none is already queued, so a queue that
         * has not yet played is kept for next time.
         */
        private void cleanAndReloadAnimation() {
            tearDownWakeLock();
            delayedCallHandler.removeCallbacks(delayedTearDownRunnable);
            lastQueueBitmap = null;
            if(bitmapQueue == null) {
                if (!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(), LoadNextAnimationTask.class))
                    TaskQueue.loadQueueDefault().execute(DespicableWatchFaceService.this, new LoadNextAnimationTask());
            }
        }

        public boolean allowAnimation() {
            // Math.random() returns a value in [0,1), so this is true with probability 0.4.
            return Math.random() >= .6;
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            boolean needUpdate = false;
            // True only on the move out of ambient and on a winning roll. mAmbient still holds the
            // old state here, so this line must run before it is updated.
            mShowAnimation = mAmbient && !inAmbientMode && allowAnimation();
            if(mShowAnimation)
                needUpdate = true;

            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                style.setInAmbientMode(mAmbient);
                if (mLowBitAmbient) {
                    mTextPaint.setAntiAlias(!inAmbientMode);
                    mTextContPaint.setAntiAlias(!inAmbientMode);
                }
                needUpdate = true;
                // Entering ambient prepares the next animation. Leaving it drops the stored
                // ambient frame, so ambient falls back to the default until another set starts.
                if(mAmbient) {
                    cleanAndReloadAnimation();
                }else
                    lastQueueAmbientBitmap = null;
            }

            if(needUpdate)
                invalidate();
        }

        /**
         * Redraws now and, while visible, reschedules for the next whole second; at 12,345 ms it
         * waits 1000 - 345 = 655 ms.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (isVisible()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };


        /**
         * Posts the delayed wake-lock teardowns on the thread that created the engine.
         */
        final Handler delayedCallHandler = new Handler();

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Moves the Time object to the broadcast zone before reading the current time.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Keeps register and unregister paired, since unregistering a receiver that is not
         * registered throws.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            DespicableWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Shared by the 10-second bound and the post-animation delay; removing its callbacks when
         * it runs cancels whichever of the two is still pending.
         */
        private Runnable delayedTearDownRunnable = new Runnable() {
            @Override
            public void run() {
                tearDownWakeLock();
                delayedCallHandler.removeCallbacks(delayedTearDownRunnable);
            }
        };

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            DespicableWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }
}
