/*
 * Builds a mortgage request form from the brand config field list at construction; on submit it
 * collects the values and passes them, with the listing, to a registered listener.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressTextView;

import java.util.ArrayList;
import java.util.Map;

public class MortgageRequestView extends BaseRequestView
{
    public interface OnSubmitButtonClickedListener
    {
        void onSubmitClicked(ProgressTextView view, Map<String, String> fields, HomeAnnotation hm);
    }

    private OnSubmitButtonClickedListener submitListener;

    public MortgageRequestView(Context context)
    {
        super(context);

        setupForm();
    }

    @Override
    void onSubmitClicked(ViewGroup viewGroup, ProgressTextView submitBtn, String actionType, HomeAnnotation hm)
    {
        // A null result ends the submit: the keyboard stays open and no listener is called.
        Map<String, String> fields = collectFormValues(viewGroup);
        if (null != fields)
        {
            ViewUtils2.hideKeyboard(submitBtn);

            if (null != submitListener)
            {
                submitListener.onSubmitClicked(submitBtn, fields, hm);
            }
        }
    }

    /**
     * Optional; without a listener, a valid submit only hides the keyboard.
     */
    public void setOnSubmitButtonClickedListener(OnSubmitButtonClickedListener listener)
    {
        this.submitListener = listener;
    }

    void setupForm()
    {
        BrandConfig brandConfig = BrandConfig.getInstance();

        ArrayList<Bundle> fields = brandConfig.getParcelableList("mraMortgageRequestFormList");
        // This view itself is the form container, and the listing is passed as null.
        addFormFields(MortgageRequestView.this, fields, null);
    }
}
