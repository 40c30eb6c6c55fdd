package com.aldevex.di;

import android.content.Context;

import com.aldevex.BaseApplication;

/**
 * Provides the application and its context to the graph.
 */
public final class AppModule {
  private final BaseApplication application;

  public AppModule(BaseApplication application) {
    this.application = application;
  }

  /**
   * The context is the application itself, which lives as long as the process and holds no
   * activity.
   */
  public Context provideContext() {
    return application;
  }

  public BaseApplication provideBaseApplication() {
    return application;
  }
}
