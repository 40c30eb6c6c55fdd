package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.SearchListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import timber.log.Timber;

/**
 * Opens deep links: a listing link loads the listing and posts it in an AnnotationEvent of type
 * DeepLink; any other link is handed (sticky) to the main screen, which is brought up.
 */
public final class DeepLinks {

    private DeepLinks() {
    }

    /**
     * Follows the redirects of a web link (share links are shortened) to the app link it stands for.
     * Runs network I/O: call it off the UI thread.
     *
     * @return the deep link, or null when the URL is no app link
     */
    public static DeepLink resolveDeepLink(String url) {
        // Null or empty gives null without any network call.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String resolved = url;
        // HttpURLConnection follows no redirect to another scheme (the app link): follow them here
        for (int hops = 0; hops < 5 && (resolved.startsWith("http://") || resolved.startsWith("https://")); hops++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(resolved).openConnection();
                // Automatic following is turned off so each Location header can be read here.
                connection.setInstanceFollowRedirects(false);
                // HEAD fetches only the headers, not a page body.
                connection.setRequestMethod("HEAD");
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A non-3xx answer or a missing Location ends the loop. The URL reached so far is
                // then tested as the link.
                if (status / 100 != 3 || location == null) {
                    break;
                }
                resolved = location.contains("://") ? location : new URL(new URL(resolved), location).toString();
            } catch (IOException e) {
                // On failure the URL reached so far is still tested.
                Timber.e(e, "Could not resolve %s", url);
                break;
            } finally {
                if (connection != null) {
                    // Disconnects after every hop, whether it succeeded or failed.
                    connection.disconnect();
                }
            }
        }
        DeepLink link = new DeepLink(resolved);
        // Only a URL with a known path type counts as a deep link.
        return link.getPathType() != null ? link : null;
    }

    public static void handleDeepLink(DeepLink link) {
        // A listing link without mls_num goes to the main screen like any other link.
        if (link.getPathType() == DeepLink.PathType.ListingDetail && !TextUtils.isEmpty(link.getParam("mls_num"))) {
            loadListing(link);
        } else {
            // Posted sticky so the main screen still receives it when it registers after this
            // post.
            EventBusHelper.postSticky(link);
            Context context = BaseApplication.getApp();
            // The launch intent can be null. Then only the sticky event is left.
            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (appIntent != null) {
                // NEW_TASK is required to start an activity from the application context.
                // SINGLE_TOP reuses the screen when it is already on top.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(appIntent);
            }
        }
    }

    /**
     * @return true when the listing can be reached by a deep link (it has an MLS number)
     */
    public static boolean isEligible(HomeAnnotation annotation) {
        // A null listing is not eligible.
        return annotation != null && !TextUtils.isEmpty(annotation.getMls());
    }

    private static void loadListing(DeepLink link) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.setMlsNumber(link.getParam("mls_num"));
        // A list search by MLS number, outside map mode.
        criteria.setSearchType(HomeOptions.SearchType.LIST);
        criteria.setMapSearchMode(false);
        PropertySearchWebService search = new PropertySearchWebService();
        // The sponsoring agent is set only when the link names one.
        if (!TextUtils.isEmpty(link.getParam("agent_id"))) {
            search.setSponsoringAgentId(link.getParam("agent_id"));
        }
        search.setListener(new SearchListener() {
            @Override
            public void onSearchStarted(FilterCriteria criteria) {
            }

            @Override
            public List<HomeAnnotation> onFilterResults(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults) {
                // Keeps every result unfiltered.
                return data;
            }

            @Override
            public void onSearchComplete(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults) {
                // Only the first result is used. No results gives a null listing.
                HomeAnnotation annotation = (data != null && !data.isEmpty()) ? data.get(0) : null;
                EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.DeepLink, annotation));
            }

            @Override
            public void onSearchError(FilterCriteria criteria, Exception error) {
                Timber.e(error, "Could not load the deep linked listing");
                // Every ending posts one DeepLink event, with a null listing when none was loaded,
                // so the waiting screen always hears back.
                EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.DeepLink, (HomeAnnotation) null));
            }

            @Override
            public void onSearchFinished(FilterCriteria criteria) {
                EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.DeepLink, (HomeAnnotation) null));
            }
        });
        search.execute(criteria);
    }
}
