/*
 * Helpers that turn a 24-hour value into 12-hour clock text.
 */
package co.touchlab.wear.despicable.watchface.utils;

public class TextFormatUtils {
    public static String formatTwoDigitNumber(int hour) {
        // Pads to at least two digits; for example, 5 gives 05.
        return String.format("%02d", hour);
    }

    public static int convertTo12Hour(int hour) {
        // Maps 0 and 12 to 12; for example, 13 gives 1 and 0 gives 12.
        int result = hour % 12;
        return (result == 0) ? 12 : result;
    }

    public static String getAmPmString(int hour) {
        return (hour < 12) ? "AM" : "PM";
    }
}
