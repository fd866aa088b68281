/*
 * Calls onNoAD synchronously inside each fetch, whereas the real SDK answers only after its
 * network request.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the GDT ad SDK's (com.qq.e) splash ad, which is not available here. It has no ad
 * to give: every fetch answers onNoAD, so the splash screen closes by its own timer.
 */
public class SplashAD {
    private final SplashADListener listener;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void setDeveloperLogo(int logo) {
    }

    public void setLoadAdParams(LoadAdParams params) {
    }

    public void fetchAdOnly() {
        listener.onNoAD(new AdError());
    }

    public void fetchFullScreenAdOnly() {
        listener.onNoAD(new AdError());
    }

    public void showAd(ViewGroup container) {
    }

    public void showFullScreenAd(ViewGroup container) {
    }
}
