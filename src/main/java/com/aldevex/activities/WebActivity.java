package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.fragments.BaseWebFragment;

/**
 * A web page in the app: the URL of extra "com.aldevex.URL" in a BaseWebFragment
 * (opened by AgentDetailsFragment and RosterAgentAdapter for an agent's web links).
 */
public class WebActivity extends BaseActivity {
    /**
     * Only on first creation; after a restore the fragment manager re-adds the existing fragment,
     * so adding another here would stack a second page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activityListingDetailsAction);
        if (savedInstanceState == null) {
            BaseWebFragment fragment = BaseWebFragment.createWithUrl(getIntent().getStringExtra("com.aldevex.URL"));
            getSupportFragmentManager().beginTransaction()
                .add(ViewIds.fragmentContainer, fragment, fragment.getScreenName())
                .commit();
        }
    }
}
