/*
 * Base for dialog fragments that load data of a Parcelable type T from an API, show loading,
 * progress and empty-state views, and turn failures into login prompts or alert dialogs. The last
 * exception, a single object and a list are kept in fields, which onSaveInstanceState writes to
 * the bundle and onCreate reads back, so results survive recreation without a reload. handleError
 * compares the incoming exception with the stored one, so callers that use setException decide
 * what counts as a repeated unauthorized error.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.aldevex.ViewIds;
import com.aldevex.StringIds;
import com.aldevex.apis.ApiManager;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.login.LoginListener;
import com.aldevex.login.crypto.MlsCredentialStore;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseApiDialogFragment<T extends Parcelable> extends BaseDialogFragment implements LoginListener
{
    private Exception exception;

    private T retrievedDataObject;

    private List<T> retrievedDataList;

    /**
     * Index of the selected list row; -1 matches ListView.INVALID_POSITION, the value
     * setProgressVisible restores once loading ends.
     */
    protected int selectedPosition = -1;

    /**
     * Expected to be set by subclasses; while it is null, setLoadingVisible and
     * setEmptyStateVisible do nothing.
     */
    protected View rootView;

    /**
     * @return True if an error was handled
     */
    protected boolean handleCurrentException(boolean loadEvenIfWeMightBlock) {
        // Passes the stored exception as the error, so this only reports true after setException
        // was given a non-null value.
        return handleError(getException(), loadEvenIfWeMightBlock);
    }

    /**
     * @return True if an error was handled
     */
    protected boolean handleException(Exception e) {
        return handleError(e, false);
    }

    /**
     * Handle an error which was received.
     *
     * @param e Exception to handle
     * @param load If true, the stored credentials are not cleared on repeated unauthorized errors.
     *
     * @return True if the error was handled, false otherwise.
     */
    protected boolean handleError(Exception e, boolean load)
    {
        if (e != null) {
            if (e instanceof UnauthorizedException) {
                // Clear the stored credentials after two unauthorized errors in a row.
                if (!load && (exception != null && exception instanceof UnauthorizedException)) {
                    MlsCredentialStore.clearFingerPrint();
                    MlsCredentialStore.setSecurityPinInactive(false);
                }

                showLoginDialog(this);
            } else if (e instanceof ServerException) {
                showAlertDialog(((ServerException) e).getTitle(), e.getMessage(), true);
            } else if (ApiManager.getErrorCode(e) == -1) {
                showErrorMessage(e.getMessage(), true);
            } else {
                showStringErrorDialog(StringIds.genericErrorTitle, StringIds.genericErrorMessage);
            }

            return true;
        }

        return false;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception e) {
        this.exception = e;
    }

    public List<T> getRetrievedDataList() {
        return this.retrievedDataList;
    }

    public T getRetrievedDataObject() {
        return this.retrievedDataObject;
    }

    public void setRetrievedDataList(List<T> list) {
        this.retrievedDataList = list;
    }

    public void setRetrievedDataObject(T dataObject) {
        this.retrievedDataObject = dataObject;
    }

    protected void showLoginDialog(LoginListener loginListener) {
        MlsCredentialStore.requestAuthentication(getActivity(), getFragmentManager(), loginListener);
    }

    protected void setLoadingVisible(boolean loading) {
        if (rootView != null) {
            View loadingSpinner = rootView.findViewById(ViewIds.loading);
            if (loadingSpinner != null) {
                loadingSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void setProgressVisible(View rootView, boolean loading) {
        if (rootView != null) {
            // Uses the platform progress id rather than ViewIds, and the view passed in rather
            // than the rootView field.
            View progressView = rootView.findViewById(android.R.id.progress);
            if (progressView != null) {
                progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }

        if (!loading) {
            // Reset the stored position once loading has finished.
            selectedPosition = ListView.INVALID_POSITION;
        }
    }

    protected void setEmptyStateVisible(boolean searching) {
        if (rootView != null) {
            View emptySearchMessage = rootView.findViewById(ViewIds.emptyState);
            if (emptySearchMessage != null) {
                emptySearchMessage.setVisibility(searching ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each key is absent when nothing was saved for it, leaving that field null.
            exception = (Exception) savedInstanceState.getSerializable("exceptionToRestore");
            retrievedDataObject = savedInstanceState.getParcelable("retrievedDataObjectToRestore");
            retrievedDataList = savedInstanceState.getParcelableArrayList("retrievedDataListToRestore");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("exceptionToRestore", exception);
        outState.putParcelable("retrievedDataObjectToRestore", retrievedDataObject);

        if (retrievedDataList != null) {
            // Copy into an ArrayList as required by the bundle.
            outState.putParcelableArrayList("retrievedDataListToRestore", new ArrayList<T>(retrievedDataList));
        }
    }
}
