/*
 * Shows a three-page onboarding tutorial in a dialog, with page contents that depend on the user
 * role stored under "role" in the application's shared preferences. createContentView reads the
 * role and builds a PageAdapter from it. It then wires the next button and a page-change listener,
 * and only after that attaches the adapter to the ViewPager. Each page selection updates the next
 * button label and the radio-group indicator. The next button advances one page, and from the last
 * page it dismisses the dialog.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;

public class OnBoardingTutorialOverlayFragment extends BaseDialogFragment
{
	public static final String TAG = OnBoardingTutorialOverlayFragment.class.getSimpleName();

	class PageAdapter extends PagerAdapter
	{
		/**
		 * Role code set in the constructor: 0 for "agent", 1 for "idxMember" and 2 for
		 * "listHubMember". Any other role, including the empty default, leaves the int field at
		 * its default 0, so such users see the agent variants.
		 */
		int roleType;

		/**
		 * Holds the view currently inflated for each position; instantiateItem adds entries and
		 * destroyItem drops them.
		 */
		SparseArray<View> pageViews;

		public PageAdapter(String userRole)
		{
			if("agent".equals(userRole))
			{
				roleType = 0;
			}
			else if("idxMember".equals(userRole))
			{
				roleType = 1;
			}
			else if("listHubMember".equals(userRole))
			{
				roleType = 2;
			}

			pageViews = new SparseArray<>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			View view = (View)object;

			// Undoes the addView in instantiateItem; without it the container would keep pages the
			// pager has discarded.
			container.removeView(view);

			pageViews.remove(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View itemView = LayoutInflater.from(container.getContext()).inflate(LayoutIds2.onboarding_tutorial_page, container, false);

			int imageId = 0;
			int titleId = 0;
			int textId = 0;

			// Page one is the same for all roles. Page two uses the listHub image and title for
			// role 2 and the agent text for role 0. The last page swaps both title and text for
			// agents. For example, "listHubMember" at position 1 gets the listHub image and title
			// with the generic page-two text.
			if(position == 0)
			{
				imageId = DrawableIds2.tutorialPageOneImage;
				titleId = StringIds.tutorialPageOneTitle;
				textId = StringIds.tutorialPageOneText;
			}
			else if(position == 1)
			{
				if(roleType == 2)
				{
					imageId = DrawableIds2.tutorialPageTwoListHubImage;
					titleId = StringIds.tutorialPageTwoListHubTitle;
				}
				else
				{
					imageId = DrawableIds2.tutorialPageTwoImage;
					titleId = StringIds.tutorialPageTwoTitle;
				}

				if(roleType == 0)
				{
					textId = StringIds.tutorialPageTwoAgentText;
				}
				else
				{
					textId = StringIds.tutorialPageTwoText;
				}
			}
			else
			{
				// Every position other than 0 and 1 lands here; with getCount fixed at 3, that is
				// only position 2.
				imageId = DrawableIds2.tutorialPageThreeImage;
				titleId = StringIds.tutorialPageThreeTitle;

				if(roleType == 0)
				{
					titleId = StringIds.tutorialPageThreeAgentTitle;
					textId = StringIds.tutorialPageThreeAgentText;
				}
				else if(roleType == 1)
				{
					textId = StringIds.tutorialPageThreeIdxText;
				}
				else
				{
					textId = StringIds.tutorialPageThreeText;
				}
			}

			TextView textView = (TextView)itemView.findViewById(ViewIds.tutorialPageTitle);
			// Each lookup is null-checked, so a page layout lacking one of these ids just skips
			// that part.
			if(textView != null)
				textView.setText(titleId);

			ImageView imageView = (ImageView)itemView.findViewById(ViewIds.tutorialPageImage);
			if(imageView != null)
				imageView.setImageResource(imageId);

			textView = (TextView)itemView.findViewById(ViewIds.tutorialPageText);
			if(textView != null)
				textView.setText(textId);

			container.addView(itemView);

			pageViews.put(position, itemView);

			// The view itself serves as the page key, which is why isViewFromObject compares by
			// identity.
			return itemView;
		}

		@Override
		public int getCount()
		{
			// The click handler and updateNextLabel treat this count minus one as the last page.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

	ViewPager viewPager;
	PagerAdapter pagerAdapter;
	RadioGroup pageIndicator;
	TextView nextButton;

	public static OnBoardingTutorialOverlayFragment newInstance()
	{
		OnBoardingTutorialOverlayFragment dialog = new OnBoardingTutorialOverlayFragment();

		dialog.setAlertDialogMode(true);

		return dialog;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(LayoutIds2.fragment_onboarding_tutorial, container, false);

		if(rootView != null)
		{
			// A missing role yields the empty string, which PageAdapter maps to role code 0.
			String userRole = BaseApplication.getSharedPreferences().getString("role", "");

			nextButton = (TextView)rootView.findViewById(ViewIds.tutorialNextButton);
			pageIndicator = (RadioGroup)rootView.findViewById(ViewIds.tutorialPageIndicator);

			viewPager = (ViewPager)rootView.findViewById(ViewIds.tutorialViewPager);
			pagerAdapter = new PageAdapter(userRole);

			if(nextButton != null)
			{
				nextButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(viewPager != null)
						{
							int position = viewPager.getCurrentItem();

							// On the last page, 2 < 3 - 1 is false, so the button closes the
							// dialog instead of moving on.
							if(position < pagerAdapter.getCount()-1)
								viewPager.setCurrentItem(position + 1);
							else
								dismissDialog();
						}
					}
				});
			}

			if(viewPager != null)
			{
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageSelected(int position)
					{
						updateNextLabel(position);
						updateIndicator(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
					{
					}

					@Override
					public void onPageScrollStateChanged(int state)
					{
					}
				});
			}

			// The adapter is attached only after the listeners are in place, so later page
			// selections reach updateNextLabel and updateIndicator.
			if(viewPager != null)
				viewPager.setAdapter(pagerAdapter);
		}

		return rootView;
	}

	void updateIndicator(int position)
	{
		if(pageIndicator != null)
		{
			int buttonId = 0;

			if(position == 0)
				buttonId = ViewIds.tutorialIndicatorFirst;
			else if(position == 1)
				buttonId = ViewIds.tutorialIndicatorSecond;
			else if(position == 2)
				buttonId = ViewIds.tutorialIndicatorThird;

			// Positions outside 0 to 2 leave buttonId at 0 and change nothing.
			if(buttonId != 0)
				pageIndicator.check(buttonId);
		}
	}

	void updateNextLabel(int position)
	{
		if(nextButton != null && pagerAdapter != null)
		{
			// Shows the finish label on the last page, so the text matches what a click does
			// there.
			if(position < pagerAdapter.getCount()-1)
				nextButton.setText(StringIds.tutorialNext);
			else
				nextButton.setText(StringIds.tutorialFinish);
		}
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
}
