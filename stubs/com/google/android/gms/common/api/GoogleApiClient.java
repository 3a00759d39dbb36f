// Stand-in for the Wearable Data Layer (com.google.android.gms): a client of the in-process layer,
// which needs no connection of its own.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
    /**
     * Connects to nothing here, unlike the real client, which blocks until Play services connects.
     */
    public void blockingConnect()
    {
    }

    public void disconnect()
    {
    }

    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient();
        }
    }
}
