/*
 * Lets the user crop a photo whose file path arrives in the fragment arguments, then uploads the
 * cropped image as the profile photo. The save button starts PhotoUploadTask, which compresses and
 * uploads the bitmap off the main thread, stores the returned photo URL and reports progress to
 * the crop view. On success the task notifies listeners, hands the bitmap to any open edit-profile
 * screen, refreshes any open profile screen and closes the dialog. setBusy is shared by the view
 * setup and the task and hides or shows the controls while an upload runs.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.branding.ImageHelper;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.DistanceCallback;
import com.aldevex.mappers.EditProfileResultMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.CropImageView;
import com.aldevex.widgets.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CropImageFragment extends BaseDialogFragment {

    public static final String TAG = CropImageFragment.class.getSimpleName();

    CropImageView cropView;
    FloatingActionButton cancelButton;
    FloatingActionButton saveButton;
    /**
     * Holds the most recent upload task. Because the instance is retained, this field outlives
     * view recreation, so cancel and destroy can still reach a running upload.
     */
    PhotoUploadTask photoTask;



    /**
     * Only the file path goes into the arguments, and the bitmap is decoded later in
     * createContentView. setRetainInstance(true) keeps this object, with its photoTask, alive
     * across configuration changes.
     */
    public static CropImageFragment newInstance(File photoBitmapFile) {
        CropImageFragment fragment = new CropImageFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString("photoBitmapFile", photoBitmapFile.getPath());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return StringIds.cropImage;
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    @Override
    protected View createContentView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflator.inflate(LayoutIds2.cropImageDialog, container, false);

        // Without arguments the view is returned bare: no image, no button listeners and no busy
        // state.
        if (contentView != null && getArguments() != null) {

            Bitmap photoBitmap = null;
            if (getArguments() != null) {
                String photoFile = getArguments().getString("photoBitmapFile");
                if (photoFile != null) {
                    // If decoding fails, photoBitmap stays null and the crop view is left without
                    // an image. The save button is still wired.
                    photoBitmap = ImageHelper.decodeImage(photoFile);
                }
            }

            cropView = (CropImageView) contentView.findViewById(ViewIds.cropImageView);
            if (cropView != null && photoBitmap != null) {
                cropView.setImageBitmap(photoBitmap);
            }

            cancelButton = (FloatingActionButton) contentView.findViewById(ViewIds.cancelButton);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
            }

            saveButton = (FloatingActionButton) contentView.findViewById(ViewIds.saveButton);
            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap creates a new task, because an AsyncTask can run only once. The
                        // cropped bitmap goes in as the only parameter, read by doInBackground as
                        // params[0].
                        photoTask = new PhotoUploadTask();
                        photoTask.execute(cropView.getCroppedBitmap());
                        Toast.makeText(getActivity(), "Saving photo...", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // When the view is rebuilt for a retained instance, photoTask may still be set. The
            // boolean from TaskUtils.cancelTask, called with false, decides whether the controls
            // start hidden with progress shown.
            boolean wasRunning = TaskUtils.cancelTask(photoTask, false);
            setBusy(wasRunning);

        }

        return contentView;
    }

    /**
     * Progress on the crop view and the visibility of both buttons all follow the one flag, so a
     * running upload cannot be saved again or cancelled through the button.
     */
    void setBusy(boolean isBusy) {
        if (cropView != null) {
            cropView.setProgressEnabled(isBusy);
        }
        if (saveButton != null) {
            if (isBusy) {
                saveButton.hide();
            } else {
                saveButton.show();
            }
        }
        if (cancelButton != null) {
            if (isBusy) {
                cancelButton.hide();
            } else {
                cancelButton.show();
            }
        }
    }

    /**
     * Runs from doInBackground, so it is called off the main thread. The cached image for this URL
     * is dropped first, so the new photo is loaded again even if the server returns the same URL.
     * apply() writes the preference asynchronously.
     */
    void saveProfilePhotoUrl(String photoUrl) {
        WebImage.removeImageCache(getActivity(), photoUrl);
        SharedPreferences.Editor sharedPrefs = BaseApplication.getSharedPreferences().edit();
        sharedPrefs.putString("agentPhoto", photoUrl);
        sharedPrefs.apply();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog also stops any upload still in progress.
        TaskUtils.cancelTask(photoTask, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the upload when the fragment itself goes away, including the case where the dialog
        // was closed some other way.
        TaskUtils.cancelTask(photoTask, true);
    }

    /**
     * Takes a Bitmap, reports progress as Double fractions and returns an Exception. A null result
     * means success, and any non-null result is shown to the user by onPostExecute.
     */
    public class PhotoUploadTask extends AsyncTask<Bitmap, Double, Exception> {

        Bitmap pendingBitmap;

        @Override
        public void onPreExecute() {
            setBusy(true);
        }

        @Override
        protected Exception doInBackground(Bitmap... params) {
            try {

                String urlBase = BaseApplication.getBaseUrl() + "/listingsapp/update_profile_photo/";
                String url = urlBase + BrandConfig.getInstance().getString("mraCustomerShortCode");

                // Kept in a field so onPostExecute can pass the same bitmap to the edit-profile
                // screen after a successful upload.
                pendingBitmap = params[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the bytes
                // produced.
                pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                EditProfileData data = BaseHttpService.create().uploadFile(url,
                                                                           "agent_photo",
                                                                           stream.toByteArray(),
                                                                           new EditProfileResultMapper(),
                                                                           new DistanceCallback() {
                                                                               @Override
                                                                               public void onProgress(double fraction) {
                                                                                   // Called on the background thread. publishProgress
                                                                                   // moves each fraction to onProgressUpdate on the
                                                                                   // main thread.
                                                                                   publishProgress(fraction);
                                                                               }
                                                                           });

                // Success needs all three: a non-null response, wasSuccessful(), and a non-null
                // photo URL. A successful response without a URL falls through to the generic
                // error below.
                if (data != null && data.wasSuccessful()) {
                    String photoUrl = data.getPhotoUrl();
                    if (photoUrl != null) {
                        saveProfilePhotoUrl(photoUrl);
                        return null;
                    }
                }
            } catch (AldeVexException | IOException ex) {
                ex.printStackTrace();
                // Transport and app exceptions are returned rather than thrown, so their message
                // reaches showErrorMessage.
                return ex;
            }

            // Reached when the response is null, reports failure, or lacks a photo URL.
            return new AldeVexException("There was a problem while attempting to update this photo to your profile. Please try again.");
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            if (cropView != null) {
                // Converts the fraction to a percentage. For example, 0.42 becomes 42.0.
                cropView.setProgress(values[0] * 100.0);
            }
        }

        @Override
        public void onPostExecute(Exception error) {
            if (error == null) {
                if (cropView != null) {
                    cropView.setProgressComplete(true);
                }
                // Posted before the dialog is dismissed, so other components learn of the new
                // photo even if no profile screens are open.
                EventBusHelper.postEvent(new AgentEvent(null, AgentEvent.Type.BRANDED));

                // Pass the new photo to the edit fragment if it is open.
                EditProfileFragment editProfileFragment = (EditProfileFragment) FragmentTransactions.findFragmentByTag(getFragmentManager(), EditProfileFragment.TAG);
                if (editProfileFragment != null) {
                    if (pendingBitmap != null) {
                        editProfileFragment.setPendingBitmap(pendingBitmap);
                    }
                }

                // Refresh the profile fragment if it is open.
                AgentProfileFragment profileFragment = (AgentProfileFragment) FragmentTransactions.findFragmentByTag(getFragmentManager(), AgentProfileFragment.TAG);
                if (profileFragment != null) {
                    profileFragment.populateAgentInfo();
                }

                // Only the success path closes the dialog.
                dismissDialog();
            } else {
                // Failure brings the buttons back so the user can retry or cancel, and keeps the
                // cropped image on screen.
                setBusy(false);
                showErrorMessage(error.getMessage(), false);
            }
        }
    }
}
