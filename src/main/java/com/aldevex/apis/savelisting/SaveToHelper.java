package com.aldevex.apis.savelisting;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.aldevex.StringIds;
import com.aldevex.apis.ApiManager;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.MlsCartsDialogFragment;
import com.aldevex.fragments.MyContactsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.SaveToCartTask;

public class SaveToHelper {

    /**
     *
     * Process the event
     *
     * Based on the code, prompt the user for a cart or contact and save the associated annotation,
     * or report the result of a save.
     */
    public static void handleSaveToEvent(Context context, FragmentManager fm, SaveToEvent evt) {

        // Codes: 1 reports a save result, 2 opens the cart picker, 3 the contact picker, 4 saves
        // at once. Any other code does nothing.
        switch(evt.getCode()) {
            // result of a save
            case 1 : {
                boolean isCartError = SaveToCartTask.isCrossCartException(evt.getError());
                // The pickers stay open only for a cross-cart error. Success and every other error
                // close both.
                if(!isCartError) {
                    FragmentTransactions.removeFragmentByTag(fm, MlsCartsDialogFragment.TAG);
                    FragmentTransactions.removeFragmentByTag(fm, MyContactsFragment.TAG);
                }
                if(evt.getError()==null) {
                    // A non-null note marks a contact save; without one the save is reported as a
                    // cart save.
                    String typeLabel = evt.getNote()!=null ? "contact" : "cart";
                    Toast.makeText(context, "Saved to "+typeLabel+".", Toast.LENGTH_LONG).show();
                } else {
                    if(isCartError) {
                        SaveToCartTask.showMismatchDialog(context, evt.getNote(), evt.getAnnotation());
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(StringIds.errorDialogTitle)
                                .setMessage("There was a problem saving the listing to the cart. Please try again later.")
                                .setNeutralButton("Okay", null);
                        builder.create().show();
                    }
                }
                break;
            }
            // pick a cart
            case 2: {
                BaseDialogFragment dlg = MlsCartsDialogFragment.newInstanceForSaveTo(evt);
                FragmentTransactions.showDialog(fm, dlg);
                dlg.setDialogTitle("Select a Cart...");
                break;
            }
            // pick a contact
            case 3: {
                BaseDialogFragment newDialog = MyContactsFragment.newForSaveToEvent(evt);
                FragmentTransactions.showDialog(fm, newDialog);
                newDialog.setDialogTitle("Select a Contact...");
                break;
            }
            // save the listing directly
            case 4: {
                final HomeAnnotation annotation = evt.getAnnotation();
                // A null annotation is ignored with no message.
                if(annotation!=null) {
                    // At least one of the two uids must be present; otherwise an error dialog is
                    // shown and no task starts.
                    if(TextUtils.isEmpty(annotation.getAlternateUid()) && TextUtils.isEmpty(annotation.getPropertyUid())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(StringIds.errorDialogTitle).setMessage("Unable to process listing data. Please try again.")
                                .setNeutralButton("Okay", null);
                        builder.create().show();
                    } else {
                        Toast.makeText(context, "Saving listing...", Toast.LENGTH_SHORT).show();
                        // The note goes to the constructor and the event name to execute, matching
                        // what the contact and cart flows put on the event.
                        SaveToCartTask t = new SaveToCartTask(evt.getNote(), annotation);
                        t.execute(evt.getName());
                    }
                }
                break;
            }
        }
    }


    /**
     * Show a popup menu with save-to options. The contact option is only shown when matrix
     * is configured; the cart option is always shown.
     *
     * The chosen option is passed to dispatchSaveTo.
     *
     * @param context Context to use for menu
     * @param anchorView View to show popup
     * @param candidate Annotation to save
     */
    public static void showSaveToMenu(Context context,
                                      View anchorView,
                                      final HomeAnnotation candidate) {
        final PopupMenu overflow = new PopupMenu(context, anchorView);
        Menu menu1 = overflow.getMenu();
        menu1.clear();
        // Item id 0 means contact and 1 means cart. The click listener depends on these ids.
        if( ApiManager.getInstance().isMatrixConfigured() ) {
            menu1.add(Menu.FIRST, 0, 0, StringIds.saveToContactLabel);
        }
        String menuName = context.getResources().getString(StringIds.saveToCartLabel);
        menu1.add(Menu.FIRST, 1, 0, menuName);
        overflow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // Any id other than 0 is treated as a cart choice.
                dispatchSaveTo(candidate, itemId==0);
                return false;
            }
        });

        overflow.show();
    }

    /**
     * Absorb the logic for determining which event to broadcast based on the current state
     * of the ApiManager.
     *
     * Contacts open the contact picker (code 3). Carts save the listing directly (code 4)
     * when the MRA API is enabled, otherwise they open the cart picker (code 2).
     *
     * @param candidate Annotation to save
     * @param isContacts true if the contact option was chosen
     */
    protected static void dispatchSaveTo(HomeAnnotation candidate, boolean isContacts) {
        // A contact choice always opens the contact picker, whatever the MRA setting.
        if( ApiManager.getInstance().isMraApiEnabled() && !isContacts) {
            EventBusHelper.postEvent(new SaveToEvent(candidate, 4));
        } else {
            int code = isContacts? 3 : 2;
            SaveToEvent evt = new SaveToEvent(candidate, code);
            EventBusHelper.postEvent(evt);
        }
    }

}
