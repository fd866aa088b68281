// Stand-in for the AMap (Gaode) map SDK's MapView: a plain FrameLayout that draws no map tiles
// and holds one AMap, which keeps the camera, markers and circles it is given.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty here; the real MapView sets up its map in this call and needs it before use.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Set once the map is destroyed; the real map frees its resources here. */
    public boolean destroyed;

    public void onDestroy() {
        destroyed = true;
    }
}
