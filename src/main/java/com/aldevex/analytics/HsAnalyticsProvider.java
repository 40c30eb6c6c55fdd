/*
 * Supplies HsAnalytics to Dagger by combining two analytics clients: get() resolves the Firebase
 * provider first, then the Segment provider, and passes both to
 * AnalyticsModule.provideHsAnalytics.
 */
package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HsAnalyticsProvider implements Factory<HsAnalytics> {
  private final AnalyticsModule module;

  private final Provider<FirebaseAnalytics> firebaseProvider;

  private final Provider<Analytics> segmentProvider;

  public HsAnalyticsProvider(
      AnalyticsModule module,
      Provider<FirebaseAnalytics> firebaseProvider,
      Provider<Analytics> segmentProvider) {
    this.module = module;
    this.firebaseProvider = firebaseProvider;
    this.segmentProvider = segmentProvider;
  }

  public static HsAnalyticsProvider create(
      AnalyticsModule module,
      Provider<FirebaseAnalytics> firebaseProvider,
      Provider<Analytics> segmentProvider) {
    return new HsAnalyticsProvider(module, firebaseProvider, segmentProvider);
  }

  public static HsAnalytics provideHsAnalytics(
      AnalyticsModule instance, FirebaseAnalytics firebase, Analytics segment) {
    // Unlike the Firebase and Segment factories, this one rejects a null result from the module.
    // checkNotNull throws a NullPointerException with this message, so null never reaches an
    // injected HsAnalytics.
    return Preconditions.checkNotNull(instance.provideHsAnalytics(firebase, segment),  "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HsAnalytics get() {
    return provideHsAnalytics(module, firebaseProvider.get(), segmentProvider.get());
  }
}
