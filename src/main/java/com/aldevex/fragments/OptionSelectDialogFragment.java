/*
 * Shows OptionItem choices from an OptionList in an alert dialog, grouped under header rows, and
 * reports the checked items to a SelectionListener when the positive button is pressed.
 * createContentView builds a SectionListAdapter that flattens the groups into one list and records
 * the list position of an "Any" option. setupListView then sets the choice mode and restores the
 * prior selection. Clicks keep "Any" exclusive and, for ordered lists, keep checks within one
 * group. On confirm, collectSelectedItems turns the checked rows back into items, while
 * optionList, multiSelect and selectedItems survive recreation through the saved-instance Bundle.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionSelectDialogFragment extends BaseDialogFragment
{
	public static final String TAG = OptionSelectDialogFragment.class.getSimpleName();

	protected OptionList optionList;
	protected List<OptionItem> selectedItems;
	protected boolean multiSelect;

	/**
	 * Flattens sections into one list: a named section gives a header row followed by its items,
	 * while a section named with the empty string gives items only. Each position-based method
	 * walks the sections in insertion order, consumes a header row if present, and subtracts each
	 * section's item count until the position falls inside a section. With sections "A" (2 items)
	 * and "B" (3 items), positions 0 and 3 are headers, 1-2 are A's items, 4-6 are B's, and
	 * getCount is 7.
	 */
	protected static class SectionListAdapter extends BaseAdapter
	{
		protected Context context;
		protected ArrayAdapter<String> headerAdapter;
		protected Map<String, ArrayAdapter<OptionItem>> sections;

		public SectionListAdapter(Context context)
		{
			this.context = context;
			this.sections = new LinkedHashMap<String, ArrayAdapter<OptionItem>>();
			this.headerAdapter = new ArrayAdapter<String>(context, LayoutIds2.option_select_header, android.R.id.text1);
		}

		public void addSection(String name, OptionItem[] items)
		{
			// Every name, even the empty one, goes into headerAdapter, so the section index
			// counted in getView also indexes this adapter.
			headerAdapter.add(name);
			ArrayAdapter<OptionItem> section = new ArrayAdapter<OptionItem>(context, LayoutIds2.option_select_item, items);
			sections.put(name, section);
		}

		/**
		 * Converts a list position to an index across all sections' items, ignoring headers. In
		 * the A/B example, position 4 drops to 3 after A's header and is not below A's 2 items. It
		 * then drops to 2 after B's header and is below the running total 5, so it returns 2, B's
		 * first item. Returns -1 beyond the last item.
		 */
		public int toDataPosition(int listPosition)
		{
			int position = listPosition;

			int dataPos = 0;

			for(String name : sections.keySet())
			{
				if(!"".equals(name))
				{
					position--;
				}

				ArrayAdapter<OptionItem> section = sections.get(name);

				int count = section.getCount();

				dataPos += count;

				if(position < dataPos)
				{
					return position;
				}
			}

			return -1;
		}

		@Override
		public int getCount()
		{
			int count = 0;

			for(String sectionName : sections.keySet())
			{
				if(!"".equals(sectionName))
				{
					++count;
				}

				ArrayAdapter<OptionItem> section = sections.get(sectionName);
				count += section.getCount();
			}

			return count;
		}

		@Override
		public Object getItem(int i)
		{
			for(String sectionName : sections.keySet())
			{
				if(!"".equals(sectionName))
				{
					if(i == 0)
					{
						return sectionName;
					}

					--i;
				}

				ArrayAdapter<OptionItem> section = sections.get(sectionName);

				int size = section.getCount();

				if(i < size)
				{
					return section.getItem(i);
				}

				i -= size;
			}

			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public int getViewTypeCount()
		{
			// One type for headers plus each section's own types, matching the offsets
			// getItemViewType hands out.
			int viewTypes = 1;

			for(Adapter adapter : sections.values())
			{
				viewTypes += adapter.getViewTypeCount();
			}

			return viewTypes;
		}

		@Override
		public int getItemViewType(int i)
		{
			// type 0 is reserved for section headers
			int metaViewType = 1;

			for(String sectionName : sections.keySet())
			{
				if(!"".equals(sectionName))
				{
					if(i == 0)
					{
						return 0;
					}

					--i;
				}

				ArrayAdapter<OptionItem> section = sections.get(sectionName);

				int sectionCount = section.getCount();

				if(i < sectionCount)
				{
					// Adds the running offset so two sections' item types never collide; with two
					// single-type sections, A's items get type 1 and B's get type 2.
					return metaViewType + section.getItemViewType(i);
				}

				i -= sectionCount;

				metaViewType += section.getViewTypeCount();
			}

			return -1;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Header rows, with view type 0, can't be clicked or checked.
			return getItemViewType(position) != 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent)
		{
			int headerIndex = 0;
			for(String sectionName : sections.keySet())
			{
				if(!"".equals(sectionName))
				{
					if(i == 0)
					{
						return headerAdapter.getView(headerIndex, convertView, parent);
					}

					--i;
				}

				ArrayAdapter<OptionItem> section = sections.get(sectionName);

				int sectionCount = section.getCount();

				if(i < sectionCount)
				{
					OptionItem item = section.getItem(i);

					// ListView only passes back a recycled view of the same view type, so a
					// non-null convertView here is an item layout, not a header.
					if(convertView == null)
					{
						convertView = LayoutInflater.from(context).inflate(LayoutIds2.option_select_item, parent, false);
					}

					TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
					TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);

					text1.setText(item.getLabel());

					if(!TextUtils.isEmpty(item.getSubtitle()))
					{
						text2.setText(item.getSubtitle());
						text2.setVisibility(View.VISIBLE);
					}
					else
					{
						text2.setVisibility(View.GONE);
					}

					return convertView;
				}

				i -= sectionCount;
				headerIndex++;
			}

			return null;
		}
	}

	/**
	 * List position of the "Any" row, or -1 when no section starts with an item whose value is
	 * null, empty or "Any" in any case.
	 */
	protected int anyPosition = -1;

	public interface SelectionListener
	{
		void onSelectionChanged(OptionSelectDialogFragment dialog, List<OptionItem> selections);
	}

	protected ListView listView = null;

	protected SelectionListener listener;

	protected SectionListAdapter sectionAdapter;

	/**
	 * Selected items hidden from the list; applySelection fills this and collectSelectedItems
	 * appends it, so they are kept through a confirm.
	 */
	protected List<OptionItem> fixedItems = new ArrayList<OptionItem>();

	protected SectionListAdapter createSectionAdapter(OptionList optionList)
	{
		SectionListAdapter sectionAdapter = new SectionListAdapter(getActivity());

			if(optionList != null)
			{

				Set<String> groupNames = optionList.getGroupNames();
				if(groupNames == null)
				{
					// A null group-name set means one headerless section, so a qualifying first
					// item sits at list position 0.
					OptionItem[] items = optionList.getVisibleItems(null);
					sectionAdapter.addSection("", items);
					if(items.length > 0)
					{
						String name = items[0].getValue();
						if(name == null || name.length() < 1 || name.equalsIgnoreCase("Any"))
						{
							anyPosition = 0;
						}
					}
				}
				else
				{
					// index tracks each group's header row, so its first item is at index + 1.
					// With groups of 2 and 3 items, the candidates are positions 1 and 4, and a
					// later qualifying group overwrites an earlier one.
					int index = 0;
					for(String groupName : groupNames)
					{
						OptionItem[] items = optionList.getVisibleItems(groupName);
						sectionAdapter.addSection(groupName, items);
						// skip the group's header row
						int itemPosition = index + 1;
						int itemCount = items.length;
						if(itemCount > 0)
						{
							String name = items[0].getValue();
							if(name == null || name.length() < 1 || name.equalsIgnoreCase("Any"))
							{
								anyPosition = itemPosition;
							}
						}
						index = itemPosition + itemCount;
					}
				}
			}
			else
			{
				sectionAdapter.addSection("", new OptionItem[0]);
			}

		return sectionAdapter;
	}

	protected View rootView;

	@Override
	protected void configureAlertBuilder(AlertDialog.Builder builder)
	{
		builder.setNegativeButton(StringIds.negativeButtonLabel, null);
		builder.setPositiveButton(StringIds.positiveButtonLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				OptionSelectDialogFragment.this.onConfirm(dialog);
			}
		});
	}

	protected ArrayList<OptionItem> collectSelectedItems()
	{
		ArrayList<OptionItem> items = new ArrayList<OptionItem>();

		// Scans list positions in order, and the loop stops at a checked "Any" row, so rows after
		// it are not collected. For an ordered list, the "Any" row expands to every item in its
		// group with a non-empty value; otherwise the "Any" item itself is added.
		int count = listView.getAdapter().getCount();
		for(int i = 0; i < count; ++i)
		{
			if(i == anyPosition && listView.isItemChecked(i))
			{
				if(optionList.isOrdered())
				{
					String groupName = optionList.groupOf(sectionAdapter.toDataPosition(i));
					OptionItem[] groupItems = optionList.getVisibleItems(groupName);
					for(OptionItem item : groupItems)
					{
						if(TextUtils.isEmpty(item.getValue()) == false)
							items.add(item);
					}
				}
				else
				{
					Object object = listView.getItemAtPosition(i);
					if(object instanceof OptionItem)
					{
						OptionItem item = (OptionItem)object;
						items.add(item);
					}
				}
				break;
			}
			if(listView.isItemChecked(i))
			{
				Object object = listView.getItemAtPosition(i);
				if(object instanceof OptionItem)
				{
					OptionItem item = (OptionItem)object;
					items.add(item);
				}
			}
		}

		for(OptionItem fixedItem : fixedItems)
		{
			items.add(fixedItem);
		}

		// Returns null only when the list has no "Any" row and nothing was collected; with an
		// "Any" row an empty list comes back instead.
		return anyPosition < 0 && items.isEmpty() ? null : items;
	}

	protected void onConfirm(DialogInterface dialog)
	{
		// selectedItems is refreshed only when a listener is set.
		if(this.listener != null)
		{
			selectedItems = collectSelectedItems();
			this.listener.onSelectionChanged(this, selectedItems);
		}
	}

	protected void onOptionClicked(View view, int position)
	{
		// Checking "Any" unchecks every other row, and checking any other row unchecks "Any".
		if(anyPosition >= 0)
		{
			if(position == anyPosition)
			{
				listView.setItemChecked(anyPosition, true);

				int count = listView.getCount();

				for(int i = 0; i < count; ++i)
				{
					if(i != anyPosition)
					{
						listView.setItemChecked(i, false);
					}
				}
			}
			else
			{
				listView.setItemChecked(anyPosition, false);
			}
		}

		// In an ordered list, a click unchecks rows from other groups. j counts only OptionItem
		// rows, so it is the data index passed to groupOf, matching what toDataPosition gives for
		// the clicked row.
		if(optionList.isOrdered())
		{
			int dataPos = sectionAdapter.toDataPosition(position);
			String groupName = optionList.groupOf(dataPos);
			if(groupName != null)
			{
				int count = listView.getCount();
				int j = 0;
				for(int i = 0; i < count; ++i)
				{
					Object object = listView.getItemAtPosition(i);
					if(!(object instanceof OptionItem))
					{
						continue;
					}

					if(i != position)
					{
						String itemGroup = optionList.groupOf(j);
						if(!groupName.equals(itemGroup))
						{
							listView.setItemChecked(i, false);
						}
					}

					++j;
				}
			}
		}
	}

	public void setMultiSelect(boolean multiSelect)
	{
		this.multiSelect = multiSelect;
	}

	public void setListener(OptionSelectDialogFragment.SelectionListener listener)
	{
		this.listener = listener;
	}

	public void setOptionList(OptionList optionList)
	{
		this.optionList = optionList;
	}

	public void setSelectedItems(List<OptionItem> selectedItems)
	{
		this.selectedItems = selectedItems;
	}

	protected void applySelection(ListView listView, List<OptionItem> selectedItems)
	{
		if(selectedItems != null && selectedItems.size() > 0)
		{
			int count = listView.getAdapter().getCount();

			for(int i = 0; i < count; ++i)
			{
				Object object = listView.getItemAtPosition(i);
				if(object instanceof OptionItem)
				{
					OptionItem item = (OptionItem)object;
					// Membership goes through the list's contains, so it depends on how OptionItem
					// defines equality.
					listView.setItemChecked(i, selectedItems.contains(item));
				}
			}

			for(OptionItem selection : selectedItems)
			{
				// Hidden selections have no row to check, so they are kept in fixedItems.
				if(selection.isHidden())
					fixedItems.add(selection);
			}
		}
		else
		{
			// With no prior selection, the "Any" row is checked when there is one.
			if(anyPosition >= 0)
				listView.setItemChecked(anyPosition, true);
		}
	}

	protected void setupListView(ListView listView, List<OptionItem> selectedItems)
	{
		listView.setCacheColorHint(0);
		listView.setItemsCanFocus(false);
		// The choice mode must be set before applySelection, since ListView ignores setItemChecked
		// while the mode is none.
		listView.setChoiceMode(this.multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

		applySelection(listView, selectedItems);

		listView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				onOptionClicked(view, position);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setAlertDialogMode(true);

		if(savedInstanceState != null)
		{
			optionList = savedInstanceState.getParcelable("option_list");
			multiSelect = savedInstanceState.getBoolean("is_multi_select");
			selectedItems = savedInstanceState.getParcelableArrayList("selected_items");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable("option_list", optionList);
		outState.putBoolean("is_multi_select", multiSelect);
		// Only a non-empty selection is saved, so a restored dialog with nothing selected gets
		// null and falls back to "Any". The copy is needed because putParcelableArrayList takes an
		// ArrayList.
		if(selectedItems != null && selectedItems.size() > 0)
		{
			outState.putParcelableArrayList("selected_items", new ArrayList<OptionItem>(selectedItems));
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(LayoutIds2.fragment_option_select, container, false);

		listView = (ListView)rootView.findViewById(ViewIds.optionListView);

		if(optionList == null)
		{
			// A fresh empty OptionList is used when none was set, since click handling and
			// collection call optionList methods without null checks.
			optionList = new OptionList();
		}

		sectionAdapter = createSectionAdapter(optionList);
		// The adapter is set before setupListView because applySelection reads it to count rows.
		listView.setAdapter(sectionAdapter);

		setupListView(listView, selectedItems);

		return rootView;
	}

	@Override
	public int getTitleResId()
	{
		return 0;
	}

	@Override
	public String getScreenName()
	{
		return TAG;
	}

	public void onSetTag(String tagString)
	{
	}
}
