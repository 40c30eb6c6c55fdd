/*
 * Hosts EditListingPhotosFragment and adds photos to it. When the fragment reports a source (1 for
 * camera, 2 for picker), the activity checks permissions and then starts the camera or the content
 * picker with request code 4. The picked or captured path, held in photoUri, is passed to
 * EditPhotoActivity under request code 5. When that returns OK, the fragment reloads its photo
 * options after 100 ms. photoUri is the state shared across these steps and is saved with the
 * instance state, so a pending capture survives recreation of the activity.
 */
package com.aldevex.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ResourceIdsSetOne;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.branding.ImageHelper;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.EditListingPhotosFragment;
import com.aldevex.util.PermissionHelper;

import logging.core.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditListingPhotosActivity extends BaseActivity implements EditListingPhotosFragment.PhotoActionListener
{
	/**
	 * The menu being used.
	 */
	private Menu optionsMenu;
	
	/**
	 * The photos fragment.
	 */
	private EditListingPhotosFragment photosFragment;
	
	/**
	 * The URI for photos.
	 */
	private Uri photoUri;

	/**
	 * Method to create an image file to save a camera picture to.
	 * @return The image file, or null if the cached photo directory could not be freshly created.
	 * @throws IOException Thrown if the file can not be created.
	 */
	private File createImageFile() throws IOException {
		// Empties a hidden folder under the public Pictures directory and then recreates it, so
		// only the newest capture file is kept there.
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File cachedPhoto = new File(storageDir + "/.homespotter/");
		
		// Delete any existing stuff in the cached photo directory
		deleteFileTree(cachedPhoto);
		
		// The prefix is built from the current local time in yyyyMMdd_HHmmss form; createTempFile
		// adds a unique part and the .jpg suffix.
		String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_";
		
		// Returns null if the folder still exists after the delete, for instance because a child
		// could not be removed, or if mkdirs fails.
		if(!cachedPhoto.exists())
		{
			// Make sure the cached photo directory is created
			if(cachedPhoto.mkdirs())
			{
				return File.createTempFile(timeStamp, ".jpg", cachedPhoto);
			}
		}
		
		return null;
	}
	
	/**
	 * Method to try and recursively delete a directory and the files therein.
	 * 
	 * @param directory The directory to delete.
	 */
	private void deleteFileTree(File directory)
	{
		// Children are deleted first because File.delete fails on a non-empty directory; failures
		// are silent and only successes are logged.
		if(directory.isDirectory())
		{
			if (directory.listFiles() != null) {
				for (File child : directory.listFiles()) {
					deleteFileTree(child);
				}
			}
		}
		
		if(directory.delete())
		{
			Logger.debug("Successfully deleted the temporary image file " + directory.getPath());
		}
	}
	
	/**
	 * Method to launch the camera or the image picker to get a photo.
	 * 
	 */
	private void launchPhotoIntent(int source)
	{
		Intent imageIntent = new Intent();
		
		if(source == 1)
		{
			imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			// Without an app that handles image capture, the method returns before starting
			// anything.
			if (imageIntent.resolveActivity(getPackageManager()) != null)
			{
				// Create the File where the photo should go
			    File photoFile = null;
			    try
			    {
			        photoFile = createImageFile();
			    }
			    catch (IOException ex) {
			        // Error occurred while creating the File
			    	ex.printStackTrace();
			    }
			    
			    // Continue only if the File was successfully created
			    if (photoFile != null)
			    {
			    	// photoUri keeps the plain file path for onActivityResult, while the
			    	// FileProvider content URI built next is what the camera is told to write to.
			    	photoUri = Uri.parse(photoFile.getAbsolutePath());
				    
				    Uri photoURI = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider",photoFile);

				    imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				    // Below Lollipop the write grant is attached explicitly through ClipData and
				    // FLAG_GRANT_WRITE_URI_PERMISSION so the camera app may write to the content
				    // URI.
				    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				    {
					    ClipData clip = ClipData.newUri(getContentResolver(), "Photo", photoURI);
						imageIntent.setClipData(clip);
						imageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    }
			    }
			}
			else
			{
				return;
			}
		}
		else if(source == 2)
		{
			imageIntent.setType("image/*");
			imageIntent.setAction(Intent.ACTION_GET_CONTENT);
			imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
		}	
		
		// Both sources share request code 4, which onActivityResult turns into an
		// EditPhotoActivity launch.
		startActivityForResult(imageIntent, 4);
	}
	
	@Override
	public void onEditModeChanged(boolean editMode)
	{
		// The menu is set only in onCreateOptionsMenu, so calls before inflation are ignored.
		if (optionsMenu != null)
		{
			optionsMenu.findItem(ViewIds.menuItemDone).setVisible(editMode);
		}
	}

	@Override
	public void onSourceSelected(int source)
	{
		// Source values: 1 = camera, 2 = picked image
		
		try
		{
			// The camera path asks for CAMERA plus WRITE_EXTERNAL_STORAGE; the picker asks only
			// for storage. When a permission is missing, source is handed to the rationale request
			// and launching waits for onRequestPermissionsResult.
			if(source == 1)
			{
				PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
			}
			else
			{
				PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		catch (PermissionDeniedException pde)
		{
			PermissionHelper.requestPermissionsWithRationale(this, getString(StringIds.photoPermissionRationale),
					source, pde.getNeededPermissions());
			return;
		}
		
		launchPhotoIntent(source);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(resultCode == RESULT_OK)
    	{
	    	switch(requestCode)
	    	{
	    		case 4:
	    		{
	    			// A picker result carries a URI that ImageHelper turns into a path. When data
	    			// has no URI, the photoUri set in launchPhotoIntent is used as is.
	    			if(data != null && data.getData() != null)
	    			{
	    				photoUri = Uri.parse(ImageHelper.getImagePath(this, data.getData()));
	    			}
	    			
	    			Intent editPhotoIntent = new Intent(this, EditPhotoActivity.class);
	    			editPhotoIntent.putExtra("editPhotoFileUriConstant", photoUri);
	    			editPhotoIntent.putExtra("editPhotoOptionsConstant", photosFragment.getPhotoOptions());
	    			startActivityForResult(editPhotoIntent, 5);
	    			
	    			// Cleared once handed off, so a later capture or saved state does not reuse
	    			// this path.
	    			photoUri = null;
	    		} break;
	    		
	    		case 1:
	    		{
	    			photosFragment.loadPhotoOptions();
	    		} break;
	    		
	    		case 5:
	    		{
	    			photosFragment.setStatusText("Getting latest photo data from server...", true);
	    			
	    			// Schedule a task to wait a bit before getting the latest photo options
	    			new Handler().postDelayed(new Runnable()
	    			{
	    				@Override
	    				public void run()
	    				{
	    					photosFragment.loadPhotoOptions();
	    				}
	    			}, 100l);
	    		} break;
	    	}
    	}
    	else if(requestCode == 1 && resultCode == RESULT_CANCELED)
    	{
	        // A cancelled request 1 opens AgentLoginActivity; CLEAR_TOP removes activities above
	        // an existing instance of it.
	        Intent loginIntent = new Intent(this, AgentLoginActivity.class);
	        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(loginIntent);
    	}
    	else if (requestCode == 5 && resultCode == -999999999)
		{
			// EditPhotoActivity returning this exact result code closes this activity as well.
			finish();
		}
    }
	
	@Override
	public void onBackPressed()
	{
		// The fragment gets first chance at Back, and a true return consumes the press.
		if(photosFragment == null || !photosFragment.onBackPressed())
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		darkenStatusBar(ContextCompat.getColor(this, ColorRes.editPhotosStatusBar));
		setContentView(LayoutIds2.activity_edit_listing_photos);
		
		// On first creation the fragment is built from the editPhotoUrlConstant extra and added
		// under its TAG. After recreation the fragment manager has restored it, so it is looked up
		// by that TAG, and photoUri comes back from the saved state.
		if (savedInstanceState == null)
		{
			// Create the fragment to load and edit the photos from
			photosFragment = EditListingPhotosFragment.newInstance(getIntent().getStringExtra("editPhotoUrlConstant"));
			
			// Now, load the fragment
			FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
			fragTrans.add(ViewIds.fragmentContainer, photosFragment, EditListingPhotosFragment.TAG);
			fragTrans.commit();
		}
		else
		{
			photosFragment = (EditListingPhotosFragment)getSupportFragmentManager().findFragmentByTag(EditListingPhotosFragment.TAG);
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		
		// Setup the toolbar
		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null)
		{
			// Relies on photosFragment being non-null, which after recreation depends on the tag
			// lookup above.
			getSupportActionBar().setTitle(photosFragment.getTitleResId());
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads, so a camera path set before the activity
		// was destroyed is still present when the result arrives.
		outState.putParcelable("photoUri", photoUri);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(ResourceIdsSetOne.edit_listing_photos, menu);
		optionsMenu = menu;
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			finish();
		}
		else if(itemId == ViewIds.menuItemDone)
		{
			onBackPressed();
		}
		
		// Returns true for every item, including those not handled here.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any denied permission stops here. When all permissions are granted, requestCode, which
		// came from the source handed over in onSourceSelected, picks the camera or the picker.
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}
		}

		launchPhotoIntent(requestCode);
	}
}
