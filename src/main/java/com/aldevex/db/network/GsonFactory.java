/*
 * Dagger-style provider that gets Gson from a NetworkService module's createGson. It keeps no
 * instance of its own, so each get() asks the module again.
 */
package com.aldevex.db.network;

import javax.inject.Provider;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

public final class GsonFactory implements Provider<Gson> {
    private final NetworkService module;

    public GsonFactory(NetworkService module) {
        this.module = module;
    }

    public static GsonFactory create(NetworkService module) {
        return new GsonFactory(module);
    }

    public static Gson provideGson(NetworkService module) {
        // Throws NullPointerException with this message if the module returns null.
        return Preconditions.checkNotNull(module.createGson(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Gson get() {
        return provideGson(this.module);
    }
}
