/*
 * Runs once, when the class initializes, and passes each of two names, a builder and its own fresh
 * instance from signInClientKey or internalClientKey to the constructor of
 * com.google.android.gms.common.api.a. SignIn.API uses SignInClientBuilder, which takes
 * SignInOptions, and SignIn.INTERNAL_API uses UnsupportedSignInClientBuilder, which throws on
 * every build request. Of the four fields, only signInApi is public.
 */
package signin;

import com.google.android.gms.common.api.Scope;

public final class SignInConstants {
    private static final com.google.android.gms.common.api.a.g_2<com.google.android.gms.signin.internal.a> signInClientKey;
    private static final com.google.android.gms.common.api.a.g_2<com.google.android.gms.signin.internal.a> internalClientKey;
    public static final com.google.android.gms.common.api.a.a_2<com.google.android.gms.signin.internal.a, SignInOptions> signInApi;
    private static final com.google.android.gms.common.api.a.a_2<com.google.android.gms.signin.internal.a, Object> internalApi;

    static {
        signInClientKey = new com.google.android.gms.common.api.a.g_2<>();
        internalClientKey = new com.google.android.gms.common.api.a.g_2<>();
        signInApi = new SignInClientBuilder();
        internalApi = new UnsupportedSignInClientBuilder();
        new Scope("profile");
        new Scope("email");
        new com.google.android.gms.common.api.a<>("SignIn.API", signInApi, signInClientKey);
        new com.google.android.gms.common.api.a<>("SignIn.INTERNAL_API", internalApi, internalClientKey);
    }
}
