/*
 * Builds DespicableMeStyle on a 280 by 400 dp window with square corners, then checks the text
 * size, both text offsets and the container stroke width in each mode against values worked out
 * from a 320 pixel face.
 */
package co.touchlab.wear.despicable.watchface;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w280dp-h400dp", application = Application.class)
public class DespicableMeStyleTest
{
    @Test
    public void scalesFromThe320FaceByTheLongerSideWithStrokesRoundedUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        DespicableMeStyle style = new DespicableMeStyle(app);
        style.setWindowSize(app.getResources(), new WindowInsets.Builder().setRound(false).build());

        // 400 × 40.37 / 320 is about 50.46: the size 40.37 on a 320 face grows by 400/320 = 1.25,
        // the longer side.
        assertEquals(400 * 40.37f / 320, style.getTextSize(true), 0.001f);
        assertEquals(400 - 80 - 20, style.getTextXOffset(40), 0.001f);
        assertEquals(62.5f, style.getTextYOffset(), 0.001f);
        assertEquals(2, style.getTextContStrokeWidth());
        style.setInAmbientMode(true);
        assertEquals(3, style.getTextContStrokeWidth());
    }
}
