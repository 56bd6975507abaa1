// Stand-in for the Google Analytics for Android SDK's GoogleAnalyticsTracker: a singleton that
// keeps the tracked page views in a list (safe to use before start).
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		// Nothing is sent anywhere; page views are only kept in the list.
	}

	public synchronized void trackPageView(String pageUrl) {
		pageViews.add(pageUrl);
	}

	public void stop() {
	}
}
