/*
 * Declares an empty public class in the report package, with no members.
 */
package co.touchlab.wear.despicable.watchface.report;

public class CrashlyticsRemote {
}
