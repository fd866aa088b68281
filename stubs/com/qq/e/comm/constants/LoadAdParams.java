package com.qq.e.comm.constants;

import java.util.Map;

/**
 * Stand-in for the GDT ad SDK's (com.qq.e) ad request parameters; only what LogoActivity sets.
 */
public class LoadAdParams {
    /**
     * Ignores the map, which the real class keeps for the ad request.
     */
    public void setDevExtra(Map<String, String> extra) {
    }
}
