/*
 * Stand-in for the Mobile Ads SDK's AppOpenAd: ad services are not rebuilt here, and it fetches nothing.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/** A placeholder app-open ad: it loads at once, and show opens a plain dialog. */
public class AppOpenAd {

    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAdLoaded(AppOpenAd ad);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        callback.onAdLoaded(new AppOpenAd());
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Ad").setMessage("App-open ad").setPositiveButton("Close", null).show();
    }
}
