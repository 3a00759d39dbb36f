/*
 * Holds a version number and an array of named buckets, each with a chance value.
 */
package co.touchlab.wear.despicable.watchface.imagemanager;

public class Manifest
{
    public int version;
    public Bucket[] buckets;

    public static class Bucket
    {
        public String name;
        public double chance;
    }
}
