/*
 * Shows a listing's estimated monthly mortgage payment and, when positive, its taxes, with buttons
 * that post WidgetActionEvents to open the calculator, show the disclaimer, or open a pre-approval
 * form. The constructor reads the logo and the pre-approval flag from the widget JSON. parseData
 * computes price and taxes from the HomeAnnotation through the MortgageCalculator singleton.
 * createView then binds all four fields into the inflated layout, and the same fields round-trip
 * through a Parcel in a fixed order.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageCalculator;
import com.aldevex.widgets.WebImage;

import java.util.HashMap;
import java.util.Locale;

public class MortgageCalcWidget extends ListingDetailsWidget {
    String poweredByLogo;
    boolean preapproved;
    /**
     * Monthly payment computed in parseData and shown through dollarFormat.
     */
    double price;
    /**
     * Rounded value from the annotation; zero or less hides the tax line.
     */
    int taxes;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MortgageCalc;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(LayoutIds.widgetMortgageCalc, null, false);

        // Besides posting the action event, each tap sends two analytics records: a
        // category/action/label event and a named event whose source property is listing.
        view.findViewById(ViewIds.openCalculatorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusHelper.postEvent(new WidgetActionEvent(WidgetType.MortgageCalc));
                HsAnalytics.trackEvent("mortgage calculator", "open mortgage calculator", "from ldp");
                HashMap<String, String> props = new HashMap<>();
                props.put("source", "listing");
                HsAnalytics.track(AnalyticsEvent.withProperties("Connect Mortgage Calculator Opened", props));
            }
        });

        TextView titleTextView = (TextView) view.findViewById(ViewIds.widgetTitle);
        bindTitle(titleTextView);


        TextView priceTextView = (TextView) view.findViewById(ViewIds.mortgagePaymentText);
        if (priceTextView != null) {
            priceTextView.setText(MortgageCalculator.dollarFormat.format(price));
        }

        TextView taxTextView = (TextView) view.findViewById(ViewIds.taxesText);
        if (taxTextView != null) {
            // The tax line appears only for a positive amount when the calculator is not in
            // premium mode; otherwise it is GONE and takes no space.
            if (taxes > 0 && !MortgageCalculator.getInstance().isPremium()) {
                String pattern = BaseApplication.getAppResources().getString(StringIds.taxesFormat);
                // The localized pattern is filled with the already dollar-formatted taxes string,
                // not the raw number.
                taxTextView.setText(String.format(Locale.getDefault(), pattern, MortgageCalculator.dollarFormat.format(taxes)));
            } else {
                taxTextView.setVisibility(View.GONE);
            }
        }

        view.findViewById(ViewIds.disclaimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String MRA_MORTGAGE_CALC_DISCLAIMER = "mraMortgageCalcDisclaimer";
                // The disclaimer text is looked up from brand config on every tap, not when the
                // view is created, and is sent as an Action.
                String disclaimer = BrandConfig.getInstance().getString(MRA_MORTGAGE_CALC_DISCLAIMER);
                EventBusHelper.postEvent(new WidgetActionEvent(new Action(disclaimer)));
            }
        });

        View preapprovedButton = view.findViewById(ViewIds.preapprovedButton);
        // The button keeps its layout default unless the JSON enabled pre-approval and brand
        // config has a non-empty request URL; only then is it made visible and given a click
        // handler.
        if (preapprovedButton!=null && preapproved){
            final String MRA_MORTGAGE_REQUEST_URL = "mraMortgageRequestUrl";
            if (!TextUtils.isEmpty(BrandConfig.getInstance().getString(MRA_MORTGAGE_REQUEST_URL))) {
                preapprovedButton.setVisibility(View.VISIBLE);
                preapprovedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBusHelper.postEvent(new WidgetActionEvent(new Action("mortgage-request-form")));
                    }
                });
            }
        }

        WebImage poweredByImageView = (WebImage) view.findViewById(ViewIds.poweredByImage);
        // The powered-by label and image are revealed only when a non-empty logo URL was supplied.
        if (poweredByImageView != null && !TextUtils.isEmpty(poweredByLogo)) {
            View poweredByLabel = view.findViewById(ViewIds.poweredByLabel);
            poweredByLabel.setVisibility(View.VISIBLE);
            poweredByImageView.downloadImage(poweredByLogo);
        }

        return view;
    }

    @Override
    public void parseData(JsonObject obj, HomeAnnotation annotation) {
        MortgageCalculator calculator = MortgageCalculator.getInstance();
        // The monthly payment is computed from the annotation rather than read from obj.
        price = calculator.getMonthlyPaymentFor(annotation);
        taxes = MortgageCalculator.roundedAnnotationValue(annotation);
    }

    @Override
    public boolean hasContent() {
        // Always true, so this widget never reports itself empty, whatever price and taxes came
        // out as.
        return true;
    }

    public MortgageCalcWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
        // A missing key falls back to an empty logo, which createView treats as no logo, and to
        // false for pre-approval.
        poweredByLogo = obj.has("powered_by_logo") ? obj.get("powered_by_logo").getAsString() : "";
        preapproved = obj.has("preapproved_enabled") && obj.get("preapproved_enabled").getAsBoolean();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written after the superclass state in this order. The Parcel constructor must
        // read them back in exactly the same order and types, or every later value is misread.
        super.writeToParcel(dest, flags);
        dest.writeDouble(price);
        dest.writeInt(taxes);
        dest.writeString(poweredByLogo);
        // The flag travels as a byte, 1 for true, and is read back as true when nonzero.
        dest.writeByte((byte) (preapproved ? 1 : 0));
    }

    protected MortgageCalcWidget(Parcel in) {
        super(in);
        price = in.readDouble();
        taxes = in.readInt();
        poweredByLogo = in.readString();
        preapproved = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MortgageCalcWidget> CREATOR = new Parcelable.Creator<MortgageCalcWidget>() {
        @Override
        public MortgageCalcWidget createFromParcel(Parcel in) {
            return new MortgageCalcWidget(in);
        }

        @Override
        public MortgageCalcWidget[] newArray(int size) {
            return new MortgageCalcWidget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
