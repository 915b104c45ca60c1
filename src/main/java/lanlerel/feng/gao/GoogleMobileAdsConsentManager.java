package lanlerel.feng.gao;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's consent to ads through the consent SDK, one instance per process.
 */
public class GoogleMobileAdsConsentManager {

	private static GoogleMobileAdsConsentManager instance;
	private final ConsentInformation consentInformation;

	/** Called once the consent information is up to date and any required form has closed. */
	public interface OnConsentGatheringCompleteListener {
		void consentGatheringComplete(FormError error);
	}

	private GoogleMobileAdsConsentManager(Context context) {
		consentInformation = UserMessagingPlatform.getConsentInformation(context);
	}

	public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
		if (instance == null)
			instance = new GoogleMobileAdsConsentManager(context);
		return instance;
	}

	public boolean canRequestAds() {
		return consentInformation.canRequestAds();
	}

	public boolean isPrivacyOptionsRequired() {
		return consentInformation.getPrivacyOptionsRequirementStatus()
				== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}

	/** The listener gets the form's error, or the update's, or null. */
	public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
		consentInformation.requestConsentInfoUpdate(activity, params,
				() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::consentGatheringComplete),
				listener::consentGatheringComplete);
	}

	public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
	}
}
