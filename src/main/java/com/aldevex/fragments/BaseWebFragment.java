package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.NetworkUtilsKt;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.NetworkUtils;
import com.aldevex.util.PhoneUtils;
import logging.core.Logger;

import java.net.URLConnection;

public class BaseWebFragment extends BaseApiDialogFragment<Parcelable> {

    public static final String TAG = BaseWebFragment.class.getSimpleName();

    View rootView;
    ProgressBar progressBar;
    WebView webView;
    String url;
    /**
     * Stays 0 until createContentView copies the value from the arguments.
     */
    int layoutId = 0;
    int titleResId = 0;
    String userAgent;
    BaseWebFragment.PageTitleListener pageTitleListener;
    /**
     * When true, onProgressChanged clears the WebView history once the next load reaches 100 and
     * then resets this flag.
     */
    boolean clearHistoryPending = false;
    BrandConfig configManager;
    /**
     * Copied from the arguments; when true, every loadUrl call first checks how old the last login
     * is.
     */
    boolean authenticationRequired;
    String title;

    /**
     * Uses the default web title and TAG as screen name, with no authentication check.
     */
    public static BaseWebFragment createWithUrl(String url) {
        return createWithLayoutAndAuth(url, StringIds.default_web_title, TAG, false);
    }

    public static BaseWebFragment createWithUrlAndAuth(String url, boolean authenticationRequired) {
        return createWithLayoutAndAuth(url, StringIds.default_web_title, TAG, authenticationRequired);
    }

    public static BaseWebFragment createWithLayout(String url, int titleResId, String name) {
        return createWithArgs(url, LayoutIds2.fragment_string_web, titleResId, name, false);
    }

    public static BaseWebFragment createWithLayoutAndAuth(String url, int titleResId, String name, boolean authenticationRequired) {
        return createWithArgs(url, LayoutIds2.fragment_string_web, titleResId, name, authenticationRequired);
    }

    /**
     * Every other factory ends here with the fragment_string_web layout; only a direct call can
     * supply a different layout.
     */
    public static BaseWebFragment createWithArgs(String url, int layoutId, int titleResId, String name, boolean authRequired) {
        BaseWebFragment fragment = new BaseWebFragment();

        Bundle args = new Bundle();
        args.putString("webUrl", url);
        args.putInt("layoutId" , layoutId);
        args.putBoolean("authenticationRequired", authRequired);
        fragment.setArguments(args);

        // Unlike the URL, layout and auth flag, these two live only on the instance and are not
        // part of the arguments Bundle.
        fragment.title = name;
        fragment.titleResId = titleResId;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because bindViews and loadUrl both read it, and both run after onCreate.
        configManager = BrandConfig.getInstance();
        BaseApplication.getSharedPreferences();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, url stays null and no page is loaded.
        Bundle args = getArguments();
        if (args != null) {
            this.url = args.getString("webUrl");
            this.layoutId = args.getInt("layoutId");
            this.authenticationRequired = args.getBoolean("authenticationRequired", false);
        }

        // The layout must provide the web_view and progress_bar ids, or bindViews throws.
        rootView = inflater.inflate(layoutId, container, false);
        if (rootView != null) {
            bindViews();
        }

        // With no URL the WebView stays empty until a caller invokes loadUrl.
        if (url != null) {
            loadUrl(url);
        }

        return rootView;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public String getScreenName() {
        return title;
    }

    private void bindViews() {

        progressBar = (ProgressBar) rootView.findViewById(ViewIds.progress_bar);

        webView = (WebView) rootView.findViewById(ViewIds.web_view);

        if (webView == null || progressBar == null) {
            throw new IllegalStateException("The layout must contain a WebView with android:id=web_view and a ProgressBar with an android:id=progress_bar.");
        }

        // setAcceptThirdPartyCookies exists only from API 21, so the brand flag alone is not
        // enough.
        if (configManager.getBoolean("mraEnableChat") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (progressBar != null && webView != null) {

            webView.setWebViewClient(new BaseWebFragment.ViewClient());
            webView.setWebChromeClient(new BaseWebFragment.ChromeClient());
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // setUserAgent must run before the view is created, because the agent is applied only
            // here.
            if (!TextUtils.isEmpty(this.userAgent)) {
                webView.getSettings().setUserAgentString(userAgent);
            }
        }
    }

    @Override
    public void onLoginStarted() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onLoginFinished() {
        // Retries the stored URL, so the auth check in loadUrl runs again with the fresh login.
        loadUrl(url);
    }

    @Override
    public void onLoginFailed() {
        showLoginDialog(this);
    }

    public void loadUrl(final String newUrl) {

        Logger.debug("Loading: " + newUrl);
        // When auth is required and the last login is older than the 168L threshold, nothing
        // loads; the dialog's callbacks decide what happens next.
        if (authenticationRequired && MlsCredentialStore.isLastLoginOlderThanDefault(168L)) {
            showLoginDialog(this);
            return;
        }

        String fixedUrl = newUrl.replace("http://", "https://");
        // BrandConfig supplies extra request headers chosen per URL.
        webView.loadUrl(fixedUrl, configManager.getHeaders(fixedUrl));
    }

    public void setPageTitleListener(BaseWebFragment.PageTitleListener eventHandler) {
        this.pageTitleListener = eventHandler;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getMenuResId() {
        return -9999;
    }

    @Override
    public boolean onBackPressed() {
        // Goes back only if history exists and its first entry has a non-empty URL; returning true
        // tells the caller the press was consumed.
        if ((webView != null) && webView.canGoBack() && !TextUtils.isEmpty(webView.copyBackForwardList().getItemAtIndex(0).getUrl())) {
            webView.goBack();
            // Clearing history after stepping back leaves no earlier entries, so the next press
            // returns false and falls through to the caller.
            webView.clearHistory();
            return true;
        } else {
            return false;
        }
    }

    class ViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        private void openEmail(String email) {
            if (getActivity() != null) {
                EmailValidator.sendEmail(getActivity(), email);
            }
        }

        /**
         * Empty numbers and a detached fragment are ignored; smsAvailable selects a contact dialog
         * offering SMS instead of dialling directly.
         */
        private void dialPhone(final String phoneNumber, boolean smsAvailable) {
            if (getActivity() != null && !TextUtils.isEmpty(phoneNumber)) {
                if (smsAvailable) {
                    PhoneUtils.showContactDialog(getActivity(), phoneNumber, null);
                } else {
                    PhoneUtils.dialNumber(getActivity(), phoneNumber);
                }
            }
        }

        private void sendSms(final String phoneNumber) {
            if (getActivity() != null && !TextUtils.isEmpty(phoneNumber)) {
                PhoneUtils.sendSms(getActivity(), phoneNumber);
            }
        }

        /**
         * True when the last login is older than the 4L threshold or either stored credential is
         * missing; onReceivedHttpAuthRequest then shows the login dialog instead of sending
         * credentials.
         */
        private boolean isAuthBypassed(String username, String hash) {
            return  MlsCredentialStore.isLastLoginOlderThanDefault(4L) ||
                    (username == null || hash == null);
        }

        /**
         * Maps Chromium error strings to messages: a disconnected network gets the no-internet
         * text, a cache miss stays silent, and anything else names the failing host or "unknown
         * web site" when the URI is null.
         */
        private void showLoadError(WebView view, String errStr, Uri uri) {
            String errorMsg = null;
            if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(errStr)) {
                errorMsg = view.getContext().getString(StringIds.no_internet_connection);
            } else if ("net::ERR_CACHE_MISS".equalsIgnoreCase(errStr)) {
                // print nothing to the user
            } else {
                String host = (uri != null) ? uri.getHost() : "unknown web site";
                errorMsg = String.format(view.getContext().getString(StringIds.web_page_load_error), host);
            }
            if (errorMsg != null) {
                // The page is blanked only when a message is shown, so a cache miss leaves the
                // current content in place.
                view.loadUrl("about:blank");
                NetworkUtils.showMessage(view.getContext(), errorMsg);
            }
        }

        /**
         * Expects a URI with a scheme, since getScheme() is dereferenced; a non-http URI is
         * returned as is.
         */
        public Uri forceHttps(Uri uri) {
            if (uri.getScheme().equalsIgnoreCase("http")) {
                uri = Uri.parse(uri.toString().replace("http://", "https://"));
                Logger.info("Non-secure url, replacing http with https: " + uri.toString());
            }
            return uri;
        }

        /**
         * Returning true means the link was handled here and the WebView must not load it; false
         * lets the WebView load it. Branches are checked in order and the first match wins.
         */
        boolean handleUrl(WebView view, Uri uri) {
            boolean result = false;
            if (uri != null) {
                Logger.debug("Loading: " + uri.toString());
                forceHttps(uri);
                // Scheme and host come from the unchanged uri, so a plain http link still has
                // scheme "http" in the branches below.
                String scheme = uri.getScheme();
                String host = uri.getEncodedSchemeSpecificPart();

                // youtube
                if (host != null && (host.contains("youtube.com") || host.contains("youtu.be"))) {
                    result = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW, forceHttps(uri));
                    startActivity(intent);
                }

                // view pdf files using built-in pdf reader
                else if (host != null && scheme.startsWith("http") && host.endsWith(".pdf")) {
                    result = true;
                    Action widgetAction = new Action("pdf-view", forceHttps(uri).toString());
                    WidgetActionEvent event = new WidgetActionEvent(widgetAction);
                    Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
                    intent.putExtra("widgetAction", event);
                    startActivity(intent);
                }

                // bookashowing
                else if (host != null && host.equals("https://www.bookashowing.com/?sua=Y")) {
                    result = true;
                    String msg = "The main BAS site is currently unavailable";
                    showErrorMessage(msg, true);
                }

                // call phone or send sms
                else if (host != null && scheme.equals("launch")) {
                    String[] hostParts = host.split(":");
                    String action = hostParts[0];
                    if (action.equals("tel") || action.equals("telprompt")) {
                        result = true;

                        String number = host;
                        boolean smsAvailable = false;
                        int qindex = host.indexOf('?');
                        if (qindex > -1) {
                            // Takes everything from the first '?' onward, so the flag is found
                            // anywhere in the query.
                            String params = host.substring(host.indexOf('?'));
                            if (!TextUtils.isEmpty(params)) {
                                if (params.contains("smsAvailable=true")) {
                                    smsAvailable = true;
                                }
                            }
                            number = host.substring(0, qindex);
                        }

                        dialPhone(number, smsAvailable);
                    }
                }

                // send sms
                else if (scheme.equals("sms")) {
                    result = true;
                    sendSms(host);
                }

                // mailto
                else if (scheme.equals("mailto")) {
                    result = true;
                    openEmail(host);
                }

                // Phone number
                else if (scheme.equals("tel")) {
                    result = true;
                    dialPhone(host, false);
                }

                // http(s) links
                else if (scheme.startsWith("http")) {

                    result = true;

                    if (scheme.equalsIgnoreCase("http")) {
                        String url = forceHttps(uri).toString();
                        loadUrl(url);
                    }

                    else if (configManager.getBoolean("mraOpenAgentSiteInBrowser")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(forceHttps(uri));
                        startActivity(intent);
                    }

                    // let the web view load any other site itself
                    else {
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Both overloads funnel into handleUrl; this one is used from API 21 and carries the URL
         * as a Uri.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are reported; failed images or scripts leave the page
            // alone.
            if (request.isForMainFrame()) {
                showLoadError(view, error.getDescription().toString(), request.getUrl());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This overload has no frame information, so every error it receives is reported.
            showLoadError(view, description, Uri.parse(failingUrl));
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            String username = MlsCredentialStore.getUsername();
            String hash = MlsCredentialStore.getInstance().getPassword();
            if (isAuthBypassed(username, hash)) {
                showLoginDialog(BaseWebFragment.this);
            } else if (handler.useHttpAuthUsernamePassword()) {
                handler.proceed(username, hash);
            } else if (username != null) {
                // Reached when the server has rejected the stored credentials; the saved
                // fingerprint is cleared before the login dialog asks again.
                MlsCredentialStore.clearFingerPrint();
                MlsCredentialStore.setSecurityPinInactive(false);
                showLoginDialog(BaseWebFragment.this);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only http sub-requests are fetched here, over https with certificate transparency
            // applied; https requests and any exception fall back to the default, letting the
            // WebView fetch on its own.
            String url = request.getUrl().toString();
            if (url.startsWith("http://")) {
                try {
                    url = url.replace("http://", "https://");
                    URLConnection connection = new java.net.URL(url).openConnection();
                    NetworkUtilsKt.applyCertificateTransparency(connection);

                    // The response carries only content type, encoding and body stream; status
                    // code and other headers are not passed on.
                    return new WebResourceResponse(connection.getContentType(),
                            connection.getContentEncoding(), connection.getInputStream());
                } catch (Exception ex) {
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Deprecated
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Same refetch over https as the Uri overload, for WebView versions that pass a plain
            // URL string.
            if (url.startsWith("http://")) {
                try {
                    url = url.replace("http://", "https://");
                    URLConnection connection = new java.net.URL(url).openConnection();
                    NetworkUtilsKt.applyCertificateTransparency(connection);

                    return new WebResourceResponse(connection.getContentType(),
                            connection.getContentEncoding(), connection.getInputStream());
                } catch (Exception ex) {
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
    }

    class ChromeClient extends WebChromeClient {

        private String pickTitle(String url, String webTitle) {
            String title = webTitle;
            if (url != null && url.matches("(.*matrix\\..*\\.com.*)")) {
                title = "Matrix";
            }
            return title;
        }

        /**
         * Null titles, "about:blank" and titles matching either vendor host pattern are rejected,
         * and onProgressChanged then reports "Web Page".
         */
        private boolean isLoadable(String title) {
            boolean result = false;
            if (title != null && !title.equals("about:blank")
                    && !title.matches("(.*\\.vendor-one\\.example.*)|(.*\\.vendor-two\\.example.*)")) {
                result = true;
            }
            return result;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Without an activity no dialog is shown and the JsResult is never confirmed.
            if (BaseWebFragment.this.getActivity() != null) {

                AlertDialog.Builder b = new AlertDialog.Builder(BaseWebFragment.this.getActivity());
                b.setMessage(message);
                b.setNeutralButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.show();

            }
            // Always true, so the WebView never shows its own alert dialog.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // Values 0 to 99 show the bar; 100 hides it and reports a title to the listener on
            // every completed load.
            if (progress >= 0 && progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                if (pageTitleListener != null) {
                    String url = view.getUrl();
                    String title = view.getTitle();
                    if (isLoadable(title)) {
                        title = pickTitle(url, title);
                    } else {
                        title = "Web Page";
                    }
                    pageTitleListener.onPageTitleChanged(title, url);
                }
            }
            // Runs for every value, including 100, after the visibility change.
            progressBar.setProgress(progress);

            // A pending history clear is applied once, on the first load that reaches 100 after it
            // was requested.
            if (progress == 100 && clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }
        }
    }

    /**
     * Receives the chosen title and the WebView's current URL each time a load reaches 100.
     */
    public interface PageTitleListener {
        void onPageTitleChanged(String title, String url);
    }
}
