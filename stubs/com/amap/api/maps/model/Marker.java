// Stand-in for the AMap (Gaode) map SDK's Marker: a marker on the map until removed.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    public final MarkerOptions options;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
