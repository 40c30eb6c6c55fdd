/*
 * Shows a choice of login methods and reports the choice to a single listener as "mls", "email" or
 * "sms", with null for dismiss or back. The fragment does nothing else with the choice, so taps
 * are ignored until setListener has been called.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;

public class OnBoardingChooseAuthFragment extends BaseDialogFragment {
	public static final String TAG = OnBoardingChooseAuthFragment.class.getSimpleName();
	
	/**
	 * Implementations receive null when the user backs out or dismisses, and must handle that
	 * case.
	 */
	public static interface AuthListener {
		public void onAuthMethodSelected(String type);
	}

	@Override
	public int getTitleResId() {
		return 0;
	}
	
	private AuthListener listener;
	
	public static OnBoardingChooseAuthFragment newInstance() {
		OnBoardingChooseAuthFragment fragment = new OnBoardingChooseAuthFragment();
		
		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		return fragment;
	}
	
	private void notifyListener(String type) {
		if (listener != null) {
			listener.onAuthMethodSelected(type);
		}
	}
	
	public void setListener(AuthListener listener) {
		this.listener = listener;
	}
	
	@Override
	public String getScreenName() {
		return TAG;
	}

	@Override
	public boolean onBackPressed() {
		notifyListener(null);
		return true;
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(LayoutIds2.fragmentOnBoardingChooseAuth, container, false);
		if (view != null) {
			// Each button is optional; any button the layout lacks is skipped.
			View mlsButton = view.findViewById(ViewIds.mlsLoginButton);
			if (mlsButton != null) {
				mlsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						notifyListener("mls");
					}
				});
			}
			
			View emailButton = view.findViewById(ViewIds.emailLoginButton);
			if (emailButton != null) {
				emailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyListener("email");
					}
				});
			}
			
			View textButton = view.findViewById(ViewIds.smsLoginButton);
			if (textButton != null) {
				textButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyListener("sms");
					}
				});
			}
			
			View dismissButton = view.findViewById(ViewIds.dismissButton);
			if (dismissButton != null) {
				dismissButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyListener(null);
					}
				});
			}
		}
		return view;
	}

}
