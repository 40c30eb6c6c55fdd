/*
 * Lists the saved auto-email searches passed in the launching intent and, when one is tapped,
 * fetches the property ids that match it in a background task. Those ids become a list-mode
 * FilterCriteria. The criteria are either returned to the caller as the result or sent as a search
 * intent to the map screen, chosen by returnResult, which is set when the layout has a navigation
 * bar. The running task is kept in searchTask so onStop can cancel it, and a progress overlay
 * shows while it works. Network failures, authorization failures and other request failures each
 * map to an error message or to AgentLoginActivity.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.MatrixRetryApi;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.HomeOptions;
import com.aldevex.widgets.NavigationBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AutoEmailsActivity extends BaseActivity
{
    private EmailAdapter emailAdapter;
    /**
     * Set on each tap and cleared in onPostExecute; onStop cancels whichever task is still held
     * here.
     */
    private SearchTask searchTask;
    /**
     * True only when the layout has a NavigationBar; in that mode results go back to the caller
     * instead of opening the map.
     */
    private boolean returnResult;

    private void runAutoEmailSearch(MraKeyValue savedSearch)
    {
        // Only the saved search's id is passed; a new tap replaces the reference to the previous
        // task.
        searchTask = new SearchTask(this);
        searchTask.execute(savedSearch.getId());
    }

    private void openSearchResults(String[] emailIds)
    {
        FilterCriteria filterCriteria = new FilterCriteria();
        // The criteria's property uid list is filled with exactly the matched ids.
        dev.jaldalix.ktx.CollectionKtKt.replaceWith(filterCriteria.getPropertyUids(), Arrays.asList(emailIds));
        filterCriteria.setSearchType(HomeOptions.SearchType.LIST);
        filterCriteria.setMapSearchMode(false);

        // Example: with a navigation bar, the caller gets RESULT_OK and the criteria under
        // com.aldevex.FILTER_CRITERIA, and this screen closes.
        if(returnResult)
        {
            Intent result = new Intent();
            result.putExtra("com.aldevex.FILTER_CRITERIA",filterCriteria);
            setResult(RESULT_OK,result);
            finish();
        }
        else
        {
            Intent i;
            final BaseApplication app = (BaseApplication)getApplicationContext();
            try
            {
                // The map screen class is resolved by name through BaseApplication.loadClass; if
                // that fails, the bundled MapActivity is used.
                Class<?> clazz = BaseApplication.loadClass("activities.MapActivity");
                i = new Intent(app,clazz);
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace();
                i = new Intent(app,MapActivity.class);
            }
            // ACTION_SEARCH together with the criteria extra tells the map screen to run this
            // search.
            i.setAction(Intent.ACTION_SEARCH);
            i.putExtra("com.aldevex.FILTER_CRITERIA",filterCriteria);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.autoEmails);
        emailAdapter = new EmailAdapter();

        ListView list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(emailAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id)
            {
                // The row position indexes the same list the adapter received from the intent.
                runAutoEmailSearch((MraKeyValue)emailAdapter.getItem(position));
            }
        });

        NavigationBar navigationBar = (NavigationBar)findViewById(android.R.id.title);
        if(navigationBar != null)
        {
            navigationBar.setBackNavigation(getString(StringIds.backTitle));
            navigationBar.setNavigationBarListener(new NavigationBar.NavigationBarListener()
            {
                @Override
                public void onBackRequested()
                {
                    // This keeps a second back press from calling finish again while the screen is
                    // already closing.
                    if(!isFinishing())
                    {
                        finish();
                    }
                }

                @Override
                public void onRefineSearchRequested()
                {
                }

                @Override
                public void onTitleClicked()
                {
                }
            });
            returnResult = true;
        }

        Intent i = getIntent();
        // The entries are MraKeyValue pairs whose id drives the search and whose value is the row
        // label.
        ArrayList<MraKeyValue> items = i.getParcelableArrayListExtra("com.aldevex.AUTO_EMAILS");
        emailAdapter.setItems(items);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(searchTask != null)
        {
            // A cancelled task gets onCancelled instead of onPostExecute, so a search that
            // completes after the screen stops opens no results.
            searchTask.cancel(true);
        }
    }

    class EmailAdapter extends BaseAdapter
    {
        private final ArrayList<MraKeyValue> items = new ArrayList<>();
        private final LayoutInflater inflater = LayoutInflater.from(AutoEmailsActivity.this);

        void setItems(ArrayList<MraKeyValue> newItems)
        {
            // New items are appended to any already held, and then the list is redrawn.
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            ViewHolder viewHolder;
            // The row layout's root is the TextView itself; recycled rows reuse the holder stored
            // in their tag instead of searching the view again.
            if(convertView == null)
            {
                convertView = inflater.inflate(LayoutIds.autoEmailRow,parent,false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView)convertView;
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Each row shows the entry's value, while its id is used only when the row is tapped.
            viewHolder.label.setText(items.get(position).getValue());
            return convertView;
        }
    }

    private static class ViewHolder
    {
        TextView label;
    }

    class SearchTask extends AsyncTask<String,Void,Exception>
    {
        /**
         * Filled in doInBackground and read in onPostExecute only when no exception was returned.
         */
        private String[] matchIds;
        private View progressView;
        final Context context;

        SearchTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected Exception doInBackground(String... args)
        {
            MatrixRetryApi api = MatrixRetryApi.getInstance();
            try
            {
                // args[0] is the saved search id, and the returned ids are copied into an array
                // for openSearchResults.
                matchIds = api.getAutoEmails(args[0]).toArray(new String[0]);
                return null;
            }
            catch(IOException e)
            {
                return e;
            }
            catch(AldeVexException e)
            {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            if(progressView != null)
            {
                progressView.setVisibility(View.GONE);
            }
            if(e == null)
            {
                // An empty match list gives a toast instead of an empty results screen.
                if(matchIds.length != 0)
                {
                    openSearchResults(matchIds);
                }
                else
                {
                    Toast.makeText(context,"No properties match",Toast.LENGTH_LONG).show();
                }
            }
            else if(e instanceof IOException)
            {
                showError(getString(StringIds.networkError),true);
            }
            else if(e instanceof UnauthorizedException)
            {
                Intent answerIntent = new Intent(AutoEmailsActivity.this,AgentLoginActivity.class);
                // This class does not override onActivityResult, so the inherited handling
                // receives request code 1.
                startActivityForResult(answerIntent,1);
            }
            else if(e instanceof AldeVexException)
            {
                showError(getString(StringIds.requestError),true);
            }
            // Clearing the reference leaves onStop nothing to cancel once the search has finished.
            searchTask = null;
        }

        @Override
        protected void onPreExecute()
        {
            // The overlay is optional in the layout; when it is missing, the search runs with no
            // visible progress.
            progressView = findViewById(ViewIds.progressOverlay);
            if(progressView != null)
            {
                TextView messageView = (TextView)progressView.findViewById(ViewIds.progressMessage);
                messageView.setText(getString(StringIds.searching));
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }
}
