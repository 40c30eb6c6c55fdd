package com.aldevex.db.network;

import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetworkApiFactory implements f.a.a {
    private final NetworkService module;
    private final f.a.a<Retrofit> retrofitProvider;

    public NetworkApiFactory(NetworkService module, f.a.a<Retrofit> retrofitProvider) {
        this.module = module;
        this.retrofitProvider = retrofitProvider;
    }

    public static NetworkApiFactory create(NetworkService module, f.a.a<Retrofit> retrofitProvider) {
        return new NetworkApiFactory(module, retrofitProvider);
    }

    public static NetworkServiceAPI provideApi(NetworkService module, Retrofit retrofit) {
        return Preconditions.checkNotNull(module.createApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public NetworkServiceAPI get() {
        return provideApi(this.module, this.retrofitProvider.get());
    }
}
