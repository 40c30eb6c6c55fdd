/*
 * Adds a listing to a cart through the API in the background and posts a SaveToEvent with the
 * outcome, carrying the exception or null. A cart id passed to execute takes priority; without
 * one, the configured cross-property cart id is used. When an add fails with a cross-cart
 * MatrixApiException, callers can check isCrossCartException and show the mismatch dialog, whose
 * Yes button retries with the cross-property cart. A successful add is also tracked as an
 * analytics event.
 */
package com.aldevex.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;

public class SaveToCartTask extends AsyncTask<String, Void, Exception> {
    /**
     * True only for a MatrixApiException that reports itself as a cross-cart error; null and other
     * exception types give false.
     */
    public static boolean isCrossCartException(Exception e) {
        return e instanceof MatrixApiException && ((MatrixApiException) e).isCrossCartException();
    }

    public static void showMismatchDialog(Context context, final String mlsId, final HomeAnnotation home) {
        new AlertDialog.Builder(context)
            .setTitle("Type Mismatch")
            .setMessage("The property type and cart type don't match. Would you like to save this property to your Cross Property Cart?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveToCartTask task = new SaveToCartTask(mlsId, home);
                    // Passes the configured cross-property cart id explicitly, which is the same
                    // value doInBackground would fall back to.
                    task.execute(task.cartId);
                }
            })
            .setNegativeButton("Cancel", null)
            .create()
            .show();
    }

    String mlsId;
    HomeAnnotation listing;
    String cartId;

    public SaveToCartTask(String mlsId, HomeAnnotation listing) {
        this.mlsId = mlsId;
        this.listing = listing;
        // Read once at construction and used when execute gets no usable cart id.
        cartId = BrandConfig.getInstance().getString("mraMatrixCrossPropertyCartId");
    }

    @Override
    protected Exception doInBackground(String... params) {
        // The config decides which of the listing's ids the API receives.
        boolean useAltUid = BrandConfig.getInstance().getBoolean("mraSaveToCartWithAlternateId");
        String uid = useAltUid ? listing.getAlternateUid() : listing.getPropertyUid();
        // For example, execute() and execute((String) null) both fall back to cartId, while
        // execute("42") uses "42".
        String cart = params != null && params.length != 0 && params[0] != null ? params[0] : cartId;

        try {
            ApiManager.getInstance().addToCart(listing, uid, mlsId, cart);
            return null;
        } catch (Exception e) {
            // Errors become the result so onPostExecute can put them in the event.
            return e;
        }
    }

    @Override
    public void onPostExecute(Exception e) {
        if (e == null) {
            // Only successful adds are tracked, and the action label depends on whether an mlsId
            // is present.
            HsAnalytics.trackEvent(
                "mls integration",
                !TextUtils.isEmpty(mlsId) ? "add listing to contact cart" : "add listing to cart",
                null, null, null, listing
            );
        }

        // Posted for both success and failure; receivers tell them apart by whether the exception
        // is null.
        EventBusHelper.postEvent(new SaveToEvent(e, mlsId, listing, 1));
    }
}
