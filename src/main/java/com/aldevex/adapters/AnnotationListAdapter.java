/*
 * Specializes the property list adapter for favorited annotations: selecting a row posts a
 * SelectedFavorite event, and rows are dropped when a favorite is removed. When the
 * mraMlsSwitchingEnabled flag is on, each new batch is checked against the session's current Mls
 * id, and a ToggleEvent is posted before the list is replaced if no annotation matches. Favorite
 * clicks go through the base class, and the success and failure callbacks look the listing up by
 * id to remove or redraw its row.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.View;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.ToggleEvent;
import com.aldevex.listings.FavoriteResult;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.login.AgentSession;

import java.util.List;

public class AnnotationListAdapter extends PropertyRecyclerAdapter {

    public AnnotationListAdapter(Context context) {
        super(context, false, true);
    }

    @Override
    public void setAnnotations(List<HomeAnnotation> newAnnotations) {
        // The scan is skipped on an empty list, so an empty result never posts a ToggleEvent.
        if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") && newAnnotations.size() > 0) {
            AgentSession session = AgentSession.getInstance();
            int sessionMls = session.getCurrentMlsId();
            boolean containsMls = false;

            for (HomeAnnotation annotation : newAnnotations) {
                if (annotation.getMlsId() == sessionMls) {
                    containsMls = true;
                    break;
                }
            }
            // Example: session Mls 5 and annotations with Mls 3 and 7 leave containsMls false, so
            // findMlsId picks an id from the list; a result of 0 posts nothing.
            if (!containsMls) {
                int newMls = session.findMlsId(newAnnotations);
                if (newMls != 0)
                    EventBusHelper.postEvent(new ToggleEvent(newMls));
            }
        }
        // The base list is replaced after any ToggleEvent has been posted, whatever the flag or
        // the scan found.
        super.setAnnotations(newAnnotations);
    }

    @Override
    protected void postSelectEvent(HomeAnnotation annotation, int position) {
        EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.SelectedFavorite, annotation, position));
    }

    public void refreshAnnotations() {
        // Feeds the current filtered list back through the base setter, so this class's Mls check
        // does not run again.
        super.setAnnotations(filteredAnnotations);
    }

    @Override
    public void onFavoriteClick(View imageView, int position) {
        HomeAnnotation annotation = getItem(position);
        // The favorite state is read before the base call, so it reflects the state at click time.
        boolean isRemoval = favorites.isFavorite(annotation.getMls());

        super.onFavoriteClick(imageView, position);

        // Only removals drop the row here; adding a favorite leaves the list as it is.
        if (isRemoval) {
            annotations.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public void onFavoriteSuccess(FavoriteResult result) {
        // indexOfId gives -1 when the listing is no longer in the list, and then nothing is
        // removed.
        int position = indexOfId(result.getListingId());
        if (position > -1) {
            annotations.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public void onFavoriteFailure(Exception e, String failingId) {
        int position = indexOfId(failingId);

        if (position != -1) {
            // Rebinding the row redraws it from the current favorite state after the failure.
            notifyItemChanged(position);
        }
    }
}
