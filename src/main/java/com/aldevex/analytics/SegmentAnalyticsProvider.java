package com.aldevex.analytics;

import com.aldevex.BaseApplication;
import com.segment.analytics.Analytics;

public final class SegmentAnalyticsProvider implements f.a.a {
  private final AnalyticsModule module;

  private final f.a.a<BaseApplication> applicationProvider;

  public SegmentAnalyticsProvider(
      AnalyticsModule module, f.a.a<BaseApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static SegmentAnalyticsProvider create(
      AnalyticsModule module, f.a.a<BaseApplication> applicationProvider) {
    return new SegmentAnalyticsProvider(module, applicationProvider);
  }

  public static Analytics provideSegmentAnalytics(
      AnalyticsModule instance, BaseApplication application) {
    return instance.provideSegmentAnalytics(application); 
  }

  @Override
  public Analytics get() {
    return provideSegmentAnalytics(module, applicationProvider.get());
  }
}
