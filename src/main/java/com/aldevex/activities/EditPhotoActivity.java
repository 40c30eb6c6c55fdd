/*
 * Shows EditPhotoFragment for one photo taken from the intent: an existing MraPhoto if one is
 * given, otherwise a file URI, each paired with optional PhotoOptions. When neither is present,
 * the edit-photo error is shown and no fragment is added. Back presses reach the fragment first.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.fragments.EditPhotoFragment;

public class EditPhotoActivity extends BaseActivity
{
	/**
	 * The photo editing fragment.
	 */
	private EditPhotoFragment photoFragment;

	@Override
	public void onBackPressed()
	{
		if(photoFragment == null || !photoFragment.onBackPressed())
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		darkenStatusBar(ContextCompat.getColor(this, ColorRes.editPhotosStatusBar));
		setContentView(LayoutIds2.activity_edit_photo);
		
		if(savedInstanceState == null)
		{
			// See if any options or photos were passed in
			Intent intent = getIntent();
			
			PhotoOptions photoOptions = intent.getParcelableExtra("editPhotoOptionsConstant");
			MraPhoto mraPhoto = intent.getParcelableExtra("editPhotoFileConstant");
			Uri photoUri = intent.getParcelableExtra("editPhotoFileUriConstant");

			// mraPhoto takes precedence when both extras are present.
			if (mraPhoto != null)
			{
				photoFragment = EditPhotoFragment.newInstanceForPhoto(mraPhoto, photoOptions);
			}
			else if (photoUri != null)
	        {
				// Create the editing fragment
				photoFragment = EditPhotoFragment.newInstanceFromUri(photoUri, photoOptions);
			}
			else
			{
				showError(getString(StringIds.editPhotoError), true);
			}

			if (photoFragment != null)
			{
				// Now, load the fragment
				FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
				// Added without a tag, so after recreation the fragment is found by its container
				// id instead.
				fragTrans.add(ViewIds.fragmentContainer, photoFragment);
				fragTrans.commit();
			}
			else
			{
				showError(getString(StringIds.editPhotoError), true);
			}
		}
		else
		{
			photoFragment = (EditPhotoFragment) getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		}
		
		// Setup the toolbar
		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null)
		{
			// Falls back to the generic edit-photo title when no fragment was created.
			int titleResId = (photoFragment != null) ? photoFragment.getTitleResId() : StringIds.editPhotoTitle;
			getSupportActionBar().setTitle(titleResId);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// Up finishes directly without consulting the fragment, unlike Back.
			finish();
		}
		
		return true;
	}
}
