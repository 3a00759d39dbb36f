// Stand-in for the Wearable Data Layer (com.google.android.gms): names an API a client connects to.
package com.google.android.gms.common.api;

public final class Api
{
}
