/*
 * Binds a list of `HomeAnnotation` listings to a `RecyclerView`. It can show an optional sort
 * header at adapter position 0, normal or small listing rows, and, when MLS switching is on, a
 * footer-style row for listings outside the current MLS. `setAnnotations` stores the caller's
 * list, optionally regroups it through `AgentSession` and tallies it per MLS, then redraws. All
 * positions here are adapter positions, so list indexes are shifted by the header count. The
 * adapter registers itself with the favorites and hidden stores, whose failure callbacks redraw
 * the affected row. Its click handlers toggle those stores, post bus events and record analytics.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.Drawables;
import com.aldevex.Layouts;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.ToggleEvent;
import com.aldevex.listings.FavoriteListener;
import com.aldevex.listings.FavoriteResult;
import com.aldevex.listings.FavoritesManager;
import com.aldevex.listings.HiddenListener;
import com.aldevex.listings.HiddenManager;
import com.aldevex.listings.HiddenResult;
import com.aldevex.listings.LoginSession;
import com.aldevex.models.MLS;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.login.AgentSession;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.SortUtil;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PropertyRecyclerAdapter extends RecyclerView.Adapter<PropertyViewHolder> implements
    PropertyViewHolder.PropertyClickListener, FavoriteListener, HiddenListener {

    protected LayoutInflater inflater;
    protected List<HomeAnnotation> annotations;
    /**
     * Holds the exact list last passed to `setAnnotations`, while `annotations` may be the
     * regrouped list that rows are drawn from.
     */
    protected List<HomeAnnotation> filteredAnnotations;
    protected BrandConfig settings;

    protected FavoritesManager favorites;
    protected HiddenManager hiddenStore;
    private boolean hideEnabled;

    protected AnnotationOverlay overlayFields;
    protected int headerCount = 0;
    /**
     * Stores an adapter position (header included), and -1 means nothing is selected.
     */
    protected int selectedPosition = -1;

    protected boolean mlsSwitchingEnabled;
    /**
     * Image size codes for small rows and normal rows. `init` may replace them from config and add
     * a "2x" suffix.
     */
    protected String imageSize = "s";
    protected String imageSizeLarge = "m";
    /**
     * One saved photo-page index per row, reset to all zeros by each `setAnnotations` call.
     */
    protected int[] pagerPositions;
    protected boolean groupedByMls;
    /**
     * MLS copies keyed by MLS id, created only when grouping is on, used to count each MLS's
     * annotations for footer rows.
     */
    protected SparseArray<MLS> mlsByKey;

    public enum PropertyRowSize { NORMAL, SMALL }
    protected PropertyRowSize rowSize = PropertyRowSize.NORMAL;

    public PropertyRecyclerAdapter(Context context) {
        // The sort header is shown unless large-screen mode is enabled.
        this(context, !BaseApplication.isLargeScreenEnabled());
    }

    public PropertyRecyclerAdapter(Context context, boolean showHeader) {
        init(context, showHeader);
    }

    public PropertyRecyclerAdapter(Context context, boolean showHeader, boolean groupByMls) {
        init(context, showHeader);
        // Set after `init`, because `init` is what reads `mlsSwitchingEnabled`, and grouping
        // requires switching to be on.
        groupedByMls = groupByMls && mlsSwitchingEnabled;
        if (groupedByMls) {
            // one copy of each MLS to collect its annotations
            mlsByKey = new SparseArray<>();
            for (MLS mls : AgentSession.getInstance().getMlsList()) {
                // Copies each MLS so the per-MLS annotation lists filled by `setAnnotations` live
                // only in this adapter's map.
                mlsByKey.put(mls.getMlsId(), new MLS(mls));
            }
        }
    }

    private void init(Context context, boolean showHeader) {
        settings = BrandConfig.getInstance();
        annotations = new LinkedList<HomeAnnotation>();
        favorites = FavoritesManager.getInstance();
        // Registering here is what routes the store's failure callbacks to `onFavoriteFailure` and
        // `onHiddenFailure`.
        favorites.addListener(this);
        hiddenStore = HiddenManager.getInstance();
        hiddenStore.addListener(this);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayFields = OverlayFactory.createNamed(context, settings, "mraListViewFieldList");

        mlsSwitchingEnabled = settings.getBoolean("mraMlsSwitchingEnabled");
        headerCount = showHeader ? 1 : 0;

        String configImageSize = settings.getString("mraPropertyListImageSize");
        if (configImageSize != null) {
            imageSize = configImageSize;
        }

        // Picks the normal-row size one step above the small one (s gives m, m gives l). Any other
        // configured value leaves `imageSizeLarge` at "m".
        switch (imageSize) {
            case "s": imageSizeLarge = "m"; break;
            case "m": imageSizeLarge = "l"; break;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For 480 dpi and above, both sizes get "2x": configured "m" becomes "m2x" and "l2x". A
        // configured "s2x" gets no suffix and keeps the large size "m".
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH && !imageSize.endsWith("2x")) {
            imageSize += "2x";
            imageSizeLarge += "2x";
        }
    }

    private boolean isHeaderPosition(int position) {
        // Only position 0, and only when a header was requested.
        return position == 0 && getHeaderCount() > 0;
    }

    private boolean isFavorite(HomeAnnotation annotation) {
        return ButtonUtil.isAllowed(settings, annotation, ButtonUtil.Type.Favorite);
    }

    private boolean isHideable(HomeAnnotation annotation) {
        if (!hideEnabled) { return false; }
        return ButtonUtil.isAllowed(settings, annotation, ButtonUtil.Type.Hide);
    }

    private int getHeaderCount() {
        return headerCount;
    }

    @Override
    public int getItemCount() {
        return annotations != null ? annotations.size() + getHeaderCount() : getHeaderCount();
    }

    @Override
    public long getItemId(int position) {
        if (!isHeaderPosition(position)) {
            HomeAnnotation annotation = getItem(position);
            if (annotation != null) {
                // The row id is the annotation's hash code, while the header or a missing item
                // gets -1.
                return annotation.hashCode();
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // View types are 3 for the header, 0 for another-MLS footer row, 2 for a small row and
            // 1 for a normal row. `onCreateViewHolder` and `onBindViewHolder` switch on these same
            // numbers.
            return 3;
        }
        if (mlsSwitchingEnabled) {
            // is it in the current mls
            HomeAnnotation a = getItem(position);
            int currentMlsId = AgentSession.getInstance().getCurrentMlsId();
            // A listing from an MLS other than the session's current one is drawn as a footer row,
            // not a listing row.
            if (currentMlsId != a.getMlsId()) {
                // show the footer
                return 0;
            }
        }

        return rowSize == PropertyRowSize.SMALL ? 2 : 1;
    }

    @Override
    public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case 0:
                view = inflater.inflate(Layouts.propertyListMlsFooter, parent, false);
                break;
            case 1:
                view = inflater.inflate(Layouts.propertyListRow, parent, false);
                break;
            case 2:
                view = inflater.inflate(Layouts.propertyListRowSmall, parent, false);
                break;
            case 3:
                // The header is a sort control built in code, starting on the sort field currently
                // in effect.
                view = new PropertyListSortView(parent.getContext(), SortUtil.getCurrentSortField());
                break;
        }

        return new PropertyViewHolder(view, this);
    }

    public HomeAnnotation getItem(int position) {
        // Removes the header offset, so with a header, position 1 maps to index 0 and position 0
        // maps to -1, which returns null.
        int i = position - getHeaderCount();
        if (filteredAnnotations.size() > i && i >= 0) {
            return annotations.get(i);
        }
        return null;
    }

    public HomeAnnotation getSelectedItem() {
        if (selectedPosition >= 0 && selectedPosition < annotations.size() + getHeaderCount()) {
            return getItem(selectedPosition);
        }
        return null;
    }

    // =========================================================================
    // View binding
    // =========================================================================

    protected void bindFooter(PropertyViewHolder holder, HomeAnnotation item) {
        AgentSession session = AgentSession.getInstance();
        int mlsId = item.getMlsId();
        // When grouping, the count comes from this adapter's MLS copy (0 if that MLS is unknown).
        // Otherwise it comes from the session's listing count for the MLS.
        int annotationCount = groupedByMls ? mlsByKey.get(mlsId) != null ? mlsByKey.get(mlsId).getAnnotationCount() : 0 : session.getListingCount(mlsId);
        String countMessage = String.format(Locale.getDefault(), "Tap to see %d listings", annotationCount);

        if (holder.priceText != null) {
            // Footer rows reuse the price and address views for the MLS name and the tap prompt.
            holder.priceText.setText(session.getMlsName(mlsId));
            holder.priceText.setTextSize(rowSize == PropertyRowSize.SMALL ? 14 : 18);
        }
        if (holder.addressText != null) {
            holder.addressText.setText(countMessage);
            holder.addressText.setTextSize(rowSize == PropertyRowSize.SMALL ? 14 : 18);
        }
    }

    protected void bindImagePager(View v, HomeAnnotation item, int position) {
        if (v instanceof WebImagePager) {
            WebImagePager pager = (WebImagePager) v;
            // save the current position
            Integer previousIndex = (Integer) pager.getTag();
            if (previousIndex != null && previousIndex < pagerPositions.length) {
                pagerPositions[previousIndex] = pager.getCurrentIndex();
            }
            // set the new position as the tag
            pager.setTag(position);

            pager.clearImages();
            if (item.getImageCount() > 0) {
                for (int i = 0; i < item.getImageCount(); i++) {
                    // Small rows load the smaller size code, and normal rows load the larger one.
                    String imageUrl = item.buildImageUrl(rowSize == PropertyRowSize.SMALL ? imageSize : imageSizeLarge, i);
                    pager.addImage(imageUrl);
                }
                try {
                    // Restores the page saved for this position, and an out-of-range index leaves
                    // the pager on its first image.
                    pager.setCurrentImage(pagerPositions[position], false);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // index out of range exception -- data must have changed
                    // leave page at default (0)
                }
            } else {
                // no images at all
                pager.setImageResource(Drawables.noImagePlaceholder);
            }
        }
    }

    protected void bindActionButtons(PropertyViewHolder holder, HomeAnnotation item) {
        if (holder.favoriteButton != null) {
            // The favorite button needs both the list config flag and `ButtonUtil` permission. Its
            // selected state mirrors the favorites store.
            boolean showFavorite = settings.getBoolean("mraShowFavoritesInList") &&
                    isFavorite(item);
            if (showFavorite) {
                holder.favoriteButton.setSelected(favorites.isFavorite(item.getMls()));
            }
            holder.favoriteButton.setVisibility(showFavorite ? View.VISIBLE : View.GONE);
        }
        if (holder.shareButton != null) {
            // The share button acts as the hide toggle. It is shown only when hiding is enabled
            // and allowed for this listing, and it is selected when the listing is hidden.
            boolean hideable = isHideable(item);
            if (hideable) {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.shareButton.setSelected(hiddenStore.isHidden(item.getMls()));
            } else {
                holder.shareButton.setVisibility(View.GONE);
            }
        }
    }

    public boolean isSelectedPosition(int position) {
        return selectedPosition == (position - getHeaderCount());
    }

    @Override
    public void onBindViewHolder(PropertyViewHolder holder, int position) {
        View itemView = holder.rootView;
        HomeAnnotation item = null;
        int viewType;

        // The header only refreshes its selected sort field, so it returns before any listing
        // binding.
        if (isHeaderPosition(position)) {
            if (itemView instanceof PropertyListSortView) {
                ((PropertyListSortView) itemView).setSelectedField(SortUtil.getCurrentSortField());
            }
            return;
        }

        item = getItem(position);

        if (holder.photoPager != null) {
            // Runs before the type switch, so any row with a photo pager, footer rows included,
            // gets its images bound.
            bindImagePager(holder.photoPager,  item, position);
        }

        // Compared with the raw adapter position, matching how `setSelectedPosition` stores it.
        if (itemView != null) itemView.setSelected(selectedPosition == position);

        viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                bindFooter(holder, item);
                break;
            case 1:
            case 2:
                bindActionButtons(holder, item);
                overlayFields.bindFieldsPlain(holder.rootView, item, rowSize == PropertyRowSize.SMALL);
                overlayFields.bindOverlayViews(holder.rootView, item);
                break;
            default: // header -- dont have to do anything here
        }
    }

    //========================================================================
    // Data binding
    //========================================================================
    public void setAnnotations(List<HomeAnnotation> annotations) {
        // Keeps the caller's list object itself, which `clear` later empties in place.
        filteredAnnotations = annotations;
        if (groupedByMls && annotations != null) {
            // clear all groupings
            for (int i = 0; i < mlsByKey.size(); i++) {
                MLS mls = mlsByKey.get(mlsByKey.keyAt(i));
                mls.clearAnnotations();
            }
            for (HomeAnnotation annotation : annotations) {
                int mlsId = annotation.getMlsId();
                if (mlsByKey.get(mlsId) != null) {
                    mlsByKey.get(mlsId).addAnnotation(annotation);
                }
            }
        }
        if (settings.getBoolean("mraMlsSwitchingEnabled")) {
            // With switching on, rows are drawn from the session's regrouped list, not the list
            // passed in.
            annotations = AgentSession.getInstance().groupAnnotations(annotations);
        }
        // keep track of each row's pager index
        if (annotations != null) {
            // A fresh zero-filled array is sized to the list that rows are drawn from, so every
            // pager restarts on its first image.
            pagerPositions = new int[annotations.size()];
            this.annotations = annotations;
        } else {
            pagerPositions = null;
        }
        // Recomputed on each data load: hiding needs brand support and a user who is not in the
        // agent role.
        hideEnabled = settings.canHideListing() && !AgentUtils.isAgentRole();
        notifyDataSetChanged();
    }

    public void saveAnnotation(HomeAnnotation annotation) {
        favorites.addFavorite(annotation.getMlsId(), annotation.getMls());
        // Saves the listing to the favorites store, then redraws only that listing's row.
        notifyItemChanged(findPosition(annotation));
    }

    /**
     * Hides a listing for the current user.
     */
    public void hideAnnotation(HomeAnnotation annotation) {
        hiddenStore.hideListing(annotation.getMlsId(), annotation.getMls());
        notifyItemChanged(findPosition(annotation));
    }
    //========================================================================

    public void updateRowSize(int prevColumns, int numColumns) {
        // Rows become normal only when going from 1 to 2 columns or from 2 to more than 2 columns.
        // Any other change, such as 1 to 3 or 3 to 4, gives small rows. No notify call is made
        // here.
        if ((numColumns == 2 && prevColumns == 1) || (numColumns > 2 && prevColumns == 2)) {
            rowSize = PropertyRowSize.NORMAL;
        } else {
            rowSize = PropertyRowSize.SMALL;
        }
    }

    public void setSmallRows(boolean smallRows) {
        rowSize = smallRows ? PropertyRowSize.SMALL : PropertyRowSize.NORMAL;
    }

    public void setSelectedPosition(int position) {
        int adjustedPosition = position;
        int prev = selectedPosition;
        selectedPosition = adjustedPosition;
        // Both rows are redrawn, so the old one loses its selected look and the new one gains it.
        notifyItemChanged(prev);
        notifyItemChanged(adjustedPosition);
    }

    protected void postSelectEvent(HomeAnnotation annotation, int position) {
        EventBusHelper.postEvent( new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position) );
    }

    public void refreshHeader() {
        notifyItemChanged(0);
    }

    //========================================================================
    // Click listeners
    //========================================================================
    @Override
    public void onItemClick(View v, int position) {
        HomeAnnotation item = getItem(position);
        boolean isCurrentMLS = true;
        if (mlsSwitchingEnabled) {
            // A tap on a listing from another MLS clears the selection without redrawing and does
            // not select that row. The select event is still posted.
            isCurrentMLS = AgentSession.getInstance().getCurrentMlsId() == item.getMlsId();
            if (!isCurrentMLS) {
                selectedPosition = -1;
            }

        }
        postSelectEvent(item, position);
        if (isCurrentMLS) {
            setSelectedPosition(position);
        }
    }

    @Override
    public void onMoreClick(View v, int position) {
        EventBusHelper.postEvent(new ToggleEvent(true));
    }

    @Override
    public void onShareClick(View v, int position) {
        HomeAnnotation annotation = getItem(position);
        if (annotation != null) {
            if (LoginSession.isLoggedIn()) {
                String action;
                String label;
                // Flips the listing's hidden state in the store, redraws the row and posts a
                // marker update so the map shows the same state.
                if (hiddenStore.isHidden(annotation.getMls())) {
                    hiddenStore.unhideListing(annotation.getMlsId(), annotation.getMls());
                    action = "unhide property";
                    label = "Connect Property Unhidden";
                } else {
                    hiddenStore.hideListing(annotation.getMlsId(), annotation.getMls());
                    action = "hide property";
                    label = "Connect Property Hidden";
                }
                notifyItemChanged(position);

                // Also notify the map
                EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.UpdateMarker, annotation));

                // The analytics source is "from gallery" in large-screen mode and "from list"
                // otherwise.
                HsAnalytics.trackEvent("account", action, BaseApplication.isLargeScreenEnabled() ? "from gallery" : "from list", null, null, annotation);
                HsAnalytics.track(AnalyticsEvent.fromListing(label, annotation, null, null));
            } else {
                // A logged-out user gets an account event carrying the listing instead, and
                // nothing is toggled.
                AccountEvent accountEvent = new AccountEvent(4, 0);
                accountEvent.setAnnotation(annotation);
                EventBusHelper.postEvent(accountEvent);
            }
        }
    }

    @Override
    public void onFavoriteClick(View v, int position) {
        HomeAnnotation annotation = getItem(position);
        if (annotation != null) {
            if (LoginSession.isLoggedIn()) {
                String action;
                String gaLabel = null;
                String label;
                // Same flow as `onShareClick` but for favorites. The extra analytics label is set
                // only when saving.
                if (favorites.isFavorite(annotation.getMls())) {
                    favorites.removeFavorite(annotation.getMlsId(), annotation.getMls());
                    action = "unsave property";
                    label = "Connect Property Unsaved";
                } else {
                    favorites.addFavorite(annotation.getMlsId(), annotation.getMls());
                    action = "save property";
                    gaLabel = "FavoritedListing";
                    label = "Connect Property Saved";
                }
                notifyItemChanged(position);

                // Also notify the map
                EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.UpdateMarker, annotation));

                HsAnalytics.trackEvent("account", action, BaseApplication.isLargeScreenEnabled() ? "from gallery" : "from list", gaLabel, null, annotation);
                HsAnalytics.track(AnalyticsEvent.fromListing(label, annotation, null, null));
            } else {
                AccountEvent accountEvent = new AccountEvent(1, 0);
                accountEvent.setAnnotation(annotation);
                EventBusHelper.postEvent(accountEvent);
            }
        }
    }

    // Favorites

    @Override
    public void onFavoriteSuccess(FavoriteResult result) {
    }

    @Override
    public void onFavoriteFailure(Exception e, String mls) {
        // On failure the row is redrawn, so its button shows whatever state the store now reports.
        int position = indexOfId(mls);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    // Hidden

    @Override
    public void onHiddenSuccess(HiddenResult result) {
    }

    @Override
    public void onHiddenFailure(Exception e, String mls) {
        int position = indexOfId(mls);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void clear() {
        if (annotations != null) {
            // Empties both lists in place, including the caller's list from `setAnnotations`, then
            // resets the selection and saved pager pages.
            annotations.clear();
        }
        if (filteredAnnotations != null) {
            filteredAnnotations.clear();
        }
        selectedPosition = -1;
        pagerPositions = null;
        notifyDataSetChanged();
    }

    public List<HomeAnnotation> getFilteredAnnotations() {
        return filteredAnnotations;
    }

    public int findPosition(HomeAnnotation annotation) {
        String id;
        if (annotation != null) {
            id = annotation.getMls();
            // For a listing outside the current MLS, the id of its first clustered copy in the
            // current MLS is used. If there is none, its own id is kept.
            if (mlsSwitchingEnabled) {
                int currentMls = AgentSession.getInstance().getCurrentMlsId();
                if (annotation.getMlsId() != currentMls) {
                    // find the clustered annotation that matches the current mls
                    for (HomeAnnotation clustered : annotation.getClusteredAnnotations()) {
                        if (clustered.getMlsId() == currentMls) {
                            // use THIS clustered annotation as the id
                            id = clustered.getMls();
                            break;
                        }
                    }
                }
            }
            return indexOfId(id);
        }
        return -1;
    }

    /**
     * Returns the adapter position of the listing with the given id, or -1 if not found.
     */
    protected int indexOfId(String id) {
        if (annotations == null) return -1;
        for (HomeAnnotation a : annotations) {
            if (a.getMls().equals(id)) {
                // The search scans the list twice: a match found by id is then looked up again
                // with `indexOf`, and the header is added. With a header, a match at index 2
                // returns 3.
                return annotations.indexOf(a) + getHeaderCount();
            }
        }
        return -1;
    }

    public List<HomeAnnotation> getAnnotations() { return annotations; }
}
