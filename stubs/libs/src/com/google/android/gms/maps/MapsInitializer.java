// Stand-in for Google Maps' MapsInitializer (com.google.android.gms:play-services-maps): nothing to
// initialize without the maps renderer; answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
