// Stand-in for the Wearable Data Layer (com.google.android.gms): how a call to the layer ended; the
// in-process layer always answers.
package com.google.android.gms.common.api;

public class Status
{
    public static final Status SUCCESS = new Status();

    @Override
    public String toString()
    {
        return "Status{statusCode=SUCCESS}";
    }
}
