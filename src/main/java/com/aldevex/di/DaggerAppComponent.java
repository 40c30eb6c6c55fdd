/*
 * Builds the app's object graph. It makes one lazily created instance per component each for Gson,
 * OkHttp, Retrofit, the network API and service, connection status, the application and analytics.
 * It then passes those instances into BaseApplication, NetworkViewModel, CommuteTimeManager and
 * MapActivity through the inject methods. The Builder must be given an AppModule, and the other
 * modules fall back to new instances.
 */
package com.aldevex.di;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.aldevex.ApplicationAnalyticsBinder;
import com.aldevex.BaseApplication;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.MapActivityNetworkBinder;
import com.aldevex.analytics.AnalyticsModule;
import com.aldevex.analytics.FirebaseAnalyticsProvider;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.HsAnalyticsProvider;
import com.aldevex.analytics.SegmentAnalyticsProvider;
import com.aldevex.commute.CommuteServiceInjector;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.db.network.GsonFactory;
import com.aldevex.db.network.NetworkApiFactory;
import com.aldevex.db.network.NetworkService;
import com.aldevex.db.network.NetworkServiceAPI;
import com.aldevex.db.network.NetworkServiceInitializer;
import com.aldevex.db.network.OkHttpClientFactory;
import com.aldevex.db.network.RetrofitFactory;
import com.aldevex.livedata.ConnectionStatusLD;
import com.aldevex.livedata.ConnectionStatusLDFactory;
import com.aldevex.viewmodel.NetworkViewModel;
import com.aldevex.viewmodel.ViewModelBinder;
import com.segment.analytics.Analytics;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Gson> provideGsonProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<NetworkServiceAPI> apiServiceProvider;

  private Provider<NetworkService> provideNetworkServiceProvider;

  private Provider<Context> contextProvider;

  private Provider<ConnectionStatusLD> provideConnectionStatusProvider;

  private Provider<BaseApplication> appProvider;

  private Provider<FirebaseAnalytics> firebaseAnalyticsProvider;

  private Provider<Analytics> segmentAnalyticsProvider;

  /**
   * Holds the HsAnalytics instance built from both the Firebase and the Segment providers,
   * whatever the field name suggests.
   */
  private Provider<HsAnalytics> provideFirebaseAnalyticsProvider;

  private DaggerAppComponent(AppModule appModuleParam, NetworkService networkServiceParam,
      AnalyticsModule analyticsModuleParam) {

    initialize(appModuleParam, networkServiceParam, analyticsModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each factory receives the provider fields assigned above it, so moving a
   * line above its dependencies would hand a factory a null provider. Retrofit needs Gson and
   * OkHttp, the API needs Retrofit, and the service needs the API.
   */
  private void initialize(
      final AppModule appModuleParam,
      NetworkService networkServiceParam,
      AnalyticsModule analyticsModuleParam) {
    // DoubleCheck.provider makes the factory run only on the first get(), under locking. Every
    // later get() returns that same instance.
    this.provideGsonProvider = DoubleCheck.provider(GsonFactory.create(networkServiceParam));
    this.okHttpClientProvider =
        DoubleCheck.provider(OkHttpClientFactory.create(networkServiceParam));
    this.provideRetrofitProvider =
        DoubleCheck.provider(
            RetrofitFactory.create(networkServiceParam, provideGsonProvider, okHttpClientProvider));
    this.apiServiceProvider =
        DoubleCheck.provider(
            NetworkApiFactory.create(networkServiceParam, provideRetrofitProvider));
    this.provideNetworkServiceProvider =
        DoubleCheck.provider(
            NetworkServiceInitializer.create(networkServiceParam, apiServiceProvider));
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(appModuleParam));
    this.provideConnectionStatusProvider =
        DoubleCheck.provider(ConnectionStatusLDFactory.create(contextProvider));
    // The application provider feeds both analytics providers below, so they share one instance.
    this.appProvider = DoubleCheck.provider(BaseApplicationFactory.create(appModuleParam));
    this.firebaseAnalyticsProvider =
        DoubleCheck.provider(FirebaseAnalyticsProvider.create(analyticsModuleParam, appProvider));
    this.segmentAnalyticsProvider =
        DoubleCheck.provider(SegmentAnalyticsProvider.create(analyticsModuleParam, appProvider));
    this.provideFirebaseAnalyticsProvider =
        DoubleCheck.provider(
            HsAnalyticsProvider.create(analyticsModuleParam, firebaseAnalyticsProvider, segmentAnalyticsProvider));
  }

  /**
   * Hands the combined analytics instance to the application. Repeated injections receive the same
   * cached object.
   */
  private BaseApplication injectBaseApplication(BaseApplication instance) {
    ApplicationAnalyticsBinder.bind(instance, provideFirebaseAnalyticsProvider.get());
    return instance;
  }

  @Override
  public void inject(BaseApplication application) {
    injectBaseApplication(application);
  }

  /**
   * The view model gets the shared connection status and network service. These are the same
   * instances CommuteTimeManager and MapActivity receive.
   */
  private NetworkViewModel injectNetworkViewModel(NetworkViewModel instance) {
    ViewModelBinder.setConnectionStatus(instance, provideConnectionStatusProvider.get());
    ViewModelBinder.setNetworkService(instance, provideNetworkServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(NetworkViewModel networkViewModel) {
    injectNetworkViewModel(networkViewModel);
  }

  private CommuteTimeManager injectCommuteTimeManager(CommuteTimeManager instance) {
    CommuteServiceInjector.injectNetworkService(instance, provideNetworkServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(CommuteTimeManager commuteTimeManager) {
    injectCommuteTimeManager(commuteTimeManager);
  }

  private MapActivity injectMapActivity(MapActivity instance) {
    MapActivityNetworkBinder.setNetworkService(instance, provideNetworkServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(MapActivity mapActivity) {
    injectMapActivity(mapActivity);
  }

  /**
   * Collects modules for build(). Only AppModule is required.
   */
  public static final class Builder {
    private AppModule appModule;

    private NetworkService networkService;

    private AnalyticsModule analyticsModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // A null module throws here at the call rather than later in build().
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException naming AppModule when appModule was never set.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      // Each missing optional module is replaced with a new default instance before the component
      // is built.
      if (networkService == null) {
        this.networkService = new NetworkService();
      }
      if (analyticsModule == null) {
        this.analyticsModule = new AnalyticsModule();
      }
      return new DaggerAppComponent(appModule, networkService, analyticsModule);
    }
  }
}
