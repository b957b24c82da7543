// Stand-in for the ad SDK's AdListener: the callbacks that the app and InterstitialAd call.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, there is no onAdLoaded or onAdFailedToLoad, so a load never reports
 * back.
 */
public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
