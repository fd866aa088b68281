package com.qq.e.comm.managers.setting;

/**
 * Stand-in for the GDT ad SDK's (com.qq.e) global switches; only the one ContactHelper sets.
 */
public class GlobalSetting {
    public static void setEnableCollectAppInstallStatus(boolean enable) {
    }
}
