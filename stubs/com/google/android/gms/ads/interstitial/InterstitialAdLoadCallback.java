// Stand-in for Google's ads SDK, which no registry here serves: only the members that
// BaseMainActivity calls.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
