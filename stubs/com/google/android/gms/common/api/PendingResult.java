// Stand-in for the Wearable Data Layer (com.google.android.gms): the in-process layer answers at
// once, so await() hands back the result it was made with.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public R await()
    {
        return result;
    }
}
