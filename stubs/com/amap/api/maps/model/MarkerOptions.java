// Stand-in for the AMap (Gaode) map SDK's MarkerOptions: keeps what it is given.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class MarkerOptions {
    public LatLng position;
    public String title;
    public String snippet;
    public List<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
    public int period;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icons(List<BitmapDescriptor> icons) {
        this.icons = icons;
        return this;
    }

    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }
}
