/*
 * Shows a map legend dialog with two parts: a WebView page loaded from a brand-configured URL, and
 * a native list of coloured marker entries built from the brand's property theme list.
 * createContentView walks the theme list and calls addLegendEntry for each theme. addLegendEntry
 * records each background colour in addedThemeIds and tags each row with its colour, so a later
 * theme with the same colour has its label appended to that row instead of getting a new one.
 * resolveUrl may move the page URL onto the app's base host before loading, and a progress
 * container is shown while the page loads.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.ColorIds;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.HttpUtil;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.ProxySettings;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class MapLegendFragment extends BaseDialogFragment
{
    public static final String fragmentTag = MapLegendFragment.class.getSimpleName();

    /**
     * Screen density, set in createContentView before any legend entry is built; addLegendEntry
     * uses it to convert dp to pixels.
     */
    private float density;
    /**
     * Holds background colours, not theme ids, that already have a row. It is recreated on every
     * createContentView so rebuilt views start with no rows.
     */
    private ArrayList<Integer> addedThemeIds;

    // Returns a new legend entry, or null when the colour already has one (its label is extended instead).
    private TextView addLegendEntry(View root, ThemeItem theme)
    {
        TextView textView = null;

        if (theme != null)
        {
            final int bgColor = theme.getBackgroundColor();

            if (!addedThemeIds.contains(bgColor))
            {
                Resources r = getResources();

                textView = new TextView(getActivity());

                // The boxed colour tag lets findViewWithTag find this row later; the lookup
                // compares tags with equals, so another Integer with the same value matches.
                textView.setTag(bgColor);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setText(theme.getLabel());
                textView.setTextColor(r.getColor(ColorIds.legendText));

                Drawable markerDrawable = MapMarkerUtil.createBalloonDrawable(r, bgColor, false);

                textView.setCompoundDrawables(markerDrawable, null, null, null);
                // 8 dp in pixels; for example density 2.0 gives 16 px between the marker and the
                // text.
                textView.setCompoundDrawablePadding((int) (density * 8));

                // The row is created in code rather than inflated, so the app's Calligraphy font
                // is applied to it explicitly.
                CalligraphyUtils.applyFontToTextView(getActivity(), textView, BaseApplication.getApp().getCalligraphyConfig(), null);

                addedThemeIds.add(bgColor);
            }
            else
            {
                // This works because each new row is added to the container inside root before the
                // next theme is processed. Example: two themes sharing one colour yield a single
                // row labelled "first, second", in map iteration order.
                TextView existingEntry = (TextView) root.findViewWithTag(bgColor);
                String label = existingEntry.getText() + ", " + theme.getLabel();

                existingEntry.setText(label);
            }
        }

        return textView;
    }

    /**
     * createContentView reads getArguments() without a null check, so instances are meant to come
     * from here, where the bundle always exists.
     */
    public static MapLegendFragment newInstance (boolean hideLegend)
    {
        MapLegendFragment mlf = new MapLegendFragment();
        Bundle args = new Bundle();

        args.putBoolean("hideLegend", hideLegend);

        mlf.setArguments(args);

        return mlf;
    }

    public MapLegendFragment()
    {
    }

    @Override
    public int getTitleResId()
    {
        return StringIds.mapLegendTitle;
    }

    /**
     * On tablets, a URL that HttpUtil accepts as a trusted server keeps its path and query
     * (getFile) but takes its protocol, host and port from the app's base URL. In every other
     * case, or when either URL is malformed, the input is returned unchanged.
     */
    String resolveUrl (String url)
    {
        String result = url;

        try
        {
            if (BaseApplication.isTabletDevice())
            {
                if (HttpUtil.isTrustedServer(url))
                {
                    URL urlObj = new URL(url);

                    URL baseUrlObj = new URL(BaseApplication.getBaseUrl());

                    URL newUrlObj = new URL(baseUrlObj.getProtocol(), baseUrlObj.getHost(), baseUrlObj.getPort(), urlObj.getFile());

                    result = newUrlObj.toString();
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(LayoutIds.fragmentMapLegend, container, false);

        addedThemeIds = new ArrayList<>();

        if (rootView != null)
        {
            ProxySettings.applyStyle(getActivity(), rootView.findViewById(ViewIds.legendContainer));

            WebView webview = (WebView) rootView.findViewById(ViewIds.legendWebView);
            ViewGroup legendContainer = (ViewGroup) rootView.findViewById(ViewIds.legendContainer);

            // This hides only the native list; the WebView page still loads.
            if (getArguments().getBoolean("hideLegend", false))
            {
                legendContainer.setVisibility(View.GONE);
            }

            density = getResources().getDisplayMetrics().density;

            // A 4 dp margin on every side of each legend row.
            final int padding = (int) (4 * density);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMargins(padding, padding, padding, padding);

            BrandConfig brandConfig = BrandConfig.getInstance();
            String mapLegendUrl = resolveUrl(brandConfig.getString("mraBasicInfoUrl"));

            ThemeList themeList = brandConfig.getThemeList("mraPropertyThemeList");

            if (themeList != null)
            {
                Set<Map.Entry<String, ThemeItem>> themeSet = themeList.getItems().entrySet();

                for (Map.Entry<String, ThemeItem> entry : themeSet)
                {
                    String key = entry.getKey();

                    // Entries keyed "Default", in any letter case, get no legend row.
                    if (!"Default".equalsIgnoreCase(key))
                    {
                        ThemeItem theme = entry.getValue();

                        TextView legendEntry = addLegendEntry(rootView, theme);

                        // A null result means the theme was merged into an existing row or was
                        // null, so nothing is added.
                        if (legendEntry != null)
                        {
                            legendContainer.addView(legendEntry, layoutParams);
                        }
                    }
                }

                // Added with "&", so it joins a query string that is already on the configured
                // URL. It is added only when a theme list exists.
                mapLegendUrl += "&version=2";
            }
            else
            {
                legendContainer.setVisibility(View.GONE);
            }

            final View progressBarContainer = rootView.findViewById(ViewIds.progressContainer);

            // The WebViewClient is set only when the layout has a progress container, since it
            // exists just to toggle that container.
            if (progressBarContainer != null)
            {
                webview.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        progressBarContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        progressBarContainer.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Loads the final URL, including any version parameter, with the brand headers for
            // that URL.
            webview.loadUrl(mapLegendUrl, brandConfig.getHeaders(mapLegendUrl));

        }

        return rootView;
    }

    @Override
    public String getScreenName()
    {
        return fragmentTag;
    }

    @Override
    public int getPhoneStyle ()
    {
        return -9999;
    }
}
