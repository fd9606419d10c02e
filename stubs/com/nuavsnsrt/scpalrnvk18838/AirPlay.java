/*
 * Stand-in for the ad SDK's entry point: the SDK is not served by any registry and an ad service
 * is not rebuilt here. It reaches no network. A smart-wall request is cached at once and reported
 * to the listener from a thread of its own, as the networked SDK would call back; showing an ad
 * only logs what would be shown.
 */
package com.nuavsnsrt.scpalrnvk18838;

import android.app.Activity;
import android.util.Log;

public class AirPlay {
	private static final String LOGTAG = "AirPlay";
	private final Activity activity;
	private final AdCallbackListener listener;

	public AirPlay(Activity activity, AdCallbackListener listener, boolean caching) {
		this.activity = activity;
		this.listener = listener;
	}

	public void startSmartWallAd() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				listener.onAdCached(AdCallbackListener.AdType.smartwall);
			}
		}, LOGTAG);
		t.setDaemon(true);
		t.start();
	}

	public void showCachedAd(Activity activity, AdCallbackListener.AdType adType) {
		Log.i(LOGTAG, "would show the cached " + adType + " ad over " + activity.getLocalClassName());
	}

	public void startAppWall() {
		Log.i(LOGTAG, "would show the app wall over " + activity.getLocalClassName());
	}
}
