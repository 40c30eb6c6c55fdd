/*
 * Reuses LoginFragment's form, but instead of logging in itself it passes the entered email and
 * password as JSON to a LoginListener. newInstance turns flags from the given JSON into arguments
 * and prefills the last username from LoginSession. The button stays in its loading state until
 * the caller invokes hideProgress.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.listings.LoginSession;
import com.aldevex.util.ViewUtils2;

public class OnBoardingLoginFragment extends LoginFragment {
	public static interface LoginListener {
		public void onLogin(JsonElement json);
	}
	
	private LoginListener listener2;
	
	public static OnBoardingLoginFragment newInstance(JsonElement json) {
		OnBoardingLoginFragment fragment = new OnBoardingLoginFragment();

		Bundle args = new Bundle();
		args.putBoolean("extra_showTitle", true);
		
		if (json instanceof JsonObject) {
			JsonObject obj = (JsonObject) json;
			
			// An absent key gives false; when the JSON is not an object, only extra_showTitle is
			// set.
			args.putBoolean("extra_hideForgotPassword", (obj.has("hide-forgot-password") && obj.get("hide-forgot-password").getAsBoolean()));
			args.putBoolean("extra_showErrorMessage", (obj.has("display-login-error") && obj.get("display-login-error").getAsBoolean()));
			
			String lastUsername = LoginSession.getUsername();
			args.putString("username", lastUsername);
		}

		fragment.setArguments(args);
		return fragment;
	}
	
	
	@Override
	protected void startLogin(CharSequence email, CharSequence password) {
		ViewUtils2.hideKeyboard(getView());
		getLoginButton().setLoadingState(true, getString(StringIds.loggingIn));

		// Without a listener the button still enters its loading state.
		if (listener2 != null) {
			JsonObject json = new JsonObject();
			json.add("email", new JsonPrimitive(email.toString()));
			// The password is left out of the JSON when the brand config flag
			// mraPasswordNotRequired is true.
			boolean passwordRequired = !BrandConfig.getInstance().getBoolean("mraPasswordNotRequired");
			if (passwordRequired) {
				json.add("password", new JsonPrimitive(password.toString()));
			}
			listener2.onLogin(json);
		}
	}
	
	public void setListener(LoginListener listener) {
		this.listener2 = listener;
	}
	
	public void showError(String message) {
		showAlertDialog(getString(StringIds.errorTitle), message, false);	
	}
	
	public void hideProgress() {
		getLoginButton().setLoadingState(false, getString(StringIds.logIn));
	}
	
}
