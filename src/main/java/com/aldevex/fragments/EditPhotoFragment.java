/*
 * Lets the user set a title and description for a photo and submit them, either uploading a new
 * local image file or editing the metadata of an existing remote photo. The factories put the
 * photo, options and file location into the arguments. onCreate copies them into fields and
 * resolves fileUri, and createContentView binds the inputs from PhotoOptions and loads the image;
 * a fresh local file is decoded and rewritten in the background first. The save button reads both
 * fields into submitPhoto, which validates, may ask for confirmation, then starts an EditPhotoTask
 * whose Listener callbacks drive the progress dialog and finish the activity. A pending task
 * survives recreation as a bundle in instance state and is re-executed in onCreate.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.branding.ImageHelper;
import com.aldevex.config.BrandConfig;
import com.aldevex.tasks.EditPhotoTask;
import com.aldevex.widgets.WebImage;
import logging.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Editing a photo allows updating a photo's title and description.
 *
 */
public class EditPhotoFragment extends BaseApiDialogFragment implements EditPhotoTask.Listener {
	static final String TAG = EditPhotoFragment.class.getSimpleName();
	/**
	 * Null when a new photo is being added from a file; non-null when editing an existing remote
	 * photo.
	 */
	MraPhoto photo;
	PhotoOptions options;
	/**
	 * Held so onSaveInstanceState can serialize an in-flight request and onCreate can resume it.
	 */
	EditPhotoTask saveTask;
	/**
	 * Either a local file path (from the uri's path) or the remote photo's URL; set in onCreate by
	 * resolveFileUri.
	 */
	String fileUri;
	View rootView;
	ProgressDialog progressDialog;

	/**
	 * We create a new photo from a local source. Saving this photo edit
	 * results in the file being uploaded together with its metadata.
	 *
	 * This version is for File uploads.
	 */
	public static EditPhotoFragment newInstanceFromUri(Uri uri, PhotoOptions options) {
		EditPhotoFragment fragment = new EditPhotoFragment();

		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}

		// Only the path part of the uri is kept, and a null uri is stored as an empty string
		// rather than left out.
		args.putString("editPhotoFileUriConstant", uri != null ? uri.getPath() : "");
		args.putParcelable("editPhotoOptionsConstant", options);
		args.putBoolean("isNewPhoto", true);

		fragment.setArguments(args);

		return fragment;
	}

    /**
	 * We edit a photo from the remote service.
	 */
	public static EditPhotoFragment newInstanceForPhoto(MraPhoto photo, PhotoOptions options) {
		EditPhotoFragment fragment = new EditPhotoFragment();

		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}

		args.putParcelable("editPhotoFileConstant", photo);
		args.putParcelable("editPhotoOptionsConstant", options);
        // Passing a null photo makes this behave as an add, so the title and submit logic treat it
        // as a new photo.
        args.putBoolean("isNewPhoto",  photo == null);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * String resource id shown as this dialog's title.
	 */
	@Override
	public int getTitleResId() {
	    // A new photo gets the add title, an existing photo with editable options gets the edit
	    // title, and anything else keeps the default title.
	    int layoutId = StringIds.titleDefault;

        boolean isNewPhoto = getArguments().getBoolean("isNewPhoto");
	    if(isNewPhoto) {
	        layoutId = StringIds.titleAddPhoto;
        }
	    else {
	        PhotoOptions options = getArguments().getParcelable("editPhotoOptionsConstant");
	        if(options != null && options.canEdit()) {
                layoutId = StringIds.titleEditPhoto;
            }
        }
		return layoutId;
	}

	/**
	 * Resubmits the edit once login has finished.
	 */
	@Override
	public void onLoginFinished() {
		// simply resubmit...
		if (rootView != null) {
			// Clicking save again reruns validation and submission with whatever text the fields
			// hold now.
			View save = rootView.findViewById(ViewIds.saveButton);
			if (save != null) {
				save.performClick();
			}
		}
	}

	/**
	 * Drop-down adapter for predefined titles; each pair's second value is both the shown text and
	 * the text put into the field.
	 */
	class PhotoTitleAdapter extends ArrayAdapter<Pair<String, String>> {
		/**
		 * When true, the next filter pass lists every item instead of matching; it turns off as
		 * soon as a query differs from lastQuery.
		 */
		boolean suppressFilter;
		List<Pair<String, String>> allItems;
		CharSequence lastQuery;

		public PhotoTitleAdapter(Context context, List<Pair<String, String>> items) {
			super(context, LayoutIds2.photoTitleItem, items);
			// ArrayAdapter works on the list it is given, and publishResults clears it, so this
			// copy keeps the full set for later filtering.
			allItems = new ArrayList<>(items);
		}

		public void setSuppressFilter(boolean suppressFilter) {
			if (this.suppressFilter != suppressFilter) {
				this.suppressFilter = suppressFilter;
			}
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows use the same single-line row as the main view.
			return getView(position, convertView, parent);
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		Filter filter = new Filter() {
			@Override
			public String convertResultToString(Object obj) {
				// On selection the field receives the pair's second value, not the pair's
				// toString.
				if (obj instanceof Pair) {
					return String.valueOf(((Pair<?,?>) obj).second);
				}
				return obj.toString();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint leaves count at 0, which publishResults treats as "show
				// everything".
				if (constraint != null) {
					// A suppressed pass only lasts while the query repeats; typing anything new
					// brings back normal matching.
					if (suppressFilter && !constraint.equals(lastQuery)) {
						suppressFilter = false;
					}

					Logger.debug("Current vs Previous: " + constraint + " -> " + lastQuery);

					lastQuery = constraint;

					List<Pair<String, String>> filtered = new ArrayList<>();
					for (Pair<String, String> item : allItems) {
						if (suppressFilter ||
								(item != null && item.second.toLowerCase().contains(constraint.toString().toLowerCase()))) {
							filtered.add(item);
						}
					}

					results.values = filtered;
					results.count = filtered.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();

				// A query with no matches falls back to the full list, so the popup never goes
				// empty.
				if (results != null && results.count > 0) {
					addAll((List<Pair<String, String>>) results.values);
				}
				else {
					addAll(allItems);
				}

				notifyDataSetChanged();
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(LayoutIds2.photoTitleItem, parent, false);
			}

			// Only rows whose root view is a TextView get text and single-line styling.
			if (view instanceof TextView) {
				TextView text = (TextView) view;

				// single line, ellipsized at the end
				text.setMaxLines(1);
				text.setEllipsize(TextUtils.TruncateAt.END);

				Pair<String, String> item = getItem(position);
				if (item != null) {
					text.setText(item.second);
				}
			}

			return view;
		}
	}

	@Override
	public void onEditStarted(int titleId, int messageId) {
		// The progress dialog is indeterminate and cannot be cancelled by the user.
		progressDialog = ProgressDialog.show(getActivity(), getStringIfAttached(titleId),
				getStringIfAttached(messageId), true, false);

		// set theme tinting for older platforms
		if (progressDialog != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			BrandConfig.getInstance().tintDialog(getResources(), progressDialog, ContextCompat.getColor(getActivity(), ColorRes.colorAccent));
		}
	}

	@Override
	public void onEditComplete(int status, int statusId) {
		// The upload event is tracked only when adding a new photo; the host activity then
		// finishes with RESULT_OK.
		if (getActivity() != null) {
			if (photo == null) {
				HsAnalytics.trackEvent("mls integration", "add photo", "from ldp");
			}
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	@Override
	public void onEditCancelled() {
		// Only the progress dialog is closed; the fragment stays open so the user can try again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns null when the layout or its edit text is missing, so callers must accept null text.
	 */
	String getFieldText(int rootViewId) {
		TextInputLayout layout = rootView.findViewById(rootViewId);
		if (layout != null) {
			TextView textView = layout.getEditText();
			if (textView != null) {
				return textView.getText().toString();
			}
		}
		return null;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds2.editPhoto, container, false);
		if (rootView != null) {
			final FloatingActionButton fab = rootView.findViewById(ViewIds.saveButton);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = getFieldText(ViewIds.titleInput);
					String description = getFieldText(ViewIds.descriptionInput);
					// dialogResult starts as null, so the first submit always goes through the
					// confirmation check when options require it.
					submitPhoto(fileUri, title, description, null);
				}
			});

			// Read-only means an existing photo whose options forbid editing; no keyboard appears
			// then, so the fab listener is skipped.
			final boolean noEditOptions = (!options.canEdit() && photo != null);
			if (!noEditOptions) {
				// listen for keyboard layouts and hide the fab manually
				rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The visible frame shrinks when the soft keyboard opens; e.g. root height
						// 2000 with frame bottom 1200 gives diff 800, above 300, so the fab hides,
						// while bottom 1950 gives diff 50 and the fab shows.
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);

						int height = rootView.getRootView().getHeight();
						int diff = height - r.bottom;

						// criteria is keyboard takes up 15% of display
						if (diff > (height * 0.15)) {
							fab.hide();
						} else {
							fab.show();
						}
					}
				});
			}

			if (options != null) {
				TextInputLayout titleLayout = rootView.findViewById(ViewIds.titleInput);
				if (titleLayout != null) {
					bindTitleField(titleLayout, options, photo);
				}

				TextInputLayout descLayout = rootView.findViewById(ViewIds.descriptionInput);
				if (descLayout != null) {
					bindDescriptionField(descLayout, options, photo);
				}
			}

			final WebImage image = rootView.findViewById(ViewIds.photoImage);

			// local files are decoded and rewritten in a background task before being shown
			if (fileUri == null || fileUri.startsWith("http")) {
				image.downloadImage(fileUri);
			}
			else if (savedInstanceState != null) {
				image.downloadImage("file://" + fileUri);
			}
			else {
				// The save button is hidden while the file is decoded and written back to the same
				// path, so it cannot be pressed before the file is ready; null signals that
				// decoding failed.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						Bitmap result = ImageHelper.decodeImage(fileUri);
						if (result != null) {
							// save will overwrite the original
							ImageHelper.saveBitmap(fileUri, result);
							return fileUri;
						}
						return null;
					}

					@Override
					public void onPostExecute(String result) {
						// The fragment may have been detached while the task ran, so the UI is not
						// touched.
						if (getActivity() == null) {
							return;
						}

						// On failure the image is hidden and a non-cancelable alert closes both
						// this dialog and the activity.
						if (result == null) {
							image.setVisibility(View.INVISIBLE);

							new AlertDialog.Builder(getActivity())
									.setTitle("Error")
									.setMessage(StringIds.errorPhotoLoad)
									.setCancelable(false)
									.setPositiveButton(StringIds.buttonOk,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dismiss();
												getActivity().finish();
											}
										})
									.create().show();
						}
						else {
							image.downloadImage("file://" + fileUri);
							fab.show();
						}
					}

					@Override
					public void onPreExecute() {
						image.showLoadingDrawable();
						fab.hide();
					}
				}.execute();
			}
		}

		return rootView;
	}

	/**
	 * Binds the description field from the photo options.
	 */
	void bindDescriptionField(TextInputLayout layoutText, PhotoOptions options, MraPhoto photo) {
		// The description row is hidden when the options define no description field or the layout
		// has no edit text.
		EditText description = layoutText.getEditText();
		PhotoField field = options.getDescField();
		if (field != null && description != null) {
			if (photo != null) {
				description.setText(photo.getDescription());
			}

			// The field's max length drives both the visible counter and a hard input limit.
			int maxLength = field.getMaxLength();
			layoutText.setCounterMaxLength(maxLength);
			layoutText.setHint(field.getName());

			description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

			// An existing photo that may not be edited shows its description read-only.
			if (!options.canEdit() && photo != null) {
				layoutText.setEnabled(false);
				layoutText.setCounterEnabled(false);
				description.setFocusable(false);
				description.setFocusableInTouchMode(false);
			}
		}
		else {
			layoutText.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds title field and sets up a drop down adapter if a list of predefined values are supplied.
	 */
	void bindTitleField(final TextInputLayout layout, final PhotoOptions options, MraPhoto photo) {
		// The title input is expected to be an AutoCompleteTextView; a missing edit text leaves
		// the layout untouched.
		AutoCompleteTextView title = (AutoCompleteTextView) layout.getEditText();
		if (title == null) {
			return;
		}

		final PhotoField field = options.getTitleField();
		if (photo != null) {
			// The existing title is filled in before the field check, though the layout is hidden
			// below when no title field is defined.
			title.setText(photo.getTitle());
		}
		if (field != null) {
			int maxLength = field.getMaxLength();
			layout.setCounterMaxLength(maxLength);
			layout.setHint(field.getName());

			// New photos, and existing photos that may be edited, get an interactive title; any
			// mode other than 0, 1 or 2 leaves it as typed text with its drawables untouched.
			if (options.canEdit() || photo == null) {
				// 1: pick from the list only, 2: list with free text, 0: free text only
				int editType = field.getEditMode();
				if (editType == 1 || editType == 2) {
					final List<Pair<String, String>> items = field.getOptions();
					final PhotoTitleAdapter adapter = new PhotoTitleAdapter(getActivity(), items);
					title.setAdapter(adapter);

					// Only mode 2 caps typed length here, since mode 1 text comes only from the
					// list.
					if (editType == 2) {
						title.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
					}

					// Choosing an entry writes its value; in mode 2 the caret moves to the end and
					// focus jumps to the next field below.
					title.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Pair<String, String> entry = (Pair<String, String>) parent.getItemAtPosition(position);
							if (entry != null) {
								String value = entry.second;
								if (!TextUtils.isEmpty(value)) {
									title.setText(value);
									if (editType == 2) {
										title.setSelection(value.length());
										View focusView = layout.focusSearch(View.FOCUS_DOWN);
										if (focusView != null) {
											focusView.requestFocus();
										}
									}
								}
							}
						}
					});

					// On finger up, mode 1 opens the list on any touch; other modes open it only
					// when the touch lands on the right-hand compound drawable (index 2).
					title.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (v instanceof TextView && event.getAction() == MotionEvent.ACTION_UP) {
								if (editType == 1) {
									return showDropDown();
								}
								else {
									TextView text = (TextView) v;
									Drawable drawable = text.getCompoundDrawables()[2];
									if (drawable != null && event.getX() >= (v.getRight() - drawable.getBounds().width())) {
										return showDropDown();
									}
								}
							}
							return false;
						}

						// Re-setting the same text with suppression on reruns the filter so the
						// popup lists every entry; returning true consumes the touch so the view's
						// own handling does not run.
						boolean showDropDown() {
							if (!title.isPopupShowing()) {
								adapter.setSuppressFilter(true);
								title.setText(title.getText());
								title.showDropDown();
							}
							return true;
						}
					});

					// Mode 1 behaves like a picker: no cursor, no text selection and no character
					// counter.
					if (editType == 1) {
						title.setCursorVisible(false);
						title.setTextIsSelectable(false);
						layout.setCounterEnabled(false);
					}
				}
				else if (editType == 0) {
					// remove the drop down indicator
					title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
			else {
				// A read-only existing photo gets a disabled, unfocusable title without the
				// drop-down indicator.
				layout.setEnabled(false);
				layout.setCounterEnabled(false);
				title.setFocusable(false);
				title.setFocusableInTouchMode(false);

				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		else {
			// Without a title field in the options, the title row is removed from the layout.
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Validates, then submits this photo - either to save metadata or to upload a new file.
	 */
	void submitPhoto(final String fileUri, final String title, final String description,
					 final String dialogResult) {
		// With null options nothing is validated or sent; checks run in order: title, description,
		// confirmation, then add or edit.
		if (options != null) {
			if (options.isTitleRequired() && TextUtils.isEmpty(title)) {
				// The error message uses the server-supplied field name, e.g. "A photo Caption is
				// required."
				String fieldName = options.getTitleField().getName();
				showErrorMessage("A photo " + fieldName + " is required. Please enter a "
						+ fieldName + " for this image.", false);
				return;
			}

			if (options.isDescriptionRequired() && TextUtils.isEmpty(description)) {
				String fieldName = options.getDescField().getName();
				showErrorMessage("A photo " + fieldName + " is required. Please enter a "
						+ fieldName + " for this image.", false);
				return;
			}

			// Each dialog button calls submitPhoto again with its value; if that value is empty,
			// the dialog is shown again.
			if (options.isConfirmationDialogRequired() && TextUtils.isEmpty(dialogResult)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(options.getDialogTitle());
				builder.setMessage(options.getDialogMessage());
				builder.setPositiveButton(options.getDialogButtonTitle1(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitPhoto(fileUri, title, description, options.getDialogButtonValue1());
					}
				});
				builder.setNegativeButton(options.getDialogButtonTitle2(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitPhoto(fileUri, title, description, options.getDialogButtonValue2());
					}
				});
				builder.show();
				return;
			}

			// A new photo is uploaded only when options allow adding; the confirmation answer goes
			// along as dialog-rsp when present.
			if (photo == null && options.canAdd()) {
				Map<String, String> postData = new HashMap<>();
				postData.put("title", title);
				postData.put("description", description);
				if (!TextUtils.isEmpty(dialogResult)) {
					postData.put("dialog-rsp", dialogResult);
				}

				saveTask = EditPhotoTask.createUpload(options.getAddAction(), fileUri, postData, this);
				saveTask.execute();
			}
			// editing photo metadata (not upload, because photo exists)
			else if (photo != null && options.canEdit()) {
				// an unchanged description is sent as empty
				String changedDescription = description.equals(photo.getDescription()) ? "" : description;

				Map<String, String> postData = new HashMap<>();
				postData.put("id", photo.getId());
				postData.put("title", title);
				postData.put("description", changedDescription);

				saveTask = EditPhotoTask.createRequest(options.getEditAction(), postData, this);
				saveTask.execute();
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// The photo must be read before resolveFileUri, which uses it to choose between the URL
		// and the argument path.
		photo = getArguments().getParcelable("editPhotoFileConstant");
		options = getArguments().getParcelable("editPhotoOptionsConstant");
		fileUri = resolveFileUri(bundle);

		if (bundle != null) {
			// A task saved by onSaveInstanceState is rebuilt with this fragment as listener and
			// run again.
			Bundle taskBundle = bundle.getBundle("editTask");
			if (taskBundle != null) {
				saveTask = EditPhotoTask.fromBundle(taskBundle, this);
				if (saveTask != null) {
					saveTask.execute();
				}
			}
		}
	}

	/**
	 * Resolves the image location from saved state, the photo or the arguments.
	 */
	String resolveFileUri(Bundle savedInstanceState) {
		// special case for restoration...
		if (savedInstanceState != null) {
			// After a restore the saved location wins, even if it was saved as null.
			return savedInstanceState.getString("editPhotoFileUriConstant");
		}

		// An existing photo loads from its URL; a new one from the path stored by
		// newInstanceFromUri.
		return (photo != null)
				? photo.getUrl()
				: getArguments().getString("editPhotoFileUriConstant");
	}

	@Override
	public void onError(Exception error) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// The base class gets the first chance to handle the error; anything it leaves unhandled
		// shows a generic message.
		if (!handleException(error)) {
			showErrorMessage("There was an unknown error. Please try again.", false);
		}
	}

	@Override
	public void onLoginStarted() {
		// Starting a login is handled the same as a failed login, closing the activity.
		onLoginFailed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The location is saved so onCreate and createContentView can tell a restore from a fresh
        // start.
        outState.putString("editPhotoFileUriConstant", fileUri);

		if (saveTask != null) {
			Bundle taskBundle = saveTask.toBundle();
			outState.putBundle("editTask", taskBundle);
		}
	}

	@Override
	public void onLoginFailed() {
		if (getActivity() != null) {
			// The activity finishes with this non-OK result code instead of RESULT_OK.
			getActivity().setResult(-999999999);
			getActivity().finish();
		}
	}
	@Override
	public String getScreenName() {
		// The analytics screen name is the class's simple name.
		return TAG;
	}
}
