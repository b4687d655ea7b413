/*
 * Stand-in for the ads SDK's InterstitialAd. No ad service is reached here: no ad ever loads,
 * so isLoaded stays false and nothing is shown. It keeps the listener and counts the requests.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public AdListener listener;
	public int requests;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		requests++;
	}

	/**
	 * Unlike the SDK, this never reports an ad as loaded.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
