/*
 * Adds an ad below the PIN-setting screen that BasePinSetActivity builds, unless the stored
 * ad-free flag is on, and passes the activity's resume, pause and destroy on to that ad.
 */
package com.zalveto.spinachlockscreen.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdView;
import com.zalveto.baselockscreen.BasePinSetActivity;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.R;
import com.zalveto.spinachlockscreen.halpers.AdHelper;

/**
 * Sets or changes the PIN through BasePinSetLayout, with the ad below it when not ad-free.
 */
public class SetPinActivity extends BasePinSetActivity {

    /**
     * Stays null when the app is ad-free, which is why each lifecycle method checks it before use.
     */
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!HelperClass.readBooleanFromFile(R.string.FileValueAdFree)) {
            adView = AdHelper.createAd(this, getAdViewLayout());
        }
    }

    @Override
    protected void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before the base class tears the activity down.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }
}
