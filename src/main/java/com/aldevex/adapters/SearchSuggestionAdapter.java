/*
 * Backs a ListView of search suggestions. setSuggestions replaces the rows with the server's
 * results, clearSuggestions empties them, and showRecentSearches shows the items that were passed
 * to selectItem. The recent list is static, so every instance of the adapter shares it.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.apis.MraSearchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box's suggestion list (SearchCriteriaFragment): the suggestions the server returns for the typed text,
 * or, before anything is typed, the items chosen recently (kept for the app's run, the latest first).
 */
public class SearchSuggestionAdapter extends BaseApiAdapter {

    private static final int MAX_RECENT = 10;
    private static final ArrayList<MraSearchItem> recentSearches = new ArrayList<>();

    private final List<MraSearchItem> items = new ArrayList<>();
    private MraSearchItem selectedItem;

    public SearchSuggestionAdapter(Context context) {
        super(context);
    }

    public void selectItem(MraSearchItem item) {
        selectedItem = item;
        if (item != null) {
            // An equal item (data class equality, all fields) is removed first, so a re-selected
            // item moves to the front instead of appearing twice. Once the list reaches 11
            // entries, the one at index 10, the oldest, is dropped to keep 10.
            recentSearches.remove(item);
            recentSearches.add(0, item);
            if (recentSearches.size() > MAX_RECENT) {
                recentSearches.remove(MAX_RECENT);
            }
        }
    }

    public MraSearchItem getSelectedItem() {
        return selectedItem;
    }

    public void setSuggestions(List<MraSearchItem> suggestions) {
        items.clear();
        // Copies the given items, so passing the shared recent list does not tie the rows to later
        // changes in that list.
        items.addAll(suggestions);
        notifyDataSetChanged();
    }

    public void clearSuggestions() {
        items.clear();
        notifyDataSetChanged();
    }

    public void showRecentSearches() {
        setSuggestions(recentSearches);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MraSearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row, which is a TextView because the root of simple_list_item_1 is
        // one. A drawable id of 0 shows no icon.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        MraSearchItem item = items.get(position);
        view.setText(item.getDisplayStringNoHtml());
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
        return view;
    }
}
