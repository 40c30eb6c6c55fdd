/*
 * Holds nine read-only settings as the options value that SignInClientBuilder hands to the client
 * it builds, with DEFAULT used when no options are given. The only constructor is private and sets
 * every field to false or null, so DEFAULT and any other instance made through it match in every
 * field. equals compares all nine fields, and hashCode passes the same nine fields, in the same
 * order, to p.b. The getters return fields directly, with no computation.
 */
package signin;

import com.google.android.gms.common.internal.p;

public final class SignInOptions implements com.google.android.gms.common.api.a.d_2 {
    public static final SignInOptions DEFAULT;
    private final boolean idTokenRequested;
    private final boolean offlineAccess;
    private final String serverClientId;
    private final boolean forceCodeForRefreshToken;
    private final boolean waitForAccessCode;
    private final String accountName;
    private final String hostedDomain;
    /**
     * Both Long fields are boxed and may be null, and their getters return them as they are, so a
     * caller that unboxes one of them gets a NullPointerException when it is null.
     */
    private final Long tokenValidity;
    private final Long sessionExpiry;

    static {
        // DEFAULT is what SignInClientBuilder substitutes for a null options object, so changing
        // it changes what every client built without options receives.
        DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null);
    }

    // The arguments are not stored; every field takes its default value.
    private SignInOptions(boolean idTokenRequested, boolean offlineAccess, String serverClientId, boolean forceCodeForRefreshToken, String accountName, String hostedDomain, boolean waitForAccessCode, Long sessionExpiry, Long tokenValidity) {
        // The parameter list puts waitForAccessCode seventh and sessionExpiry before
        // tokenValidity, unlike the field declarations, so in the DEFAULT call the fifth and sixth
        // arguments line up with accountName and hostedDomain.
        this.idTokenRequested = false;
        this.offlineAccess = false;
        this.serverClientId = null;
        this.forceCodeForRefreshToken = false;
        this.waitForAccessCode = false;
        this.accountName = null;
        this.hostedDomain = null;
        this.sessionExpiry = null;
        this.tokenValidity = null;
    }

    public final Long getSessionExpiry() {
        return this.sessionExpiry;
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final String getHostedDomain() {
        return this.hostedDomain;
    }

    public final Long getTokenValidity() {
        return this.tokenValidity;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        SignInOptions signInOptions = (SignInOptions) obj;
        // The four booleans are compared with ==, and the five reference-typed fields, three
        // Strings and two Longs, go through p.a instead.
        return this.idTokenRequested == signInOptions.idTokenRequested && this.offlineAccess == signInOptions.offlineAccess && p.a(this.serverClientId, signInOptions.serverClientId) && this.forceCodeForRefreshToken == signInOptions.forceCodeForRefreshToken && this.waitForAccessCode == signInOptions.waitForAccessCode && p.a(this.accountName, signInOptions.accountName) && p.a(this.hostedDomain, signInOptions.hostedDomain) && p.a(this.sessionExpiry, signInOptions.sessionExpiry) && p.a(this.tokenValidity, signInOptions.tokenValidity);
    }

    public final String getServerClientId() {
        return this.serverClientId;
    }

    public final boolean isForceCodeForRefreshToken() {
        return this.forceCodeForRefreshToken;
    }

    public final boolean isOfflineAccess() {
        return this.offlineAccess;
    }

    @Override
    public final int hashCode() {
        // Takes the same nine fields, in the same order that equals checks them, so equal
        // instances always hand identical inputs to p.b.
        return p.b(this.idTokenRequested, this.offlineAccess, this.serverClientId, this.forceCodeForRefreshToken, this.waitForAccessCode, this.accountName, this.hostedDomain, this.sessionExpiry, this.tokenValidity);
    }

    public final boolean isIdTokenRequested() {
        return this.idTokenRequested;
    }

    public final boolean isWaitForAccessCode() {
        return this.waitForAccessCode;
    }
}
