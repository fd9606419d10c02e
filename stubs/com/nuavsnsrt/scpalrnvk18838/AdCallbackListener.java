/*
 * Stand-in for the ad SDK's callback interface: the SDK is not served by any registry and an ad
 * service is not rebuilt here. It holds the members AdLauncherActivity uses.
 */
package com.nuavsnsrt.scpalrnvk18838;

public interface AdCallbackListener {
	enum AdType {
		smartwall
	}

	void onVideoAdShowing();

	void onVideoAdFinished();

	void onSmartWallAdShowing();

	void onSmartWallAdClosed();

	void onSDKIntegrationError(String message);

	void onAdError(String message);

	void onAdCached(AdType adType);
}
