/*
 * Keeps the set of favorited listing numbers for the logged-in user and sends add or remove
 * requests to the server on an AsyncTask. addFavorite and removeFavorite change the set at once,
 * before the server answers. The task then posts the change. On failure, onPostExecute restores
 * the set, tells each live listener and shows a toast; on success it reports the listing's current
 * state. Listeners are held weakly, and pendingTask, the latest request, rejects a repeat for the
 * same listing.
 */
package com.aldevex.listings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.FavoritesHttpApi;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import logging.core.Logger;

public final class FavoritesManager {

	private static FavoritesManager instance;

	/**
	 * Lazily creates the one shared instance on first call; later calls return that same object.
	 */
	public static FavoritesManager getInstance() {
		if (instance == null) {
			instance = new FavoritesManager();
		}
		return instance;
	}

	/**
	 * MLS numbers currently treated as favorites; all reads and writes go through synchronized
	 * methods.
	 */
	private final HashSet<String> favoriteIds = new HashSet<String>();

	/**
	 * Weak references let a listener be collected without calling removeListener; cleared entries
	 * are skipped when notifying, not removed.
	 */
	private Vector<WeakReference<FavoriteListener>> listeners = new Vector<WeakReference<FavoriteListener>>();

	/**
	 * Set while a request runs and cleared in onPostExecute; only its listingKey and mlsNumber are
	 * compared to spot a repeated request.
	 */
	FavoriteTask pendingTask;

	private void showError(Exception ex, String mlsNumber) {

		String message = ex.getMessage();

		if (message == null) {
			message = "There was a problem with this listing! Please try later";
		} else {
			// The duplicate-request text built in addFavorite and removeFavorite is shown as is
			// instead of being replaced.
			if (!message.contains(" favorites already!")) {
				Resources res = BaseApplication.getAppResources();
				// onPostExecute restores the set before notifyFailure, so a failed add finds the
				// listing unmarked and picks favoriteAddError, while a failed remove finds it
				// marked again and picks favoriteRemoveError.
				if (isFavorite(mlsNumber)) {
					message = res.getString(StringIds.favoriteRemoveError);
				} else {
					message = res.getString(StringIds.favoriteAddError);
				}
				// A timeout overrides the add or remove text chosen just above.
				if (ex instanceof SocketTimeoutException) {
					message = "The server took too long to respond, it may be down. Please try again later.";
				}
			}
		}

		Toast.makeText(BaseApplication.getApp(), message, Toast.LENGTH_LONG).show();

	}

	/**
	 * Returns false only when nobody is logged in; true means the request was started or rejected
	 * as a repeat, which is reported through notifyFailure.
	 */
	public boolean addFavorite(int listingKey, String mlsNumber) {
		if (!LoginSession.isLoggedIn()) {
			return false;
		}

		// A repeat needs both the same listingKey and the same mlsNumber as the running task, e.g.
		// key 42 with a different MLS number starts a new task.
		boolean alreadyLoading = pendingTask != null && listingKey == pendingTask.listingKey
				&& mlsNumber.equals(pendingTask.mlsNumber);

		if (!alreadyLoading) {
			markFavorite(mlsNumber);
			pendingTask = new FavoriteTask(listingKey, mlsNumber, true);
			pendingTask.execute();
		} else {
			String type = pendingTask.isAdding() ? "Adding to" : "Removing from";
			Exception ex = new AldeVexException(type + " favorites already!");
			notifyFailure(ex, mlsNumber);
		}

		return true;
	}

	/**
	 * Compares by identity, so adding the same listener twice keeps one entry.
	 */
	public void addListener(FavoriteListener listener) {
		WeakReference<FavoriteListener> weakListener = new WeakReference<FavoriteListener>(listener);

		if (indexOfListener(listener) < 0) {
			listeners.add(weakListener);
		}
	}

	// WeakReference has no value equality, so listeners are matched by their referent
	private int indexOfListener(FavoriteListener listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i).get() == listener) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void clearFavorites() {
		favoriteIds.clear();
	}

	public synchronized void markFavorite(String mlsNumber) {
		favoriteIds.add(mlsNumber);
	}

	/**
	 * Replaces the whole set; a clustered annotation contributes each member's MLS number instead
	 * of its own, e.g. a cluster of three adds three ids.
	 */
	public synchronized void loadFavorites(List<HomeAnnotation> favorites) {

		favoriteIds.clear();

		List<HomeAnnotation> list = null;
		for (HomeAnnotation favorite : favorites) {
			list = favorite.getClusteredAnnotations();
			if (!list.isEmpty()) {
				for (HomeAnnotation item : list) {
					favoriteIds.add(item.getMls());
				}
			} else {
				favoriteIds.add(favorite.getMls());
			}
		}
	}

	public synchronized boolean isFavorite(String mlsNumber) {
		return favoriteIds.contains(mlsNumber);
	}

	/**
	 * A listener that throws is logged and the rest are still called; the toast is shown after all
	 * listeners.
	 */
	protected void notifyFailure(Exception ex, String mlsNumber) {

		int count = listeners != null ? listeners.size() : 0;

		for (int i = 0; i < count; i++) {
			WeakReference<FavoriteListener> weakListener = listeners.elementAt(i);

			if (weakListener.get() != null) {
				FavoriteListener listener = weakListener.get();

				try {
					listener.onFavoriteFailure(ex, mlsNumber);
				} catch (Throwable e) {
					Logger.error("Error notifying favorite listener of failure", e);
				}
			}
		}

		showError(ex, mlsNumber);
	}

	protected void notifySuccess(FavoriteResult result) {

		int count = listeners != null ? listeners.size() : 0;

		for (int i = 0; i < count; i++) {
			WeakReference<FavoriteListener> weakListener = listeners.elementAt(i);

			if (weakListener.get() != null) {
				FavoriteListener listener = weakListener.get();

				try {
					listener.onFavoriteSuccess(result);
				} catch (Throwable e) {
					Logger.error("Error notifying favorite listener of success", e);
				}
			}
		}
	}

	/**
	 * Mirror of addFavorite: unmarks first, then starts a removal task.
	 */
	public boolean removeFavorite(int listingKey, String mlsNumber) {
		if (!LoginSession.isLoggedIn()) {
			return false;
		}

		boolean alreadyLoading = pendingTask != null && listingKey == pendingTask.listingKey
				&& mlsNumber.equals(pendingTask.mlsNumber);

		if (!alreadyLoading) {
			unmarkFavorite(mlsNumber);
			pendingTask = new FavoriteTask(listingKey, mlsNumber, false);
			pendingTask.execute();
		} else {
			String type = pendingTask.isAdding() ? "Adding to" : "Removing from";
			Exception ex = new AldeVexException(type + " favorites already!");
			notifyFailure(ex, mlsNumber);
		}

		return true;
	}

	public void removeListener(FavoriteListener listener) {
		int index = indexOfListener(listener);

		if (index >= 0) {
			listeners.remove(index);
		}
	}

	protected synchronized void unmarkFavorite(String mlsNumber) {
		favoriteIds.remove(mlsNumber);
	}

	/**
	 * Runs one add or remove call; doInBackground returns the failure instead of throwing so that
	 * onPostExecute can handle it.
	 */
	class FavoriteTask extends AsyncTask<Void, Void, Exception> {

		private String mlsNumber;
		private int listingKey;
		private boolean adding;

		public FavoriteTask(int key, String number, boolean add) {
			mlsNumber = number;
			listingKey = key;
			adding = add;
		}

		/**
		 * Credentials default to empty strings when not stored.
		 */
		@Override
		public Exception doInBackground(Void... ignored) {
			try {

				SharedPreferences acct = BaseApplication.getSharedPreferences();
				String username = acct.getString("username", "");
				String password = acct.getString("password", "");

				FavoritesHttpApi api = new FavoritesHttpApi();

				ResponseStatus response;
				if (adding) {
					response = api.addFavorite(username, password, listingKey, mlsNumber);
				} else {
					response = api.removeFavorite(username, password, listingKey, mlsNumber);
				}

				// Any status other than exactly "success", including a missing one, counts as
				// failure.
				if (response.getStatus() == null || !response.getStatus().equals("success")) {
					Logger.debug("Error adding favorite property: #" + mlsNumber);
					// The server's error text is preferred, falling back to its message, and
					// becomes the text showError inspects.
					return new Exception(response.getError() == null
							? response.getMessage()
							: response.getError());
				}

			} catch (Exception e) {
				Logger.debug("Exception adding favorite property: #" + mlsNumber, e);
				e.printStackTrace();
				// Thrown exceptions, such as a SocketTimeoutException, are handed to onPostExecute
				// as the result.
				return e;
			}
			return null;
		}

		public boolean isAdding() {
			return adding;
		}

		/**
		 * A non-null result undoes the early change made for this request; null means success and
		 * reports the set's current state for the listing.
		 */
		@Override
		public void onPostExecute(Exception ex) {

			if (ex != null) {
				if (adding) {
					unmarkFavorite(mlsNumber);
				} else {
					markFavorite(mlsNumber);
				}
				notifyFailure(ex, mlsNumber);
			} else {
				notifySuccess(new FavoriteResult(listingKey, mlsNumber, isFavorite(mlsNumber)));
			}

			pendingTask = null;

		}

		/**
		 * Repeats the change the caller already made, just before the background work starts.
		 */
		@Override
		public void onPreExecute() {
			if (adding) {
				markFavorite(mlsNumber);
			} else {
				unmarkFavorite(mlsNumber);
			}
		}
	}
}
