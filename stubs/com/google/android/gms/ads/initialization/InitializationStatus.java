/*
 * Stand-in for the Mobile Ads SDK's InitializationStatus: ad services are not rebuilt here.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
