// Stand-in for the AMap (Gaode) map SDK's Circle: a circle on the map until removed.
package com.amap.api.maps.model;

import java.util.List;

public class Circle {
    public final CircleOptions options;
    private final List<Circle> owner;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
