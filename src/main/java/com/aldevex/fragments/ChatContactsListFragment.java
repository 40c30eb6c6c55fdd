/*
 * Shows a dialog for picking a contact to chat with. The contacts come from two sources: the
 * participants that ChatService reports, and the entries that ContactLookup returns for the
 * activity. onCreate loads both lists and sorts the chat list. createContentView builds a
 * PageAdapter whose tabs each hold a ListView backed by a ContactListAdapter, and each page is
 * built lazily when the pager first instantiates it. Text typed in the search box is pushed
 * through filterPages to every page already built, and each page filters on a background
 * ContactFilterTask. Clicking a real contact row posts a ChatContactEvent that carries the
 * conversation passed to newInstance.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.ViewIds;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.util.ViewCache;
import com.aldevex.util.PermissionHelper;
import com.aldevex.widgets.CustomFontEditText;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ChatContactsListFragment extends BaseDialogFragment {

    public static final String TAG = ChatContactsListFragment.class.getSimpleName();
    /**
     * Chat-service participants, sorted by full name in onCreate. Whether this list is empty
     * decides if the dialog has 2 pages or 3.
     */
    protected List<ChatParticipant> chatContacts;
    /**
     * Entries from ContactLookup. createPageAdapter reads this list, and refreshPages reloads it.
     */
    protected List<ChatParticipant> phoneContacts;
    protected CustomFontEditText searchEditText;
    /**
     * Replaced, rather than reset, whenever refreshPages runs. Any filter state held by the old
     * pages is dropped with it.
     */
    protected PageAdapter pagerAdapter;

    /**
     * Create a new instance of this fragment class
     *
     * @return a new instance of ChatContactsListFragment
     */
    public static ChatContactsListFragment newInstance(ChatConversation conversation) {
        // The conversation is stored in the arguments under the same key that onContactClicked
        // reads back, so it survives fragment recreation as a Parcelable.
        ChatContactsListFragment fragment = new ChatContactsListFragment();

        Bundle args = new Bundle();
        args.putParcelable("selectedConversation", conversation);
        fragment.setArguments(args);

        return fragment;
    }

    private List<ChatParticipant> loadChatContacts() {
        return ChatService.getInstance().getParticipants();
    }

    /**
     * Sort a list of chat participants by name.
     *
     * @param chatContacts The list to sort.
     */
    private void sortContacts(final List<ChatParticipant> chatContacts) {

        // Compares full names without regard to case, so "alice" sorts before "Bob". A comparison
        // that involves a null entry returns 0, which leaves null entries where the stable merge
        // sort places them.
        Collections.sort(chatContacts, new Comparator<ChatParticipant>() {
            public int compare(ChatParticipant contact1, ChatParticipant contact2) {

                if (contact1 != null && contact2 != null)  {
                    return contact1.getFullName().compareToIgnoreCase(contact2.getFullName());
                }
                return 0;
            }
        });

    }

    public void applyFilter() {

        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // that has one. The 10 ms delay defers the filter until after the currently queued
        // messages. Empty search text is skipped here, so this never clears an existing filter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (pagerAdapter != null) {
                    AppCompatEditText searchEdit = searchEditText;
                    if (searchEdit != null) {
                        Editable text = searchEdit.getText();
                        if (!TextUtils.isEmpty(text)) {
                            pagerAdapter.filterPages(text);
                        }
                    }
                }

            }
        }, 10L);

    }

    public void refreshPages() {

        // Does nothing until the content view exists. Only the phone list is reloaded;
        // chatContacts is kept as it was, so the page count stays the same unless the chat list
        // changed in place.
        View v = getView();
        if (v != null) {

            phoneContacts = ContactLookup.getAllParticipants(getActivity());
            int pageCount = (chatContacts.size() > 0) ? 3 : 2;
            // A new adapter starts with an empty page cache, so every ListView is rebuilt from the
            // freshly loaded lists when the pager asks for it.
            pagerAdapter = new PageAdapter(pageCount);
            ViewPager viewPager = (ViewPager) v.findViewById(ViewIds.contactsPager);
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatContacts = loadChatContacts();
        if (chatContacts.size() > 0) {
            sortContacts(chatContacts);
        }

        // Runs only when the fragment is attached. phoneContacts stays null otherwise, and
        // createPageAdapter dereferences this list.
        if (getActivity() != null) {
            phoneContacts = ContactLookup.getAllParticipants(getActivity());
        }
    }

    @Override
    public int getTitleResId() {
        // The content view is built in createContentView
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {

            // Throws PermissionDeniedException when READ_CONTACTS is not granted. The catch block
            // then asks the user for it with request code 2.
            PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);

        } catch (PermissionDeniedException e) {
            PermissionHelper.requestPermissionsWithRationale(getActivity(), null, 2, Manifest.permission.READ_CONTACTS);
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutIds2.chatContactsDialog, container, false);
        if (v != null) {

            // Three pages when there are chat participants (All, Phone, and the chat list at
            // position 2), and two otherwise, which drops the position-2 tab.
            int pageCount = (chatContacts.size() > 0) ? 3 : 2;
            pagerAdapter = new PageAdapter(pageCount);
            ViewPager viewPager = (ViewPager) v.findViewById(ViewIds.contactsPager);
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout) v.findViewById(ViewIds.contactsTabs);
            // The tabs take their labels from getPageTitle and follow the pager's current page.
            tabLayout.setupWithViewPager(viewPager);

            searchEditText = (CustomFontEditText) v.findViewById(android.R.id.edit);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit, including deleting back to an empty string.
                    // ContactListAdapter.filter treats that empty string as "show everything".
                    pagerAdapter.filterPages(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        return v;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Receives the filtered list from ContactFilterTask.onPostExecute, which means it runs on the
     * main thread.
     */
    protected interface FilterCallback {
        public void onResult(List<ChatParticipant> filteredItems);
    }

    /**
     * View pager adapter for this dialog to handle display of the tabs and their contents
     */
    class PageAdapter extends PagerAdapter {

        /**
         * ListViews keyed by page position. destroyItem only detaches a view from the container,
         * so a page keeps its list and its filter when the user swipes back to it.
         */
        SparseArray<View> pageViews;
        private final int pageCount;

        public PageAdapter(int pageCount) {
            this.pageCount = pageCount;

            pageViews = new SparseArray<View>(pageCount);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "All";
            } else if (position == 1) {
                return "Phone";
            } else if (position == 2) {
                return "MLS";
            }

            return "";
        }

        /**
         * Create a new set of data with our headers for the pages
         *
         * @param position the page index
         * @return the list adapter for that page
         */
        private ContactListAdapter createPageAdapter(int position) {

            ContactListAdapter adapter = new ContactListAdapter();

            // Position 1 lists phone entries and position 2 lists chat participants. Either list
            // gets a NO_CONTACTS_VIEW placeholder when empty. The placeholder is added to the
            // field itself, so the list is no longer empty when it is checked afterwards.
            if (position == 1) {

                if (phoneContacts.size() == 0) {
                    phoneContacts.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                }
                adapter.addContacts(phoneContacts);

            } else if (position == 2) {

                if (chatContacts.size() == 0) {
                    chatContacts.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                }
                adapter.addContacts(chatContacts);

            } else {

                List<ChatParticipant> phoneContactsWithHeader = new ArrayList<ChatParticipant>();
                List<ChatParticipant> allContactsWithHeader = new ArrayList<ChatParticipant>();

                // Position 0 is a combined list. When both sources are empty it shows a single
                // placeholder row and no headers.
                if ((chatContacts.size() == 0) && (phoneContacts.size() == 0)) {
                    allContactsWithHeader.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                    adapter.addContacts(allContactsWithHeader);

                } else {

                    // The chat section is built only when there are three pages. Example: 2 chat
                    // and 5 phone entries give a header, 2 chat rows, the second header and 5
                    // phone rows, which is 9 rows. With two pages, only the phone section appears.
                    if (pageCount == 3) {

                        if (chatContacts.size() > 0) {
                            allContactsWithHeader.addAll(chatContacts);
                            allContactsWithHeader.add(0, new ChatParticipant("HEADER_VIEW", "NESTFINDER CONTACTS"));
                            adapter.addContacts(allContactsWithHeader);

                        } else if ((chatContacts.size() == 0) && (phoneContacts.size() > 0)) {
                            allContactsWithHeader.add(new ChatParticipant("HEADER_VIEW", "NESTFINDER CONTACTS"));
                            allContactsWithHeader.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                            adapter.addContacts(allContactsWithHeader);
                        }
                    }

                    // The phone section always gets its header. When there are no phone entries, a
                    // placeholder row follows the header, so the header never stands alone.
                    if (phoneContacts.size() > 0) {
                        phoneContactsWithHeader.addAll(phoneContacts);
                        phoneContactsWithHeader.add(0, new ChatParticipant("HEADER_VIEW", "YOUR CONTACTS"));
                        adapter.addContacts(phoneContactsWithHeader);

                    } else {
                        phoneContactsWithHeader.add(new ChatParticipant("HEADER_VIEW", "YOUR CONTACTS"));
                        phoneContactsWithHeader.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                        adapter.addContacts(phoneContactsWithHeader);
                    }

                }

            }

            return adapter;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Returns null when the container is missing or the fragment is detached, and in that
            // case nothing is added to the pager.
            if (container == null || getActivity() == null) {
                return null;
            }

            // A cached list is re-added as it is, which avoids rebuilding its adapter and losing
            // the filtered state.
            ListView listView = (ListView) pageViews.get(position);
            if (listView == null) {
                listView = new ListView(getActivity());
                ContactListAdapter adapter = createPageAdapter(position);
                listView.setAdapter(adapter);
                // A page built after the user has typed starts filtered, because filterPages only
                // reaches pages that are already cached.
                if (searchEditText != null && !TextUtils.isEmpty(searchEditText.getText())) {
                    adapter.filter(searchEditText.getText());
                }
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onContactClicked(parent, view, position);
                    }
                });

                pageViews.put(position, listView);
            }

            // The same ListView object is returned and compared in isViewFromObject, so the page
            // key and the page view are one object.
            container.addView(listView, new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

            return listView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // key.
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. The cached entry in pageViews is kept so instantiateItem can
            // reuse it.
            if (container != null && object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        /**
         * Handle clicking one of the list items in the view pager.
         *
         * @param parent the list that was clicked
         * @param view the clicked row
         * @param position the row position
         */
        protected void onContactClicked(AdapterView parent, View view, int position) {

            // The row is read through the list's adapter, so while a filter is active the position
            // indexes the filtered list, not the full list.
            ChatParticipant contact = (ChatParticipant) parent.getAdapter().getItem(position);
            // Header and placeholder rows carry marker UUIDs and are ignored, so only real
            // participants post an event.
            if (contact != null && !"HEADER_VIEW".equals(contact.getUuid()) && !"NO_CONTACTS_VIEW".equals(contact.getUuid())) {

                List<Pair<View, String>> sharedViewPairs = new ArrayList<Pair<View, String>>();

                View icon = view.findViewById(ViewIds.avatar);
                if (icon != null) {
                    String transitionName = getStringIfAttached(StringIds.avatarTransitionName);
                    // Each shared view gets a transition name, and the same name is paired with
                    // the view, so a receiver of the event can match the views between screens.
                    ViewCompat.setTransitionName(icon, transitionName);
                    sharedViewPairs.add(new Pair<View, String>(icon, getStringIfAttached(StringIds.avatarTransitionName)));
                }

                View text = view.findViewById(ViewIds.participantName);
                if (text != null) {
                    String transitionName = getStringIfAttached(StringIds.nameTransitionName);
                    ViewCompat.setTransitionName(text, transitionName);
                    sharedViewPairs.add(new Pair<View, String>(text, getStringIfAttached(StringIds.nameTransitionName)));
                }

                // May be null if newInstance was given no conversation; the event is posted either
                // way.
                ChatConversation selectedConversation = getArguments().getParcelable("selectedConversation");

                ChatContactEvent evt = new ChatContactEvent(contact, selectedConversation, ChatContactEvent.EventType.ContactSelected, sharedViewPairs);
                EventBusHelper.postEvent(evt);

                HsAnalytics.trackEvent("chat", "open contact", "from contact list");
            }

        }

        /**
         * Filter the contents of all created pages
         *
         * @param filter the text to filter by
         */
        public void filterPages(CharSequence filter) {

            // Iterates only pages the pager has already created. Pages made later apply the search
            // text themselves in instantiateItem.
            for (int index = 0; index < pageViews.size(); index++) {

                int key = pageViews.keyAt(index);
                View view = pageViews.get(key);
                if (view != null && view instanceof AbsListView) {

                    ListAdapter adapter = ((AbsListView) view).getAdapter();
                    if (adapter != null && adapter instanceof ContactListAdapter) {
                        ((ContactListAdapter) adapter).filter(filter);
                    }
                }
            }
        }

    }

    class ContactListAdapter extends BaseAdapter {

        /**
         * All rows, headers and placeholders included. It only grows through addContacts, and
         * filtering never modifies it.
         */
        private List<ChatParticipant> items = new ArrayList<ChatParticipant>();
        /**
         * True while filteredItems is non-null. getCount, getItem and getItemViewType then read
         * the filtered list instead of items.
         */
        private boolean filtering;
        private ContactFilterTask filterTask;
        private List<ChatParticipant> filteredItems;

        public ContactListAdapter() {

        }

        @Override
        public int getViewTypeCount() {
            // Three row kinds: 0 is a header, 1 is a contact, and 2 is a "no contacts"
            // placeholder. The count must match the values getItemViewType returns so that
            // ListView recycles only views of the same kind.
            return 3;
        }

        private ChatParticipant getParticipant(int position) {

            List<ChatParticipant> collection = (filtering) ? filteredItems : items;
            return collection.get(position);

        }

        public void addContacts(List<ChatParticipant> contacts) {

            if (contacts != null && contacts.size() > 0) {
                items.addAll(contacts);
            }

            notifyDataSetChanged();
        }

        public void filter(CharSequence filter) {

            // If we're currently filtering then cancel the task first
            if (filterTask != null) {
                // cancel(true) stops onPostExecute from running for the old task, so a slow, stale
                // result cannot overwrite a newer one.
                filterTask.cancel(true);
            }

            // An empty string clears filtering at once without starting a task. Any other text
            // starts a new background search over items.
            if (filter.length() == 0) {
                // If the user deleted all the characters then just show the original collection
                showFilteredResults(null);
            } else {

                filterTask = new ContactFilterTask(items, new FilterCallback() {
                    @Override
                    public void onResult(List<ChatParticipant> filteredItems) {
                        showFilteredResults(filteredItems);
                    }
                });

                filterTask.execute(filter);
            }
        }

        public void showFilteredResults(List<ChatParticipant> filteredItems) {
            this.filteredItems = filteredItems;
            // A null list means "not filtering". An empty list means "filtering, with no matches",
            // which gives a count of zero.
            this.filtering = (filteredItems != null);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            List<ChatParticipant> collection = (filtering) ? filteredItems : items;
            return collection.size();
        }

        @Override
        public Object getItem(int position) {

            return getParticipant(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public int getItemViewType(int position) {

            int type = 1;

            ChatParticipant contact = getParticipant(position);
            if (contact != null) {
                // Rows are classified by their marker UUIDs. A null participant falls through as
                // type 1.
                if ("HEADER_VIEW".equals(contact.getUuid())) {
                    type = 0;
                } else if ("NO_CONTACTS_VIEW".equals(contact.getUuid())) {
                    type = 2;
                }
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int layoutId = LayoutIds2.contactListItem;
            int type = getItemViewType(position);
            // New views are inflated only when there is nothing to recycle. Recycled views already
            // match the row's type because the adapter declares a view type count.
            if (convertView == null) {

                if (type == 0) {
                    layoutId = LayoutIds2.contactHeaderItem;
                    convertView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
                } else if (type == 2) {
                    layoutId = LayoutIds2.noContactsItem;
                    convertView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
                }
            }

            ChatParticipant contact = getParticipant(position);

            // Contact name
            TextView textView = (TextView) ViewCache.findCachedView(convertView, android.R.id.text1);
            if (textView != null) {
                textView.setText(contact.getFullName());
            }
            textView = (TextView) ViewCache.findCachedView(convertView, ViewIds.participantName);
            if (textView != null) {
                textView.setText(contact.getFullName());
            }

            // Avatar
            List<String> avatarImageUrls = new ArrayList<String>();
            // A single-element list, because MultiAvatarView takes a list of URLs.
            avatarImageUrls.add(contact.getAvatarUrl());

            MultiAvatarView avatarView = (MultiAvatarView) ViewCache.findCachedView(convertView, ViewIds.avatar);
            if (avatarView != null) {
                avatarView.setAvatarUrls(avatarImageUrls);
            }

            return convertView;
        }
    }

    class ContactFilterTask extends AsyncTask<CharSequence, Void, List<ChatParticipant>> {

        private List<ChatParticipant> participants;
        private FilterCallback callback;

        /**
         * @param participants The participants to filter.
         * @param callback The callback to call when the task has finished executing.
         */
        public ContactFilterTask(List<ChatParticipant> participants, FilterCallback callback) {
            // Holds the adapter's own items list, not a snapshot. The background loop reads it
            // while the main thread may still be adding rows.
            this.participants = participants;
            this.callback = callback;
        }

        @Override
        protected List<ChatParticipant> doInBackground(CharSequence... params) {
            List<ChatParticipant> filteredResults = new LinkedList<ChatParticipant>();

            if ((participants != null) && (params != null && params.length > 0)) {

                // Matching is a case-insensitive substring test. Example: typing "An" becomes
                // "an", which matches "Dana Smith".
                String filterText = params[0].toString().toLowerCase();

                for (ChatParticipant participant : participants) {

                    // Headers are always dropped, but a placeholder row stays if its text matches.
                    // For instance, "no" keeps the "No contacts found!" row.
                    if (!"HEADER_VIEW".equals(participant.getUuid()) && participant.getFullName().toLowerCase().contains(filterText)) {
                        filteredResults.add(participant);
                    }

                }

            }

            // Returns an empty list when there are no participants or no filter argument. The
            // adapter shows that as zero rows, not as the full list.
            return filteredResults;
        }

        @Override
        protected void onPostExecute(List<ChatParticipant> filteredResults) {

            if (callback != null) {
                // Runs on the main thread, and only when the task was not cancelled, so
                // showFilteredResults can safely notify the ListView.
                callback.onResult(filteredResults);
            }
        }
    }
}
