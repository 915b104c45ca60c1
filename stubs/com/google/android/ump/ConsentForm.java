/*
 * Stand-in for the consent SDK's ConsentForm: consent services are not rebuilt here.
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
