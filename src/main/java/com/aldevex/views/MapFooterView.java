/*
 * Footer bar for a map screen that switches between map and list views, opens a drawing tool, and
 * offers chat or HomeSpotter actions. Each button updates the footer's own panels and posts a
 * MapEvent through EventBusHelper for the screen to act on, and some also record analytics. The
 * draw button's selected state is the shared state: toggleDrawTool flips it and shows or hides the
 * draw tools panel, the result panel and the normal options to match. The chat setting shows
 * either the chat button or the draw button and hides the other.
 */
package com.aldevex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.util.DrawableUtil;

public class MapFooterView extends RelativeLayout
{
    /**
     * Shared by all instances and reloaded from resources in each init; the draw list handler
     * compares the button's text against it.
     */
    static String listLabel;
    boolean chatEnabled;
    View chatButton;
    View drawButton;
    View listButton;
    View mapButton;

    public MapFooterView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MapFooterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context)
    {
        // Inflation must come first because every lookup below searches the inflated children. The
        // label and chat flag are read before setupButtons, which uses chatEnabled to set button
        // visibility.
        inflate(context, LayoutIds2.map_footer_view, this);

        listLabel = getResources().getString(StringIds.list_label);
        chatEnabled = BrandConfig.getInstance().getBoolean("mraEnableChat");

        setupButtons();
        setupClickListeners();

        // Starts in map mode with the list button offered; passing a null view means no event is
        // posted for this initial state.
        setMapListVisible(null, true);
    }

    private void setupClickListeners()
    {
        View button = findViewById(ViewIds.draw_cancel);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    // Toggling through drawButton deselects a selected draw tool, which hides the
                    // tools panel and restores the footer options.
                    toggleDrawTool(drawButton);
                    EventBusHelper.postEvent(new MapEvent(view, DrawType.Cancel));
                    HsAnalytics.trackEvent(
                        "draw tool",
                        "cancel draw tool");
                }
            });
        }

        button = findViewById(ViewIds.draw_apply);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    // The draw button stays selected; only the tools panel is swapped for the
                    // result panel.
                    finishDrawing();
                    EventBusHelper.postEvent(new MapEvent(view, DrawType.Apply));
                    HsAnalytics.trackEvent(
                        "draw tool",
                        "apply draw tool");
                }
            });
        }

        button = findViewById(ViewIds.draw_list);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    // When the button's text matches listLabel, ignoring case, the footer switches
                    // to list mode. For example, text "List" against the label "list" gives true,
                    // and setListMode(true) then shows the map button. A view that is not a
                    // TextView defaults to true. The event is posted before the buttons are
                    // switched.
                    boolean showingList = true;

                    if (view instanceof TextView)
                    {
                        String text = (String) ((TextView) view).getText();
                        showingList = listLabel.equalsIgnoreCase(text);
                    }

                    EventBusHelper.postEvent(new MapEvent(view, DrawType.List));
                    setListMode(showingList);
                }
            });
        }

        button = findViewById(ViewIds.draw_clear);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Clearing also closes the draw tool, as cancel does, but records no
                    // analytics.
                    toggleDrawTool(drawButton);
                    EventBusHelper.postEvent(new MapEvent(v, DrawType.Clear));
                }
            });
        }
    }

    private void setupButtons()
    {
        mapButton = findViewById(ViewIds.map_button);
        if (mapButton != null)
        {
            mapButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Showing the map hides the map button and offers the list button, and it
                    // posts a Map event because the clicked view is passed.
                    setMapListVisible(v, true);
                }
            });
        }

        listButton = findViewById(ViewIds.list_button);
        if (listButton != null)
        {
            listButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    setMapListVisible(v, false);
                    HsAnalytics.trackEvent(
                            "list",
                            "open list",
                            "from map");
                }
            });
        }

        chatButton = findViewById(ViewIds.chat_button);
        if (chatButton != null)
        {
            // The chat and draw buttons share the footer: with chat enabled the chat button shows
            // and the draw button is gone, and the reverse otherwise.
            chatButton.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
            chatButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    EventBusHelper.postEvent(new MapEvent(v, ButtonType.Chat));
                }
            });
        }

        drawButton = findViewById(ViewIds.draw_button);
        if (drawButton != null)
        {
            drawButton.setVisibility(chatEnabled ? View.GONE : View.VISIBLE);
            drawButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    toggleDrawTool(v);
                    EventBusHelper.postEvent(new MapEvent(v, ButtonType.Draw));
                    HsAnalytics.trackEvent(
                        "draw tool",
                        "open circle draw");
                }
            });
        }

        View button = findViewById(ViewIds.spot_button);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    EventBusHelper.postEvent(new MapEvent(view, ButtonType.HomeSpotter));
                    HsAnalytics.trackEvent(
                        "augmented reality",
                        "open spot",
                        "from map");
                }
            });
        }
    }

    /**
     * Needs both panels; if either is missing, the whole footer is hidden instead.
     */
    public void finishDrawing()
    {
        View mapPanel = findViewById(ViewIds.draw_result_panel);
        View listPanel = findViewById(ViewIds.draw_tools_panel);

        if (mapPanel != null && listPanel != null)
        {
            listPanel.setVisibility(View.GONE);
            mapPanel.setVisibility(View.VISIBLE);
        }
        else
        {
            setVisibility(View.GONE);
        }
    }

    public boolean isDrawSelected()
    {
        if (drawButton != null)
        {
            return drawButton.isSelected();
        }

        return false;
    }

    /**
     * Acts only when the chat button is a TextView. With a badge, the current top drawable is
     * converted to a bitmap and given a dot in badge_color at its top-right; without one, the
     * plain ic_chat drawable is restored. A null drawable leaves the button unchanged.
     */
    public void updateChatBadge(boolean badge)
    {
        if (chatButton != null && chatButton instanceof TextView)
        {
            Drawable d = null;

            if (badge)
            {
                Drawable base = DrawableUtil
                    .findDrawable(chatButton, DrawableUtil.Alignment.TOP);

                d = DrawableUtil.drawBadge(getContext(),
                    DrawableUtil.toBitmap(base),
                    ContextCompat.getColor(getContext(), ColorRes.badge_color),
                    DrawableUtil.Shape.DOT,
                    DrawableUtil.Alignment.TOP_RIGHT);
            }
            else
            {
                d = ContextCompat.getDrawable(getContext(), DrawableIds2.ic_chat);
            }

            if (d != null)
            {
                ((TextView) chatButton).
                    setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            }
        }
    }

    /**
     * Flips the view's selection and sets the panels to match. Selected shows the tools panel and
     * makes the options INVISIBLE, so they keep their space; deselected hides the tools panel and
     * restores the options. The result panel is hidden either way. With a null view, as when no
     * draw button exists, the whole footer is hidden.
     */
    void toggleDrawTool(View v)
    {
        if (v != null)
        {
            boolean selected = !v.isSelected();
            v.setSelected(selected);

            View listPanel = findViewById(ViewIds.draw_tools_panel);
            if (listPanel != null)
            {
                listPanel.setVisibility(selected ? View.VISIBLE : View.GONE);
            }

            View mapPanel = findViewById(ViewIds.draw_result_panel);
            if (mapPanel != null)
            {
                mapPanel.setVisibility(View.GONE);
            }

            View options = findViewById(ViewIds.footer_options);
            if (options != null)
            {
                options.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            }
        }
        else
        {
            setVisibility(View.GONE);
        }
    }

    /**
     * Sets the opposite state first so that the toggle lands on the requested one and updates the
     * panels. For example, selected true is first set to false, then toggled to true, which shows
     * the tools panel. Without a draw button, toggleDrawTool hides the footer.
     */
    public void setDrawSelected(boolean selected)
    {
        if (drawButton != null)
        {
            drawButton.setSelected(!selected);
        }

        toggleDrawTool(drawButton);
    }

    /**
     * showMap true means the map is on screen, so the map button is hidden and the list button
     * offered; false does the reverse. An event is posted only when a clicked view is given.
     */
    void setMapListVisible(View v, boolean showMap)
    {
        if (mapButton != null)
        {
            mapButton.setVisibility(showMap ? View.GONE : View.VISIBLE);
        }

        if (listButton != null)
        {
            listButton.setVisibility(showMap ? View.VISIBLE : View.GONE);
        }

        if (v != null)
        {
            EventBusHelper.postEvent(new MapEvent(v, showMap ? ButtonType.Map : ButtonType.List));
        }
    }

    /**
     * list true maps to showMap false, so the map button appears; no event is posted.
     */
    public void setListMode(boolean list)
    {
        setMapListVisible(null, !list);
    }

    public boolean isChatEnabled()
    {
        return chatEnabled;
    }

    public enum ButtonType
    {
        Chat,
        CommuteTime,
        Draw,
        HomeSpotter,
        List,
        Map
    }

    public enum DrawType
    {
        Apply,
        Cancel,
        Clear,
        List;
    }

    /**
     * Each event carries either a button type or a draw type, depending on the constructor used,
     * and the other stays null, so subscribers must check which one is set. As an inner class,
     * each instance also holds a reference to its footer.
     */
    public class MapEvent
    {
        private ButtonType buttonType;
        private DrawType drawType;
        private View view;

        public MapEvent(View view, ButtonType buttonType)
        {
            this.view = view;
            this.buttonType = buttonType;
        }

        public ButtonType getButtonType()
        {
            return buttonType;
        }

        public DrawType getDrawType()
        {
            return drawType;
        }

        public View getView()
        {
            return view;
        }

        public MapEvent(View view, DrawType drawType)
        {
            this.view = view;
            this.drawType = drawType;
        }
    }
}
