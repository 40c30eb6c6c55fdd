/*
 * Builds the Firebase client, a Segment client using the write key from string resources, and the
 * HsAnalytics wrapper that takes both. Building that wrapper is what makes the static tracking
 * methods of HsAnalytics send anything.
 */
package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.segment.analytics.Analytics;

/**
 * Provides the analytics services to the app component (see DaggerAppComponent).
 */
public class AnalyticsModule {

  public FirebaseAnalytics provideFirebaseAnalytics(BaseApplication application) {
    return FirebaseAnalytics.getInstance(application);
  }

  public Analytics provideSegmentAnalytics(BaseApplication application) {
    return new Analytics.Builder(application, application.getString(R.string.segment_write_key)).build();
  }

  public HsAnalytics provideHsAnalytics(FirebaseAnalytics firebaseAnalytics, Analytics segmentAnalytics) {
    return new HsAnalytics(firebaseAnalytics, segmentAnalytics);
  }
}
