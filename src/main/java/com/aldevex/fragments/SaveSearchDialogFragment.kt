/*
 * Lets the user name the current filter criteria and save them as a saved search. newInstance puts
 * the criteria and source into the arguments, and onCreate reads them back. createContentView
 * builds the form, fills in a default name and wires validation to the save button. A save runs
 * SaveSearchTask on a background thread. Its result comes back through a weak reference and swaps
 * the form for either the success or the error container, and a success also notifies the
 * listener.
 */
package com.aldevex.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.LayoutIds
import com.aldevex.StringIds
import com.aldevex.ViewIds
import com.aldevex.analytics.AnalyticsEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.config.BrandConfig
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.SavedSearchHttpApi
import com.aldevex.util.derivedDescription
import com.aldevex.util.ViewUtils2
import com.aldevex.widgets.ProgressButton
import logging.core.Logger
import java.io.IOException
import java.lang.ref.WeakReference

class SaveSearchDialogFragment : BaseDialogFragment() {
    private var inputLayout: TextInputLayout? = null
    private var nameView: TextView? = null
    private var saveButton: ProgressButton? = null
    private var formContainer: ViewGroup? = null
    private var successContainer: ViewGroup? = null
    private var errorContainer: ViewGroup? = null
    /**
     * Read from the arguments. It supplies the default name, is sent to the server and is flagged
     * after a successful save.
     */
    private var filterCriteria: FilterCriteria? = null
    /**
     * Notified only after a successful save, with the id the server returns.
     */
    private var searchListener: SaveSearchDialogFragment.SearchSavedListener? = null
    /**
     * Passed to analytics. If it is null, saveSearch starts no request.
     */
    private var searchSource: String? = null

    fun setSearchListener(listener: SaveSearchDialogFragment.SearchSavedListener) {
        this.searchListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        if (args != null) {
            // These keys must match the ones newInstance writes.
            this.filterCriteria = args.getParcelable("searchCriteria") as FilterCriteria?
            this.searchSource = args.getString("searchSource")
        }

    }

    override fun getTitleResId(): Int {
        return 0
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.dialogSaveSearch, container, false)
        this.formContainer = v.findViewById<ViewGroup>(ViewIds.saveSearchForm)
        this.successContainer = v.findViewById<ViewGroup>(ViewIds.saveSearchSuccess)
        this.errorContainer = v.findViewById<ViewGroup>(ViewIds.saveSearchError)
        this.inputLayout = v.findViewById<TextInputLayout>(ViewIds.searchNameInputLayout)
        val nameView = v.findViewById<TextView>(ViewIds.searchNameInput)
        this.nameView = nameView
        // Re-validates after every edit so the save button is enabled only while the name passes
        // isNameValid. Setting the default text below fires this before saveButton is assigned, so
        // that first call changes nothing.
        nameView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val saveButton = this@SaveSearchDialogFragment.saveButton
                if (saveButton != null) {
                    saveButton.isEnabled = this@SaveSearchDialogFragment.isNameValid()
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // The default name is the criteria's derived description. It falls back to the
        // defaultSearchName string when there is no context or criteria, or the derivation returns
        // null.
        this.nameView?.let {
            var defaultName = this.context?.let {
                this.filterCriteria?.let { it1 -> it1.derivedDescription(it) }
            }
            if (defaultName == null) {
                defaultName = this.getString(StringIds.defaultSearchName)
            }
            it.text = defaultName
        }
        this.saveButton = v.findViewById(ViewIds.saveButton) as ProgressButton?
        this.saveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Validation runs again here because the button may have been enabled before the
                // latest edit. isNameValid returns false when nameView is null, so the text
                // conversion never sees a null view.
                if (this@SaveSearchDialogFragment.isNameValid()) {
                    var name = this@SaveSearchDialogFragment.nameView
                    this@SaveSearchDialogFragment.saveSearch(name?.getText().toString())
                }

            }
        })
        v.findViewById<TextView>(ViewIds.saveSearchConfirmation)?.let {
            // The brand-config key depends on whether the device is a tablet. An empty value
            // leaves the layout's own confirmation text in place.
            var saveSearchConfirmationMessage = BrandConfig.getInstance().getString(if (BaseApplication.isTabletDevice) "mraSavedSearchConfirmationTablet" else "mraSavedSearchConfirmationPhone")
            if (!TextUtils.isEmpty(saveSearchConfirmationMessage)) {
                it.text = saveSearchConfirmationMessage
            }
        }

        // Close, done and cancel all only dismiss the dialog. A save already running still
        // delivers its result if the fragment is still reachable.
        v.findViewById<View>(ViewIds.closeButton).setOnClickListener({
            dismissDialog()
        })
        v.findViewById<View>(ViewIds.doneButton).setOnClickListener({
            dismissDialog()
        })
        v.findViewById<View>(ViewIds.cancelButton).setOnClickListener({
            dismissDialog()
        })
        return v
    }

    override fun getScreenName(): String {
        return TAG
    }

    private fun onSaveFailed() = showErrorState()

    /**
     * The criteria are flagged first, then the success state is shown, then the listener receives
     * the server id.
     */
    private fun onSaveSucceeded(searchId: String) {
        this.filterCriteria?.isHomeSpotterSavedSearch = true
        showSuccessState()
        this.searchListener?.onSearchSaved(searchId)
    }

    /**
     * The keyboard is hidden and the button switched to its loading label before the request. The
     * task starts only when both searchSource and filterCriteria are non-null.
     */
    private fun saveSearch(name: String) {
        ViewUtils2.hideKeyboard(view)
        this.saveButton?.setLoadingState(true, getString(StringIds.savingSearch))
        this.searchSource?.let { searchSource ->
            this.filterCriteria?.let { filterCriteria ->
                SaveSearchTask(name, searchSource, filterCriteria, this).execute()
            }
        }
    }

    private fun showErrorState() {
        this.formContainer?.visibility = View.GONE
        this.successContainer?.visibility = View.GONE
        this.errorContainer?.visibility = View.VISIBLE
    }

    private fun showSuccessState() {
        this.formContainer?.visibility = View.GONE
        this.successContainer?.visibility = View.VISIBLE
        this.errorContainer?.visibility = View.GONE
    }

    /**
     * Returns false when the view or its text is null. A blank name such as "   " shows the
     * required-name error and returns false. A name within 255 characters clears any error and
     * returns true.
     */
    private fun isNameValid(): Boolean {
        var name = this.nameView?.text?.toString()
        var error: String? = null
        var result = false
        name?.let {
            if (name.isBlank()) {
                error = getString(StringIds.searchNameRequired)
            } else if (name.length > 255) {
                // Too long: rejected without touching the error state
                return false
            }
            // Error display is enabled only when there is a message, and setting a null error
            // clears one shown earlier.
            this.inputLayout?.isErrorEnabled = error != null
            this.inputLayout?.error = error
            if (error == null) {
                result = true
            }
        }
        return result
    }

    companion object {
        private val TAG = SaveSearchDialogFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(searchCriteria: FilterCriteria, source: String): SaveSearchDialogFragment {
            val saveSearchDialogFragment = SaveSearchDialogFragment()
            val args = Bundle()
            args.putParcelable("searchCriteria", searchCriteria)
            args.putString("searchSource", source)
            saveSearchDialogFragment.arguments = args
            return saveSearchDialogFragment
        }
    }

    interface SearchSavedListener {
        fun onSearchSaved(searchId: String)
    }

    /**
     * Performs the save on a background thread. It holds the fragment only weakly, so a pending
     * request does not keep a dismissed dialog reachable.
     */
    private class SaveSearchTask internal constructor(private val searchName: String, private val searchSource: String, private val filterCriteria: FilterCriteria, fragment: SaveSearchDialogFragment) : AsyncTask<Void?, Void?, SavedSearchHttpApi.SavedSearchStatus>() {
        private val fragmentRef: WeakReference<SaveSearchDialogFragment>

        init {
            this.fragmentRef = WeakReference(fragment)
        }

        /**
         * Returns the API status. Returns null when either exception is thrown, and onPostExecute
         * treats null as a failure.
         */
        override fun doInBackground(vararg params: Void?): SavedSearchHttpApi.SavedSearchStatus? {
            try {
                val savedSearchHttpApi = SavedSearchHttpApi()
                return savedSearchHttpApi.saveSearch(this.searchName, this.filterCriteria)
            } catch (e: AldeVexException) {
                Logger.error("Exception saving search: " + this.searchName, e)
            } catch (e: IOException) {
                Logger.error("Exception saving search: " + this.searchName, e)
            }

            return null
        }

        override fun onPostExecute(result: SavedSearchHttpApi.SavedSearchStatus?) {
            // If the fragment has been collected, the result is dropped, including analytics.
            val fragment = this.fragmentRef.get()
            if (fragment != null) {
                // Only a status string equal to "success" counts as saved. Any other status, or a
                // null result, shows the error state.
                if (result != null && "success" == result.status) {
                    val searchId = result.searchId
                    fragment.onSaveSucceeded(searchId)
                    val categories = "search"
                    val action = "add saved search"
                    val properties = mapOf("name" to this.searchName)
                    // Analytics are recorded after the UI and listener are updated, tagged with
                    // the search source and the chosen name.
                    HsAnalytics.trackEvent(categories, action, this.searchSource, null, properties)
                    HsAnalytics.track(AnalyticsEvent.create("Connect Search Saved"))
                } else {
                    Logger.error("Error saving search:" + this.searchName)
                    fragment.onSaveFailed()
                }
            }

        }
    }
}
