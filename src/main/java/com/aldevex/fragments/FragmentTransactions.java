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
        FragmentTransactions.showDialogWithTitle(fragmentManager, fragment, fragment.getLayoutResId());
    }

    private static void showDialogWithTitle(FragmentManager fragmentManager, BaseDialogFragment fragment, int title) {
        if (fragmentManager == null || fragment == null) return;

        String backStackTitle = null;

        if (title != 0) {
            backStackTitle = BaseApplication.getAppResources().getString(title);
            fragment.setTitle2(backStackTitle);
        }


        fragment.setAlertDialogMode(true);
        fragment.q0(fragmentManager, fragment.getScreenName());
    }


    @SafeVarargs
    private static void commitFragment(FragmentManager fragmentManager, Fragment fragment,
                                       String tag,
                                       int containerId, int backstackTitle, boolean backStack,
                                       Pair<View, String>... sharedViews) {

        if (containerId == -1) return; // do nothing

        FragmentTransaction fragmentTransaction = fragmentManager.i();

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

            fragmentTransaction.i(tag);
            fragmentTransaction.w(backstackTitle);
            fragmentTransaction.v(containerId, fragment, tag);
            EventBusHelper.postEvent(new TextEvent(backstackTitle));
        } else {
            fragmentTransaction.d(containerId, fragment, tag);
        }
        fragmentTransaction.k();
        fragmentManager.U();

        int popCount = fragmentManager.d0();
        Timber.d("BackStack entry count = " + popCount);
    }


    @SafeVarargs
    public static void showFragment(FragmentManager fragmentManager, BaseDialogFragment fragment,
                                    Pair<View, String>... sharedViews) {

        int backstackTitle = fragment.getLayoutResId();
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


    public static <T extends Fragment> T findFragmentByTag(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            return (T) fragmentManager.Y(tag);
        }

        return null;
    }


    public static void popBackStackTo(FragmentManager fragmentManager, String tag) {
        fragmentManager.I0(tag, 1);
        fragmentManager.U();

        notifyBackStackChanged(fragmentManager);
    }


    public static boolean handleBackPress(FragmentManager fragmentManager) {
        int popCount = fragmentManager.d0();
        if (popCount > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.c0(popCount - 1);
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
        return fragmentManager.J0();
    }

    public static boolean hasFragment(FragmentManager fragmentManager, String fragmentTag) {
        return findFragmentByTag(fragmentManager, fragmentTag) != null;
    }

    public static void showMapAndList(FragmentManager fragmentManager, MraMapFragment mapFragment, MraListFragment listFragment) {
        FragmentTransaction listTransaction = fragmentManager.i();
        listTransaction.d(listFragment.getThemeResId(), listFragment, MraListFragment.TAG);
        listTransaction.d(mapFragment.getThemeResId(), mapFragment, MraMapFragment.Companion.getTag());

        listTransaction.k();

        if (isPhoneLayout()) {
            FragmentTransaction setupTransaction = fragmentManager.i();
            setupTransaction.r(listFragment);
            setupTransaction.k();
        }
    }


    private static boolean removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.i();
            fragmentTransaction.t(fragment);
            fragmentTransaction.k();
            return true;
        }

        return false;
    }

    public static boolean removeFragmentByTag(FragmentManager fragmentManager, String tag) {
        return removeFragment(fragmentManager, findFragmentByTag(fragmentManager, tag));
    }


    public static void popAllBackStack(FragmentManager fragmentManager) {
        fragmentManager.K0(null, 1);
        EventBusHelper.postEvent(new TextEvent(null));
    }

    public static boolean isPhoneLayout() {
        return !BaseApplication.isLargeScreenEnabled();
    }


    private static void notifyBackStackChanged(FragmentManager fragmentManager) {
        int popCount = fragmentManager.d0() - 1;
        Timber.d("BackStack entry count = " + popCount);

    /*
     if the backstackEntryCount < 0 , nothing in the stack to show
    */

        if (popCount == 0) {
            EventBusHelper.postEvent(new TextEvent(null));
        } else if (popCount > 0) {
            int index = popCount - 1;
            FragmentManager.BackStackEntry topEntry = fragmentManager.c0(index);
            EventBusHelper.postEvent(new TextEvent(topEntry.b()));
        }
    }

    public static void replaceWithMapAndList(FragmentManager fragmentManager, MraMapFragment mapFragment, MraListFragment listFragment) {
        FragmentTransaction orientationTransaction = fragmentManager.i();
        orientationTransaction.t(listFragment);
        orientationTransaction.t(mapFragment);
        orientationTransaction.k();

        fragmentManager.U();
        FragmentTransactions.showMapAndList(fragmentManager, mapFragment, listFragment);
    }
}
