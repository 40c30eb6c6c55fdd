/*
 * Dagger-style provider for NetworkServiceAPI. Each get() first pulls a Retrofit from the injected
 * provider, then has the module's createApi build the API from it. The result must not be null.
 */
package com.aldevex.db.network;

import javax.inject.Provider;

import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetworkApiFactory implements Provider<NetworkServiceAPI> {
    private final NetworkService module;
    private final Provider<Retrofit> retrofitProvider;

    public NetworkApiFactory(NetworkService module, Provider<Retrofit> retrofitProvider) {
        this.module = module;
        this.retrofitProvider = retrofitProvider;
    }

    public static NetworkApiFactory create(NetworkService module, Provider<Retrofit> retrofitProvider) {
        return new NetworkApiFactory(module, retrofitProvider);
    }

    public static NetworkServiceAPI provideApi(NetworkService module, Retrofit retrofit) {
        // A null result from createApi causes a NullPointerException here rather than reaching
        // callers.
        return Preconditions.checkNotNull(module.createApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public NetworkServiceAPI get() {
        // Reading the Retrofit provider here means any Retrofit setup that provider does runs
        // again on each get().
        return provideApi(this.module, this.retrofitProvider.get());
    }
}
