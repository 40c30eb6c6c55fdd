/*
 * Hosts the photo pager fragment for one listing and tracks which photo is on screen. onCreate
 * reads the listing from the intent and closes at once when it is absent. It adds the fragment
 * only on a fresh start, because after recreation the fragment manager restores the fragment and
 * only the index comes back from the saved bundle. The fragment reports page changes and dismissal
 * through the PhotoListener callbacks, which keep currentPosition current and close the activity.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.ViewIds;
import com.aldevex.fragments.ListingDetailsPhotoFragment;
import com.aldevex.search.HomeAnnotation;

/**
 * Full-screen gallery of a listing's photos (extra "com.aldevex.ANNOTATION"); a tap beside a
 * photo closes it.
 */
public class ListingDetailsPhotosActivity extends BaseActivity implements ListingDetailsPhotoFragment.PhotoListener {

    /**
     * Index of the photo on screen; it seeds the fragment on first start and is saved across
     * recreation.
     */
    private int currentPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_photos);

        HomeAnnotation annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation == null) {
            finish();
            return;
        }
        // A recreated activity already has the fragment restored under its tag, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            // The start index defaults to 0, the first photo, when the intent carries none.
            currentPosition = getIntent().getIntExtra("editPhotoSelectedIndexConstant", 0);
            getSupportFragmentManager().beginTransaction()
                    .add(ViewIds.fragmentContainer, ListingDetailsPhotoFragment.newInstance(annotation, currentPosition),
                            ListingDetailsPhotoFragment.TAG)
                    .commit();
        } else {
            currentPosition = savedInstanceState.getInt("currentPosition", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPosition", currentPosition);
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onDismiss() {
        finish();
    }
}
