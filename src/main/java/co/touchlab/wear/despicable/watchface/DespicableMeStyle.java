/*
 * Works out the watch face's colors, text sizes, text offsets, container stroke widths and a
 * text-container outline. It switches between ambient and interactive colors, and between round
 * and square layouts. Every dimension is given for a 320-pixel-wide face and scaled to the window
 * width by scaleAttributesToScreen. setWindowSize calls that method after it records the round
 * flag and a square window size. Until then the sizes keep their reference values, both container
 * paths stay null, and getScaled returns 0 because windowWidth is 0.
 */
package co.touchlab.wear.despicable.watchface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.view.WindowInsets;

/**
 * All the styling and view attributes for the DespicableMe watch face are here.
 * The standard reference size for each attribute was taken from a 320x320 face, all other sizes are multiplied proportionally
 */
public class DespicableMeStyle
{
    //Color constants
    private static final int BG_AMBIENT_COLOR = 0xff54534a;
    private static final int TEXT_COLOR_TIME = 0xff535249;

    //Reference values. Used to derive scaled values depending on window width
    private static final float TARGET_WIDTH = 320;
    /**
     * Reference sizes in pixels on a 320-wide face; getTextYOffset and getTextXOffset choose the R
     * values when the face is round and the S values when it is square.
     */
    private static final float TEXT_SIZE_MIN = 23.81f;
    private static final float TEXT_SIZE_HOUR = 40.37f;
    private static final float R_TEXT_OFFSET_Y = 66;
    private static final float R_TEXT_OFFSET_X = 106;
    private static final float S_TEXT_OFFSET_X = 64;
    private static final float S_TEXT_OFFSET_Y = 50;
    private static final int TEXT_CONTAINER_STROKE_AMB = 2;
    private static final int TEXT_CONTAINER_STROKE_INT = 1;
    private static final int TEXT_CONTAINER_STROKE_COLOR = 0xffa9a9a4;

    //Window attributes
    private boolean inAmbientMode;
    private boolean isRoundFace;
    private int windowWidth;
    private int windowHeight;
    private float density;

    //Public attributes for use by the view
    private float hourTextSize = TEXT_SIZE_HOUR;
    private float minTextSize = TEXT_SIZE_MIN;
    private float rTextOffsetY = R_TEXT_OFFSET_Y;
    private float rTextOffsetX = R_TEXT_OFFSET_X;
    private float sTextOffsetX = S_TEXT_OFFSET_X;
    private float sTextOffsetY = S_TEXT_OFFSET_Y;
    private int textContainerStrokeAmb = TEXT_CONTAINER_STROKE_AMB;
    private int textContainerStrokeInt = TEXT_CONTAINER_STROKE_INT;
    /**
     * Built in scaleAttributesToScreen, so both stay null until setWindowSize has run.
     */
    private Path sTextContainerPath;
    private Path rTextContainerPath;

    public DespicableMeStyle(Context context)
    {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Ambient mode uses a dark grey background, white text and a white stroke on a black container
     * fill; interactive mode uses white for the background and fill.
     */
    public int getBackgroundColor()
    {
        return inAmbientMode?BG_AMBIENT_COLOR:Color.WHITE;
    }

    public float getTextYOffset()
    {
        return isRoundFace?rTextOffsetY:sTextOffsetY;
    }

    public float getTextXOffset(int textWidth)
    {
        // Subtracts half the text width from a point offset pixels in from the right edge; e.g. on
        // a round 320 face, text 40 wide gives 320 - 106 - 20 = 194.
        return windowWidth - (isRoundFace ? rTextOffsetX : sTextOffsetX) - textWidth / 2.0f;
    }

    public float getTextSize(boolean isHour)
    {
        return isHour? hourTextSize: minTextSize;
    }

    public int getTextColor()
    {
        return inAmbientMode?Color.WHITE: TEXT_COLOR_TIME;
    }

    public int getTextContFill()
    {
        return inAmbientMode? Color.BLACK: Color.WHITE;
    }

    public int getTextContStroke()
    {
        return inAmbientMode?Color.WHITE:TEXT_CONTAINER_STROKE_COLOR;
    }

    public int getTextContStrokeWidth()
    {
        return inAmbientMode?textContainerStrokeAmb:textContainerStrokeInt;
    }

    /**
     * This is used to change the text position, size and stroke
     * depending on the screen width and the standard values
     * set for each attribute. Any variable value should be calculated relative
     * to the DespicableMeStyle.TARGET_WIDTH constant using this method
     */
    public float getScaled(float defaultDimension)
    {
        // Multiplies before dividing, so the result is a linear scale by width; e.g. on a 400-wide
        // window the hour size 40.37 becomes 400 * 40.37 / 320 ≈ 50.46.
        return windowWidth * defaultDimension / TARGET_WIDTH;
    }

    public void setInAmbientMode(boolean inAmbientMode)
    {
        this.inAmbientMode = inAmbientMode;
    }

    public void setIsRoundFace(boolean isRoundFace)
    {
        this.isRoundFace = isRoundFace;
    }

    public void setWindowSize(Resources resources, WindowInsets insets)
    {
        setIsRoundFace(insets.isRound());
        int displayWidth = resources.getDisplayMetrics().widthPixels;
        int displayHeight = resources.getDisplayMetrics().heightPixels;
        // Both dimensions take the larger display side, so the window is always square; e.g. a
        // 320x290 display gives 320x320.
        if(displayWidth>displayHeight)
        {
            windowWidth=displayWidth;
            windowHeight=displayWidth;
        }
        else if(displayHeight>displayWidth)
        {
            windowWidth=displayHeight;
            windowHeight=displayHeight;
        }
        else
        {
            windowWidth=displayWidth;
            windowHeight=displayHeight;
        }
        // Must come after the size update, because every scaled value reads windowWidth.
        scaleAttributesToScreen();
    }

    /**
     * Calculate and update variable values depending on the width of the watch face screen
     */
    public void scaleAttributesToScreen()
    {
        hourTextSize = getScaled(TEXT_SIZE_HOUR);
        minTextSize = getScaled(TEXT_SIZE_MIN);
        rTextOffsetX = getScaled(R_TEXT_OFFSET_X);
        rTextOffsetY = getScaled(R_TEXT_OFFSET_Y);
        sTextOffsetX = getScaled(S_TEXT_OFFSET_X);
        sTextOffsetY = getScaled(S_TEXT_OFFSET_Y);
        // Rounding up keeps a positive stroke at least 1 pixel wide; e.g. 1 * 280 / 320 = 0.875
        // becomes 1.
        textContainerStrokeAmb = (int) Math.ceil(getScaled(TEXT_CONTAINER_STROKE_AMB));
        textContainerStrokeInt = (int) Math.ceil(getScaled(TEXT_CONTAINER_STROKE_INT));

        // The square outline starts above the top edge at x=166 and curves down to y=74 at x=269.
        // It then runs out to x=324 and back up to y=-4, so the outer edges of the filled
        // top-right region lie off screen. End points are rounded to whole pixels; control points
        // are not.
        sTextContainerPath = new Path();
        sTextContainerPath.moveTo(getScaledAndRounded(166),getScaledAndRounded(-4));
        sTextContainerPath.cubicTo(
                getScaled(178.905f),getScaled(41.012f),
                getScaled(220.127f), getScaled(74),
                getScaledAndRounded(269),getScaledAndRounded(74));
        sTextContainerPath.lineTo(getScaledAndRounded(324),getScaledAndRounded(74));
        sTextContainerPath.lineTo(getScaledAndRounded(324),getScaledAndRounded(-4));
        sTextContainerPath.close();

        // The round-face outline has the same shape and off-screen margins but starts further left
        // (x=116) and reaches lower (y=94).
        rTextContainerPath = new Path();
        rTextContainerPath.moveTo(getScaledAndRounded(116),getScaledAndRounded(-5));
        rTextContainerPath.cubicTo(
                getScaled(119.232f), getScaled(50),
                getScaled(165.341f), getScaled(94),
                getScaledAndRounded(222),getScaledAndRounded(94));
        rTextContainerPath.lineTo(getScaledAndRounded(325), getScaledAndRounded(94));
        rTextContainerPath.lineTo(getScaledAndRounded(325), getScaledAndRounded(-5));
        rTextContainerPath.close();
    }

    private float getScaledAndRounded(float defaultDimension)
    {
        // Rounds to the nearest whole pixel but returns a float; e.g. 166 on a 300-wide face is
        // 155.625, which becomes 156.
        return Math.round(getScaled(defaultDimension));
    }

    public Path getTextContainerPath()
    {
        // Returns null if scaleAttributesToScreen has not run yet.
        return isRoundFace?rTextContainerPath:sTextContainerPath;
    }
}
