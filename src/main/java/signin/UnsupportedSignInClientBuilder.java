/*
 * Client builder whose only method always throws NoSuchMethodError, so any attempt to build a
 * client through it fails at once.
 */
package signin;

import android.content.Context;
import android.os.Looper;

final class UnsupportedSignInClientBuilder extends com.google.android.gms.common.api.a.a_2 {

    UnsupportedSignInClientBuilder() {
    }

    @Override
    public final com.google.android.gms.common.api.a.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 settings, Object obj, com.google.android.gms.common.api.d_2 callbacks, com.google.android.gms.common.api.e_2 listener) {
        throw new NoSuchMethodError();
    }
}
