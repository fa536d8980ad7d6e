// Stand-in for Google Play services (com.google.android.gms:play-services-base), a device host not present here: reports it available.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
