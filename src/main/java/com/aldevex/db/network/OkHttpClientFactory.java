/*
 * Dagger-style provider that gets an OkHttpClient from the NetworkService module's
 * createHttpClient. It keeps no instance, so each get() defers to the module again and rejects a
 * null result.
 */
package com.aldevex.db.network;

import javax.inject.Provider;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements Provider<OkHttpClient> {
    private final NetworkService module;

    public OkHttpClientFactory(NetworkService module) {
        this.module = module;
    }

    public static OkHttpClientFactory create(NetworkService module) {
        return new OkHttpClientFactory(module);
    }

    public static OkHttpClient provideOkHttpClient(NetworkService module) {
        // The module owns all client setup; this only passes on its result and checks that it is
        // not null.
        return Preconditions.checkNotNull(module.createHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OkHttpClient get() {
        return provideOkHttpClient(this.module);
    }
}
