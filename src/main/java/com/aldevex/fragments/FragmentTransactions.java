/*
 * Wraps FragmentManager calls for the app's dialog fragments, a map/list pair and the back stack.
 * showFragment either shows a fragment as a dialog or commits it into a container, taking the
 * container id and the back-stack choice from the fragment itself. Back-stack entries are named
 * with the fragment's tag, which lets handleBackPress find the top fragment and offer it the back
 * press first. Title changes are posted as TextEvent objects when entries are pushed, popped or
 * cleared.
 */
package com.aldevex.fragments;

import android.os.Build;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds;
import com.aldevex.ViewIds;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.TextEvent;
import timber.log.Timber;

public class FragmentTransactions {
    public static final int DEFAULT_CONTAINER_ID = ViewIds.fragment_container;
    public static final int FALLBACK_CONTAINER_ID = DEFAULT_CONTAINER_ID;

    public static void showDialog(FragmentManager fragmentManager, BaseDialogFragment fragment) {
        FragmentTransactions.showDialogWithTitle(fragmentManager, fragment, fragment.getTitleResId());
    }

    /**
     * A title of 0 leaves the dialog title unset; otherwise the resolved string becomes the title.
     * The fragment is then forced into alert-dialog mode and shown under its screen name.
     */
    private static void showDialogWithTitle(FragmentManager fragmentManager, BaseDialogFragment fragment, int title) {
        if (fragmentManager == null || fragment == null) return;

        String backStackTitle = null;

        if (title != 0) {
            backStackTitle = BaseApplication.getAppResources().getString(title);
            fragment.setDialogTitle(backStackTitle);
        }


        fragment.setAlertDialogMode(true);
        fragment.show(fragmentManager, fragment.getScreenName());
    }


    /**
     * With backStack true the fragment replaces the container's content and is pushed under tag,
     * so handleBackPress can look it up later, and the title resource id is posted. With false it
     * is only added, with no entry, no animation and no title event.
     */
    @SafeVarargs
    private static void commitFragment(FragmentManager fragmentManager, Fragment fragment,
                                       String tag,
                                       int containerId, int backstackTitle, boolean backStack,
                                       Pair<View, String>... sharedViews) {

        // A container id of -1 drops the request before any transaction begins.
        if (containerId == -1) return; // do nothing

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (backStack) {
            // use shared element transitions if available, otherwise custom animations
            if (sharedViews != null && sharedViews.length > 0 && Build.VERSION.SDK_INT >= 21) {
                for (Pair<View, String> pair : sharedViews) {
                    fragmentTransaction.addSharedElement(pair.first, pair.second);
                }
            } else {
                fragmentTransaction.setCustomAnimations(DrawableIds.enterAnimation, DrawableIds.exitAnimation,
                        DrawableIds.enterAnimation, DrawableIds.exitAnimation);
            }

            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.setBreadCrumbTitle(backstackTitle);
            fragmentTransaction.replace(containerId, fragment, tag);
            EventBusHelper.postEvent(new TextEvent(backstackTitle));
        } else {
            fragmentTransaction.add(containerId, fragment, tag);
        }
        fragmentTransaction.commit();
        // Applies the commit now so the logged count already includes the new entry.
        fragmentManager.executePendingTransactions();

        int popCount = fragmentManager.getBackStackEntryCount();
        Timber.d("BackStack entry count = " + popCount);
    }


    @SafeVarargs
    public static void showFragment(FragmentManager fragmentManager, BaseDialogFragment fragment,
                                    Pair<View, String>... sharedViews) {

        int backstackTitle = fragment.getTitleResId();
        // A dialog style of -9999, or an alert-dialog fragment, is shown as a dialog. Any other
        // style is used as the container id, and isDismissible() decides whether the fragment goes
        // on the back stack.
        if (fragment.getDialogStyle() == -9999 || fragment.isAlertDialog()) {
            // dialog mode
            showDialogWithTitle(fragmentManager, fragment, backstackTitle);
        } else {
            commitFragment(fragmentManager,  // fragmentManager
                    fragment, // BaseDialogFragment fragment
                    fragment.getScreenName(), // String tag
                    fragment.getDialogStyle(), // int containerId
                    backstackTitle,  // title,
                    fragment.isDismissible(), // backStack,
                    sharedViews); // sharedViews
        }
    }


    /**
     * The cast is unchecked, so a fragment of another type fails with ClassCastException at the
     * caller's assignment, not here. A null manager gives null.
     */
    public static <T extends Fragment> T findFragmentByTag(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            return (T) fragmentManager.findFragmentByTag(tag);
        }

        return null;
    }


    public static void popBackStackTo(FragmentManager fragmentManager, String tag) {
        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry named tag is popped too. The pop runs
        // at once so the title event sees the new count.
        fragmentManager.popBackStack(tag, 1);
        fragmentManager.executePendingTransactions();

        notifyBackStackChanged(fragmentManager);
    }


    /**
     * The top entry's name is used as a tag. If that fragment's onBackPressed returns true, the
     * press is consumed and nothing pops. Otherwise the title event is posted and the top is
     * popped; false means the stack was already empty.
     */
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        int popCount = fragmentManager.getBackStackEntryCount();
        if (popCount > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(popCount - 1);
            if (entry != null) {
                Fragment fragment = FragmentTransactions.findFragmentByTag(fragmentManager, entry.getName());
                if (fragment != null) {
                    if ((fragment instanceof BaseDialogFragment && ((BaseDialogFragment) fragment).onBackPressed()) || // consumed return true
                            (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed())) {
                        return true;
                    }
                }
            }
        }

        // notify the entry that will be on top after the pop
        notifyBackStackChanged(fragmentManager);

        // pop the top entry
        return fragmentManager.popBackStackImmediate();
    }

    public static boolean hasFragment(FragmentManager fragmentManager, String fragmentTag) {
        return findFragmentByTag(fragmentManager, fragmentTag) != null;
    }

    /**
     * Each fragment goes into the container id its getThemeResId() returns, under its class tag.
     * Both commits are queued rather than executed and apply in order, so on phones the list is
     * hidden after being added, leaving the map shown.
     */
    public static void showMapAndList(FragmentManager fragmentManager, MraMapFragment mapFragment, MraListFragment listFragment) {
        FragmentTransaction listTransaction = fragmentManager.beginTransaction();
        listTransaction.add(listFragment.getThemeResId(), listFragment, MraListFragment.TAG);
        listTransaction.add(mapFragment.getThemeResId(), mapFragment, MraMapFragment.getTAG());

        listTransaction.commit();

        if (isPhoneLayout()) {
            FragmentTransaction setupTransaction = fragmentManager.beginTransaction();
            setupTransaction.hide(listFragment);
            setupTransaction.commit();
        }
    }


    /**
     * true only means a removal was committed; the commit runs asynchronously. A null fragment,
     * such as one from an unknown tag, returns false.
     */
    private static boolean removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            return true;
        }

        return false;
    }

    public static boolean removeFragmentByTag(FragmentManager fragmentManager, String tag) {
        return removeFragment(fragmentManager, findFragmentByTag(fragmentManager, tag));
    }


    public static void popAllBackStack(FragmentManager fragmentManager) {
        // A null name with flag 1 pops every entry at once; the null TextEvent then clears the
        // title.
        fragmentManager.popBackStackImmediate(null, 1);
        EventBusHelper.postEvent(new TextEvent(null));
    }

    public static boolean isPhoneLayout() {
        return !BaseApplication.isLargeScreenEnabled();
    }


    private static void notifyBackStackChanged(FragmentManager fragmentManager) {
        // popCount is one below the real count, so the name posted is that of the entry just
        // beneath the top. Example: 3 entries give 2 and index 1; 1 entry gives 0 and a null
        // event; an empty stack gives -1 and posts nothing.
        int popCount = fragmentManager.getBackStackEntryCount() - 1;
        Timber.d("BackStack entry count = " + popCount);

    /*
     if the backstackEntryCount < 0 , nothing in the stack to show
    */

        if (popCount == 0) {
            EventBusHelper.postEvent(new TextEvent(null));
        } else if (popCount > 0) {
            int index = popCount - 1;
            FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(index);
            EventBusHelper.postEvent(new TextEvent(topEntry.getName()));
        }
    }

    /**
     * The removal is executed before showMapAndList re-adds the same instances, because adding a
     * fragment that is still added makes FragmentManager throw IllegalStateException.
     */
    public static void replaceWithMapAndList(FragmentManager fragmentManager, MraMapFragment mapFragment, MraListFragment listFragment) {
        FragmentTransaction orientationTransaction = fragmentManager.beginTransaction();
        orientationTransaction.remove(listFragment);
        orientationTransaction.remove(mapFragment);
        orientationTransaction.commit();

        fragmentManager.executePendingTransactions();
        FragmentTransactions.showMapAndList(fragmentManager, mapFragment, listFragment);
    }
}
