/*
 * Dagger-style provider that finishes a NetworkService module by handing it an API and then
 * returns that same module. Each get() pulls a new value from the API provider and installs it
 * with setApi, replacing whatever the module held before.
 */
package com.aldevex.db.network;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class NetworkServiceInitializer implements Provider<NetworkService> {
    private final NetworkService module;
    private final Provider<NetworkServiceAPI> networkApiProvider;

    public NetworkServiceInitializer(NetworkService module, Provider<NetworkServiceAPI> networkApiProvider) {
        this.module = module;
        this.networkApiProvider = networkApiProvider;
    }

    public static NetworkServiceInitializer create(NetworkService module, Provider<NetworkServiceAPI> networkApiProvider) {
        return new NetworkServiceInitializer(module, networkApiProvider);
    }

    /**
     * Attaches the API to the module and returns the module itself, so callers get the object they
     * passed in, now wired up.
     */
    public static NetworkService initializeService(NetworkService module, NetworkServiceAPI networkApi) {
        module.setApi(networkApi);
        return Preconditions.checkNotNull(module, "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public NetworkService get() {
        // The API provider is evaluated first, so its whole build chain finishes before setApi
        // runs.
        return initializeService(this.module, this.networkApiProvider.get());
    }
}
