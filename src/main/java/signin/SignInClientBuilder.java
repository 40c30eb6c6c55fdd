/*
 * Builds the client for SignIn.API, passing the caller's SignInOptions through or using the shared
 * SignInOptions.DEFAULT when none is given.
 */
package signin;

import android.content.Context;
import android.os.Looper;

final class SignInClientBuilder extends com.google.android.gms.common.api.a.a_2 {
    SignInClientBuilder() {
    }

    @Override
    public final com.google.android.gms.common.api.a.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 settings, Object obj, com.google.android.gms.common.api.d_2 callbacks, com.google.android.gms.common.api.e_2 listener) {
        SignInOptions resolvedOptions;
        // The cast throws ClassCastException if obj is anything other than a SignInOptions, while
        // a null passes the cast and is replaced by DEFAULT below.
        SignInOptions signInOptions = (SignInOptions) obj;
        if (signInOptions == null) {
            resolvedOptions = SignInOptions.DEFAULT;
        } else {
            resolvedOptions = signInOptions;
        }
        return new com.google.android.gms.signin.internal.a(context, looper, true, settings, resolvedOptions, callbacks, listener);
    }
}
