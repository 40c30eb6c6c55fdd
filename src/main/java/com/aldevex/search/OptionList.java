/*
 * Holds an ordered sequence of OptionItem choices, optionally sorted into named groups that store
 * positions in that sequence rather than the items themselves. Items enter through the add and
 * addItem overloads, which all funnel into add(item, group). Lookups scan linearly by value,
 * number, name or parsed numeric value, and the visible-item methods skip anything whose isHidden
 * is true. Because groups keep integer positions, every group-aware method relies on items only
 * being appended, never reordered. The list crosses Android components as a Parcelable, with
 * writeToParcel and the Parcel constructor agreeing on one field order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import timber.log.Timber;

import timber.log.Timber;

public class OptionList implements Parcelable, Cloneable
{
    /**
     * Android uses this static creator to rebuild instances; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OptionList> CREATOR = new Parcelable.Creator<OptionList>()
    {
        @Override
        public OptionList createFromParcel(Parcel source)
        {
            return new OptionList(source);
        }

        @Override
        public OptionList[] newArray(int size)
        {
            return new OptionList[size];
        }
    };

    /**
     * Insertion-ordered backing list; group indexes point into it.
     */
    protected ArrayList<OptionItem> items;
    /**
     * Maps a group name to positions in items. It stays null until the first grouped add, and
     * several methods treat null as having no groups.
     */
    protected Map<String, ArrayList<Integer>> groups = null;

    /**
     * Only stored, copied and parceled here; nothing in this class acts on it.
     */
    protected boolean ordered;

    public OptionList()
    {
        items = new ArrayList<OptionItem>();
    }

    /**
     * The copy shares the same OptionItem objects with src, so flag changes show in both, but it
     * copies each group's index list, so later adds do not cross over. The group map becomes a
     * HashMap, so the group-name order of src is not kept.
     */
    public OptionList(OptionList src)
    {
        items = new ArrayList<OptionItem>(src.items);

        if (src.groups != null)
        {
            groups = new HashMap<String, ArrayList<Integer>>(src.groups.size());
            for (Map.Entry<String, ArrayList<Integer>> e : src.groups.entrySet())
                groups.put(e.getKey(), new ArrayList<Integer>(e.getValue()));
        }

        ordered = src.ordered;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the ordered flag, the item list, the group
     * count, then for each group its name, index count and indexes. A count of zero leaves groups
     * null.
     */
    public OptionList(Parcel source)
    {
        // this() must run first so that items exists for readTypedList to fill.
        this();

        int bits = source.readInt();

        ordered = (bits != 0);
        source.readTypedList(items, OptionItem.CREATOR);

        final int num_groups = source.readInt();
        if (num_groups > 0)
        {
            groups = new LinkedHashMap<String, ArrayList<Integer>>(num_groups);
            String key;
            int i, num_indexes;
            ArrayList<Integer> indexes;

            for (i = 0; i < num_groups; ++i)
            {
                key = source.readString();
                num_indexes = source.readInt();
                indexes = new ArrayList<Integer>(num_indexes);

                for (int j = 0; j < num_indexes; ++j) {
                    indexes.add(source.readInt());
                }

                groups.put(key, indexes);
            }

        }

    }

    /**
     * Returns a copy made by the copy constructor rather than Object.clone, so it shares items and
     * copies groups as that constructor does, and it never actually throws.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new OptionList(this);
    }

    /**
     * The call is ignored when both id and value are null, and a null id takes the value, so
     * (null, "3") stores id "3". g_label and h go into the item, while g chooses the list group.
     */
    public void addItem(String i, String v, int n, String g_label, String g, String h)
    {
        if (i != null || v != null)  // must have at least id or value
        {
            if (i == null)
                i = v;

            OptionItem item = new OptionItem(i, v, n, g_label, h);
            add(item, g);
        }
    }

    /**
     * The number defaults to -1, which findByNumber treats as having no number.
     */
    public void add(String id, String value)
    {
        addItem(id, value, -1, null, null, null);
    }

    public void add(String id, String value, int number)
    {
        addItem(id, value, number, null, null, null);
    }

    public void add(String id, String value, int number, String groupLabel)
    {
        addItem(id, value, number, groupLabel, null, null);
    }

    /**
     * Appends the item at the end and records that position under group, creating the map and the
     * group's list on first use. A null item is dropped, a null group adds the item ungrouped, and
     * the same item may be added more than once.
     */
    public void add(OptionItem item, String group)
    {
        if (null == item)
            return;

        final int i = items.size();
        items.add(i, item);

        if (group != null)
        {
            if (groups == null)
                groups = new LinkedHashMap<String, ArrayList<Integer>>();

            ArrayList<Integer> g_items = groups.get(group);

            if (g_items == null) {
                g_items = new ArrayList<Integer>();
                groups.put(group, g_items);
            }

            g_items.add(i);
        }
    }

    /**
     * With a null group it returns every non-hidden item in list order. With a group it returns
     * that group's non-hidden items in the order they joined it, or null when the group or the
     * whole map is missing.
     */
    public OptionItem[] getVisibleItems( String group )
    {
        int i = 0;
        // This local array shadows the field, hence this.items below; its size comes from
        // countItems, which applies the same isHidden test.
        OptionItem[] items = null;

        if (group != null)
        {
            if (groups != null)
            {
                final ArrayList<Integer> g_items = groups.get(group);
                if (g_items != null)
                {
                    items = new OptionItem[countItems(group, true)];

                    OptionItem item;

                    for (Integer order : g_items)
                    {
                        item = this.items.get(order);

                        if (!item.isHidden()) {
                            items[i++] = item;
                        }
                    }
                }
            }
        }
        else
        {
            items = new OptionItem[countVisible()];

            for (OptionItem item : this.items) {
                if (!item.isHidden()) items[i++] = item;
            }
        }

        return items;
    }

    /**
     * Out-of-range indexes, including negative ones, return null instead of throwing.
     */
    public OptionItem getItem(int index)
    {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    public void setItemFlagged(int index, boolean flagged)
    {
        final OptionItem item = getItem(index);

        if (item != null) {
            item.setFlagged(flagged);
        }
    }

    public ArrayList<OptionItem> getFlaggedItems()
    {
        ArrayList<OptionItem> flagged = new ArrayList<OptionItem>();

        for (OptionItem item : items)
        {
            if (item.isFlagged())
                flagged.add(item);
        }

        return flagged;
    }

    /**
     * Returns the first item whose value matches case-insensitively; items with null values are
     * skipped, and a null argument returns null.
     */
    public OptionItem findByValue(String value)
    {
        OptionItem item = null;
        String val;

        if (value != null)
        {
            for (OptionItem i : items)
            {
                val = i.getValue();
                if (val != null && val.equalsIgnoreCase(value))
                {
                    item = i;
                    break;
                }
            }
        }

        return item;
    }

    public boolean containsValue(String value)
    {
        boolean contained = false;
        if (value != null)
        {
            for (OptionItem item : items)
            {
                String val = item.getValue();
                if (val != null && val.equalsIgnoreCase(value))
                {
                    contained = true;
                    break;
                }
            }
        }

        return contained;
    }

    /**
     * When nothing matches, the loop ends with i equal to size, which maps to -1; a null argument
     * never matches because equalsIgnoreCase(null) is false.
     */
    public int indexOfValue(String value)
    {
        int i = 0;

        for (i=0; i<items.size(); ++i)
        {
            String val = items.get(i).getValue();

            if (val != null && val.equalsIgnoreCase(value))
                break;
        }

        return (i < items.size()) ? i : -1;
    }

    /**
     * Only non-negative numbers can match, so findByNumber(-1) returns null even for items added
     * with the default -1.
     */
    public OptionItem findByNumber(int n)
    {
        OptionItem item = null;

        for (OptionItem i : items)
        {
            // items without a number (negative) never match
            if (i.getNumber() >= 0 && i.getNumber() == n)
            {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * Parses each value in turn and compares exactly, so "1000" matches 1000.0. Parse failures are
     * not caught here: a non-numeric or null value met before a match makes the call throw,
     * whereas indexOfNumericValue skips such items.
     */
    public OptionItem findByNumericValue(double value)
    {
        OptionItem item = null;

        for (OptionItem i : items)
        {
            double x = Double.parseDouble(i.getValue());
            if (x == value)
            {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * The catch skips values that are null or non-numeric; the result is the first matching
     * position, or -1.
     */
    public int indexOfNumericValue(double value)
    {
        double x;
        int i;

        for (i=0; i<items.size(); ++i)
        {
            try {
                x = Double.parseDouble(items.get(i).getValue());
                if (x == value) {
                    return i;
                }
            }
            catch (Exception e) {}
        }

        return -1;

    }

    /**
     * Same first-match, case-insensitive scan as findByValue, but over getName.
     */
    public OptionItem findByName(String value)
    {
        OptionItem item = null;
        String val;

        if (value != null)
        {
            for (OptionItem i : items)
            {
                val = i.getName();
                if (val != null && val.equalsIgnoreCase(value))
                {
                    item = i;
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Returns null for a null name; otherwise it returns a possibly empty list of every
     * case-insensitive match, in list order.
     */
    public List<OptionItem> findAllByName(String name)
    {
        List<OptionItem> list = null;
        String val;

        if (name != null)
        {
            list = new ArrayList<OptionItem>();

            for (OptionItem i : items)
            {
                val = i.getName();
                if (val != null && val.equalsIgnoreCase(name))
                {
                    list.add(i);
                }
            }
        }

        return list;
    }


    /**
     * Collects the other members of the first group holding this item's position, as groupOf finds
     * it. An item not in the list has position -1 and no group, so the result is empty. When
     * groups is null the lookup throws, the exception is logged through Timber, and the empty list
     * is returned.
     */
    public ArrayList<OptionItem> getRelatedItems(OptionItem item)
    {
        ArrayList<OptionItem> related = new ArrayList<OptionItem>();

        try {
            int i = items.indexOf(item);
            String g = groupOf(i);
            ArrayList<Integer> g_indexes = groups.get(g);
            if (g_indexes != null) {
                for (Integer index : g_indexes) {
                    // The Integer unboxes here, so this compares values and leaves out only the
                    // item's own position.
                    if (index != i) {
                        related.add(items.get(index));
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return related;
    }



    public void addAll(OptionList list)
    {
        addAll(list, null);
    }

    /**
     * Skips items already present per OptionItem.equals, so merging the same list twice adds
     * nothing new; added items are shared with the source, not copied.
     */
    public void addAll(OptionList list, String group)
    {
        for (OptionItem item : list.items)
        {
            if (!items.contains(item))
                add(item, group);
        }

    }

    public int countVisible()
    {
        return countItems(null, true);
    }

    public int size()
    {
        return items.size();
    }

    /**
     * A null group counts the whole list, either every item or only visible ones. A named group
     * counts its positions, or gives 0 when there are no groups or the name is unknown.
     */
    public int countItems(String group, boolean visible)
    {
        int n = 0;
        if (group == null)
        {
            if (visible)
            {
                for (OptionItem item : items)
                {
                    if (!item.isHidden())
                        ++n;
                }
            }
            else
                n = items.size();
        }
        else if (groups != null)
        {
            ArrayList<Integer> g_indexes = groups.get(group);

            if (g_indexes != null)
            {
                if (visible)
                {
                    for (Integer index : g_indexes)
                    {
                        if (!items.get(index).isHidden())
                            ++n;
                    }
                }
                else
                    n = g_indexes.size();
            }
        }

        return n;
    }

    /**
     * Returns the live key set, which reflects later grouped adds; it is null rather than empty
     * when nothing was ever grouped.
     */
    public Set<String> getGroupNames()
    {
        return (groups != null) ? groups.keySet() : null;
    }

    /**
     * Searches the groups linearly in map order. If a position sits in several groups, the first
     * one found wins; negative positions return null.
     */
    public String groupOf(int index)
    {
        if (groups != null && index >= 0)
        {
            for (String group : groups.keySet())
            {
                if (groups.get(group).contains(index))
                    return group;
            }
        }

        return null;
    }

    /**
     * Labels follow the order of getVisibleItems(null), shifted by one when allLabel is given, so
     * label k+1 then belongs to visible item k; null labels become empty strings.
     */
    public String[] getLabels(String allLabel)
    {
        // the optional "all" label comes first
        String[] labels = new String[(allLabel != null) ? countVisible()+1 : countVisible()];

        int i = 0;

        if (allLabel != null)
            labels[i++] = allLabel;

        String temp;

        for (OptionItem item : items)
        {
            if (!item.isHidden())
            {
                temp = item.getLabel();
                labels[i++] = (temp != null) ? temp : "";
            }
        }

        return labels;
    }

    public boolean isOrdered()
    {
        return ordered;
    }

    public void setOrdered(boolean ordered)
    {
        this.ordered = ordered;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * A null group map and an empty one both write a count of 0, so both read back as null groups.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt((ordered) ? 1 : 0);

        dest.writeTypedList(items);

        if (groups != null)
        {
            dest.writeInt(groups.size());

            for (String key : groups.keySet())
            {
                dest.writeString(key);
                ArrayList<Integer> indexes = groups.get(key);

                dest.writeInt(indexes.size());

                for (Integer index : indexes) {
                    dest.writeInt(index);
                }
            }
        }
        else
        {
            dest.writeInt(0);
        }
    }
}
