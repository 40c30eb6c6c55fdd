/*
 * Supplies BaseApplication by asking AppModule for it, and fails with a NullPointerException
 * carrying the given message when the module returns null. Each get() call goes back to the
 * module, and any caching is left to the wrapper.
 */
package com.aldevex.di;

import com.aldevex.BaseApplication;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BaseApplicationFactory implements Provider<BaseApplication> {
  private final AppModule module;

  public BaseApplicationFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public BaseApplication get() {
    return provideBaseApplication(module);
  }

  public static BaseApplicationFactory create(AppModule module) {
    return new BaseApplicationFactory(module);
  }

  /**
   * Static so it can provide the value without a factory instance. It checks for null on every
   * call.
   */
  public static BaseApplication provideBaseApplication(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideBaseApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
