/*
 * Keeps the MLS username, an encrypted password, an optional hashed security PIN, and the
 * fingerprint and last-login flags in the app's shared preferences, and picks which authentication
 * dialog to show. The key "mlsCredentialsEncryption" holds the secret that encrypts the password,
 * either the PIN hash or the fingerprint key hash, and getPassword reads it fresh on each decrypt.
 * The singleton instance caches the decrypted password, so the password can be read under one
 * encryption value and saved again under another. requestAuthentication is the entry point and
 * routes to the fingerprint, security PIN or full authentication dialog by the stored flags.
 */
package com.aldevex.login.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.fragments.FingerPrintAuthFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;
import com.aldevex.login.LoginListener;
import com.aldevex.login.config.SessionTimeouts;
import com.aldevex.util.prefs.SharedPreferencesKt;

import java.util.concurrent.TimeUnit;

/** A singleton store for the MLS login credentials kept in the shared preferences. */
public class MlsCredentialStore
{
	/**
	 * Created lazily by getInstance; clear() resets its cached password but keeps the object.
	 */
	private static MlsCredentialStore instance = null;
	/**
	 * Cache of the plain password; getPassword fills it only while it is null or empty, so a later
	 * change of encryption value does not affect it until clear() or setPassword runs.
	 */
	private String decryptedPassword;
	
	public static void setSecurityPinInactive(boolean val)
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putBoolean("mlsCredentialsSecurityPinInactive", val);
		SharedPreferencesKt.applySafely(editor);
	}
	
	public static void setSecurityPinFailures(int pinFailures)
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putInt("mlsCredentialsSecurityPinFailures", pinFailures);
		SharedPreferencesKt.applySafely(editor);
	}
	
	private static void setHasSavedFingerPrint(boolean val)
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putBoolean("mlsCredentialsHasSavedFingerPrint", val);
		SharedPreferencesKt.applySafely(editor);
	}
	
	/**
	 * Reuses a dialog already found by tag and only swaps its listener, so repeated calls do not
	 * open a second fingerprint dialog.
	 */
	static void showFingerPrintAuth(FragmentManager activity, LoginListener listener)
	{
		FingerPrintAuthFragment fingerPrintAuthFragment = (FingerPrintAuthFragment)FragmentTransactions.findFragmentByTag(activity, FingerPrintAuthFragment.TAG);
		
		if (fingerPrintAuthFragment == null)
		{
			FragmentTransactions.showDialog(activity, FingerPrintAuthFragment.newInstance(listener));
		}
		else
		{
			fingerPrintAuthFragment.setListener(listener); // Same listener
		}
	}
	
	/**
	 * Same find-or-show pattern as showFingerPrintAuth, for the full MLS authentication dialog.
	 */
	static void showMlsAuthentication(FragmentManager activity, LoginListener listener)
	{
		MlsAuthenticationFragment mlsAuthenticationFragment = (MlsAuthenticationFragment)FragmentTransactions.findFragmentByTag(activity, MlsAuthenticationFragment.TAG);
		
		if (mlsAuthenticationFragment == null)
		{
			FragmentTransactions.showDialog(activity, MlsAuthenticationFragment.newInstance(listener));
		}
		else
		{
			mlsAuthenticationFragment.setListener(listener); // Same listener
		}
	}
	
	/**
	 * Checks in order: a saved fingerprint wins; otherwise a stored PIN flagged inactive leads to
	 * the PIN dialog, possibly through a one-time chooser; anything else falls back to full MLS
	 * authentication.
	 */
	public static void requestAuthentication(Context context, final FragmentManager activity, final LoginListener listener)
	{
		if (hasSavedFingerPrint())
		{
			showFingerPrintAuth(activity, listener);
		}
		else if (hasSecurityPin() && isSecurityPinInactive())
		{
			// The chooser appears only on API 23 or newer with an enrolled fingerprint, and only
			// until one of its buttons marks it as shown.
			if ( (Build.VERSION.SDK_INT >= 23) && FingerprintHelper.isFingerprintEnrolled() && !hasChooserBeenShown() )
			{
				// Let the user choose between finger print and security PIN
				(new AlertDialog.Builder(context))
				.setTitle(StringIds.fingerprint_chooser_title)
				.setMessage(StringIds.fingerprint_chooser_message)
				.setPositiveButton(StringIds.fingerprint_chooser_use_fingerprint, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						setChooserBeenShown(true);
						getInstance().getPassword();	// Caches the password decrypted with the current key before it changes
						enableFingerPrint();
						persistCachedPassword();		// Ties the saved password to the finger print encryption immediately
						showFingerPrintAuth(activity, listener);
					}
				})
				.setNegativeButton(StringIds.fingerprint_chooser_use_pin, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						setChooserBeenShown(true);
						showSecurityPin(activity, listener);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling leaves the chooser flag unset, so the chooser appears again
						// on the next request, and the listener is told the login started without
						// any dialog being shown.
						listener.onLoginStarted();
					}
				})
				.show();
			}
			else
			{
				showSecurityPin(activity, listener);
			}
		}
		else
		{
			showMlsAuthentication(activity, listener);
		}
	}

	/**
	 * Find-or-show pattern for the security PIN dialog, as in showFingerPrintAuth.
	 */
	static void showSecurityPin(FragmentManager activity, LoginListener listener)
	{
		MlsSecurityPinFragment mlsSecurityPinFragment = (MlsSecurityPinFragment)FragmentTransactions.findFragmentByTag(activity, MlsSecurityPinFragment.TAG);
		
		if (mlsSecurityPinFragment == null)
		{
			FragmentTransactions.showDialog(activity, MlsSecurityPinFragment.newInstance(listener));
		}
		else
		{
			mlsSecurityPinFragment.setListener(listener); // Same listener
		}
	}
	
	public static void clearFingerPrint()
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.remove("mlsCredentialsHasSavedFingerPrint");
		SharedPreferencesKt.applySafely(editor);
	}
	
	public static void clearPassword()
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		// The encryption value is removed together with the password, so the two keys stay in
		// step.
		editor.remove("mlsCredentialsPassword");
		editor.remove("mlsCredentialsEncryption");
		SharedPreferencesKt.applySafely(editor);
	}

	public static void clearSecurityPin()
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.remove("mlsCredentialsSecurityPin");
		editor.remove("mlsCredentialsEncryption");	// Supports security PIN encryption
		editor.remove("mlsCredentialsSecurityPinInactive");
		SharedPreferencesKt.applySafely(editor);
	}
	
	public static boolean isLastLoginOlderThanDefault(long timeAgo) {
		TimeUnit tu = SessionTimeouts.TIME_UNIT;
		return isLastLoginOlderThan(timeAgo, tu);
	}
	
	/**
	 * Compares the stored login time with a cutoff of now minus timeAgo; for 30 MINUTES the cutoff
	 * is now minus 1,800,000 ms, so a login 20 minutes ago gives false and one exactly 30 minutes
	 * ago gives true.
	 */
	public static boolean isLastLoginOlderThan(long timeAgo, TimeUnit tu) {
		boolean isOlderThan = false;
		SharedPreferences prefs = BaseApplication.getSharedPreferences();
		long now = System.currentTimeMillis();
		// A missing last-login value defaults to exactly the cutoff, so the <= test below reports
		// it as older.
		long lastLogin = prefs.getLong("mlsCredentialsLastLogin", now - tu.toMillis(timeAgo));
		
		long diff = now - tu.toMillis(timeAgo);
		
		if (lastLogin <= diff) {
			isOlderThan = true;
		}
		return isOlderThan;
	}
	
	public static String getEncryption()
	{
		return BaseApplication.getSharedPreferences().getString("mlsCredentialsEncryption", "");
	}

	/**
	 * Lazily creates the single instance on the first call, without locking.
	 */
	public static MlsCredentialStore getInstance()
	{
		if (instance == null)
		{
			instance = new MlsCredentialStore();
		}
		
		return instance;
	}
	
	private static String getSecurityPin()
	{
		return BaseApplication.getSharedPreferences().getString("mlsCredentialsSecurityPin", "");
	}
	
	public static int getSecurityPinFailures()
	{
		return BaseApplication.getSharedPreferences().getInt("mlsCredentialsSecurityPinFailures", 0);
	}
	
	public static String getUsername()
	{
		return BaseApplication.getSharedPreferences().getString("mlsCredentialsUsername", "");
	}
	
	public static boolean hasChooserBeenShown()
	{
		return BaseApplication.getSharedPreferences().getBoolean("mlsCredentialsHasChooserBeenShown", false);
	}
	
	public static boolean hasSavedFingerPrint()
	{
		return BaseApplication.getSharedPreferences().getBoolean("mlsCredentialsHasSavedFingerPrint", false);
	}
	
	public static boolean hasSecurityPin()
	{
		// A PIN counts as set only when its stored hash is non-empty.
		return !TextUtils.isEmpty(getSecurityPin());
	}
	
	public static boolean isSecurityPinInactive()
	{
		return BaseApplication.getSharedPreferences().getBoolean("mlsCredentialsSecurityPinInactive", false);
	}
	
	public static boolean checkSecurityPin(String pin)
	{
		return (PasswordCrypto.verifyPassword(pin, getSecurityPin()));
	}
	
	/**
	 * Wipes every credential key and the in-memory cached password, so the next getPassword
	 * decrypts from the now-empty preferences.
	 */
	public static void clear()
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.remove("mlsCredentialsUsername");
		editor.remove("mlsCredentialsPassword");
		editor.remove("mlsCredentialsEncryption");
		editor.remove("mlsCredentialsHasSavedFingerPrint");
		editor.remove("mlsCredentialsSecurityPin");
		editor.remove("mlsCredentialsEncryption");
		editor.remove("mlsCredentialsSecurityPinInactive");
		editor.remove("mlsCredentialsLastLogin");
		editor.remove("mlsCredentialsHasChooserBeenShown");
		SharedPreferencesKt.applySafely(editor);
		
		if (instance != null)
		{
			instance.decryptedPassword = null;
		}
	}
	
	/**
	 * Encrypts the cached or freshly decrypted password again with the current encryption value;
	 * returns false, writing nothing, when no instance exists yet or the password is empty.
	 */
	public static boolean persistCachedPassword()
	{
		final String password = (instance != null) ? instance.getPassword() : null;
		
		if (!TextUtils.isEmpty(password))
		{
			savePassword(password, getEncryption());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Switches the encryption value to the fingerprint key hash and marks the PIN inactive, but
	 * does not rewrite the stored ciphertext; that is why the chooser caches the password first
	 * and calls persistCachedPassword afterwards.
	 */
	public static void enableFingerPrint()
	{
		setEncryption(FingerprintHelper.getKeyHash());
		setHasSavedFingerPrint(true);
		setSecurityPinInactive(false);
	}

	public static void updateLastLogin()
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putLong("mlsCredentialsLastLogin", System.currentTimeMillis());
		SharedPreferencesKt.applySafely(editor);
	}

	private static void savePassword(String password, String encryption)
	{
		// Writes only when an encryption value exists or the password is empty, so a non-empty
		// password is never stored under an empty encryption value; otherwise the call does
		// nothing.
		if (!TextUtils.isEmpty(encryption) || TextUtils.isEmpty(password)) // Don't allow blank encryption with a password
		{
			SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
			editor.putString("mlsCredentialsPassword", PasswordCrypto.encrypt(password, encryption));
			editor.putString("mlsCredentialsEncryption", encryption);
			SharedPreferencesKt.applySafely(editor);
		}
	}
	
	public static void setUsername(String username)
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putString("mlsCredentialsUsername", username);
		SharedPreferencesKt.applySafely(editor);
	}

	/**
	 * The PIN hash serves both as the stored PIN that checkSecurityPin verifies against and as the
	 * new encryption value for the password.
	 */
	public static void setSecurityPin(String pin)
	{
		String pinHash = PasswordCrypto.hashPassword(pin);
		setEncryption(pinHash);
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putString("mlsCredentialsSecurityPin", pinHash);
		SharedPreferencesKt.applySafely(editor);
	}
	
	public static void setEncryption(String encryption)
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putString("mlsCredentialsEncryption", encryption);
		SharedPreferencesKt.applySafely(editor);
	}
	
	public static void setChooserBeenShown(boolean hasBeenShown)
	{
		SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
		editor.putBoolean("mlsCredentialsHasChooserBeenShown", hasBeenShown);
		SharedPreferencesKt.applySafely(editor);
	}
	
	/**
	 * Decrypts the stored ciphertext with the current encryption value only when the cache is
	 * empty, then returns the cached value on later calls.
	 */
	public String getPassword()
	{
		if (TextUtils.isEmpty(decryptedPassword))
		{
			decryptedPassword = PasswordCrypto.decrypt(BaseApplication.getSharedPreferences().getString("mlsCredentialsPassword", ""), getEncryption());
		}

		return decryptedPassword;
	}
	
	/**
	 * Sets only the in-memory cache; nothing reaches the preferences until persistCachedPassword
	 * runs.
	 */
	public void setPassword(String password)
	{
		this.decryptedPassword = password;
	}
}
