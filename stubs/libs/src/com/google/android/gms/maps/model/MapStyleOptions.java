// Stand-in for Google Maps' MapStyleOptions (com.google.android.gms:play-services-maps): a map style
// as JSON.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
