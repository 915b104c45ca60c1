/*
 * Shows an app-open ad when the process returns to the foreground, and uses activity callbacks to
 * track the activity to show it on. An ad loaded on one foreground start waits for a later start,
 * and shows only once ok2showAd is set. Showing it clears the field, so the next start loads
 * another.
 */
package lanlerel.feng.gao;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad when the app comes to the foreground, once ads are allowed. The lifecycle
 * events reach onStart through the generated AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private final MyApplication myApplication;
	private AppOpenAd appOpenAd = null;
	private Activity currentActivity = null;

	public AppOpenManager(MyApplication myApplication) {
		this.myApplication = myApplication;
		myApplication.registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	/** Shows the loaded ad once ads are allowed; loads one when none is loaded. */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {
		// When an ad is loaded but ok2showAd is false or no activity is known, neither branch runs
		// and the ad is kept for a later start.
		if (appOpenAd != null && myApplication.ok2showAd && currentActivity != null) {
			appOpenAd.show(currentActivity);
			// Showing does not start a new load; the next foreground start does.
			appOpenAd = null;
		}
		else if (appOpenAd == null) {
			AppOpenAd.load(myApplication, AD_UNIT_ID, new AdRequest.Builder().build(),
					new AppOpenAd.AppOpenAdLoadCallback() {
						@Override
						public void onAdLoaded(AppOpenAd ad) {
							appOpenAd = ad;
						}
					});
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the tracked activity clears the field, so destroying an older activity after a
		// newer one started leaves the newer one in place.
		if (currentActivity == activity)
			currentActivity = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
