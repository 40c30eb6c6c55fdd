/*
 * Shows a fixed MLS information layout whose close control leaves the screen in a way that depends
 * on how it is displayed. In alert-dialog mode the close control removes the fragment by its TAG,
 * and otherwise it performs a back press on the fragment manager.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;

public class MlsChangeInfoFragment extends BaseDialogFragment
{
	public static final String TAG = MlsChangeInfoFragment.class.getSimpleName();

	@Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View rootView = inflater.inflate(LayoutIds2.mlsChangeInfo, container, false);

    	if(rootView != null)
    	{
    		View closeView = rootView.findViewById(ViewIds.close);

    		if(closeView != null)
    		{
    			closeView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if(isAlertDialog())
						{
							// Removal by tag works only if the fragment was added under this TAG.
							FragmentTransactions.removeFragmentByTag(getFragmentManager(), TAG);
						}
						else
						{
							FragmentTransactions.handleBackPress(getFragmentManager());
						}
					}
				});
    		}
    	}
			    			
    	return rootView;
	}

	@Override
	public int getTitleResId()
	{
		return StringIds.mlsChangeInfoTitle;
	}
	
	@Override
	public String getScreenName()
	{
		return TAG;
	}

	public int getViewResId()
	{
		return -9999;
	}
}
