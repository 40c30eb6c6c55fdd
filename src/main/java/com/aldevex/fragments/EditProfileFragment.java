/*
 * Lets the user edit their profile: name, office name, phone number, email and photo. The form
 * starts from values saved in shared preferences, and changes are sent to the server by a
 * background task. Photo changes start from the camera, the gallery or the current image, and each
 * path ends in startPhotoEdit, which opens a crop screen. Request codes link the steps: 0 is the
 * gallery result, 1 the camera result, 4 a retry after the camera permission and 5 a retry after
 * the storage permission. The field editPhotoRequested decides which action code 5 repeats. On
 * submit, the input is compared with the saved values, validated, posted, optionally saved back
 * locally, and then the dialog returns to the agent profile screen.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.TransitionIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.branding.ImageHelper;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.mappers.EditProfileResultMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.WebImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditProfileFragment extends BaseDialogFragment {

    /**
     * The class's simple name, which getScreenName also returns.
     */
    public static final String TAG = EditProfileFragment.class.getSimpleName();

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    /**
     * Sets an empty arguments bundle. The fragment takes no parameters, because every field it
     * shows is read from shared preferences in createContentView.
     */
    public static EditProfileFragment newInstance(){
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return StringIds.editProfile;
    }

    /**
     * Inflated in createContentView and null before that. getFieldText, validateInputs,
     * setPendingBitmap and the menu handler check it for null before use.
     */
    View rootView;
    /**
     * Read from the brand config flag, which defaults to true. It decides whether the office name
     * field is shown, compared in hasChanges, sent in the request and disabled while saving.
     */
    boolean officeNameEnabled;
    /**
     * The gallery pick and the photo edit both use request code 5 when storage permission is
     * missing. This flag records which one ran last, so that onRequestPermissionsResult repeats
     * the right action: startPhotoEdit sets it to true and chooseFromGallery sets it to false.
     */
    boolean editPhotoRequested;
    /**
     * Set by the WebImage download listener and used to decide whether "Edit Photo" appears in the
     * photo menu. It stays false when createContentView shows a pending bitmap, because no
     * listener is attached in that branch.
     */
    boolean hasAgentPhoto;

    /**
     * Returns "" when the root view is missing, the view id is not found or the view is not
     * VISIBLE. So when the office name field is hidden, its value reads as "". Plain TextViews are
     * read directly, and TextInputLayouts are read through their inner EditText.
     */
    String getFieldText(int layoutId){
        String rval = "";

        if(rootView != null){
            View view = rootView.findViewById(layoutId);
            if(view != null && view.getVisibility() == View.VISIBLE){
                if(view instanceof TextView){
                    rval = ((TextView) view).getText().toString();
                }else if(view instanceof TextInputLayout) {
                    EditText edittext = ((TextInputLayout) view).getEditText();
                    if (edittext != null) {
                        rval = edittext.getText().toString();
                    }
                }
            }
        }

        return rval;
    }

    /**
     * Compares each trimmed field with its saved preference, where a missing key counts as "". It
     * returns true at the first difference. For example, a saved first name "Ann" and a typed "Ann
     * " (trimmed by the caller to "Ann") is not a change. The office name is compared only when
     * editing it is enabled.
     */
    boolean hasChanges(String firstName, String lastName, String officeName, String phoneNumber, String emailAddress){
        SharedPreferences prefs = BaseApplication.getSharedPreferences();

        if(!prefs.getString("agentFirstName", "").equals(firstName)){
            return true;
        }

        if(!prefs.getString("agentLastName", "").equals(lastName)){
            return true;
        }

        String officeNameSaved = prefs.getString("agentOfficeName", "");
        if(officeNameEnabled && !officeNameSaved.equals(officeName)){
            return true;
        }

        if(!prefs.getString("agentPhoneNumber", "").equals(phoneNumber)){
            return true;
        }

        if(!prefs.getString("agentEmail", "").equals(emailAddress)){
            return true;
        }

        return false;
    }

    /**
     * Sends the event under the "agent branding" category, with the current agent's display name
     * as the third argument.
     */
    void trackEvent(String action){
        HsAnalytics.trackEvent("agent branding", action, AgentUtils.getCurrentAgentDisplayName());
    }

    /**
     * The file the camera writes to. It is saved in onSaveInstanceState and restored in
     * onActivityCreated, so the camera result can still find the file if the fragment is
     * recreated. onActivityResult sets it to null once it has been used.
     */
    File imageFile;
    /**
     * requirePermissions throws PermissionDeniedException when camera or storage permission is
     * missing. The catch block then requests the permissions with code 4, and a grant calls this
     * method again. The method returns without doing anything if no activity can handle image
     * capture.
     */
    void launchCamera(){
        try {
            PermissionHelper.requirePermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getContext().getPackageManager()) == null) return;

            // The current time in milliseconds makes the name unique for each capture, so an
            // earlier photo is not overwritten.
            imageFile = ImageHelper.getCacheFile("image" + new Date().getTime() + ".png");
            Context context = getContext();
            // The authority is the application's package name plus ".provider". FileProvider needs
            // this to match a provider declared for the app, or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imageFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // On Lollipop and older, the URI permission flags are not passed on from EXTRA_OUTPUT
            // by themselves. Attaching the URI as ClipData together with the read and write flags
            // lets the camera app write to the file.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                intent.setClipData(ClipData.newRawUri("", photoURI));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Request code 1 marks this as the camera result in onActivityResult.
            startActivityForResult(intent, 1);
        }catch(PermissionDeniedException ex){
            PermissionHelper.requestPermissionsWithRationale(this, null, 4, ex.getNeededPermissions());
        }
    }

    /**
     * Sets editPhotoRequested before the permission check, so that if permission is missing and
     * later granted under code 5, the edit is retried and the gallery is not opened. The bitmap is
     * written to a new timestamped cache PNG, and the crop screen gets that file, not the bitmap.
     */
    void startPhotoEdit(Bitmap bitmap){
        try{
            editPhotoRequested = true;
            PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            File tempfile = ImageHelper.getCacheFile("image" + new Date().getTime() + ".png");

            ImageHelper.saveBitmap(tempfile.getPath(), bitmap);

            CropImageFragment fragment = CropImageFragment.newInstance(tempfile);

            Pair<View, String> fabPair = null;
            Pair<View, String> imagePair = null;

            // Shared-element transitions are set up only on Lollipop and newer and only while
            // attached to an activity. They map the action button and the agent image to the names
            // "actionButton" and "agentImage". On older versions both pairs stay null when passed
            // to showFragment.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null){


                Transition transition = TransitionInflater.from(getActivity())
                        .inflateTransition(TransitionIds.sharedImage);

                fragment.setSharedElementEnterTransition(transition);
                fragment.setEnterTransition(new Fade());

                fragment.setSharedElementReturnTransition(transition);
                // The fade is set as this fragment's own exit transition, while the transitions
                // above belong to the crop fragment.
                setExitTransition(new Fade());

                View fab = rootView.findViewById(ViewIds.actionButton);
                View image = rootView.findViewById(ViewIds.agentImage);

                fabPair = Pair.create(fab, "actionButton");
                imagePair = Pair.create(image, "agentImage");
            }

            FragmentTransactions.showFragment(getFragmentManager(), fragment, fabPair, imagePair);

            trackEvent("edit photo");
        }catch(PermissionDeniedException ex){
            PermissionHelper.requestPermissionsWithRationale(this, null, 5, ex.getNeededPermissions());
        }
    }

    /**
     * Clears editPhotoRequested, so that if the storage request under code 5 is granted, this
     * gallery pick is repeated. It asks for local images only, through a chooser, and the result
     * comes back as request code 0.
     */
    void chooseFromGallery(){
        try {
            editPhotoRequested = false;
            PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
        }catch(PermissionDeniedException ex){
            PermissionHelper.requestPermissionsWithRationale(this, null, 5, ex.getNeededPermissions());
        }
    }

    /**
     * A bitmap to show in place of the agent photo. If isAlertDialog() is true and the view
     * exists, it is shown at once. Otherwise it is kept here and shown by createContentView. Both
     * paths set it back to null after showing it.
     */
    Bitmap pendingBitmap;
    public void setPendingBitmap(Bitmap bitmap){
        this.pendingBitmap = bitmap;
        if(isAlertDialog() && rootView != null && this.pendingBitmap != null){
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            String photoUrl = prefs.getString("agentPhoto", "");

            WebImage imageView = (WebImage) rootView.findViewById(ViewIds.agentImage);
            if(imageView != null){
                // The supplied bitmap is shown first, and then the WebImage is asked to download
                // the saved photo URL again.
                imageView.setImageBitmap(pendingBitmap);
                pendingBitmap = null;
                imageView.forceDownloadImage(photoUrl, true);
            }
        }
    }

    /**
     * Menu items are identified only by their title strings. The click handler compares
     * item.toString() with the same literals, so a title changed in one place must also be changed
     * in the other.
     */
    void showPhotoMenu(View view){
        PopupMenu menu = new PopupMenu(getActivity(), view);
        Menu menuItems = menu.getMenu();
        menuItems.clear();
        menuItems.add("Take Photo");
        menuItems.add("Choose Photo");

        // "Edit Photo" is offered only after the current photo has downloaded successfully.
        if(hasAgentPhoto){
            menuItems.add("Edit Photo");
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Editing reloads the image from the URL the WebImage last showed, using Picasso,
                // and passes the bitmap to startPhotoEdit. If the load fails, nothing happens.
                if("Edit Photo".equals(item.toString()) && rootView != null){
                    WebImage imageView = (WebImage) rootView.findViewById(ViewIds.agentImage);
                    if(imageView != null){
                        String rawUrl = imageView.getImageUrl();
                        Picasso.get().load(rawUrl).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                startPhotoEdit(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
                    }

                }else if("Take Photo".equals(item.toString())){
                    launchCamera();

                }else if("Choose Photo".equals(item.toString())){
                    chooseFromGallery();
                }

                return false;
            }
        });

        menu.show();
    }

    /**
     * Inflates the form, reads the office name flag, fills the photo and each text field from
     * shared preferences, and then attaches the photo menu and submit handlers.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutIds2.editProfileFragment, container, false);
        if(rootView != null){
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            officeNameEnabled = BrandConfig.getInstance().getBooleanOrDefault("mraEnableEditOfficeName", true);

            //Populate agent photo
            String photoUrl = prefs.getString("agentPhoto", "");
            WebImage imageView = (WebImage) rootView.findViewById(ViewIds.agentImage);
            if(imageView != null){

                // A pending bitmap takes priority over a normal download. No download listener is
                // set in this branch, so hasAgentPhoto keeps its previous value.
                if(pendingBitmap != null){
                    imageView.setImageBitmap(pendingBitmap);
                    pendingBitmap = null;
                    imageView.forceDownloadImage(photoUrl, true);
                }else{
                    // The listener records whether the saved photo URL loaded, and this decides
                    // whether the menu offers editing.
                    imageView.setDownloadListener(new WebImage.DownloadListener() {
                        @Override
                        public void onDownloadFinished(String s) {
                            hasAgentPhoto = true;
                        }

                        @Override
                        public void onError() {
                            hasAgentPhoto = false;
                        }
                    });

                    imageView.downloadImage(photoUrl);
                }
            }

            //populate first name
            TextInputLayout fullNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.firstNameLayout);
            if(fullNameLayout != null) {
                EditText fullNameText = fullNameLayout.getEditText();
                if(fullNameText != null){
                    fullNameText.setText(prefs.getString("agentFirstName", ""));
                }

            }

            //Populate last name
            TextInputLayout lastNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.lastNameLayout);
            if(lastNameLayout != null){
                EditText lastNameText = lastNameLayout.getEditText();
                if(lastNameText != null){
                    lastNameText.setText(prefs.getString("agentLastName", ""));
                }

            }

            //Populate office name
            TextInputLayout officeNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.officeNameLayout);
            if(officeNameLayout != null){

                // The field is made visible only when editing is enabled. Otherwise its visibility
                // is left as the layout defines it, and getFieldText returns "" for it unless it
                // is visible.
                if(officeNameEnabled){
                    officeNameLayout.setVisibility(View.VISIBLE);
                    EditText officeNameText = officeNameLayout.getEditText();
                    if(officeNameText != null) {
                        officeNameText.setText(prefs.getString("agentOfficeName", ""));
                    }
                }
            }

            //Populate phone number
            TextInputLayout phoneNumberLayout = (TextInputLayout) rootView.findViewById(ViewIds.phoneNumberLayout);
            if(phoneNumberLayout != null){
                EditText phoneNumberText = phoneNumberLayout.getEditText();
                if(phoneNumberText != null){
                    phoneNumberText.setText(prefs.getString("agentPhoneNumber", ""));
                }
            }

            //Populate email address
            TextInputLayout emailAddressLayout = (TextInputLayout) rootView.findViewById(ViewIds.emailAddressLayout);
            if(emailAddressLayout != null){
                EditText emailAddressText = emailAddressLayout.getEditText();
                if(emailAddressText != null){
                    emailAddressText.setText(prefs.getString("agentEmail", ""));
                }
            }

            View agentImageView = rootView.findViewById(ViewIds.agentPhotoContainer);
            if(agentImageView != null){
                agentImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The agent image inside the clicked container is used as the popup menu's
                        // anchor.
                        showPhotoMenu(v.findViewById(ViewIds.agentImage));
                    }
                });
            }

            View fabView = rootView.findViewById(ViewIds.actionButton);
            if(fabView != null){
                fabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each value is trimmed before it is compared and validated, so input made
                        // only of spaces counts as empty. If nothing has changed, a toast is shown
                        // and the dialog closes without a request or any validation.
                        String firstName = getFieldText(ViewIds.firstNameLayout).trim();
                        String lastName = getFieldText(ViewIds.lastNameLayout).trim();
                        String officeName = getFieldText(ViewIds.officeNameLayout).trim();
                        String phoneNumber = getFieldText(ViewIds.phoneNumberLayout).trim();
                        String emailAddress = getFieldText(ViewIds.emailAddressLayout).trim();

                        if(!hasChanges(firstName, lastName, officeName, phoneNumber, emailAddress)){
                            Toast.makeText(BaseApplication.getApp(), "No changes made", Toast.LENGTH_SHORT).show();
                            dismissDialog();
                            return;
                        }
                        if(validateInputs(firstName, lastName, phoneNumber, emailAddress)){
                            // The task is kept in a field so that onStop can cancel it. The
                            // execute arguments must stay in this order, because doInBackground
                            // reads them by position.
                            updateTask = new UpdateProfileTask();
                            updateTask.execute(firstName, lastName, officeName, phoneNumber, emailAddress);
                            trackEvent("submit edit my profile");
                        }
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * Checks every field instead of stopping at the first failure, so all the errors show at once.
     * A field that passes has its error turned off, which clears any message left from an earlier
     * attempt. The office name is never required. A field whose layout is missing is skipped and
     * counts as valid.
     */
    boolean validateInputs(String firstName, String lastName, String phoneNumber, String emailAddress){
        boolean valid = true;

        if(rootView != null){
            TextInputLayout fullNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.firstNameLayout);
            if(fullNameLayout != null){
                if(TextUtils.isEmpty(firstName)){
                    fullNameLayout.setError("Please enter a first name");
                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, fullNameLayout);
                    valid = false;
                }else{
                    fullNameLayout.setErrorEnabled(false);
                }
            }

            TextInputLayout lastNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.lastNameLayout);
            if(lastNameLayout != null){
                if(TextUtils.isEmpty(lastName)){
                    lastNameLayout.setError("Please enter a last name");
                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, lastNameLayout);
                    valid = false;
                }else{
                    lastNameLayout.setErrorEnabled(false);
                }
            }

            TextInputLayout phoneNumberLayout = (TextInputLayout) rootView.findViewById(ViewIds.phoneNumberLayout);
            if(phoneNumberLayout != null){
                if(TextUtils.isEmpty(phoneNumber)){
                    phoneNumberLayout.setError("Please enter a phone number");
                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, phoneNumberLayout);
                    valid = false;
                }else{
                    phoneNumberLayout.setErrorEnabled(false);
                }
            }


            TextInputLayout emailAddressLayout = (TextInputLayout) rootView.findViewById(ViewIds.emailAddressLayout);
            if(emailAddressLayout != null){
                if(TextUtils.isEmpty(emailAddress)){
                    emailAddressLayout.setError("Please enter an email address");
                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, emailAddressLayout);
                    valid = false;
                }else{
                    emailAddressLayout.setErrorEnabled(false);
                }
            }
        }

        return valid;
    }

    /**
     * Restores the camera output path saved in onSaveInstanceState, so that a result arriving
     * after the fragment is recreated can still be read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            String tempPath = savedInstanceState.getString("imageFilePath");
            if(tempPath != null){
                imageFile = new File(tempPath);
            }
        }
    }

    /**
     * Handles only successful gallery (0) and camera (1) results. A camera result is read from
     * imageFile, because the capture was written to EXTRA_OUTPUT. A gallery result comes from the
     * returned intent's data URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && (requestCode == 0 || requestCode == 1)){

            Uri selectedImage = null;

            if(requestCode == 1 && imageFile != null){
                selectedImage = Uri.fromFile(imageFile);
                // Cleared so that a later result cannot reuse an old capture file.
                imageFile = null;
            }else if(data != null){
                selectedImage = data.getData();
            }

            String imagePath = ImageHelper.getImagePath(getActivity(), selectedImage);
            if(imagePath == null){
                showErrorMessage("There was a problem loading the image. The image might not be supported or could be corrupt. " +
                        "Please try again. If the issue persists, attempt to use a different image.", false);
            }

            Bitmap bitmap = ImageHelper.decodeImage(imagePath);
            ImageHelper.clearCache();
            if(bitmap != null){

                // Both sides must be at least 100 pixels. For example, a 120x80 image is rejected
                // because its height is under 100, while a 100x100 image goes on to editing.
                if(bitmap.getWidth() < 100 || bitmap.getHeight() < 100){
                    showAlertDialog("Image Too Small", "The image that was selected is too small. " +
                            "Please make sure the image that is selected has a dimension of at least 100x100 and try again.", false);
                }else{
                    startPhotoEdit(bitmap);
                }
            }
        }
    }

    /**
     * Acts on the first granted result and then stops the loop. For example, if camera permission
     * is granted and storage is denied for code 4, launchCamera runs again, and its own permission
     * check requests storage once more. An empty grantResults array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(int result : grantResults){
            if(result == PackageManager.PERMISSION_GRANTED){

                // 4: camera request, 5: storage request
                if(requestCode == 4){
                    launchCamera();

                }else if(requestCode == 5){

                    // With code 5, the last storage action decides what is retried: either
                    // reloading the current photo for editing, or opening the gallery again.
                    if(editPhotoRequested){
                        WebImage imageView = (WebImage) rootView.findViewById(ViewIds.agentImage);
                        if(imageView != null){
                            String rawUrl = imageView.getImageUrl();
                            Picasso.get().load(rawUrl).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    startPhotoEdit(bitmap);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                        }

                    }else{
                        chooseFromGallery();
                    }
                }
                // act only once, even when several permissions were granted together
                break;
            }
        }
    }

    /**
     * Saves the pending camera file path under the key that onActivityCreated reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(imageFile != null){
            outState.putString("imageFilePath", imageFile.getPath());
        }
    }

    /**
     * The update task that is running, if there is one, and the one onStop passes to
     * TaskUtils.cancelTask.
     */
    UpdateProfileTask updateTask;

    /**
     * Hides the keyboard and cancels the update through TaskUtils when the fragment stops, so a
     * result is not delivered after the fragment has left the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        ViewUtils2.hideKeyboard(rootView);
        TaskUtils.cancelTask(updateTask, true);
    }

    /**
     * Runs on the task's background thread. apply() writes the change in the background. agentName
     * is the first and last name joined and trimmed, so a first name "Ann" with an empty last name
     * is stored as "Ann". The office name is written even when editing it is disabled.
     */
    void saveProfileLocally(EditProfileData profileData){
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("agentName", String.format("%s %s", profileData.getFirstName(), profileData.getLastName()).trim());
        editor.putString("agentFirstName", profileData.getFirstName());
        editor.putString("agentLastName", profileData.getLastName());
        editor.putString("agentOfficeName", profileData.getOfficeName());
        editor.putString("agentPhoneNumber", profileData.getPhoneNumber());
        editor.putString("agentEmail", profileData.getEmailAddress());

        editor.apply();
    }

    /**
     * Hides the action button and blocks clicks on the photo while saving, so the same edit cannot
     * be submitted twice. It also enables or disables the first name, last name and office name
     * fields, both the layout and its EditText. The office name field changes only when editing it
     * is enabled.
     */
    void setSavingState(boolean saving){
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(ViewIds.actionButton);
        if(fab != null){
            if(saving) {
                fab.hide();
            }else{
                fab.show();
            }
        }

        View agentPhoto = rootView.findViewById(ViewIds.agentPhotoContainer);
        if(agentPhoto != null){
            agentPhoto.setClickable(!saving);
        }

        TextInputLayout fullNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.firstNameLayout);
        if(fullNameLayout != null){
            fullNameLayout.setEnabled(!saving);

            if(fullNameLayout.getEditText() != null){
                fullNameLayout.getEditText().setEnabled(!saving);
            }
        }

        TextInputLayout lastNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.lastNameLayout);
        if(lastNameLayout != null){
            lastNameLayout.setEnabled(!saving);

            if(lastNameLayout.getEditText() != null){
                lastNameLayout.getEditText().setEnabled(!saving);
            }
        }

        TextInputLayout officeNameLayout = (TextInputLayout) rootView.findViewById(ViewIds.officeNameLayout);
        if(officeNameLayout != null && officeNameEnabled){
            officeNameLayout.setEnabled(!saving);

            if(officeNameLayout.getEditText() != null){
                officeNameLayout.getEditText().setEnabled(!saving);
            }
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Takes the five field values in submit order and returns null on success or the Exception to
     * report. As an inner class, it reads rootView and officeNameEnabled and calls the fragment's
     * methods.
     */
    public class UpdateProfileTask extends AsyncTask<String, Void, Exception>{

        @Override
        public void onPreExecute(){
            // Runs on the UI thread before the request: it locks the form, hides the keyboard and
            // shows a long toast.
            setSavingState(true);
            ViewUtils2.hideKeyboard(rootView);
            Toast.makeText(BaseApplication.getApp(), "Updating Profile...", Toast.LENGTH_LONG).show();
        }

        /**
         * Set in doInBackground and read in onPostExecute once the background work has finished.
         */
        EditProfileData profileData;

        @Override
        protected Exception doInBackground(String... strings) {

            Map<String, String> fields = new HashMap<>();
            fields.put("first_name", strings[0]);
            fields.put("last_name", strings[1]);
            // Index 2 is always passed in, but it is left out of the request when office name
            // editing is disabled.
            if(officeNameEnabled){
                fields.put("office_name", strings[2]);
            }
            fields.put("phone_number", strings[3]);
            fields.put("email_address", strings[4]);

            String baseUrl = BaseApplication.getBaseUrl() + "/exampleco/update_profile_info/";
            BrandConfig cfg = BrandConfig.getInstance();
            // The brand's customer short code is appended directly to the endpoint path, which
            // ends with a slash.
            baseUrl += cfg.getString("mraCustomerShortCode");

            try {
                BaseHttpService httpService = BaseHttpService.createWithContentType(ContentType.JSON);
                // Posts the fields as JSON, and the mapper turns the response into
                // EditProfileData. A null result becomes a generic exception that the user sees.
                profileData = httpService.requestModel(baseUrl, fields, BaseHttpService.HttpMethod.POST, new EditProfileResultMapper());
                if (profileData != null) {

                    // Saved preferences are overwritten only when the response asks for it.
                    // Otherwise hasChanges keeps comparing against the old values.
                    if(profileData.shouldUpdateLocalValues()){
                        saveProfileLocally(profileData);
                    }

                    return null;

                } else {
                    return new AldeVexException("There was a problem while attempting to save the changes made to your profile. Please try again.");
                }

            } catch (AldeVexException | IOException ex) {
                ex.printStackTrace();
                return ex;
            }
        }

        @Override
        public void onPostExecute(Exception ex){
            // Unlocks the form first, so the fields are editable again whatever the outcome.
            setSavingState(false);
            if(ex == null){
                // With no profile data or no attached activity, it returns straight to the
                // profile. A success dialog, if one is requested, returns there when dismissed
                // with OK or cancelled. An error dialog keeps this screen open so the user can
                // correct the input.
                if(profileData != null && getActivity() != null) {
                    if (profileData.showSuccessDialog()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(StringIds.editProfileSuccess);
                        builder.setMessage(profileData.getSuccessMessage());
                        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                returnToAgentProfile();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                returnToAgentProfile();
                            }
                        });

                        builder.show();

                        trackEvent("edit my profile successful");
                    }else if(profileData.showErrorDialog()){
                        showErrorMessage(profileData.getErrorMessage(), false);
                        trackEvent("edit my profile error");
                    }else{
                        returnToAgentProfile();
                    }
                }else{
                    returnToAgentProfile();
                }
            }else{
                showErrorMessage(ex.getMessage(), false);
            }
        }

        /**
         * Posts a BRANDED agent event, refreshes the agent profile fragment if it is found by its
         * tag, and then closes this dialog.
         */
        void returnToAgentProfile(){
            EventBusHelper.postEvent(new AgentEvent(null, AgentEvent.Type.BRANDED));
            AgentProfileFragment fragment = (AgentProfileFragment) FragmentTransactions.findFragmentByTag(getFragmentManager(), AgentProfileFragment.TAG);
            if(fragment != null){
                fragment.populateAgentInfo();
            }
            dismissDialog();
        }
    }

}
