package com.aldevex.db.network;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitFactory implements f.a.a {
    private final f.a.a<OkHttpClient> clientProvider;
    private final f.a.a<Gson> gsonProvider;
    private final NetworkService module;

    public RetrofitFactory(NetworkService module, f.a.a<Gson> gsonProvider, f.a.a<OkHttpClient> clientProvider) {
        this.module = module;
        this.gsonProvider = gsonProvider;
        this.clientProvider = clientProvider;
    }

    public static RetrofitFactory create(NetworkService module, f.a.a<Gson> gsonProvider, f.a.a<OkHttpClient> clientProvider) {
        return new RetrofitFactory(module, gsonProvider, clientProvider);
    }

    public static Retrofit provideRetrofit(NetworkService module, Gson gson, OkHttpClient client) {
        return Preconditions.checkNotNull(module.createRetrofit(gson, client), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Retrofit get() {
        return provideRetrofit(this.module, this.gsonProvider.get(), this.clientProvider.get());
    }
}
