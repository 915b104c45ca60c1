/*
 * Stand-in for the Mobile Ads SDK's AdRequest: ad services are not rebuilt here, and it fetches nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
