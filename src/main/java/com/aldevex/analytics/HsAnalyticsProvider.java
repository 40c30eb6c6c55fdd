package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.Analytics;

import dagger.internal.Preconditions;

public final class HsAnalyticsProvider implements f.a.a {
  private final AnalyticsModule module;

  private final f.a.a<FirebaseAnalytics> firebaseProvider;

  private final f.a.a<Analytics> segmentProvider;

  public HsAnalyticsProvider(
      AnalyticsModule module,
      f.a.a<FirebaseAnalytics> firebaseProvider,
      f.a.a<Analytics> segmentProvider) {
    this.module = module;
    this.firebaseProvider = firebaseProvider;
    this.segmentProvider = segmentProvider;
  }

  public static HsAnalyticsProvider create(
      AnalyticsModule module,
      f.a.a<FirebaseAnalytics> firebaseProvider,
      f.a.a<Analytics> segmentProvider) {
    return new HsAnalyticsProvider(module, firebaseProvider, segmentProvider);
  }

  public static HsAnalytics provideHsAnalytics(
      AnalyticsModule instance, FirebaseAnalytics firebase, Analytics segment) {
    return Preconditions.checkNotNull(instance.provideHsAnalytics(firebase, segment),  "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HsAnalytics get() {
    return provideHsAnalytics(module, firebaseProvider.get(), segmentProvider.get());
  }
}
