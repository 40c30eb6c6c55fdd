/*
 * Dialog that shows a terms page in a WebView and reports the user's answer to a TermsListener.
 * The page URL comes from brand config, and a progress bar shows only while the page loads. Accept
 * and decline call the listener and then dismiss; cancelling calls onDismiss. A contact line below
 * gives a phone number chosen from stored preferences, brand config or the agent's office.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.login.AgentSession;

import java.util.Locale;

public class VowTermsOfUseFragment extends BaseDialogFragment {
    public static final String TAG = VowTermsOfUseFragment.class.getSimpleName();
    protected ProgressBar progressBar;
    protected TermsListener listener;
    protected View view;

    /**
     * The listener is stored on the instance rather than in the arguments. setRetainInstance(true)
     * keeps that instance, and with it the listener, through activity re-creation.
     */
    public static VowTermsOfUseFragment newInstance(TermsListener listener) {
        VowTermsOfUseFragment fragment = new VowTermsOfUseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setListener(listener);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return StringIds.vow_terms_title;
    }

    public interface TermsListener {
        void onAccept();

        void onDecline();

        void onDismiss();
    }

    public void setListener(TermsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // super runs first, then the listener is told of the cancel.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(LayoutIds2.fragment_vow_terms_of_use, container, false);

        if (view != null) {
            progressBar = view.findViewById(ViewIds.terms_progress);
            WebView webView = view.findViewById(ViewIds.terms_web_view);

            WebViewClient webViewClient = new WebViewClient();
            webView.setWebViewClient(webViewClient);

            WebChromeClient webChromeClient = new TermsProgressChromeClient();
            webView.setWebChromeClient(webChromeClient);

            final BrandConfig brandConfig = BrandConfig.getInstance();
            final String termsUrl = brandConfig.getString("mraVowTermsUrl");

            // With no configured URL the WebView stays empty.
            if (termsUrl != null) {
                webView.loadUrl(termsUrl);
            }

            View accept = view.findViewById(ViewIds.terms_accept_button);

            if (accept != null) {
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is called before the dialog is dismissed. With no listener
                        // the button does nothing, not even dismiss.
                        if (listener != null) {
                            listener.onAccept();
                            dismissDialog();
                        }
                    }
                });
            }

            View decline = view.findViewById(ViewIds.terms_decline_button);

            if (decline != null) {
                decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDecline();
                            dismissDialog();
                        }
                    }
                });
            }

            TextView phoneNumberView = view.findViewById(ViewIds.terms_phone_text);

                // A phone number saved under agentPhoneNumber wins. Without one, the brand
                // AgencyPhoneNumber is used unless office branding is on, in which case the agent
                // session's office phone replaces it. The chosen value fills the format string
                // using the default locale.
                if (phoneNumberView != null) {
                    String phoneNumber = brandConfig.getString("AgencyPhoneNumber");
                    final SharedPreferences prefs = BaseApplication.getSharedPreferences();
                    String storedPhoneNumber = prefs.getString("agentPhoneNumber", null);

                    if (storedPhoneNumber != null) {
                        phoneNumber = storedPhoneNumber;
                    } else {
                        boolean officeBrandingEnabled = brandConfig.getBoolean("mraOfficeBrandingEnabled");
                        if (officeBrandingEnabled) {
                            AgentSession agentSession = AgentSession.getInstance();
                            phoneNumber = agentSession.getOfficePhone();
                        }
                    }

                    String confirmMessage = getResources().getString(StringIds.vow_terms_contact_message);
                    phoneNumberView.setText(String.format(Locale.getDefault(), confirmMessage, phoneNumber));
                }
        }

        return view;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getTabletStyle() {
        return -9999;
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    public class TermsProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is visible only strictly between 0 and 100. At 0 or 100 it turns INVISIBLE,
            // which keeps its layout space.
            if (newProgress > 0 && newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

}
