package com.aldevex.livedata;

import android.content.Context;

public final class ConnectionStatusLDFactory
    implements f.a.a<ConnectionStatusLD> {

    private final f.a.a<Context> contextProvider;

    public ConnectionStatusLDFactory(f.a.a<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ConnectionStatusLDFactory create(f.a.a<Context> contextProvider) {
        return new ConnectionStatusLDFactory(contextProvider);
    }

    @Override
    public ConnectionStatusLD get() {
        return new ConnectionStatusLD(contextProvider.get());
    }
}
