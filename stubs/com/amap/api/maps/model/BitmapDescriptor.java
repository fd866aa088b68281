// Stand-in for the AMap (Gaode) map SDK's BitmapDescriptor: the drawable resource of an icon.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
