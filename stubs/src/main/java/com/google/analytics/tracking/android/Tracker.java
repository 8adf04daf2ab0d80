/*
 * Stand-in for the analytics SDK's tracker: it sends no event.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	/**
	 * This body is empty, whereas the SDK's sendEvent queues an event hit for dispatch.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
