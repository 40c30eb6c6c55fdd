/*
 * Panel that shows a monthly mortgage cost breakdown as whole-dollar amounts and reveals its two
 * detail rows only when it is wider than 250 dp. Show and hide calls record whether each row is
 * wanted, and onLayout re-applies that wish once a layout gives enough width, so a show request
 * made before the view is measured still takes effect later. Text colors come from brand config
 * when the view is inflated, and a premium flag swaps the principal-and-interest label.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.MortgageCalculator;

import java.text.DecimalFormat;

public class MortgageCalculatorDetailsView extends LinearLayout {
    /**
     * Formats whole dollars with grouping, so 1234567 becomes $1,234,567; the separator follows
     * the default locale's symbols.
     */
    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("$###,###");
    
    private TextView principalAndInterestView;
    private TextView taxesView;
    private TextView homeInsuranceView;
    private TextView hoaView;
    private TextView pmiView;
    
    /**
     * Record whether callers want each row shown, apart from whether it fits at the moment.
     */
    private boolean primaryRowRequested;
    private boolean secondaryRowRequested;
    
    private View primaryRow;
    private View secondaryRow;
    private View tipView;
    
    private float minWidthPx;

    public MortgageCalculatorDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initViews(context);
    }
    
    private void initViews(Context context) {
        View container = LinearLayout.inflate(context, LayoutIds.mortgage_calculator_details_view, this);
        principalAndInterestView = (TextView) container.findViewById(ViewIds.principal_and_interest);
        taxesView = (TextView) container.findViewById(ViewIds.property_taxes);
        homeInsuranceView = (TextView) container.findViewById(ViewIds.home_insurance);
        hoaView = (TextView) container.findViewById(ViewIds.hoa);
        pmiView = (TextView) container.findViewById(ViewIds.pmi);
        
        BrandConfig config = BrandConfig.getInstance();
        int color = config.getInt("mortgageCalcPrimaryColor");
        // A config value of 0 means no override and keeps the layout's color; the same rule
        // applies to each amount below.
        if(color != 0) {
            principalAndInterestView.setTextColor(color);
        }
        
        color = config.getInt("mortgageCalcTaxesColor");
        if(color != 0) {
            taxesView.setTextColor(color);
        }
        
        color = config.getInt("mortgageCalcHomeInsuranceColor");
        if(color != 0) {
            homeInsuranceView.setTextColor(color);
        }
        
        color = config.getInt("mortgageCalcPmiColor");
        if(color != 0) {
            pmiView.setTextColor(color);
        }
        
        color = config.getInt("mortgageCalcHoaColor");
        if(color != 0) {
            hoaView.setTextColor(color);
        }
        
        boolean isPremium = MortgageCalculator.getInstance().isPremium();
        if(isPremium) {
            TextView pai = (TextView) container.findViewById(ViewIds.principal_and_interest_label);
            pai.setText(StringIds.principal_and_interest_premium_label);
        }
        
        primaryRow = container.findViewById(ViewIds.primary_row);
        secondaryRow = container.findViewById(ViewIds.secondary_row);
        tipView = container.findViewById(ViewIds.tip);
        
        float density = getResources().getDisplayMetrics().density;
        // 250 dp converted to pixels, so a density of 2.0 gives 500 px.
        minWidthPx = 250 * density;
    }
    
    private boolean isWideEnough() {
        // Must be strictly wider; before the first layout the width is 0, so this returns false.
        return getWidth() > minWidthPx;
    }
    
    public void hidePrimaryRow() {
        // Clearing the request stops onLayout from showing the row again.
        primaryRowRequested = false;
        primaryRow.setVisibility(GONE);
    }
    
    public void hideSecondaryRow() {
        secondaryRowRequested = false;
        secondaryRow.setVisibility(GONE);
    }
    
    public void fadeOutTip() {
        // Does nothing when the tip is already GONE or INVISIBLE.
        if(tipView.getVisibility() == VISIBLE) {
            
            // Fades from opaque to transparent over 100 ms, and the end callback then sets
            // INVISIBLE; without it the view would return to full opacity once the animation ends.
            // INVISIBLE keeps the tip's space in the layout.
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                
                public void onAnimationStart(Animation arg0) {
                }
                
                public void onAnimationRepeat(Animation arg0) {
                }
                
                public void onAnimationEnd(Animation arg0) {
                    tipView.setVisibility(INVISIBLE);
                }
            });
            
            tipView.startAnimation(animation);
        }
    }
    
    public void showPrimaryRow() {
        primaryRowRequested = true;
        
        // Before the first layout this hides the row, and onLayout shows it once the width is
        // known and wide enough.
        if(isWideEnough()) {
            primaryRow.setVisibility(VISIBLE);
        } else {
            primaryRow.setVisibility(GONE);
        }
    }
    
    public void showSecondaryRow() {
        secondaryRowRequested = true;
        
        if(isWideEnough()) {
            secondaryRow.setVisibility(VISIBLE);
        } else {
            secondaryRow.setVisibility(GONE);
        }
    }
    
    public void showTip() {
        tipView.setVisibility(VISIBLE);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Only turns requested rows on, and only after a layout that changed and is wide enough;
        // it never hides them again if the view later becomes narrower.
        if(changed && isWideEnough()) {
            if(primaryRowRequested) {
                primaryRow.setVisibility(VISIBLE);
            }
            
            if(secondaryRowRequested) {
                secondaryRow.setVisibility(VISIBLE);
            }
        }
    }
    
    /**
     * Each setter formats an int dollar amount with the shared MONEY_FORMAT.
     */
    public void setHoa(int hoa) {
        hoaView.setText(MONEY_FORMAT.format(hoa));
    }
    
    public void setHomeInsurance(int homeInsurance) {
        homeInsuranceView.setText(MONEY_FORMAT.format(homeInsurance));
    }
    
    public void setPmi(int pmi) {
        pmiView.setText(MONEY_FORMAT.format(pmi));
    }
    
    public void setPrincipalAndInterest(int pai) {
        principalAndInterestView.setText(MONEY_FORMAT.format(pai));
    }
    
    public void setPropertyTaxes(int propertyTaxes) {
        taxesView.setText(MONEY_FORMAT.format(propertyTaxes));
    }
}
