/*
 * Checks the twelve-hour conversion at its edges: hour 0 gives 12 AM, 12 gives 12 PM, 13 gives 1
 * PM, and a single digit is padded to two.
 */
package co.touchlab.wear.despicable.watchface.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextFormatUtilsTest
{
    @Test
    public void midnightNoonAndOneAfterNoonOnTheTwelveHourClock()
    {
        assertEquals(12, TextFormatUtils.convertTo12Hour(0));
        assertEquals("AM", TextFormatUtils.getAmPmString(0));
        assertEquals(12, TextFormatUtils.convertTo12Hour(12));
        assertEquals("PM", TextFormatUtils.getAmPmString(12));
        assertEquals(1, TextFormatUtils.convertTo12Hour(13));
        assertEquals("PM", TextFormatUtils.getAmPmString(13));
        assertEquals("05", TextFormatUtils.formatTwoDigitNumber(5));
    }
}
