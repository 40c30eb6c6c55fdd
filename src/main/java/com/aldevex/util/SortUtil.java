/*
 * Supplies sort choices for property listings and turns the user's pick into a SortField. The
 * label, field and selection methods first ask the brand configuration for an option list named
 * mraSortOptionList. When that list exists, its positions define the choices; otherwise
 * ListSortType ordinals index the sort_labels and sort_button_labels string arrays. showSortMenu
 * shows the labels as a popup menu or a dialog, and the chosen position goes through
 * onSortOptionSelected, which posts a SortFieldEvent on the event bus. The latest sort is kept in
 * a static field shared by all callers of getCurrentSortField and setCurrentSortField.
 */
package com.aldevex.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;

import com.aldevex.LayoutIds;
import com.aldevex.LayoutIds2;
import com.aldevex.Permissions;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;

import java.util.List;

public class SortUtil
    {
    /**
     * Event that carries the chosen SortField to bus subscribers; onSortOptionSelected posts it.
     */
    public static class SortFieldEvent
        {
        private SortField sortField;

        public SortFieldEvent(SortField field, String label)
            {
            sortField = field;
            }

        public SortField getSortField()
            {
            return sortField;
            }

        }

    /**
     * Fallback sort choices, used when no brand option list exists. Ordinal i pairs with entry i
     * of the sort_labels and sort_button_labels arrays, so reordering the constants changes which
     * label and field a menu position maps to. For example, position 2 is LISTING_DATE_DESCEND.
     */
    public enum ListSortType
        {
        PRICE_DESCEND,
        PRICE_ASCEND,
        LISTING_DATE_DESCEND,
        SQRFEET_DESCEND,
        SQRFEET_ASCEND,
        STATUS,
        MLS_ID;
        }

    /**
     * Static and shared by all callers; it holds SortField.getDefault() until setCurrentSortField
     * replaces it.
     */
    private static SortField currentSortField = SortField.getDefault();

    /**
     * Cuts a label containing a comma down to the text before the first comma plus an arrow for
     * the sort direction. "Price, low to high" with an ascending field gives "Price ↑", and with a
     * descending field gives "Price ↓". A label with no comma, or a null sortField, returns the
     * label unchanged; a null label gives an empty string.
     */
    private static String formatLabel(String raw, SortField sortField)
        {
        if (raw == null)
            return "";

        if (raw.contains(","))
            {
            if (sortField != null)
                {
                String separator = sortField.getSortOrder() == SortField.SortOrder.ASCENDING ? "\u2191" : "\u2193";
                return String.format("%s %s", raw.substring(0, raw.indexOf(",")), separator);
                }
            }

        return raw;
        }

    public static SortField getCurrentSortField()
        {
        return currentSortField;
        }

    /**
     * Finds the display label for a given sort and returns an empty string when nothing matches.
     * sortField is dereferenced on every path that compares it, so it must not be null.
     */
    public static String getSortLabel(Context context, SortField sortField, boolean isButtonLabel)
        {
        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
            {
            // Only visible items are searched, and the first item whose SortField equals the
            // argument wins. Button labels are shortened by formatLabel, while menu labels are
            // returned whole.
            OptionItem[] items = sortOptionList.getVisibleItems(null);
            for (OptionItem item : items)
                {
                if (item != null)
                    {
                    SortField optionSortField = new SortField(item);
                    if (sortField.equals(optionSortField))
                        {
                        if (isButtonLabel)
                            return formatLabel(item.getLabel(), sortField);
                        else
                            return item.getLabel();
                        }
                    }
                }
            }
        else
            {
            // Without an option list, only price and square footage (either direction) and listing
            // date descending get a label. Status, MLS ID and ascending listing date fall through
            // to the empty string.
            ListSortType type = null;

            if (PropertyField.PRICE.getName().equals(sortField.getFieldName()))
                {
                if (sortField.getSortOrder() == SortField.SortOrder.ASCENDING)
                    type = ListSortType.PRICE_ASCEND;
                else
                    type = ListSortType.PRICE_DESCEND;
                }
            else if (PropertyField.SQR_FOOTAGE.getName().equals(sortField.getFieldName()))
                {
                if (sortField.getSortOrder() == SortField.SortOrder.ASCENDING)
                    type = ListSortType.SQRFEET_ASCEND;
                else
                    type = ListSortType.SQRFEET_DESCEND;
                }
            else if (PropertyField.LISTING_DATE.getName().equals(sortField.getFieldName()))
                {
                if (sortField.getSortOrder() == SortField.SortOrder.DESCENDING)
                    type = ListSortType.LISTING_DATE_DESCEND;
                }

            // A null context also yields the empty string. The ordinal check below guards against
            // a string array shorter than the enum.
            if (type != null && context != null)
                {
                String[] args =
                        isButtonLabel ? context.getResources().getStringArray(LayoutIds.sort_button_labels)
                                : context.getResources().getStringArray(LayoutIds.sort_labels);
                if (type.ordinal() < args.length)
                    return args[type.ordinal()];
                }
            }

        return "";
        }

    /**
     * Builds the sort fields in menu order, so index i matches label i from getSortLabels and
     * position i passed to onSortOptionSelected.
     */
    public static SortField[] getSortFields(Resources res)
        {
        SortField[] sortFields;

        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
            {
            // Unlike getSortLabel, this walks all items by position, not only the visible ones. A
            // null item leaves a null slot in the result.
            sortFields = new SortField[sortOptionList.size()];
            for (int index = 0; index < sortOptionList.size(); index++)
                {
                OptionItem item = sortOptionList.getItem(index);
                if (item != null)
                    {
                    SortField field = new SortField(item);
                    sortFields[index] = field;
                    }
                }
            }
        else
            {
            String[] args = res.getStringArray(LayoutIds.sort_labels);
            ListSortType[] types = ListSortType.values();
            // The array is sized from the label array. If there are more labels than enum
            // constants, the extra slots stay null; if there are fewer labels, the later constants
            // are never used.
            sortFields = new SortField[args.length];

            for (int i = 0; i < args.length; ++i)
                {
                SortField field = null;

                if (i >= 0 && i < types.length)
                    {
                    switch (types[i])
                        {
                        case PRICE_DESCEND:
                            field = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        case PRICE_ASCEND:
                            field = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING);
                            break;
                        case SQRFEET_DESCEND:
                            field = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        case SQRFEET_ASCEND:
                            field = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.ASCENDING);
                            break;
                        case LISTING_DATE_DESCEND:
                            field = new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        case STATUS:
                            field = new SortField(PropertyField.PROPERTY_STATUS.getName(), SortField.SortOrder.ASCENDING);
                            break;
                        case MLS_ID:
                            field = new SortField(PropertyField.MLS_ID.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        default:
                            break;
                        }
                    }

                if (field != null)
                    sortFields[i] = field;
                }
            }

        return sortFields;
        }

    /**
     * Labels come from the same source and in the same order as getSortFields, so both arrays
     * index the same way. Null items in the option list leave null labels.
     */
    public static String[] getSortLabels(Resources res)
        {
        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
            {
            String[] labels = new String[sortOptionList.size()];
            for (int index = 0; index < sortOptionList.size(); index++)
                {
                OptionItem item = sortOptionList.getItem(index);
                if (item != null)
                    {
                    labels[index] = item.getLabel();
                    }
                }

            return labels;
            }
        else
            {
            return res.getStringArray(LayoutIds.sort_labels);
            }
        }

    /**
     * Called by the two alternates for showing a menu (popup menu or dialog).
     * @param index
     *            The index of the menu selection.
     * @param label
     *            The label selected.
     */
    static void onSortOptionSelected(int index, final String label)
        {
        // Resolves the index the same way getSortFields does: to an option list item when the list
        // exists, otherwise to a ListSortType ordinal. For example, index 1 with no list gives
        // price ascending.
        SortField sortField = null;
        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
            {
            OptionItem selectedItem = sortOptionList.getItem(index);
            if (selectedItem != null)
                sortField = new SortField(selectedItem);
            }
        else
            {
            ListSortType[] values = ListSortType.values();
            // An index out of range leaves sortField null, so no event is posted.
            if (index >= 0 && index < values.length)
                {
                switch (values[index])
                    {
                    case PRICE_DESCEND:
                        sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case PRICE_ASCEND:
                        sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case SQRFEET_DESCEND:
                        sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case SQRFEET_ASCEND:
                        sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case LISTING_DATE_DESCEND:
                        sortField = new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case STATUS:
                        sortField = new SortField(PropertyField.PROPERTY_STATUS.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case MLS_ID:
                        sortField = new SortField(PropertyField.MLS_ID.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    default:
                        break;
                    }
                }
            }

        if (sortField != null)
            EventBusHelper.postEvent(new SortFieldEvent(sortField, label));
        }

    public static void setCurrentSortField(SortField value)
        {
        currentSortField = value;
        }

    /**
     * Show the sort menu as either a popup menu or a dialog.
     * @param context
     *            The context.
     * @param anchor
     *            The anchor - if null, will show a dialog instead of a popup menu.
     */
    public static void showSortMenu(Context context, View anchor)
        {
        if (anchor != null)
            {
            showSortPopupMenu(context, anchor);
            }
        else
            {
            showSortDialog(context);
            }
        }

    private static void showSortDialog(Context context)
        {
        if (context != null)
            {
            Resources res = context.getResources();
            // The builder takes the app's dialog theme through a ContextThemeWrapper, while the
            // adapter inflates rows with the unwrapped context.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, Permissions.dialogTheme));
            builder.setTitle(context.getString(StringIds.sortDialogTitle));
            final String[] labels = getSortLabels(res);
            builder.setAdapter(new ArrayAdapter<String>(context, LayoutIds2.sortOptionItem, labels),
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialog, int index)
                            {
                            // The clicked row's position indexes labels, which share their order
                            // with the sort fields, so the index and the label stay consistent.
                            onSortOptionSelected(index, labels[index]);
                            }
                        });
            AlertDialog dialog = builder.create();
            dialog.show();
            }
        }

    @TargetApi(11)
    private static void showSortPopupMenu(Context context, View anchor)
        {
        // Labels are read from the anchor's resources; showSortMenu only takes this path when the
        // anchor is non-null.
        final String[] labels = getSortLabels(anchor.getResources());
        final PopupMenu popupMenu = new PopupMenu(context, anchor);
        Menu menu = popupMenu.getMenu();
        menu.clear();

        for (int i = 0; i < labels.length; ++i)
            menu.add(1, i, 1, labels[i]);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
            @Override
            public boolean onMenuItemClick(MenuItem item)
                {
                onSortOptionSelected(item.getItemId(), item.getTitle().toString());
                popupMenu.dismiss();

                // The menu is dismissed explicitly above; returning false reports the click as not
                // consumed.
                return false;
                }
            });

        popupMenu.show();
        }
    }
