/*
 * Supplies ConnectionStatusLD instances through the javax.inject Provider interface. Each get()
 * builds a new instance, and the Context is resolved from the wrapped provider only at that
 * moment.
 */
package com.aldevex.livedata;

import javax.inject.Provider;

import android.content.Context;

public final class ConnectionStatusLDFactory
    implements Provider<ConnectionStatusLD> {

    private final Provider<Context> contextProvider;

    public ConnectionStatusLDFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ConnectionStatusLDFactory create(Provider<Context> contextProvider) {
        return new ConnectionStatusLDFactory(contextProvider);
    }

    @Override
    public ConnectionStatusLD get() {
        // The Context is taken at call time, not at construction, so two get() calls may receive
        // different Context instances if the wrapped provider returns different ones.
        return new ConnectionStatusLD(contextProvider.get());
    }
}
