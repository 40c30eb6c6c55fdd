/*
 * Drives the details screen for one property listing, which is passed in as a parcelable
 * annotation extra. It builds a collapsing header with a photo count, a tabbed pager of detail
 * widgets, a photo grid with a fragment-based photo viewer, bottom action buttons, and two
 * slide-up overlays: a request-info view and a recent-conversations panel. onCreate builds the
 * static parts, then either rebuilds the tabs from saved state or fetches details with a
 * RetryingFetchTask. Favorite and hide clicks go through the FavoritesManager and HiddenManager
 * singletons, whose listeners are attached in onStart and detached in onStop. The onEvent and
 * onEventMainThread handlers react to event objects by opening other activities or toggling
 * overlays, and finish returns the annotation whenever a favorite or hide click happened.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.GridSpacingItemDecoration;
import com.aldevex.adapters.ImageUrlAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.savelisting.SaveToHelper;
import com.aldevex.behaviors.NestedScrollViewBehavior;
import com.aldevex.branding.AgentUtils;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.DateRangeEvent;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.ListingDetailsPhotoFragment;
import com.aldevex.fragments.ListingDetailsWidgetFragment;
import com.aldevex.listings.FavoriteListener;
import com.aldevex.listings.FavoriteResult;
import com.aldevex.listings.FavoritesManager;
import com.aldevex.listings.HiddenListener;
import com.aldevex.listings.HiddenManager;
import com.aldevex.listings.HiddenResult;
import com.aldevex.listings.LoginSession;
import com.aldevex.listingdetails.AppBarStateChangeListener;
import com.aldevex.listingdetails.OverlayBehavior;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.tasks.ConversationsTask;
import com.aldevex.listingdetails.tasks.RetryingFetchTask;
import com.aldevex.listingdetails.views.ChatListAdapter;
import com.aldevex.listingdetails.views.HeaderView;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.DeepLinks;
import com.aldevex.util.ListingUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.viewmodel.AppLaunchPrefs;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListingDetailsActivity extends BaseActivity implements FavoriteListener, HiddenListener {

    /**
     * Set by any favorite or hide click; finish then returns the annotation as an OK result so the
     * caller can pick up its changed state.
     */
    private boolean dataChanged;

    private AppBarLayout appBar;

    /**
     * Last state reported by the app bar listener, null until its first callback. The transition
     * logic reads it as the previous state; onSaveInstanceState and TabsAdapter compare it to
     * EXPANDED.
     */
    private AppBarStateChangeListener.State appBarState;

    /**
     * Plain-text title from the fetched header, assigned only in populateDetails and shown while
     * the app bar is collapsed.
     */
    private String collapsedTitle;

    /**
     * Raw HTML for the expanded title. It is kept unparsed so animateTitleChange can recognise it
     * by string equality and parse it again.
     */
    private String expandedTitle;

    private TextView titleView;

    /**
     * Required for the whole screen; when onCreate finds no annotation extra it shows an error and
     * skips every setup step.
     */
    HomeAnnotation annotation;

    /**
     * Only assigned from saved state here, and written back into the bundle so a rotation can
     * rebuild the tabs without refetching.
     */
    ListingDetails listingDetails;

    /**
     * Set once details are rebuilt from the bundle, which stops onStart from starting a second
     * fetch.
     */
    boolean restoredFromState;

    /**
     * Held so onStart and onStop can pass it to TaskUtils.cancelTask.
     */
    private RetryingFetchTask detailsTask;

    /**
     * Created in populateDetails, so it is null until details exist; the app bar listener checks
     * for null before toggling it.
     */
    private NestedScrollViewBehavior nestedScrollBehavior;

    /**
     * Stores scroll state for photo grid.
     */
    private Parcelable photoGridState;

    /**
     * Saves the current icon tint of the hide button so we know when we need to animate
     * its icon color.
     */
    private int currentTint;

    /**
     * Tracks popup animation state to prevent multiple animations.
     */
    private boolean overlayAnimating;

    /**
     * Header view showing the photo count; opens the photo viewer when clicked.
     */
    private TextView photoCountView;

    /**
     * Toolbar button that hides or unhides the listing.
     */
    private ImageView hideButton;

    /**
     * Request code for the chat activity started from onEventMainThread(ChatListEvent).
     */
    private static final int CHAT_RESULT = 100;

    /**
     * Filled either from the saved bundle or by chatTask; its isDataLoaded flag decides whether a
     * fetch is needed and whether the list is saved.
     */
    private ChatListAdapter recentConversationsAdapter;

    private ConversationsTask chatTask;

    /**
     * Setup order matters: titleView must exist before setupHeader writes the title, and
     * setupHeader assigns appBar, which populateDetails uses without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activityListingDetails);
        // The same extra key is used when this activity returns its result and when it opens the
        // photos activity.
        annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation == null) {
            showError("There was an unknown error loading the property details. Please try again", true);
            return;
        }
        titleView = findViewById(ViewIds.toolbarTitle);
        setupRecentConversations(savedInstanceState);
        setupHeader(annotation);
        setupActionButtons(annotation);
        setupPhotoGrid(annotation, savedInstanceState);
        NavigationMenuView navView = findViewById(ViewIds.navigationMenu);
        if (navView != null) {
            NavigationMenuView.MenuButton menuButton = NavigationMenuView.MenuButton.ListingDetails;
            // The extra is compared against the literal 7 to pick the alternate listing-details
            // menu button; any other value, or a missing extra (-1), keeps the default.
            if (getIntent().getIntExtra("navigationMenuButton", -1) == 7) {
                menuButton = NavigationMenuView.MenuButton.ListingDetailsHomeSpotter;
            }
            navView.select(menuButton, false);
        }
        // When the request-info overlay was open, it is reopened through the same handler a date
        // tap uses. The saved day index is passed along, or -1 when none was stored.
        if (savedInstanceState != null) {
            boolean bookingVisible = savedInstanceState.getBoolean("requestShowingIsVisible", false);
            if (bookingVisible) {
                int selectedDay = savedInstanceState.getInt("requestShowingSelectedDate", -1);
                OpenHouseDateEvent event = new OpenHouseDateEvent(selectedDay);
                onEventMainThread(event);
            }
            // With saved details present, the tabs are rebuilt and the app bar state restored
            // (expanded when the key is missing), and the method returns before any network load.
            listingDetails = savedInstanceState.getParcelable("listingDetailsObject");
            if (listingDetails != null) {
                boolean appBarExpanded = savedInstanceState.getBoolean("toolbarState", true);
                populateDetails(listingDetails, appBarExpanded);
                restoredFromState = true;
                return;
            }
        }
        // Reached on a fresh start, or when the bundle held no details object.
        loadListingDetails(annotation.getDetailsJsonUrl());
    }

    /**
     * Wires the close button, restores saved conversations and panel visibility, then attaches the
     * adapter to a horizontal list.
     */
    private void setupRecentConversations(Bundle savedInstanceState) {
        View closeButton = findViewById(ViewIds.recentConversationsClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRecentConversations(v);
            }
        });

        recentConversationsAdapter = new ChatListAdapter(this);
        if (savedInstanceState != null) {
            // Saved conversations are loaded into the adapter with the true flag; an empty or
            // missing list is left for loadRecentConversations to fetch.
            ArrayList<ChatConversation> conversations = savedInstanceState.getParcelableArrayList("recentConversationsState");
            if (conversations != null && conversations.size() > 0) {
                recentConversationsAdapter.updateConversations(conversations, true);
            }
            boolean recentViewState = savedInstanceState.getBoolean("recentConversationsViewState");
            // Reopening the panel also calls loadRecentConversations, which skips the fetch when
            // the restored data already marked the adapter as loaded.
            if (recentViewState) {
                showRecentConversations(null);
            }
        }
        RecyclerView view = findViewById(ViewIds.recentConversationsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        view.setLayoutManager(layoutManager);
        view.setAdapter(recentConversationsAdapter);
    }

    /**
     * Decides which bottom-bar buttons show, from brand config flags and the annotation. It also
     * reserves room under the pager for the bar once the bar's height is known.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    private void setupActionButtons(HomeAnnotation annotation) {
        BrandConfig brandConfig = BrandConfig.getInstance();
        // Chat needs mraEnableChat on, mraDisableIdx off and a non-empty email-friend URL; if any
        // of the three fails, the button is hidden.
        boolean canChat = brandConfig.getBoolean("mraEnableChat");
        canChat = canChat && !brandConfig.getBoolean("mraDisableIdx");
        canChat = canChat && !TextUtils.isEmpty(annotation.getEmailFriendUrl());
        TextView chatButton = findViewById(ViewIds.chatButton);
        if (!canChat) {
            // INVISIBLE, unlike GONE, keeps the button's space in the bar, so the other buttons do
            // not shift.
            chatButton.setVisibility(View.INVISIBLE);
        }

        // Sharing needs both ButtonUtil permission and an email-friend URL; shareListing checks
        // the URL again before building the intent.
        boolean canShare = ButtonUtil.isAllowed(brandConfig, annotation, ButtonUtil.Type.Share)
                && !TextUtils.isEmpty(annotation.getEmailFriendUrl());
        View shareButton = findViewById(ViewIds.shareButton);
        if (canShare) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareListing();
                }
            });
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        // Show/hide favorite button based on brand configuration.
        boolean isAgentOnly = brandConfig.getBoolean("mraAgentAccessOnly");
        boolean isEnableAgentFavorites = brandConfig.getBoolean("mraEnableAgentFavorites");
        boolean deepLinks = DeepLinks.isEligible(annotation);
        // Favoriting is off when ButtonUtil refuses it, or when the brand is agent-only and agent
        // favorites are disabled.
        boolean canFavorite = true;
        if (!ButtonUtil.isAllowed(brandConfig, annotation, ButtonUtil.Type.Favorite)) {
            canFavorite = false;
        } else if (isAgentOnly && !isEnableAgentFavorites) {
            canFavorite = false;
        }
        ApiManager apiManager = ApiManager.getInstance();
        final boolean matrixOnly = apiManager.isMatrixOnly();
        View favoriteButton = findViewById(ViewIds.favoriteButton);
        // Parsed as !deepLinks || ((!isAgentOnly || !matrixOnly) && !canFavorite). Without
        // deep-link eligibility the button always hides; when both isAgentOnly and matrixOnly are
        // true it stays visible even if canFavorite is false, and its click opens the save-to
        // menu.
        if (!deepLinks || (!isAgentOnly || !matrixOnly) && !canFavorite) {
            favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            favoriteButton.setSelected(FavoritesManager.getInstance().isFavorite(annotation.getMls()));
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agent-only, matrix-only setups get the save-to menu; every other case
                    // toggles a plain favorite.
                    if (matrixOnly && isAgentOnly) {
                        onAgentFavoriteClicked(v);
                    } else {
                        onFavoriteClicked(v);
                    }
                }
            });
        }

        // The bar's height is only known after layout, so a one-shot global layout listener copies
        // it into the pager's bottom margin.
        final View anchor = findViewById(ViewIds.actionButtonBar);
        if (anchor != null) {
            ViewTreeObserver v = anchor.getViewTreeObserver();
            if (v.isAlive()) {
                v.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the margin update run once rather than
                        // on every layout pass.
                        anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Keep the pager clear of the bottom button bar.
                        View viewPager = findViewById(ViewIds.detailsPager);
                        if (viewPager != null) {
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
                            params.bottomMargin = anchor.getHeight();
                            viewPager.setLayoutParams(params);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the HTML title, header photo pager and photo-count click, the app bar state listener,
     * the toolbar with status-bar insets, and the hide button with its starting tint.
     */
    @SuppressWarnings("deprecation")
    private void setupHeader(HomeAnnotation annotation) {
        StringBuilder title = new StringBuilder();
        if (annotation.getPropertyType() != null) {
            title.append(annotation.getPropertyType().getName());
        }
        // For example, property type name "Condo" with status "Active" gives "Condo
        // <b>Active</b>". A null property type leaves a leading space before the bold status.
        title.append(" <b>")
                .append(annotation.getPropertyStatus())
                .append("</b>");
        expandedTitle = title.toString();
        titleView.setText(Html.fromHtml(expandedTitle));
        HeaderView headerView = findViewById(ViewIds.headerView);
        if (headerView != null) {
            photoCountView = findViewById(ViewIds.photoCount);
            headerView.setupPhotoPager(photoCountView, annotation);
            headerView.setHeaderText(annotation);
            headerView.setTitleView(titleView);
            if (photoCountView != null) {
                photoCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPhotosActivity(annotation);
                        HsAnalytics.trackEvent("ldp", "open photo viewer", "from photo count view", null, null, annotation);
                        HsAnalytics.track(AnalyticsEvent.create("Connect Listing Photos Opened"));
                    }
                });
            }
        }

        appBar = findViewById(ViewIds.appBar);
        if (appBar != null) {
            final int appBarRange = getResources().getDimensionPixelSize(DimenRes.appBarStateThreshold);
            // appBarRange is the threshold in pixels handed to AppBarStateChangeListener, which
            // reports the states checked below.
            appBar.addOnOffsetChangedListener(new AppBarStateChangeListener(appBarRange){
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    int icon = 0;
                    // Only the COLLAPSED-to-IDLE and IDLE-to-COLLAPSED changes restyle the header.
                    // Any other pair leaves icon at 0, so animatePhotoCountIcon does nothing.
                    if (appBarState == State.COLLAPSED && state == State.IDLE) {
                        icon = DrawableIds2.photoCountBackgroundExpanded;
                        animateTitleChange(expandedTitle, true);
                        if (nestedScrollBehavior != null) {
                            nestedScrollBehavior.setEnabled(true);
                        }
                        // currentTint is 0 when no tint list was found on the hide button, or when
                        // the button was hidden by setup; in that case there is nothing to
                        // animate.
                        if (currentTint != 0) {
                            animateHideButtonTint(ContextCompat.getColor(ListingDetailsActivity.this, ColorRes.expandedToolbarContent));
                        }
                    } else if (appBarState == State.IDLE && state == State.COLLAPSED) {
                        icon = DrawableIds2.photoCountBackgroundCollapsed;
                        animateTitleChange(collapsedTitle, false);
                        if (nestedScrollBehavior != null) {
                            nestedScrollBehavior.setEnabled(false);
                        }
                        if (currentTint != 0) {
                            animateHideButtonTint(ContextCompat.getColor(ListingDetailsActivity.this, ColorRes.collapsedToolbarContent));
                        }
                    }
                    animatePhotoCountIcon(icon);
                    // Stored after the comparison so the next callback sees this state as the
                    // previous one.
                    appBarState = state;
                }
            });
        }

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            setTitle("");

            // Push the Toolbar below the status bar on Lollipop devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Runs once: the status-bar height becomes the toolbar's top margin and the
                // navigation menu's top padding, and then the listener removes itself.
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        int statusHeight = insets.getSystemWindowInsetTop();
                        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                        params.topMargin = statusHeight;
                        toolbar.setLayoutParams(params);
                        NavigationMenuView v2 = (NavigationMenuView) findViewById(ViewIds.navigationMenu);
                        if (v2 != null) {
                            v2.setTopPadding(statusHeight);
                        }
                        // Returning the insets unconsumed leaves them available to the rest of the
                        // view tree.
                        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                        return insets;
                    }
                });
            }

            hideButton = findViewById(ViewIds.hideButton);
            if (hideButton != null) {
                BrandConfig brandConfig = BrandConfig.getInstance();
                boolean deepLinks = DeepLinks.isEligible(annotation);
                // The hide button is removed when the listing is not deep-link eligible, the brand
                // cannot hide listings, ButtonUtil refuses Hide, or the user has an agent role.
                boolean disabled = !brandConfig.canHideListing();
                disabled = disabled || !ButtonUtil.isAllowed(brandConfig, annotation, ButtonUtil.Type.Hide);
                boolean isAgent = AgentUtils.isAgentRole();
                if (!deepLinks || disabled || isAgent) {
                    hideButton.setVisibility(View.GONE);
                } else {
                    ColorStateList colorList = ImageViewCompat.getImageTintList(hideButton);
                    // The tint list's default color is the starting point for later tint
                    // animations; with no tint list it stays 0, which blocks them.
                    currentTint = colorList != null ? colorList.getDefaultColor() : 0;
                    hideButton.setSelected(HiddenManager.getInstance().isHidden(annotation.getMls()));
                    hideButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onHideClicked(v);
                        }
                    });
                }
            }

        }
    }

    /**
     * Sets up a ViewPager containing the detail widget tabs and applies the app bar state.
     *
     * @param details The main details response containing tabs and widgets.
     */
    @SuppressWarnings("deprecation")
    final void populateDetails(ListingDetails details, boolean abTestOpen) {
        // Uses appBar without a null check, so it relies on setupHeader having assigned it. The
        // header binds only if the header view exists.
        HeaderView headerView = (HeaderView) findViewById(ViewIds.headerView);
        if (headerView != null) {
            headerView.bindWidget(details.getHeader(), annotation);
        }

        // A new adapter replaces any earlier one, so a second call rebuilds every tab page.
        TabsAdapter tabsAdapter = new TabsAdapter(getSupportFragmentManager(), details.getTabs());
        ViewPager viewPager = findViewById(ViewIds.detailsPager);
        if (viewPager != null) {
            viewPager.setAdapter(tabsAdapter);
            viewPager.setPageMargin(getResources().getDimensionPixelOffset(DimenRes.detailsPagerMargin));
            TabLayout tabLayout = findViewById(ViewIds.detailsTabs);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
                int tabCount = tabLayout.getTabCount();
                for (int i = 0; i < tabCount; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        // Runs after setupWithViewPager, because that call creates the tabs this
                        // loop restyles.
                        tab.setCustomView(LayoutIds2.detailsTab);
                    }
                }
            }
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            // ScrollingViewBehavior lets the pager scroll beneath the collapsing app bar.
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            viewPager.setLayoutParams(params);
        }
        // abTestOpen sets both the behavior's starting mode and whether the app bar begins
        // expanded.
        nestedScrollBehavior = new NestedScrollViewBehavior(abTestOpen);
        CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        appBarParams.setBehavior(nestedScrollBehavior);
        appBar.setLayoutParams(appBarParams);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(ViewIds.collapsingToolbar);
        if (collapsingToolbarLayout != null) {
            AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        }
        // The collapsed title exists only after details arrive, so the app bar listener can only
        // switch to it from here on.
        collapsedTitle = details.getHeader().getTitle();
        // The change is not animated, so when starting collapsed the title is switched explicitly
        // to the collapsed text and colors.
        appBar.setExpanded(abTestOpen, false);
        if (!abTestOpen) {
            animateTitleChange(collapsedTitle, false);
        }
    }

    /**
      * A pager adapter for managing details widgets.
      */
    class TabsAdapter extends FragmentStatePagerAdapter {
        final List<ListingDetailsTab> tabs;

        TabsAdapter(FragmentManager fm, List<ListingDetailsTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        /**
         * Also called from onActivityResult to get the current page's fragment. Each returned
         * fragment is told to scroll to top only while the app bar is fully expanded.
         */
        @Override
        public ListingDetailsWidgetFragment instantiateItem(ViewGroup container, int position) {
            ListingDetailsWidgetFragment fragment = (ListingDetailsWidgetFragment) super.instantiateItem(container, position);
            fragment.setScrollToTop(appBarState == AppBarStateChangeListener.State.EXPANDED);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ListingDetailsWidgetFragment.newInstance(tabs.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is upper-cased for display; a null title would throw here.
            return tabs.get(position).getTitle().toUpperCase();
        }
    }

    /**
     * Span sizes for the six-column photo grid: in every group of six items the first spans
     * the full width, the next two take half each and the last three take a third each.
     */
    class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {

        /**
         * Uses position modulo 6: remainder 0 spans all 6 columns, 1 or 2 span 3, and 3 to 5 span
         * 2. So each group of six items fills three rows of 6 spans, for example position 7 gets 3
         * and position 12 gets 6.
         */
        @Override
        public int getSpanSize(int position) {
            int spanSize = 2;
            int pos = position % 6;
            if (pos == 0) {
                spanSize = 6;
            } else if (pos < 3) {
                spanSize = 3;
            }
            return spanSize;
        }
    }

    /**
     * Sets up the photo grid recycler view and passes it images to load.
     */
    private void setupPhotoGrid(HomeAnnotation annotation, Bundle savedState) {
        // The saved layout state is kept in photoGridState, so onSaveInstanceState can still write
        // it back if the grid view is missing.
        if (savedState != null) {
            photoGridState = savedState.getParcelable("photoGridSavedState");
        }
        RecyclerView photoGrid = findViewById(ViewIds.photoGrid);
        if (photoGrid != null) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
            GridLayoutManager.SpanSizeLookup lookup = new GridSpanLookup();
            layoutManager.setSpanSizeLookup(lookup);
            // State is restored onto the manager before it is attached, so the grid reopens at its
            // earlier scroll position.
            if (photoGridState != null) {
                layoutManager.onRestoreInstanceState(photoGridState);
            }
            photoGrid.setHasFixedSize(true);
            photoGrid.setLayoutManager(layoutManager);

            int columns = 3;
            int personalPadding = (int) getResources().getDimension(DimenRes.photoGridSpacing);
            // The decoration is built with 6 spans, 3 columns and the spacing dimension, matching
            // the six-span layout manager above.
            photoGrid.addItemDecoration(new GridSpacingItemDecoration(6, columns, personalPadding, true));
            String photoCount = getResources().getString(StringIds.photoGridImageSize);
            // The string resource value is passed to getImageUrls; a tap on any image opens the
            // in-screen photo viewer at that image's position.
            ImageUrlAdapter adapter = new ImageUrlAdapter(annotation.getImageUrls(photoCount),
                    new ImageUrlAdapter.ImageClickListener() {
                        @Override
                        public void onImageClick(WebImage view, int position) {
                            togglePhotoViewer(true, position);
                        }
                    });
            photoGrid.setAdapter(adapter);
        }
    }

    /**
     * Animates the request showing widget up/down until it is fully displayed or hidden, starting
     * at the bottom of the screen.
     * @param direction If `true`, animated the views up. If `false`, animates them down and
     *                  hides all of them.
     * @param event The selected date event. If present, this is used to set an initial date
     *              selection when the child view is created.
     */
    private void toggleRequestShowing(final boolean direction, OpenHouseDateEvent event) {
        // Only attempt this if animation is not in progress.
        if (overlayAnimating) {
            return;
        }
        // The request-info view is created only when absent. It is added to the coordinator
        // bottom-aligned and GONE, and removed again after a hide animation, so each reopening
        // builds a fresh view with the new date.
        int viewId = ViewIds.requestInfo;
        View requestView = findViewById(viewId);
        if (requestView == null) {
            Context activity = this;
            HomeAnnotation annotation = this.annotation;
            boolean needsToggle = true;
            boolean scrollToClosest = false;
            boolean hideDates = true;
            // With no event the view gets -1 as its selected date index.
            int selectedDate = event != null ? event.getDayIndex() : -1;
            requestView = new RequestInfoView(activity, annotation, needsToggle, scrollToClosest, hideDates, selectedDate, false);
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = getResources().getDimensionPixelSize(DimenRes.requestInfoTopMargin);
            params.gravity = Gravity.BOTTOM;
            params.setBehavior(new OverlayBehavior());
            requestView.setLayoutParams(params);
            // The view stays GONE until onAnimationStart makes it visible, so it never flashes at
            // its final position before sliding.
            requestView.setVisibility(View.GONE);
            requestView.setId(viewId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestView.setElevation(getResources().getDimensionPixelSize(DimenRes.requestInfoElevation));
            }
            CoordinatorLayout layout = findViewById(ViewIds.coordinatorLayout);
            layout.addView(requestView);
        }
        if (!direction) {
            // The keyboard is dismissed before sliding down, since the view is removed once the
            // animation ends.
            ViewUtils2.hideKeyboard(requestView);
        }
        // ObjectAnimator drives a yFraction property on the view: 1 to 0 when showing, 0 to 1 when
        // hiding, over 400 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(requestView, "yFraction", direction ? 1f : 0f, direction ? 0f : 1f);
        animation.setDuration(400);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The guard flag is raised only once the animation actually starts, and is cleared
                // on both end and cancel.
                overlayAnimating = true;
                if (direction) {
                    View requestView = findViewById(ViewIds.requestInfo);
                    if (requestView != null) {
                        requestView.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                overlayAnimating = false;
                // After a hide, whether it ends or is cancelled, the view is detached from its
                // parent; findViewById then returns null and the next show recreates it.
                if (!direction) {
                    View requestView = findViewById(ViewIds.requestInfo);
                    if (requestView != null) {
                        ((ViewManager) requestView.getParent()).removeView(requestView);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                overlayAnimating = false;
                if (!direction) {
                    View requestView = findViewById(ViewIds.requestInfo);
                    if (requestView != null) {
                        ((ViewManager) requestView.getParent()).removeView(requestView);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animation.start();
    }

    /**
     * Saves the listing details, app bar, recent conversation, photo grid and request
     * showing state.
     *
     * @param outState The app's save state bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate, setupRecentConversations and setupPhotoGrid read back.
        super.onSaveInstanceState(outState);
        outState.putParcelable("listingDetailsObject", listingDetails);
        outState.putBoolean("toolbarState", appBarState == AppBarStateChangeListener.State.EXPANDED);
        View chatView = findViewById(ViewIds.recentConversationsPanel);
        boolean isVisible = chatView != null && chatView.getVisibility() == View.VISIBLE;
        outState.putBoolean("recentConversationsViewState", isVisible);
        // Conversations are saved only after they have loaded, so an unfinished fetch is redone
        // instead of restoring an empty list.
        if (recentConversationsAdapter != null && recentConversationsAdapter.isDataLoaded()) {
            ArrayList<ChatConversation> conversations = new ArrayList<>(recentConversationsAdapter.getConversations());
            outState.putParcelableArrayList("recentConversationsState", conversations);
        }
        // The live grid's scroll state takes priority; without a grid, the state restored earlier
        // is carried forward so it is not lost.
        RecyclerView photoGrid = findViewById(ViewIds.photoGrid);
        if (photoGrid != null) {
            RecyclerView.LayoutManager layoutManager = photoGrid.getLayoutManager();
            if (layoutManager != null) {
                outState.putParcelable("photoGridSavedState", layoutManager.onSaveInstanceState());
            }
        } else if (photoGridState != null) {
            outState.putParcelable("photoGridSavedState", photoGridState);
        }
        // Only a request-info view that is present is saved, along with its selected day and
        // whether it is VISIBLE; onCreate reopens it only when that flag is true.
        View overlay = findViewById(ViewIds.requestInfo);
        if (overlay instanceof RequestInfoView) {
            int dayIndex = ((RequestInfoView)overlay).getSelectedDateIndex();
            outState.putInt("requestShowingSelectedDate", dayIndex);
            outState.putBoolean("requestShowingIsVisible", overlay.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Registers the favorite and hidden listeners and reloads the property details
     * when they were not restored from saved state.
     */
    @Override
    public void onStart() {
        // Listeners attach here and detach in onStop, so failure callbacks can only reset buttons
        // while the activity is started.
        super.onStart();
        FavoritesManager.getInstance().addListener(this);
        HiddenManager.getInstance().addListener(this);

        // Skipped when details came from saved state or no annotation was passed. Otherwise a load
        // starts only when TaskUtils.cancelTask(detailsTask, false) returns false.
        if (!restoredFromState && annotation != null && !TaskUtils.cancelTask(detailsTask, false)) {
            loadListingDetails(annotation.getDetailsJsonUrl());
        }
    }

    /**
     * Cancels all running tasks and removes the listeners.
     */
    @Override
    public void onStop() {
        // Both fetch tasks are cancelled with true, so no results are handled after the activity
        // stops.
        super.onStop();
        FavoritesManager.getInstance().removeListener(this);
        HiddenManager.getInstance().removeListener(this);
        TaskUtils.cancelTask(detailsTask, true);
        TaskUtils.cancelTask(chatTask, true);
    }

    /**
     * Success needs no work, because the click handler already set the button to the expected
     * state.
     */
    @Override
    public void onFavoriteSuccess(FavoriteResult result) {
    }

    @Override
    public void onFavoriteFailure(Exception exception, String mls) {
        // Reset the button to the stored favorite state.
        setFavoriteSelected(findViewById(ViewIds.favoriteButton), FavoritesManager.getInstance().isFavorite(mls));
    }

    @Override
    public void onHiddenSuccess(HiddenResult data) {
    }


    @Override
    public void onHiddenFailure(Exception exception, String mls) {
        // The button is reset from the manager's stored hidden state, undoing the optimistic
        // selection made in onHideClicked.
        if (hideButton != null) {
            setHiddenSelected(hideButton, HiddenManager.getInstance().isHidden(mls));
        }
    }

    /**
     * Sets the given view's selected state. This should occur whenever the favorite status
     * has changed based on the listing's mls ID listed in the {@link #annotation}.
     *
     * @param favoriteView The view to update, if not null.
     * @param isFavorite  The new favorite state.
     */
    private void setFavoriteSelected(View favoriteView, boolean isFavorite) {
        if (favoriteView != null) {
            favoriteView.setSelected(isFavorite);
        }
    }

    /**
     * Sets the given view's selected state. This should occur whenever the hidden status
     * has changed based on the listing's mls ID listed in the {@link #annotation}.
     *
     * @param hiddenView The view to update, if not null.
     * @param isHidden  The new hidden state.
     */
    private void setHiddenSelected(View hiddenView, boolean isHidden) {
        if (hiddenView != null) {
            hiddenView.setSelected(isHidden);
        }
    }

    /**
     * Shows the photo viewer at a specific photo, or fades it out and pops it off the
     * back stack.
     *
     * @param index Index of the photo to view.
     * @param visible Used to control the pager view visibility.
     */
    private void togglePhotoViewer(boolean visible, int index) {

        // Opening always replaces the frame's fragment and adds a back-stack entry. Closing fades
        // the frame out and then pops that entry.
        int viewId = ViewIds.photoViewerFrame;
        View photoFrame = findViewById(viewId);
        if (photoFrame != null) {
            // Tapping a photo while the viewer is already visible still replaces the fragment and
            // pushes another back-stack entry, but it skips the fade.
            if (visible) {
                Fragment photoFragment = ListingDetailsPhotoFragment.newInstance(annotation, index);
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(viewId, photoFragment, ListingDetailsPhotoFragment.TAG);
                transaction.addToBackStack(ListingDetailsPhotoFragment.TAG);
                transaction.commit();
            }
            final boolean toVisible = visible;
            int viewVisible = photoFrame.getVisibility(); // 0 on visible
            if ((toVisible && viewVisible == View.GONE) || (!toVisible && viewVisible == View.VISIBLE)) {
                // If the view is already set to visible, there's no need to animate it. Likewise,
                // if it is set to hidden already while making this call, there is also no need to animate
                // anything...it is already in its "final" state.
                Animation fadeEffect = new AlphaAnimation(visible ? 0 : 1, visible ? 1 : 0);
                // 280 ms matches the background overlay fades in setBottomBarVisible.
                fadeEffect.setDuration(280);
                fadeEffect.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The fragment is popped only after the fade-out finishes, so the photo
                        // stays visible while it fades.
                        if (!toVisible) {
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                photoFrame.startAnimation(fadeEffect);
                // Visibility changes right after the fade starts. Checks such as onBackPressed
                // therefore see the new state at once.
                photoFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Fades the title out and back in with new text, switching the title and navigation
     * icon colors for the expanded or collapsed app bar.
     *
     * @param titleText This is the new title text to use.
     * @param activeColors Set to true for the expanded tint color, or false for
     *                     the collapsed tint colors.
     */
    private void animateTitleChange(final String titleText, final boolean activeColors) {
        // The 140 ms fade-out is reversed once, making a 280 ms out-and-in cycle; the text and
        // colors change at the repeat point, when the title is fully transparent.
        if (titleView != null) {
            Animation fadeEffect = new AlphaAnimation(1, 0);
            fadeEffect.setDuration(140);
            fadeEffect.setRepeatMode(Animation.REVERSE);
            fadeEffect.setRepeatCount(1);
            fadeEffect.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Only the expanded title is parsed as HTML; the collapsed title is plain text
                    // from the header data.
                    titleView.setText(TextUtils.equals(titleText, expandedTitle) ? Html.fromHtml(titleText) : titleText);
                    int color;
                    if (activeColors) {
                        color = ContextCompat.getColor(ListingDetailsActivity.this, ColorRes.expandedToolbarContent);
                        int shadowColor = ContextCompat.getColor(ListingDetailsActivity.this, ColorRes.expandedToolbarShadow);
                        titleView.setTextColor(color);
                        titleView.setShadowLayer(2, 0, 2, shadowColor);
                    } else {
                        color = ContextCompat.getColor(ListingDetailsActivity.this, ColorRes.collapsedToolbarContent);
                        titleView.setTextColor(color);
                        titleView.setShadowLayer(0, 0, 0, 0);
                    }
                    Toolbar toolbar = findViewById(ViewIds.toolbar);
                    if (toolbar != null) {
                        Drawable drawable = toolbar.getNavigationIcon();
                        if (drawable != null) {
                            // SRC_IN recolors the up arrow to the title color, so the arrow stays
                            // readable against either app bar background.
                            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            });
            titleView.startAnimation(fadeEffect);
        }
    }

    /**
     * Fades the photo count view out and back in, swapping its background halfway.
     *
     * @param backgroundIcon A drawable resource ID to use as the new background.
     */
    private void animatePhotoCountIcon(final int backgroundIcon) {
        // Skipped when the count view is missing or not visible, or when the icon is 0, which is
        // what the app bar listener passes for transitions it ignores.
        if (photoCountView != null && photoCountView.getVisibility() == View.VISIBLE) {
            if (backgroundIcon != 0) {
                final Drawable icon = ContextCompat.getDrawable(this, backgroundIcon);
                if (icon != null) {
                    Animation fadeEffect = new AlphaAnimation(1, 0);
                    fadeEffect.setDuration(140);
                    fadeEffect.setRepeatMode(Animation.REVERSE);
                    fadeEffect.setRepeatCount(1);
                    fadeEffect.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // The background is swapped at the midpoint, while the view is fully
                            // faded out.
                            photoCountView.setBackground(icon);
                        }
                    });
                    photoCountView.startAnimation(fadeEffect);
                }
            }
        }
    }


    /**
     * Animates the hide button's tint to a new color.
     *
     * @param targetTint The final tint color to assign when animation is complete.
     */
    private void animateHideButtonTint(final int targetTint) {
        // Runs only for a visible hide button and an actual color change; ArgbEvaluator blends the
        // two colors over 140 ms.
        if (hideButton != null && hideButton.getVisibility() == View.VISIBLE && currentTint != targetTint) {
            ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), currentTint, targetTint);
            animation.setDuration(140);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ImageViewCompat.setImageTintList(hideButton, ColorStateList.valueOf((Integer) animation.getAnimatedValue()));
                }
            });
            animation.start();
            // currentTint takes the target as soon as the animation starts, so a later call starts
            // from that target rather than from a mid-animation color.
            currentTint = targetTint;
        }
    }

    /** Opens the photo gallery activity. */
    private void openPhotosActivity(HomeAnnotation annotation) {
        // The full annotation is passed on under the same extra key this activity reads.
        Intent intent = new Intent(this, ListingDetailsPhotosActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivity(intent);
    }

    /**
     * Passes along the widget click to the actions activity, so actions can be
     * completed from there.
     */
    @SuppressWarnings("deprecation")
    public void onEventMainThread(WidgetActionEvent event) {
        // The event carries the annotation to ListingDetailsActionActivity, which performs the
        // widget's action.
        event.setAnnotation(annotation);
        Intent intent = new Intent(this, ListingDetailsActionActivity.class);
        intent.putExtra("widgetAction", event);

        WidgetType widgetType = event.getWidgetType();
        // The widget type's ordinal is the request code that onActivityResult matches on; an event
        // with no widget type uses -1.
        startActivityForResult(intent, widgetType != null ? widgetType.ordinal() : -1);

        // Analytics
        Action action = event.getAction();
        if (action != null && action.getTitle() != null) {
            String category = "ldp";
            // An action type of 4 is labelled as an attachment and any other type as an
            // integration.
            String text = action.getActionType() == 4 ? "open attachment" : "open integration";
            HsAnalytics.trackEvent(category, text, action.getTitle(), null, null, annotation);
            String eventName;
            // The second event name is chosen only when the action type is not 4 and the
            // lower-cased title contains the checked word; every other case records an attachment
            // opening.
            if (action.getActionType() == 4 || !action.getTitle().toLowerCase().contains("matrix")) {
                eventName = "Connect Opened Attachment from Listing";
            } else {
                eventName = "Connect Launched Matrix";
            }
            HashMap<String,String> map = new HashMap<>();
            map.put("source", "listing");
            map.put("listing_number", annotation.getMls());
            map.put("listing_mls_id", Integer.toString(annotation.getMlsId()));
            HsAnalytics.track(AnalyticsEvent.withProperties(eventName, map));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so no menu selection falls through to default handling;
        // only the home button finishes.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Closes the photo viewer, the request showing overlay or the recent conversations,
     * whichever is visible first. Otherwise, falls back to the default back behavior.
     */
    @Override
    public void onBackPressed() {
        // Back closes the top layer first, checking in order: photo viewer, request-info overlay,
        // recent-conversations panel; only when none is visible does the activity go back.
        View photoFrame = findViewById(ViewIds.photoViewerFrame);
        if (photoFrame != null && photoFrame.getVisibility() == View.VISIBLE) {
            togglePhotoViewer(false, 0);
        } else {
            View requestView = findViewById(ViewIds.requestInfo);
            if (requestView != null && requestView.getVisibility() == View.VISIBLE) {
                dismissRequestShowing(null);
            } else {
                View chatView = findViewById(ViewIds.recentConversationsPanel);
                if (chatView != null && chatView.getVisibility() == View.VISIBLE) {
                    hideRecentConversations(null);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Hides the background overlay, the request showing widget and the recent conversations.
     */
    public void onBackgroundTouched(View v) {
        int viewId = ViewIds.requestInfoBackground;
        // A tap on the request-info background hides that background. A tap from any other view,
        // or a null view, hides the recent-conversations background instead. Both overlays are
        // then told to close.
        boolean keepBar = v != null && v.getId() == viewId;
        setBottomBarVisible(false, !keepBar);
        toggleRequestShowing(false, null);
        animateRecentConversations(false);
    }

    /**
     * Dismisses the showing request widget and its background overlay.
     *
     * @param v The view that was clicked. Can be safely ignored (unused).
     */
    private void dismissRequestShowing(@SuppressWarnings("unused") View v) {
        // Passing false for compose targets the request-info background.
        toggleRequestShowing(false, null);
        setBottomBarVisible(false, false);
    }

    /**
     * Fades a background overlay in or out. Will not change the state of the view if currently
     * visible. Likewise, it will not change the state of the view if already gone.
     *
     * @param visible When `true`, the overlay fades in. Otherwise, it fades out.
     * @param compose When `true`, the recent conversations overlay is used instead of the
     *                request showing overlay.
     */
    private void setBottomBarVisible(boolean visible, boolean compose) {
        int viewId = ViewIds.requestInfoBackground;
        View viewSet = findViewById(viewId);
        // The recent-conversations background is used when compose is true or when no request-info
        // background exists.
        if (viewSet == null || compose) {
            viewSet = findViewById(ViewIds.recentConversationsBackground);
        }
        int viewStatus = viewSet.getVisibility();
        // The fade runs only on a real change, from GONE to shown or from VISIBLE to hidden; an
        // INVISIBLE view is left alone in both directions.
        if ((visible && viewStatus == View.GONE) || (!visible && viewStatus == View.VISIBLE)) {
            Animation fadeEffect = new AlphaAnimation(visible ? 0 : 1, visible ? 1 : 0);
            fadeEffect.setDuration(280);
            viewSet.startAnimation(fadeEffect);
            viewSet.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void finish() {
        // The annotation is returned only after a favorite or hide click; otherwise the result is
        // left as it was before finishing.
        if (dataChanged) {
            // Annotation may have had its favorite or hidden state changed
            Intent intent = new Intent();
            intent.putExtra("com.aldevex.ANNOTATION", annotation);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    private void onFavoriteClicked(View v) {
        // Favoriting is allowed when agent favorites are enabled or a user is logged in; anyone
        // else gets the account dialog.
        if (BrandConfig.getInstance().getBoolean("mraEnableAgentFavorites") || LoginSession.isLoggedIn()) {

            FavoritesManager manager = FavoritesManager.getInstance();
            String mls = annotation.getMls();
            int mlsId = annotation.getMlsId();

            // First the button is synced to the manager's stored state, so the toggle below starts
            // from the true value rather than the view's.
            setFavoriteSelected(v, manager.isFavorite(mls));

            String key = "FavoritedListing";
            boolean favorite = true;
            // A current favorite is removed and the button cleared right away; onFavoriteFailure
            // restores it if the removal fails.
            if (manager.isFavorite(mls)) {
                key = null;
                favorite = false;
                setFavoriteSelected(v, false);
                manager.removeFavorite(mlsId, mls);
                HsAnalytics.trackEvent("account", "unsave property", "from ldp", key, null, annotation);
            } else {
                // The button is selected only if addFavorite returns true and the manager then
                // reports the listing as a favorite.
                setFavoriteSelected(v, manager.addFavorite(mlsId, mls) && manager.isFavorite(mls));
                HsAnalytics.trackEvent("account", "save property", "from ldp", key, null, annotation);
            }
            String segmentEvent;
            if (favorite) {
                segmentEvent = "Connect Property Saved";
            } else {
                segmentEvent = "Connect Property Unsaved";
            }
            HsAnalytics.track(AnalyticsEvent.fromListing(segmentEvent, annotation,null, null));
            // Marked as changed even before the manager's result arrives, so finish returns the
            // annotation either way.
            dataChanged = true;
        } else {
            // Show the account dialog. If they sign in, pass a favorite event.
            AccountEvent event = new AccountEvent(0, 0);
            // onEvent(AccountEvent) reruns this click handler when the returned event's user id is
            // 0.
            AccountDialogFragment dialogFragment = AccountDialogFragment.newInstance(event);
            FragmentTransactions.showDialog(getSupportFragmentManager(), dialogFragment);
        }
    }

    /**
     * Shows the save-to menu for this listing.
     */
    private void onAgentFavoriteClicked(View button) {
        // Used instead of a plain favorite toggle when the agent-only and matrix-only conditions
        // both hold.
        SaveToHelper.showSaveToMenu(this, button, annotation);

    }

    private void onHideClicked(View v) {
        // Hiding requires a logged-in user; unlike favoriting, no brand flag bypasses the login.
        if (LoginSession.isLoggedIn()) {
            HiddenManager manager = HiddenManager.getInstance();
            String mls = annotation.getMls();
            int mlsId = annotation.getMlsId();
            setHiddenSelected(v, manager.isHidden(mls));
            String action;
            String segmentEvent;
            if (manager.isHidden(mls)) {
                action = "unhide property";
                segmentEvent = "Connect Property Unhidden";
                setHiddenSelected(v, false);
                manager.unhideListing(mlsId, mls);
            } else {
                action = "hide property";
                segmentEvent = "Connect Property Hidden";
                // As with favorites, the button is selected only if hideListing returns true and
                // the manager then reports the listing as hidden.
                setHiddenSelected(v, manager.hideListing(mlsId, mls) && manager.isHidden(mls));
            }
            HsAnalytics.trackEvent("account", action, "from ldp", null, null, annotation);
            HsAnalytics.track(AnalyticsEvent.fromListing(segmentEvent, annotation,null, null));
            dataChanged = true;
        } else {
            // If user is not logged in, show the account dialog (hiding requires an account).
            AccountEvent event = new AccountEvent(3, 0);
            AccountDialogFragment dialogFragment = AccountDialogFragment.newInstance(event);
            FragmentTransactions.showDialog(getSupportFragmentManager(), dialogFragment);
        }

    }

    private void shareListing() {
        // Rechecked here although the button only gets a click listener when the URL is present.
        if (!TextUtils.isEmpty(annotation.getEmailFriendUrl())) {
            Intent intent = ListingUtils.createShareIntent(annotation);
            if (intent != null) {
                startActivity(intent);
            }
            // The analytics event is recorded even when createShareIntent returned null and
            // nothing was opened.
            HsAnalytics.trackEvent("ldp", "open share property", "from ldp");
        } else {
            Toast.makeText(this, "We're sorry, this property can't be shared at this time.", Toast.LENGTH_LONG).show();
        }
    }

    public void onEvent(AccountEvent event) {
        // Only a user id of 0 triggers the favorite retry, and only when the favorite button
        // exists in this layout.
        if (event.getUserId() == 0) {
            View favoriteView = findViewById(ViewIds.favoriteButton);
            if (favoriteView != null) {
                onFavoriteClicked(favoriteView);
            }
        }
    }

    /**
     * Pass along scheduling events so we can create a calendar event.
     *
     * @param event Grab the start/end dates, and also use details of the
     *              current listing to update the event info.
     */
    public void onEvent(DateRangeEvent event) {
        // Begin and end times are passed as epoch milliseconds from the event's dates; the
        // listing's MLS number and address are added only when an annotation is present.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStart().getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEnd().getTime())
                .putExtra(CalendarContract.Events.TITLE, "Open House")
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        if (annotation != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, "Open House for MLS# " + annotation.getMls())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, annotation.getFullAddress());
        }
        startActivity(intent);
    }

    /**
     * Receives an {@link OpenHouseDateEvent} object that contains the day index of the
     * scheduled open house date row to highlight when the message is received.
     *
     * @param event The data containing the date select.
     */
    public void onEventMainThread(OpenHouseDateEvent event) {
        // Shows the request-info overlay with the tapped day preselected, plus its own background
        // rather than the conversations one.
        toggleRequestShowing(true, event);
        setBottomBarVisible(true, false);
    }

    /**
     * Passes event to helper class.
     */
    public void onEventMainThread(SaveToEvent event) {
        SaveToHelper.handleSaveToEvent(this, getSupportFragmentManager(), event);
    }

    /**
     * Starts the chat activity with the given chat conversation URL.
     *
     * @param chatListEvent The selected chat conversation, or null to create a blank one using
     *                      the LDP data as a starting point.
     */
    @SuppressWarnings("deprecation")
    public void onEventMainThread(ChatListEvent chatListEvent) {
        // Ignored while finishing, so no chat screen starts after the activity has begun closing.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ChatContainerActivity.class);
        String url = null;
        String actionText = "compose chat";
        // With no conversation, or a placeholder one, the URL stays null and the chat screen is
        // opened to compose a new chat.
        if (chatListEvent.getConversation() != null && !chatListEvent.getConversation().isPlaceholderConversation()) {
            url = chatListEvent.getConversation().getChatToUrl();
            actionText = "open a chat";
        }

        // The chat service receives the annotation so the chat screen can refer to this listing.
        ChatService.getInstance().setHomeAnnotation(annotation);
        intent.putExtra("openMessageFragment", true);
        intent.putExtra("selectedConversation", url);
        // The chat activity is started for a result with CHAT_RESULT as its request code.
        startActivityForResult(intent, CHAT_RESULT);

        HsAnalytics.trackEvent("chat", actionText, "from ldp");
        hideRecentConversations(null);
    }

    private void loadRecentConversations() {
        // Fetches only while the adapter has no data, so reopening the panel after a load or a
        // restore does not refetch.
        if (!recentConversationsAdapter.isDataLoaded()) {
            chatTask = new ConversationsTask(new ConversationsTask.ConversationsCallback() {
                @Override
                public void onFailure(Exception exception) {
                    // Failures are ignored once the activity has stopped; only an authentication
                    // failure hides the panel and starts onboarding, and other errors are dropped.
                    if (ListingDetailsActivity.this.getStarted()) {
                        if (exception instanceof ChatAuthenticationException) {
                            // Authentication failed; hand over to the chat service.
                            hideRecentConversations(null);
                            ChatService.startOnBoarding(ListingDetailsActivity.this, (ChatAuthenticationException) exception, true);
                        }
                    }
                }

                @Override
                public void onConversations(List<ChatConversation> conversations) {
                    // Fetched results are passed with false, while restored ones use true.
                    recentConversationsAdapter.updateConversations(conversations, false);
                }
            });
            chatTask.execute();
        }
    }

    /**
     * Shows the recent conversation list, loading it first if needed.
     *
     * @param clickedView The clicked view. Unused, but required by the click handler.
     */
    public void showRecentConversations(@SuppressWarnings("unused") View clickedView) {
        // The fetch starts before the slide-in animation, so the list can fill while the panel
        // animates.
        loadRecentConversations();
        setBottomBarVisible(true, true);
        animateRecentConversations(true);
    }

    /**
     * Hides the recent conversation list. This can be called from the list view, or
     * handled via onClick within the activity's view.
     *
     * @param clickedView The clicked view, or null. Unused, but required by the click handler.
     */
    public void hideRecentConversations(@SuppressWarnings("unused") View clickedView) {
        // Passing true for compose targets the recent-conversations background.
        setBottomBarVisible(false, true);
        animateRecentConversations(false);
    }

    /**
     * Slides the recent conversations panel in or out based on the boolean value.
     *
     * @param visible The new visible state. When `true`, the panel slides up into view;
     *                if `false`, it slides down and is hidden.
     */
    private void animateRecentConversations(boolean visible) {
        View view = findViewById(ViewIds.recentConversationsPanel);
        if (view != null) {
            // Visibility is set before animating, so a hidden panel is already GONE as it slides
            // out and counts as closed to onBackPressed and onSaveInstanceState.
            view.setVisibility(visible ? View.VISIBLE: View.GONE);
            float startDelta = visible ? 1.0f : 0.0f;
            float endDelta = visible ? 0.0f : 1.0f;
            // Y offsets are fractions of the panel's own height: sliding in goes from 1 (one full
            // height down) to 0, and sliding out does the reverse, over 350 ms.
            TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, startDelta, Animation.RELATIVE_TO_SELF, endDelta);
            animate.setDuration(350);
            view.startAnimation(animate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The commute-time request code is that widget type's ordinal, as set in
        // onEventMainThread(WidgetActionEvent); on return, the visible tab refreshes that widget.
        if (requestCode == WidgetType.CommuteTime.ordinal()) {
            ViewPager viewPager = (ViewPager) findViewById(ViewIds.detailsPager);
            if (viewPager != null) {
                TabsAdapter tabsAdapter = (TabsAdapter) viewPager.getAdapter();
                if (tabsAdapter != null) {
                    // instantiateItem on a FragmentStatePagerAdapter returns the fragment already
                    // attached at that position when one exists, which makes it a way to reach the
                    // current page.
                    ListingDetailsWidgetFragment fragment = tabsAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                    fragment.refreshWidget(WidgetType.CommuteTime);
                }
            }
        }
        // Returning from a Disclosure or Actions widget counts as a positive action in
        // AppLaunchPrefs, whatever the result code.
        if (requestCode == WidgetType.Disclosure.ordinal() || requestCode == WidgetType.Actions.ordinal()) {
            AppLaunchPrefs.markPositiveActionTaken();
        }
    }

    /**
     * Takes an event from the nav bar and passes it back to the calling activity.
     *
     * @param event The event to handle. The listing details buttons are ignored; any other
     *              button is returned as the result and this activity finishes.
     */
    public void onEvent(MenuButtonEvent event) {
        // Both listing-details buttons are ignored, since they represent this screen.
        boolean isListingDetails = event.getButton() == NavigationMenuView.MenuButton.ListingDetails;
        if (!isListingDetails) {
            isListingDetails = event.getButton() == NavigationMenuView.MenuButton.ListingDetailsHomeSpotter;
        }
        if (!isListingDetails) {
            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", event.getButton());
            // Any other button is returned to the caller as the result before finishing. When
            // dataChanged is set, finish replaces this result with the annotation.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The task is stored in detailsTask before it runs, so onStart and onStop can cancel it;
     * LoadCallback receives the outcome for this URL.
     */
    final void loadListingDetails(String url) {
        (detailsTask = new RetryingFetchTask(annotation, new LoadCallback(this, url)))
                .execute(new String[]{url});
    }
}
