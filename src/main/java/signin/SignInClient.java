/*
 * Declares a client type with a connect call and a response handler.
 */
package signin;

public interface SignInClient extends com.google.android.gms.common.api.a.f_2 {
    void connect();

    void handleResponse(com.google.android.gms.signin.internal.c_2 response);
}
