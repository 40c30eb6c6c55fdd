/*
 * Adds a factory that stores a showTitle argument, and hideContent, which hides the keyboard from
 * the inherited search field.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.aldevex.util.ViewUtils;

public class OnBoardingSelectMlsFragment extends SelectMlsFragment {
	
	public static OnBoardingSelectMlsFragment newInstance(boolean showTitle) {
		Bundle args = new Bundle();
		args.putBoolean("showTitle", showTitle);
		
		OnBoardingSelectMlsFragment fragment = new OnBoardingSelectMlsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void hideContent() {
		ViewUtils.toggleKeyboardDelayed(getActivity(), searchField, false, 0);
	}
}
