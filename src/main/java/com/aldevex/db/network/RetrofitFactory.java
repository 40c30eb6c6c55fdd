/*
 * Dagger-style provider for Retrofit that combines a Gson provider, an OkHttpClient provider and
 * the module's createRetrofit. Each get() pulls both dependencies and passes them to the module.
 * With no caching here, repeated gets repeat that work.
 */
package com.aldevex.db.network;

import javax.inject.Provider;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Provider<Retrofit> {
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<Gson> gsonProvider;
    private final NetworkService module;

    /**
     * The constructor takes the module, then Gson, then the client, while the fields are declared
     * in another order; create follows the same parameter order.
     */
    public RetrofitFactory(NetworkService module, Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
        this.module = module;
        this.gsonProvider = gsonProvider;
        this.clientProvider = clientProvider;
    }

    public static RetrofitFactory create(NetworkService module, Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
        return new RetrofitFactory(module, gsonProvider, clientProvider);
    }

    public static Retrofit provideRetrofit(NetworkService module, Gson gson, OkHttpClient client) {
        return Preconditions.checkNotNull(module.createRetrofit(gson, client), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Retrofit get() {
        // The Gson provider is read before the client provider, and both are read before
        // createRetrofit runs.
        return provideRetrofit(this.module, this.gsonProvider.get(), this.clientProvider.get());
    }
}
