/*
 * Supplies the Segment Analytics client to Dagger: get() fetches the current BaseApplication and
 * passes it, with the held AnalyticsModule, to provideSegmentAnalytics.
 */
package com.aldevex.analytics;

import com.aldevex.BaseApplication;
import com.segment.analytics.Analytics;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SegmentAnalyticsProvider implements Factory<Analytics> {
  private final AnalyticsModule module;

  private final Provider<BaseApplication> applicationProvider;

  public SegmentAnalyticsProvider(
      AnalyticsModule module, Provider<BaseApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static SegmentAnalyticsProvider create(
      AnalyticsModule module, Provider<BaseApplication> applicationProvider) {
    return new SegmentAnalyticsProvider(module, applicationProvider);
  }

  public static Analytics provideSegmentAnalytics(
      AnalyticsModule instance, BaseApplication application) {
    // The module's result is returned as is with no null check, so a null from the module is
    // handed on to whoever asked for Analytics.
    return instance.provideSegmentAnalytics(application); 
  }

  @Override
  public Analytics get() {
    return provideSegmentAnalytics(module, applicationProvider.get());
  }
}
