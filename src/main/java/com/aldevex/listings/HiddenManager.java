/*
 * Tracks which listing numbers the logged-in user has hidden and syncs hide or unhide requests
 * with the server through an AsyncTask. The set changes immediately when hideListing or
 * unhideListing is called. HiddenTask later confirms the change or, on failure, restores the
 * previous state, calls the weakly held listeners and shows a toast. pendingTask holds the latest
 * request so a repeat for the same listing is reported as a failure rather than sent again.
 */
package com.aldevex.listings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HideListingHttpApi;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import logging.core.Logger;

public final class HiddenManager {

	private static HiddenManager instance;

	/**
	 * Creates the shared instance on first use and returns it on every later call.
	 */
	public static HiddenManager getInstance() {
		if (instance == null) {
			instance = new HiddenManager();
		}
		return instance;
	}

	/**
	 * MLS numbers of hidden listings; guarded by this object's monitor through the synchronized
	 * methods.
	 */
	private final HashSet<String> hiddenIds = new HashSet<String>();

	/**
	 * Held weakly so that registering does not keep a listener alive; entries whose referent is
	 * gone are skipped during notification.
	 */
	private Vector<WeakReference<HiddenListener>> listeners = new Vector<WeakReference<HiddenListener>>();

	/**
	 * Latest hide or unhide request, cleared when it finishes; compared against new requests by
	 * listing key and MLS number.
	 */
	private HiddenTask pendingTask;

	private synchronized void unmarkHidden(String mlsNumber) {
		hiddenIds.remove(mlsNumber);
	}

	private void showError(Exception ex, String mlsNumber) {

		String message = ex.getMessage();

		Resources res = BaseApplication.getAppResources();

		// A failure with no message gets the general hidden-listing error string.
		if (message == null) {
			message = res.getString(StringIds.hiddenGeneralError);
		} else {
			// Repeat-request messages contain this phrase and are displayed unchanged.
			if (!message.contains(" hidden listings already!")) {
				// Because onPostExecute reverts the set first, a failed hide leaves the listing
				// unhidden and shows hiddenAddError, while a failed unhide leaves it hidden and
				// shows hiddenRemoveError.
				if (isHidden(mlsNumber)) {
					message = res.getString(StringIds.hiddenRemoveError);
				} else {
					message = res.getString(StringIds.hiddenAddError);
				}
				// Timeouts get a fixed message in place of the resource string.
				if (ex instanceof SocketTimeoutException) {
					message = "The server took too long to respond, it may be down. Please try again later.";
				}
			}
		}

		Toast.makeText(BaseApplication.getApp(), message, Toast.LENGTH_LONG).show();

	}

	/**
	 * False only when not logged in; otherwise true, whether a task was started or the request was
	 * rejected as a duplicate of the running one.
	 */
	public boolean hideListing(int listingKey, String mlsNumber) {
		if (!LoginSession.isLoggedIn()) {
			return false;
		}

		// Both key and MLS number must match the running task; either one differing starts a new
		// task.
		boolean alreadyLoading = pendingTask != null && listingKey == pendingTask.listingKey
				&& mlsNumber.equals(pendingTask.mlsNumber);

		if (!alreadyLoading) {
			markHidden(mlsNumber);
			pendingTask = new HiddenTask(listingKey, mlsNumber, true);
			pendingTask.execute();
		} else {
			String type = pendingTask.isHiding() ? "Adding to" : "Removing from";
			Exception ex = new AldeVexException(type + " hidden listings already!");
			notifyFailure(ex, mlsNumber);
		}

		return true;
	}

	/**
	 * Skips a listener that is already registered, matched by identity.
	 */
	public void addListener(HiddenListener listener) {
		WeakReference<HiddenListener> weakListener = new WeakReference<HiddenListener>(listener);

		if (indexOfListener(listener) < 0) {
			listeners.add(weakListener);
		}
	}

	// WeakReference has no value equality, so listeners are matched by their referent
	private int indexOfListener(HiddenListener listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i).get() == listener) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void clearHidden() {
		hiddenIds.clear();
	}

	public synchronized void markHidden(String mlsNumber) {
		hiddenIds.add(mlsNumber);
	}

	/**
	 * Rebuilds the set from scratch; clustered annotations add the MLS numbers of their members,
	 * and plain ones add their own.
	 */
	public synchronized void loadHidden(List<HomeAnnotation> hidden) {

		hiddenIds.clear();

		List<HomeAnnotation> list = null;
		for (HomeAnnotation hide : hidden) {
			list = hide.getClusteredAnnotations();
			if (!list.isEmpty()) {
				for (HomeAnnotation item : list) {
					hiddenIds.add(item.getMls());
				}
			} else {
				hiddenIds.add(hide.getMls());
			}
		}
	}

	public synchronized boolean isHidden(String mlsNumber) {
		return hiddenIds.contains(mlsNumber);
	}

	/**
	 * Each listener is called inside its own try so one throwing does not stop the rest; the toast
	 * follows.
	 */
	protected void notifyFailure(Exception ex, String mlsNumber) {

		int count = listeners != null ? listeners.size() : 0;

		for (int i = 0; i < count; i++) {
			WeakReference<HiddenListener> weakListener = listeners.elementAt(i);

			if (weakListener.get() != null) {
				HiddenListener listener = weakListener.get();

				try {
					listener.onHiddenFailure(ex, mlsNumber);
				} catch (Throwable e) {
					Logger.error("Error notifying hidden listener of failure", e);
				}
			}
		}

		showError(ex, mlsNumber);
	}

	protected void notifySuccess(HiddenResult result) {

		int count = listeners != null ? listeners.size() : 0;

		for (int i = 0; i < count; i++) {
			WeakReference<HiddenListener> weakListener = listeners.elementAt(i);

			if (weakListener.get() != null) {
				HiddenListener listener = weakListener.get();

				try {
					listener.onHiddenSuccess(result);
				} catch (Throwable e) {
					Logger.error("Error notifying hidden listener of success", e);
				}
			}
		}
	}

	/**
	 * Unhides locally first and starts the server call, the reverse of hideListing.
	 */
	public boolean unhideListing(int listingKey, String mlsNumber) {
		if (!LoginSession.isLoggedIn()) {
			return false;
		}

		boolean alreadyLoading = pendingTask != null && listingKey == pendingTask.listingKey
				&& mlsNumber.equals(pendingTask.mlsNumber);

		if (!alreadyLoading) {
			unmarkHidden(mlsNumber);
			pendingTask = new HiddenTask(listingKey, mlsNumber, false);
			pendingTask.execute();
		} else {
			String type = pendingTask.isHiding() ? "Adding to" : "Removing from";
			Exception ex = new AldeVexException(type + " hidden listings already!");
			notifyFailure(ex, mlsNumber);
		}

		return true;
	}

	public void removeListener(HiddenListener listener) {
		int index = indexOfListener(listener);

		if (index >= 0) {
			listeners.remove(index);
		}
	}

	/**
	 * One hide or unhide call; errors come back as the task result, with null meaning success.
	 */
	class HiddenTask extends AsyncTask<Void, Void, Exception> {

		private String mlsNumber;
		private int listingKey;
		private boolean hiding;

		public HiddenTask(int key, String number, boolean hide) {
			mlsNumber = number;
			listingKey = key;
			hiding = hide;
		}

		/**
		 * Stored credentials fall back to empty strings when absent.
		 */
		@Override
		public Exception doInBackground(Void... ignored) {
			try {

				SharedPreferences acct = BaseApplication.getSharedPreferences();
				String username = acct.getString("username", "");
				String password = acct.getString("password", "");

				HideListingHttpApi api = new HideListingHttpApi();

				ResponseStatus response;
				if (hiding) {
					response = api.hideListing(username, password, listingKey, mlsNumber);
				} else {
					response = api.unhideListing(username, password, listingKey, mlsNumber);
				}

				// Only a status equal to "success" passes; a null status is a failure.
				if (response.getStatus() == null || !response.getStatus().equals("success")) {
					Logger.debug("Error adding hidden property: #" + mlsNumber);
					// Uses the server's error field if present, else its message, as the exception
					// text.
					return new Exception(response.getError() == null
							? response.getMessage()
							: response.getError());
				}

			} catch (Exception e) {
				Logger.debug("Exception adding hidden property: #" + mlsNumber, e);
				e.printStackTrace();
				// Returning the caught exception lets onPostExecute treat network and parsing
				// failures like server-reported ones.
				return e;
			}
			return null;
		}

		public boolean isHiding() {
			return hiding;
		}

		/**
		 * On failure, restores the state that held before this request; on success, reports
		 * whether the listing is hidden now.
		 */
		@Override
		public void onPostExecute(Exception ex) {

			if (ex != null) {
				if (hiding) {
					unmarkHidden(mlsNumber);
				} else {
					markHidden(mlsNumber);
				}
				notifyFailure(ex, mlsNumber);
			} else {
				notifySuccess(new HiddenResult(listingKey, mlsNumber, isHidden(mlsNumber)));
			}

			pendingTask = null;

		}

		/**
		 * Runs before the background call and applies the same change as the caller did.
		 */
		@Override
		public void onPreExecute() {
			if (hiding) {
				markHidden(mlsNumber);
			} else {
				unmarkHidden(mlsNumber);
			}
		}
	}
}
