package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevex.BaseApplication;

public final class FirebaseAnalyticsProvider implements f.a.a {
  private final AnalyticsModule module;

  private final f.a.a<BaseApplication> applicationProvider;

  public FirebaseAnalyticsProvider(
      AnalyticsModule module, f.a.a<BaseApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static FirebaseAnalyticsProvider create(
      AnalyticsModule module, f.a.a<BaseApplication> applicationProvider) {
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
