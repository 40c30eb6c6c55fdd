/*
 * Navigation menu that maps button views to MenuButton values, keeps one button highlighted and
 * announces choices as MenuButtonEvent posts on the event bus. Clicks and the select methods all
 * go through selectButton, which moves the highlight and decides whether an event is posted.
 * HomeSpotter and Chat post events but never take the highlight. Saved state holds the selected
 * and last buttons. Restoring replays the selection as a sticky post while restoringState forces
 * it through. onMeasure caches the largest height seen so the menu's reported height does not
 * shrink.
 */
package com.aldevex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.WebImage;

public class NavigationMenuView extends FrameLayout implements View.OnClickListener {
    private TextView agentNameView;
    private WebImage agentPhotoView;
    private View mapButton;
    private View chatButton;
    private View moreButton;
    private View agentContainer;
    private View savedConsumerButton;
    private View savedMlsButton;
    private View homeSpotterButton;
    /**
     * The last button that took the highlight. HomeSpotter and Chat never overwrite it, so it
     * keeps the button to return to; it is returned by getLastViewForHomeSpotter and saved under
     * its own key.
     */
    private MenuButton lastButton;
    /**
     * The button currently highlighted. selectButton compares against it to skip posting an event
     * when the same button is chosen again.
     */
    private MenuButton selectedButton;
    /**
     * The largest height spec seen by onMeasure, which reports it instead of any smaller height.
     * Setting it to 0 makes the next measure run in full.
     */
    private int measuredHeight;
    /**
     * Set only while onRestoreInstanceState replays the selection. It makes selectButton post even
     * when the restored button equals the current one.
     */
    private boolean restoringState;

    /**
     * shouldTriggerEvent is the flag used when a selection is restored: only SavedConsumer,
     * SavedMls and More have it set. shouldResetState goes into every MenuButtonEvent that
     * selectButton posts.
     */
    public enum MenuButton {
        AgentPicture(false, false),
        Map(false, true),
        ListingDetails(false, false),
        ListingDetailsHomeSpotter(false, false),
        HomeSpotter(false, false),
        Chat(false, false),
        SavedConsumer(true, true),
        SavedMls(true, true),
        More(true, true);
        private boolean shouldTriggerEvent;
        private boolean shouldResetState;
        MenuButton(boolean shouldTriggerEvent, boolean shouldResetState) {
            this.shouldTriggerEvent = shouldTriggerEvent;
            this.shouldResetState = shouldResetState;
        }
    }

    public NavigationMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Several values share a view: ListingDetails uses the map button and
     * ListingDetailsHomeSpotter uses the HomeSpotter button. AgentPicture has no view and gets
     * null.
     */
    private View buttonView(MenuButton button) {
        switch (button) {
        case HomeSpotter:
        case ListingDetailsHomeSpotter:
            return homeSpotterButton;
        case ListingDetails:
        case Map:
            return mapButton;
        case Chat:
            return chatButton;
        case SavedConsumer:
            return savedConsumerButton;
        case SavedMls:
            return savedMlsButton;
        case More:
            return moreButton;
        default:
            return null;
        }
    }

    private void postAgentPicture() {
        EventBusHelper.postEvent(new MenuButtonEvent(MenuButton.AgentPicture, true, false));
    }

    /**
     * Adds to the container's existing top padding rather than replacing it, so repeated calls add
     * up; for example, 10 existing plus 24 gives 34.
     */
    public void setTopPadding(int paddingTop) {
        View menu = findViewById(ViewIds.agentContainer);
        if (menu != null) {
            paddingTop += menu.getPaddingTop();
            menu.setPadding(menu.getPaddingLeft(), paddingTop, menu.getPaddingRight(), menu.getPaddingBottom());
        }
    }

    /**
     * Reads the brand flags on each call, attaches listeners, then selects the current button (Map
     * if none). Because it goes through select, this posts a MenuButtonEvent.
     */
    public void setupButtons() {
        boolean restrictedToAgent = BrandConfig.getInstance().getBoolean("mraAgentAccessOnly");
        boolean chatEnabled = BrandConfig.getInstance().getBoolean("mraEnableChat");
        
        if (mapButton != null) {
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(this);
        }
        if (savedConsumerButton != null) {
            // When access is restricted to the agent, the saved consumer button is hidden and gets
            // no listener.
            if (!restrictedToAgent) {
                savedConsumerButton.setVisibility(View.VISIBLE);
                savedConsumerButton.setOnClickListener(this);
            } else {
                savedConsumerButton.setVisibility(View.GONE);
            }
        }
        // Only the listener is attached here; this button's visibility stays as the layout sets
        // it.
        if (savedMlsButton != null)
            savedMlsButton.setOnClickListener(this);
        // When chat is disabled, the button's visibility is left untouched, so it keeps whatever
        // the layout set.
        if (chatButton != null && chatEnabled) {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(this);
        }
        if (homeSpotterButton != null) {
            homeSpotterButton.setVisibility(View.VISIBLE);
            homeSpotterButton.setOnClickListener(this);
        }
        if (moreButton != null) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(this);
        }

        if (selectedButton == null)
            selectedButton = MenuButton.Map;
        lastButton = selectedButton;
        select(selectedButton);
    }

    /**
     * Indicates that no button should be selected
     */
    public void clearSelection() {
        if (chatButton != null)
            chatButton.setSelected(false);
        if (mapButton != null)
            mapButton.setSelected(false);
        if (homeSpotterButton != null)
            homeSpotterButton.setSelected(false);
        if (moreButton != null)
            moreButton.setSelected(false);
        if (savedConsumerButton != null)
            savedConsumerButton.setSelected(false);
        if (savedMlsButton != null)
            savedMlsButton.setSelected(false);
    }

    /**
     * The views must be looked up before setupButtons, which needs them to attach listeners and
     * apply the initial selection; refreshAgentInfo then fills in the agent header.
     */
    protected void init(Context context) {
        inflate(context, LayoutIds2.navigationMenuView, this);
        mapButton = findViewById(ViewIds.navMap);
        chatButton = findViewById(ViewIds.navChat);
        moreButton = findViewById(ViewIds.navMore);
        homeSpotterButton = findViewById(ViewIds.navHomeSpotter);
        savedConsumerButton = findViewById(ViewIds.navSavedConsumer);
        savedMlsButton = findViewById(ViewIds.navSavedMls);

        agentContainer = findViewById(ViewIds.agentContainer);
        agentNameView = (TextView)findViewById(ViewIds.agentName);
        agentPhotoView = (WebImage)findViewById(ViewIds.agentPhoto);

        setupButtons();
        refreshAgentInfo();
    }

    /**
     * Clears the cached height first, because showing or hiding the agent container changes the
     * height the menu needs.
     */
    public void refreshAgentInfo() {
        measuredHeight = 0;

        // isInEditMode is true in the layout editor preview, where the preference and brand
        // lookups are skipped.
        if(!isInEditMode()) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            String agentId = prefs.getString("agentId", "0");
            // The agent is shown only when a stored agentId is not the "0" default and either
            // access is not agent-only or the app is agent branded. Otherwise the name and photo
            // URL stay empty and the photo stops responding to clicks.
            boolean shouldShowAgentPhoto =
                (!BrandConfig.getInstance().getBoolean("mraAgentAccessOnly") || AgentUtils.isAgentAppBranded())
                && !"0".equals(agentId);
                
            String name = "";
            String photoUrl = "";
            if (shouldShowAgentPhoto) {
                name = prefs.getString("agentName", "");
                photoUrl = prefs.getString("agentPhoto", "");
            }
    
            if (agentNameView != null)
                agentNameView.setText(name);
            if (agentPhotoView != null) {
                agentPhotoView.downloadImage(photoUrl);
                agentPhotoView.setOnClickListener(shouldShowAgentPhoto ? this : null);
            }
            if (agentContainer != null)
                agentContainer.setVisibility(shouldShowAgentPhoto ? View.VISIBLE : View.GONE);
        }
    }

    public void resetMeasuredHeight() {
        measuredHeight = 0;
    }

    public MenuButton getLastViewForHomeSpotter() {
        return lastButton;
    }

    /**
     * Any id not matched below, including the map button's, falls back to Map.
     */
    protected void onButtonClicked(View v) {
        MenuButton button = MenuButton.Map;
        int id = v.getId();
        if (id == ViewIds.navHomeSpotter)
            button = MenuButton.HomeSpotter;
        else if (id == ViewIds.navMore)
            button = MenuButton.More;
        else if (id == ViewIds.navSavedConsumer)
            button = MenuButton.SavedConsumer;
        else if (id == ViewIds.navSavedMls)
            button = MenuButton.SavedMls;
        else if (id == ViewIds.navChat)
            button = MenuButton.Chat;

        selectButton(v, button, true, false);
    }

    /**
     * AgentPicture only posts its own event and returns. Any other button except HomeSpotter and
     * Chat takes the highlight and becomes lastButton. An event is posted only when the button
     * differs from the current selection or a restore is running; for example, tapping Map twice
     * posts once. isRestored selects a sticky post, so subscribers registered later still receive
     * it.
     */
    protected void selectButton(View view, MenuButton selectedButton, boolean shouldTriggerEvent, boolean isRestored) {
        if (selectedButton == MenuButton.AgentPicture) {
            postAgentPicture();
            return;
        }

        boolean shouldTogglePane = selectedButton == MenuButton.HomeSpotter;
        boolean shouldToggleChat = selectedButton == MenuButton.Chat;
        // Must be computed before this.selectedButton is reassigned below; otherwise it would
        // always be true and no event would be posted. HomeSpotter and Chat never become
        // selectedButton, so they post on every tap.
        boolean isSelected = this.selectedButton == selectedButton;
        
        if(shouldTogglePane == false && shouldToggleChat == false) {
            clearSelection();
            this.selectedButton = selectedButton;
            lastButton = selectedButton;
    
            if (view != null)
                view.setSelected(true);
        }
        
        if(!isSelected || restoringState) {
            MenuButtonEvent event = new MenuButtonEvent(selectedButton, shouldTriggerEvent, selectedButton.shouldResetState);
            if (isRestored)
                EventBusHelper.postSticky(event);
            else
                EventBusHelper.postEvent(event);
        }
    }

    /**
     * Programmatically select a button (will dispatch an event)
     * 
     * @param button
     */
    public void select(MenuButton button) {
        select(button, true);
    }

    /**
     * Programmatically select a button
     * 
     * @param button
     *            MenuButton enum value indicating which button should be selected
     * @param shouldTriggerEvent
     *            If true, perform operations according to which button is selected
     */
    public void select(MenuButton button, boolean shouldTriggerEvent) {
        selectAndDispatch(button, shouldTriggerEvent, false);
    }

    /**
     * Falls back to the map button view when buttonView returns null. shouldPostSticky is passed
     * into selectButton's isRestored parameter.
     */
    protected void selectAndDispatch(MenuButton button, boolean shouldTriggerEvent, boolean shouldPostSticky) {
        View buttonView = buttonView(button);
        selectButton(buttonView != null ? buttonView : mapButton, button, shouldTriggerEvent, shouldPostSticky);
    }

    /**
     * Badges the Chat button
     * 
     * @param isBadged
     *            If true, adds a tag to the chat button. Otherwise the tag is removed
     */
    public void setChatBadge(boolean isBadged) {
        // Only applies when the chat button is a TextView, because the icon is set as its top
        // compound drawable.
        if (chatButton != null && chatButton instanceof TextView) {
            Drawable normal = getResources().getDrawable(DrawableIds2.chatIcon);
            Drawable badged = getResources().getDrawable(DrawableIds2.chatIconSelected);
            // When badged, both icons are turned into bitmaps and get a dot in the top-right
            // corner in the chatBadge color.
            if (isBadged) {
                int fgColor = getResources().getColor(ColorRes.chatBadge);
                normal = DrawableUtil.drawBadge(getContext(), DrawableUtil.toBitmap(normal), fgColor, DrawableUtil.Shape.DOT, DrawableUtil.Alignment.TOP_RIGHT);
                badged = DrawableUtil.drawBadge(getContext(), DrawableUtil.toBitmap(badged), fgColor, DrawableUtil.Shape.DOT, DrawableUtil.Alignment.TOP_RIGHT);
            }

            // StateListDrawable uses the first entry that matches, so the empty state set must be
            // added last as the fallback. Pressed, focused and selected states all show the
            // selected icon.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {
                    android.R.attr.state_pressed
            }, badged);
            states.addState(new int[] {
                    android.R.attr.state_focused
            }, badged);
            states.addState(new int[] {
                    android.R.attr.state_selected
            }, badged);
            states.addState(new int[] {}, normal);
            ((TextView) chatButton).setCompoundDrawablesWithIntrinsicBounds(null, states, null, null);
        }
    }

    /**
     * Sets the selected state of the nav button without triggering actions (use this when an appropriate MenuButton value isn't available)
     * 
     * @param button
     */
    public void setSelectedSilently(MenuButton button) {
        // Unlike select, this posts no event, and a button with no view (such as AgentPicture) is
        // ignored.
        View view = buttonView(button);
        if (view != null) {
            clearSelection();
            view.setSelected(true);
            selectedButton = button;
            lastButton = button;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.agentPhoto) {
            postAgentPicture();
        } else {
            onButtonClicked(v);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int concreteWidth = MeasureSpec.getSize(widthMeasureSpec);
        int concreteHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (concreteHeight > measuredHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measuredHeight = concreteHeight;
        } else
            setMeasuredDimension(concreteWidth, measuredHeight);
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
         // Only Bundles are unpacked; the inner parcelable saved under "instanceState" is handed
         // on to super.
         if(state instanceof Bundle) {
             Bundle savedState = (Bundle)state;
             lastButton = (MenuButton) savedState.getSerializable("selectedButtonHomeSpotter");
             state = savedState.getParcelable("instanceState");

             restoringState = true;
             MenuButton selectedButton = (MenuButton) savedState.getSerializable("selectedButton");
             // If HomeSpotter was saved as selected (possible through setSelectedSilently), the
             // last highlighted button is replayed in its place.
             if(selectedButton != null && selectedButton == MenuButton.HomeSpotter) {
                 selectAndDispatch(lastButton, lastButton == null ? true : lastButton.shouldTriggerEvent, true);
             } else {
                 selectAndDispatch(selectedButton, selectedButton == null ? true : selectedButton.shouldTriggerEvent, true);
             }
             restoringState = false;
         }
         super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The keys must match those read in onRestoreInstanceState.
        Parcelable state = super.onSaveInstanceState();
        
        Bundle savedState = new Bundle();
        savedState.putParcelable("instanceState", state);
        savedState.putSerializable("selectedButton", selectedButton);
        savedState.putSerializable("selectedButtonHomeSpotter", lastButton);
        return savedState;
    }

}
