/*
 * Account panel that holds a contact menu, a contact form and an account view. It cross-fades
 * between them and sends contact messages in the background. Visibility changes drive it. Becoming
 * visible applies any restored or queued menu option, then fills the form header with the stored
 * agent's contact or the agency phone, unless the user's role is agent. Becoming hidden clears the
 * menu and dismisses progress. Submissions are checked for empty fields, then sent by an AsyncTask
 * that shares the progress dialog field with the view.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.http.ContactHttpApi;
import com.aldevex.util.ViewUtils;

public class UserAccountView extends FrameLayout implements ContactFormView.ContactFormListener {
    ContactFormView contactForm;
    private ContactMenuView contactMenu;
    ProgressDialog progressDialog;
    private ContactMenuOption queuedOption;
    /**
     * A menu option restored from saved state. On the next show it is selected (not performed) and
     * then cleared, and it takes priority over queuedOption.
     */
    private ContactMenuOption pendingOption;
    private View accountView;
    
    /**
     * The fields are written and read in the same order: three flags as ints, then the option as a
     * Serializable. Any new field must go in the same position in both the writer and the
     * constructor.
     */
    static class ViewSavedState extends BaseSavedState {
        ContactMenuOption menuOption;
        boolean contactVisible;
        boolean menuVisible;
        boolean progressVisible;

        ViewSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(contactVisible ? 1 : 0);
            dest.writeInt(menuVisible ? 1 : 0);
            dest.writeInt(progressVisible ? 1 : 0);
            dest.writeSerializable(menuOption);
        }
        
        protected ViewSavedState(Parcel in) {
            super(in);
            contactVisible = in.readInt() == 1;
            menuVisible = in.readInt() == 1;
            progressVisible = in.readInt() == 1;
            menuOption = (ContactMenuOption) in.readSerializable();
        }

        public static final Parcelable.Creator<ViewSavedState> CREATOR = new Parcelable.Creator<ViewSavedState>() {
            @Override
            public ViewSavedState createFromParcel(Parcel in) {
                return new ViewSavedState(in);
            }

            @Override
            public ViewSavedState[] newArray(int size) {
                return new ViewSavedState[size];
            }
        };
    }

    public UserAccountView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public UserAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The layout must be inflated before the lookups. A missing form just means no listener is
     * set.
     */
    private void init(Context context) {
        inflate(context, LayoutIds2.userAccountView, this);
        accountView = findViewById(ViewIds.accountView);
        contactMenu = (ContactMenuView) findViewById(ViewIds.contactMenu);
        contactForm = (ContactFormView) findViewById(ViewIds.contactForm);
        if (contactForm != null)
            contactForm.setContactFormListener(this);
        
        ImageView logo = (ImageView)findViewById(ViewIds.contactLogo);
        if(logo != null) {
            int logoResId = BrandConfig.getInstance().getInt("mraContactLogo");
            // A nonzero brand resource id wins. Otherwise the brand contact logo is tried, and if
            // that lookup throws or returns null, the default logo is used.
            if(logoResId != 0) { //logo resource was set
                logo.setImageResource(logoResId);
            } else { //default logo
                Drawable logoDrawable = null;
                try {
                    logoDrawable = ContextCompat.getDrawable(getContext(), DrawableIds2.contactLogo);
                } catch (Exception e) {}
                if(logoDrawable == null) {
                    logoDrawable = ContextCompat.getDrawable(getContext(), DrawableIds2.contactLogoDefault);
                }
                logo.setImageDrawable(logoDrawable);
            }
        }
    }
    
    private void onHide() {
        //clear selected state
        clearMenu();

        //dismiss progress
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * A restored pendingOption is only selected in the menu; otherwise queuedOption is performed.
     * Either field is cleared, so it applies once.
     */
    private void onShow() {
        //show any queued menu options
        if(pendingOption != null) {
            if(contactMenu != null)
                contactMenu.selectButtonOption(pendingOption);
            pendingOption = null;
        } else {
            setMenuOption(queuedOption);
            queuedOption = null;
        }
        
        //initialize sales agent menu
        //
        // agents are left as they are
        // if an agent is selected then display contact info for that agent
        // otherwise display the agency phone number
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        String role = prefs.getString("role", "");
        // Users whose role is agent keep whatever the form header already shows.
        boolean isAgent = "agent".equals(role);
        if(isAgent) {
            return;
        }
        
        String agentId = prefs.getString("agentId", "");
        // Without an agent id, only the form subtitle is set, to the branded agency number; the
        // title is left unchanged.
        if(!TextUtils.isEmpty(agentId)) {
            String agentName = prefs.getString("agentName", "");
            String agentPhone = prefs.getString("agentPhoneNumber", "");
            showContact(agentName, agentPhone);
        } else {
            if(contactForm != null) { //brand out the phone number
                String phoneNumber = BrandConfig.getInstance().getString("AgencyPhoneNumber");
                setAgencyPhone(phoneNumber);
            }
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            onShow();
        } else {
            onHide();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        ViewSavedState savedState = new ViewSavedState(state);
        savedState.contactVisible = contactForm != null && contactForm.getVisibility() == View.VISIBLE;
        if(contactMenu != null) {
            savedState.menuOption = contactMenu.getSelectedButtonType();
            savedState.menuVisible = contactMenu.getVisibility() == View.VISIBLE;
        }
        savedState.progressVisible = progressDialog != null;
        
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not created by this class goes straight to super.
        if (!(state instanceof ViewSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        ViewSavedState savedState = (ViewSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        if (savedState.progressVisible) {
            // The recreated dialog is indeterminate and cancelable, and it is stored in the same
            // field that SendMessageTask dismisses.
            progressDialog = ProgressDialog.show(getContext(), "", getResources().getString(StringIds.sendingMessage), true, true);
        }
        if (contactForm != null) {
            contactForm.setVisibility(savedState.contactVisible ? View.VISIBLE : View.GONE);
        }
        if (contactMenu != null) {
            // The selection is cleared now, and the saved option is kept in pendingOption so
            // onShow selects it when the view is next made visible.
            contactMenu.clearSelection();
            pendingOption = savedState.menuOption;
            contactMenu.setVisibility(savedState.menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the message off the main thread. onPreExecute shows a non-cancelable progress dialog.
     * onPostExecute dismisses it, clears the field and shows the result in an alert, clearing the
     * form only on success.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {
        private Context context;

        public SendMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ContactHttpApi api = new ContactHttpApi();
            try {
                // The arguments are name, email and message, in that order, as passed by onSubmit.
                // Any exception counts as a failed send.
                return api.sendContactMessage(args[0], args[1], args[2]);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The alert needs a context; without one, the result is dropped silently after the
            // dialog is dismissed.
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (result) {
                    if(contactForm != null)
                        contactForm.clearForm();
                    builder.setTitle(StringIds.messageSentTitle)
                            .setMessage("Thank you for sending us a message!");
                } else {
                    builder.setTitle(StringIds.messageFailedTitle)
                            .setMessage(StringIds.messageFailedMessage);
                }

                builder.setNeutralButton(StringIds.messageResultDismiss, null);
                builder.create().show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(StringIds.sendingMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

        }

    }

    @Override
    public void onSubmit(String name, String email, String message) {
        // All three fields must be non-empty; otherwise an alert is shown and nothing is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(message)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder
                    .setTitle(StringIds.missingFieldsTitle)
                    .setMessage(StringIds.missingFieldsMessage)
                    .setNeutralButton(StringIds.missingFieldsDismiss, null).create().show();
            return;
        }

        new SendMessageTask(getContext()).execute(name, email, message);
    }

    /**
     * Adds the offset to both parents' current top padding, so repeated calls add up.
     */
    public void addTopPadding(int paddingTop) {
        View contractFormParent = findViewById(ViewIds.contactFormParent);
        if (contractFormParent != null) {
            contractFormParent.setPadding(contractFormParent.getPaddingLeft(), contractFormParent.getPaddingTop() + paddingTop,
                    contractFormParent.getPaddingRight(), contractFormParent.getPaddingBottom());
        }

        View accountViewParent = findViewById(ViewIds.accountViewParent);
        if (accountViewParent != null) {
            accountViewParent.setPadding(accountViewParent.getPaddingLeft(), accountViewParent.getPaddingTop() + paddingTop,
                    accountViewParent.getPaddingRight(), accountViewParent.getPaddingBottom());
        }
    }
    
    public void clearMenu() {
        if(contactMenu != null)
            contactMenu.clearSelection();
    }
    
    /**
     * The listed options show the account view, and ContactUs shows the form. SELECT_DEFAULT also
     * clears the menu and performs a null option. Any other option is posted on the event bus and
     * gets no target view.
     */
    public void showMenuOption(ContactMenuOption contactMenuOption) {
        View to;
        
        
        switch(contactMenuOption) {
        case FindAnAgent:
        case Favorites:
        case SavedSearches:
        case EditableSavedSearches:
        case MyContacts:
        case AgentRoster:
        case BookAShowing:
        case HiddenListings:
        case ShareApp:
        case MortgageCalculator:
        case MlsCarts:
            to = accountView;
            break;
        case SELECT_DEFAULT:
            to = accountView;
            //select first button
            if(contactMenu != null) {
                contactMenu.clearSelection();
                contactMenu.performOption(null);
            }
            break;
        case ContactUs:
            to = contactForm;
            break;
        default:
            EventBusHelper.postEvent(contactMenuOption);
            to = null;
        }
        
        //cross-fade views
        ViewGroup from = (ViewGroup)findViewById(ViewIds.accountViewParent);
        View fromView = null;
        if(from != null) {
            for(int i = 0; i < from.getChildCount(); ++i) {
                View child = from.getChildAt(i);
                if(child.getVisibility() == View.VISIBLE) {
                    fromView = child;
                    break;
                }
            }
        }
        if(fromView != to) {
            ViewUtils.crossFadeViews(fromView, to);
        } else if(to != null) { //view is already displayed
            to.setVisibility(View.VISIBLE);
        }
    }
    
    public void showAgencyContact() {
        // Uses the generic agency message as the title and the branded agency phone as the
        // subtitle.
        String formMessage = getResources().getString(StringIds.agencyContactMessage);
        String agencyPhone = BrandConfig.getInstance().getString("AgencyPhoneNumber");
        contactForm.setTitleAndSubtitle(formMessage, agencyPhone);
    }
    
    public void setMenuOption(ContactMenuOption contactMenuOption) {
        if(contactMenu != null)
            contactMenu.performOption(contactMenuOption);
    }
    
    public void showAgentContact() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        String agentName = prefs.getString("agentName", "");
        if(!TextUtils.isEmpty(agentName)) {
            String cellphone = prefs.getString("agentCellPhone", "");
            String primaryPhone = prefs.getString("agentPhoneNumber", "");
            // With the primary-phone brand flag set, the primary number is used and the cell only
            // when the primary is empty; without the flag, the cell is preferred. For example,
            // with the cell empty, the primary set and the flag off, the primary is used.
            String agentPhone = BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")
                ? !TextUtils.isEmpty(primaryPhone) ? primaryPhone : cellphone
                : TextUtils.isEmpty(cellphone) ? primaryPhone : cellphone;
            showContact(agentName, agentPhone);
        } else {
            showAgencyContact();
        }
    }
    
    protected void showContact(String name, String phone) {
        // Falls back to the agency contact when there is no form or the name is empty. Otherwise
        // the agent message resource is formatted with the name as its argument.
        if(contactForm == null || TextUtils.isEmpty(name)) {
            showAgencyContact();
        } else {
            //set message with agent name
            String formMessage = getResources().getString(StringIds.agentContactMessage);
            formMessage = String.format(formMessage, name);
            contactForm.setTitleAndSubtitle(formMessage, phone);
        }
    }
    
    protected void setAgencyPhone(String maybeNumber) {
        if(contactForm != null) {
            contactForm.setSubtitle(maybeNumber);
        }
    }
    
    /**
     * Unlike setMenuOption, this selects the option in the menu instead of performing it.
     */
    public void selectMenuOption(ContactMenuOption contactOption) {
        if(contactMenu != null) {
            contactMenu.selectButtonOption(contactOption);
        }
    }
    
    public void setMyAccountMenu(boolean addSubscriptionOption) {
        if(contactMenu != null) {
            contactMenu.updateButtonVisibility(addSubscriptionOption);
        }
    }
}
