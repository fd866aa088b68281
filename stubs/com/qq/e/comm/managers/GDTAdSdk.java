package com.qq.e.comm.managers;

import android.content.Context;

/**
 * Stand-in for the GDT ad SDK's (com.qq.e) start-up calls made by ContactHelper.initAdSdk. There is
 * no ad service behind it: start reports success and every later ad request answers "no ad".
 */
public class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
    }

    /**
     * Calls onStartSuccess before returning and never onStartFailed, which the real SDK calls when
     * its start fails.
     */
    public static void start(OnStartListener listener) {
        listener.onStartSuccess();
    }
}
