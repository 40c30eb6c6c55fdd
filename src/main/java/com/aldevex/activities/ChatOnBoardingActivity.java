/*
 * Hosts the chat on-boarding screen inside a single activity. Callers build the launch extras with
 * createArgs or createNewUserArgs, and onCreate reads them back. On first creation only, onCreate
 * makes sure a current chat user exists and adds a ChatOnBoardingFragment under its tag. Back
 * presses go to that fragment first. If it does not handle them, the activity either finishes with
 * RESULT_CANCELED or moves its task to the background, depending on allowCancellation.
 */
package com.aldevex.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatOnBoardingFragment;
import com.aldevex.util.ViewUtils2;

public class ChatOnBoardingActivity extends BaseActivity implements BaseDialogFragment.DialogHostListener {
    private FrameLayout contentFrame;
    private boolean allowCancellation;
    private ViewUtils2 lifecycleHelper;

    /**
     * The keys must match the ones onCreate reads; note that nextAddress is stored under
     * "nextValue".
     */
    public static Bundle createArgs(OnBoardingAction nextAction, String nextAddress, boolean allowCancellation) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("nextAction", nextAction);
        bundle.putString("nextValue", nextAddress);
        bundle.putBoolean("allowCancellation", allowCancellation);

        return bundle;
    }

    /**
     * When newUser is true, onCreate replaces the current chat user with a placeholder even if one
     * already exists.
     */
    public static Bundle createNewUserArgs(boolean newUser) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("newUser", newUser);

        return bundle;
    }

    /**
     * Overridden with an empty body and without a super call, so the base class check is skipped
     * on this screen.
     */
    @Override
    protected void ensureLoggedIn() {
    }

    @Override
    public void onDialogAttached() {

    }

    @Override
    public void onDialogDetached() {
        // This checks content_frame, not on_boarding_container where the on-boarding fragment
        // lives, so it hides the frame only when no added fragment remains there.
        Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
        if (fragment == null || !fragment.isAdded())
            contentFrame.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While the fragment is not yet in the manager this is null, and the back press is
        // swallowed entirely.
        ChatOnBoardingFragment fragment = (ChatOnBoardingFragment)getSupportFragmentManager().findFragmentByTag(ChatOnBoardingFragment.TAG);
        if (fragment == null)
            return;

        // A false result means the fragment did not consume the press, so the activity decides how
        // to leave.
        if (!fragment.onBackPressed()) {
            if (allowCancellation) {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            } else {
                // Backgrounds the whole task without finishing, so a non-cancellable on-boarding
                // cannot be dismissed with back.
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_chat_on_boarding);

        // The helper exists only in large-screen mode; onStart and onStop null-check it for that
        // reason.
        if (BaseApplication.isLargeScreenEnabled())
            lifecycleHelper = new ViewUtils2(this, findViewById(ViewIds.on_boarding_container));

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            // Create the action bar title with the on-boarding text if required
            String titleText = String.format("%s %s",
                    getString(StringIds.on_boarding_title_prefix),
                    getString(StringIds.on_boarding_title_suffix));
            final SpannableString title = new SpannableString(titleText);
            // Italicises characters 0 to 3 of the combined string; the bounds are fixed and do not
            // follow the prefix length.
            title.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            setSupportActionBar(toolbar);

            // Posted to the toolbar's queue so it runs after onCreate has installed the support
            // action bar; the subtitle appears only when the brand flag is true.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(StringIds.chat);
                        if (BrandConfig.getInstance().getBoolean("mraChatOnBoardingRequired"))
                            getSupportActionBar().setSubtitle(title);
                    }
                }
            });
        }

        contentFrame = (FrameLayout)findViewById(ViewIds.content_frame);
        // Defaults to false, so back sends the app to the background unless the caller opted in.
        allowCancellation = getIntent().getBooleanExtra("allowCancellation", false);
        // On recreation the fragment manager restores the existing fragment, and adding another
        // would duplicate it.
        if (savedInstanceState == null) {
            OnBoardingAction nextAction = null;
            if (getIntent().hasExtra("nextAction"))
                nextAction = getIntent().getParcelableExtra("nextAction");

            String nextValue = null;
            if (getIntent().hasExtra("nextValue"))
                nextValue = getIntent().getStringExtra("nextValue");

            ChatService service = ChatService.getInstance();
            boolean newUser = false;
            if (getIntent().hasExtra("newUser"))
                newUser = getIntent().getBooleanExtra("newUser", false);

            // Uses a placeholder participant with an empty second argument when no user is set or
            // a new user is forced.
            if (service.getCurrentUser() == null || newUser) {
                service.setCurrentUser(new ChatParticipant("on-boarding", ""));
            }

            ChatOnBoardingFragment fragment =
                    ChatOnBoardingFragment.newInstance(ChatService.getInstance().getConversationWithSupport(),
                            false, nextAction, nextValue);
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.add(ViewIds.on_boarding_container, fragment, ChatOnBoardingFragment.TAG);
            fm.commit();
        }

        // Status bar tinting is skipped below API 21 and in large-screen mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !BaseApplication.isLargeScreenEnabled()) {
            darkenStatusBar(ContextCompat.getColor(this, ColorRes.status_bar_color));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lifecycleHelper != null)
            lifecycleHelper.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lifecycleHelper != null)
            lifecycleHelper.stop();
    }
}
