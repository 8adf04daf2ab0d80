/*
 * Stand-in for the analytics SDK, which no package registry serves: it hands out trackers
 * that send nothing, so the screens that report their events can run here.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The trackingId is ignored, and each call makes a new Tracker; the SDK instead hands back one
	 * tracker per tracking ID.
	 */
	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
