// Stand-in for the AMap (Gaode) map SDK's UiSettings: keeps the two switches it is given.
package com.amap.api.maps;

public class UiSettings {
    public boolean scaleControlsEnabled;
    public boolean compassEnabled;

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
