/*
 * A dialog fragment that loads a listing's photo options from a URL and shows the photos in a
 * grid, where they can be opened, deleted or reordered. LoadPhotoOptionsTask fetches PhotoOptions
 * in the background and fills PhotoAdapter; the result is stored as the base class's retrieved
 * object, so a recreated fragment rebuilds from it without a new request. A long press enters edit
 * mode and back leaves it, sending any new order through EditPhotoTask. Deletes also go through
 * EditPhotoTask with this fragment as the listener for progress and completion. The host activity
 * receives source choices and edit-mode changes through PhotoActionListener.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.ViewIds2;
import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.EditPhotoActivity;
import com.aldevex.adapters.GridSpacingItemDecoration;
import com.aldevex.adapters.PhotoAdapter;
import com.aldevex.adapters.touch.ItemTouchCallbacks;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.tasks.EditPhotoTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class EditListingPhotosFragment extends BaseApiDialogFragment<PhotoOptions> implements EditPhotoTask.Listener, PhotoAdapter.PhotoViewHolder.PhotoClickListener {

	public static final String TAG = EditListingPhotosFragment.class.getSimpleName();

	/**
	 * Null until createContentView; the status and empty-view helpers check it.
	 */
	View rootView5;
	String photosUrl;
	PhotoOptions photoOptions;
	ProgressDialog progressDialog;
	/**
	 * Set only once a delete is confirmed; after that, onLoginFinished no longer reloads.
	 */
	EditPhotoTask deleteTask;

	PhotoAdapter photoAdapter;
	/**
	 * Cleared when a load completes, but left set when onStop cancels it, which lets onStart tell
	 * that a restart is needed.
	 */
	LoadPhotoOptionsTask loadTask;
	PhotoActionListener listener;
	FloatingActionButton addButton;
	boolean editMode;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// listener stays null unless the host is EditListingPhotosActivity, and every use of it
		// checks for null.
		if (activity instanceof EditListingPhotosActivity) listener = (EditListingPhotosActivity) activity;
	}

	public static EditListingPhotosFragment newInstance(String photoUrl) {
		EditListingPhotosFragment f = new EditListingPhotosFragment();
		Bundle arguments = new Bundle();
		arguments.putString("loadPhotosUrl", photoUrl);
		f.setArguments(arguments);
		return f;
	}

	@Override
	public boolean onBackPressed() {
		// In edit mode, back is consumed. Edit mode ends, and when the adapter reports a non-null
		// rearranged order and the options allow rearranging, the order is posted. Returning false
		// lets the host handle back normally.
		if (editMode) {
			setEditMode(false);
			String order = photoAdapter.getRearrangedOrder();
			if (order != null && photoOptions.canRearrange()) {
				// the new order is saved on the server
				Map<String, String> parameters = new HashMap<>();
				parameters.put("order", order);
				photoAdapter.backupPhotos();
				EditPhotoTask.createRequest(photoOptions.getRearrangeAction(), parameters, this).execute();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects arguments set by newInstance; without them getArguments returns null and this
		// line throws.
		photosUrl = getArguments().getString("loadPhotosUrl");
		photoAdapter = new PhotoAdapter(this);

		if (savedInstanceState==null) loadPhotoOptions();
		else {
			editMode = savedInstanceState.getBoolean("editMode");
			photoOptions = getRetrievedDataObject();

			// With no stored options, a stored exception is handled first, and a reload happens
			// only when handleCurrentException returns false.
			if (photoOptions != null) {
				photoAdapter.applyOptions(photoOptions);
				photoAdapter.addPhotos(photoOptions.getPhotoList());
				photoAdapter.backupPhotos();
			} else if (!handleCurrentException(true)) loadPhotoOptions();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("editMode", editMode);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts only a load that onStop cancelled; a finished load has already cleared
		// loadTask.
		if (loadTask != null && loadTask.isCancelled()) loadPhotoOptions();
	}

	@Override
	public void onStop() {
		super.onStop();
		TaskUtils.cancelTask(loadTask, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the hidden app folder under the public Pictures directory when the fragment is
		// destroyed.
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		deleteRecursively(new File(directory + "/.homespotter/"));
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. Only
	 * successful deletions are logged, and failures are ignored.
	 */
	public void deleteRecursively(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) deleteRecursively(child);
		}
		if (file.delete()) {
			Timber.d("Successfully deleted the temporary image file " + file.getPath());
		}
	}

	@Override
	public void setEmptyStateVisible(boolean visible) {
		setStatusText(getString(StringIds.loadingPhotos), visible);
	}

	/**
	 * The add button is hidden while editing. createContentView calls this with the restored flag
	 * to bring the views in line.
	 */
	protected void setEditMode(boolean edit) {
		if (listener!=null) listener.onEditModeChanged(edit);
		if (addButton != null) {
			if (edit) addButton.hide();
			else addButton.show();
		}
		editMode = edit;
		photoAdapter.setEditMode(edit);
	}

	public void setStatusText(String text, boolean visible) {
		if (rootView5!=null) {
			ProgressTextView v2 = (ProgressTextView) rootView5.findViewById(ViewIds.statusText);
			if (v2!=null) {
				v2.setVisibility(visible ? View.VISIBLE : View.GONE);
				v2.setText(text);
			}
		}
	}

	public void setEmptyViewVisible(boolean visible) {
		if (rootView5!=null) {
			View v = rootView5.findViewById(ViewIds.emptyView);
			if (v!=null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void loadPhotoOptions() {
		// Cleared first because addPhotos appends, so a reload would otherwise duplicate photos.
		photoAdapter.clearPhotos();
		loadTask = new LoadPhotoOptionsTask();
		loadTask.execute();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView5 = inflater.inflate(LayoutIds2.fragmentEditListingPhotos, container, false);

		if (rootView5!=null) {
			// The grid's column count comes from an integer resource, which may differ by
			// configuration.
			int spanCount = getResources().getInteger(ViewIds2.photo_grid_columns);
			RecyclerView rv = (RecyclerView) rootView5.findViewById(android.R.id.list);
			rv.setAdapter(photoAdapter);
			rv.setHasFixedSize(true);
			rv.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
			rv.addItemDecoration(new GridSpacingItemDecoration(0, spanCount, getResources().getDimensionPixelSize(DimenRes.photoGridSpacing)));
			ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchCallbacks(photoAdapter));
			touchHelper.attachToRecyclerView(rv);
			photoAdapter.setItemTouchHelper(touchHelper);

			addButton = (FloatingActionButton) rootView5.findViewById(ViewIds.addPhotoButton);
			if (addButton != null) addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddPhotoMenu(v);
				}
			});

			if (TaskUtils.cancelTask(loadTask, false)) setEmptyStateVisible(true);
			setEditMode(editMode);
		}
		return rootView5;
	}

	@Override
	public int getPhoneStyle() {
		return FragmentTransactions.FALLBACK_CONTAINER_ID;
	}

	@Override
	public int getTabletStyle() {
		return FragmentTransactions.DEFAULT_CONTAINER_ID;
	}

	@Override
	public int getTitleResId() {
		return StringIds.editPhotosTitle;
	}

	@Override
	public void onEditStarted(int titleId, int messageId) {
		// The dialog is indeterminate and cannot be cancelled by the user; onEditCancelled,
		// onError or onEditComplete dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), getStringIfAttached(titleId), getStringIfAttached(messageId), true, false);
	}

	@Override
	public void onEditCancelled() {
		if (progressDialog!=null) progressDialog.dismiss();
	}

	@Override
	public void onError(Exception ex) {
		// Photos are reloaded only when the base class does not handle the exception.
		if (!handleException(ex)) loadPhotoOptions();
		if (progressDialog!=null) progressDialog.dismiss();
	}

	@Override
	public void onEditComplete(int state, int position) {
		// Only state 1 removes the item at position from the adapter; other states just close the
		// dialog.
		if (state == 1) photoAdapter.onItemDismissed(position);
		if (progressDialog!=null) progressDialog.dismiss();
	}

	@Override
	public String getScreenName() {
		return TAG;
	}

	@Override
	public void onLoginStarted() {
		// Starting a login finishes the host activity instead of keeping this screen.
		if (getActivity()!=null) getActivity().finish();
	}

	@Override
	public void onLoginFinished() {
		if (deleteTask == null) loadPhotoOptions();
	}

	@Override
	public void onLoginFailed() {
		showLoginDialog(this);
	}

	@Override
	public void onDeleteClick(View view, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Photo?");
		builder.setMessage("Are you sure you want to delete this photo? This action cannot be undone.");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final MraPhoto mraPhoto = photoAdapter.getPhoto(position);
				String deleteAction = photoOptions.getDeleteAction();
				Map<String, String> parameters = new HashMap<>();
				parameters.put("id", mraPhoto.getId());
				deleteTask = EditPhotoTask.createWithPosition(deleteAction, position, parameters, EditListingPhotosFragment.this);
				deleteTask.execute();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create();
		builder.show();
	}

	public PhotoOptions getPhotoOptions() {
		return photoOptions;
	}

	@Override
	public void onItemClick(View v, int position) {
		// Photos open in the editor only outside edit mode; the host activity receives the result
		// for request code 5.
		if ((getActivity() != null) && !editMode) {
			MraPhoto mraPhoto = photoAdapter.getPhoto(position);

			Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
			intent.putExtra("editPhotoOptionsConstant", photoOptions);
			intent.putExtra("editPhotoFileConstant", mraPhoto);
			getActivity().startActivityForResult(intent, 5);
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
		// Edit mode is entered only when the options allow deleting.
		if (photoOptions.canDelete()) setEditMode(true);
	}

	void showAddPhotoMenu(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		Menu menu = popup.getMenu();
		menu.clear();

		// Item ids 1 and 2 are what onSourceSelected receives.
		menu.add(1, 1, 0, "From Camera");
		menu.add(1, 2, 0, "From Gallery");

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (listener!=null) listener.onSourceSelected(itemId);
				return false;
			}
		});

		popup.show();
	}

	/**
	 * doInBackground writes the fragment's photoOptions field, which onPostExecute then reads on
	 * the main thread.
	 */
	class LoadPhotoOptionsTask extends AsyncTask<Void, Void, Exception> {

		@Override
		protected void onPreExecute() {
			setEmptyStateVisible(true);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				photoOptions = ApiManager.getInstance().getPhotoOptions(photosUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
				return ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception ex) {
			setEmptyStateVisible(false);
			handleException(ex);
			if (ex==null) {
				photoAdapter.applyOptions(photoOptions);
				photoAdapter.addPhotos(photoOptions.getPhotoList());
				photoAdapter.backupPhotos();
				photoAdapter.notifyDataSetChanged();
				// The empty view is shown only when the load succeeded with zero photos.
				setEmptyViewVisible(photoAdapter.getItemCount()==0);
			}
			// The exception and options are stored even on failure, so onCreate after recreation
			// sees the latest outcome.
			setException(ex);
			setRetrievedDataObject(photoOptions);
			loadTask = null;
		}
	}

	public interface PhotoActionListener {
		void onSourceSelected(int itemId);
		void onEditModeChanged(boolean editable);
	}
}
