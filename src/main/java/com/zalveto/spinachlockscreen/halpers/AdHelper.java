/*
 * Builds banner AdView instances from the ad_id string resource and loads an ad into each.
 * Overloads without a size default to BANNER and pass to the sized versions. The view-id overload
 * looks up the parent view and hands it to the View overload. That overload creates the ad through
 * the Activity-only overload, adds it to the parent at full width and wrapped height, then
 * requests an ad.
 */
package com.zalveto.spinachlockscreen.halpers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zalveto.spinachlockscreen.R;

public class AdHelper {

    public static AdView createAd(Activity context, int viewParent){
        return createAd(context, viewParent, AdSize.BANNER);
    }

    public static AdView createAd(Activity context, int viewParent, AdSize size){
        View parent = context.findViewById(viewParent);
        return createAd(context, parent, size);
    }

    public static AdView createAd(Activity context, View viewParent, AdSize size){
        AdView adView = createAd(context, size);

        // The parent must be a LinearLayout or a RelativeLayout, because any other type fails the
        // RelativeLayout cast below.
        if(viewParent instanceof LinearLayout){

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            ((LinearLayout)viewParent).addView(adView);
            adView.setLayoutParams(lp);
        }
        else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // In a RelativeLayout the banner is pinned to the parent's bottom edge, while the
            // LinearLayout branch simply appends it after the existing children.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            ((RelativeLayout)viewParent).addView(adView);

            adView.setLayoutParams(lp);
        }

        createRequest(adView);

        return adView;
    }

    public static AdView createAd(Activity context, View viewParent){
        return createAd(context, viewParent, AdSize.BANNER);
    }

    public static AdView createAd(Activity context, AdSize size){

        AdView mAdView = new AdView(context);
        // Every view created here uses the same ad unit id from resources.
        mAdView.setAdUnitId(context.getString(R.string.ad_id));
        mAdView.setAdSize(size);

        createRequest(mAdView);

        return mAdView;
    }

    public static AdView createAd(Activity context){
        return createAd(context, AdSize.BANNER);
    }

    /**
     * Builds a default request with no extra settings and starts loading it into the given view.
     */
    public static void createRequest(AdView adView){
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
