// Stand-in for the Wearable Data Layer (com.google.android.gms): the entry points of the in-process
// layer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable
{
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
}
