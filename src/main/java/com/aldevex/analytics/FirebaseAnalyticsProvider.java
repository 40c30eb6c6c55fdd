/*
 * Supplies FirebaseAnalytics instances to Dagger. Each get() call pulls the current
 * BaseApplication from its provider and passes it to AnalyticsModule.provideFirebaseAnalytics, so
 * the module decides whether an instance is created or reused. The static create and
 * provideFirebaseAnalytics methods let callers build the factory, or run the module method,
 * without holding a factory instance.
 */
package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevex.BaseApplication;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebaseAnalyticsProvider implements Factory<FirebaseAnalytics> {
  private final AnalyticsModule module;

  private final Provider<BaseApplication> applicationProvider;

  public FirebaseAnalyticsProvider(
      AnalyticsModule module, Provider<BaseApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static FirebaseAnalyticsProvider create(
      AnalyticsModule module, Provider<BaseApplication> applicationProvider) {
    return new FirebaseAnalyticsProvider(module, applicationProvider);
  }

  public static FirebaseAnalytics provideFirebaseAnalytics(
      AnalyticsModule instance, BaseApplication application) {
    return instance.provideFirebaseAnalytics(application);
  }

  @Override
  public FirebaseAnalytics get() {
    return provideFirebaseAnalytics(module, applicationProvider.get());
  }
}
