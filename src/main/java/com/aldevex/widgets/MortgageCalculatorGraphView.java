package com.aldevex.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;

/**
 * This nested view is used to present the graphic breakdown between whole-home value, the principal,
 * property taxes, home owner insurance, PMI, HOA, etc.
 */
public class MortgageCalculatorGraphView extends FrameLayout
{

    /**
     * Portions are percentages of the total cost. Taxes, HOA, PMI and home insurance are stacked
     * in that order, and each segment is rotated by the running sum up to and including itself.
     */
    private PieSegmentView primarySegment;
    private PieSegmentView taxesSegment;
    private PieSegmentView homeInsuranceSegment;
    private PieSegmentView pmiSegment;
    private PieSegmentView hoaSegment;

    private float graphWidth;

    public MortgageCalculatorGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Animates the pie chart
     * @param view view
     */
    private void animateRotation(View view)
    {
        RotateAnimation animation;
        // graphWidth is 0 until the first layout. After that, the X pivot is fixed at half the
        // measured width, while the Y pivot stays at the view's center.
        if (graphWidth == 0)
        {
            // need to set the pivot point to the middle of the view, otherwise the animation will rotate about the origin
            animation = new RotateAnimation(0, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        else
        {
            // need to set the pivot point to the middle of the view, otherwise the animation will rotate about the origin
            animation = new RotateAnimation(0, 180f, RotateAnimation.ABSOLUTE, (float)graphWidth/2f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        }

        // Waits 300 ms, then turns 180 degrees over 300 ms. fillAfter keeps the final rotation.
        animation.setStartOffset(300);
        animation.setDuration(300);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Calculates the starting tick mark from zero for the start of a new pie segment
     *
     * @param pies the collapsed sums of all previous pie segment data values sent to the method
     * @return start angle
     */
    private float calculateStartAngle(double... pies)
    {
        // accumulate the sum of all data points sent through
        float sum = 0f;
        // Portions are percentages, so a sum of 100 maps to a full turn. Example: 10 and 5 give 15
        // / 100 * 360 + 180 = 234. The result is not wrapped and can reach 540.
        for (double value : pies)
        {
            sum += value;
        }
        // convert to an angle, offset by 180 degrees so the graphic starts at the half-way mark
        return (sum / 100f) * (360f) + (180f);
    }

    /**
     * Inflates the graph layout and sets up the pie segments
     *
     */
    private void initViews(Context context)
    {
        // Because a parent is given, the layout is attached to this view and root is this view.
        // graphWidth below is therefore this view's width.
        final View root = FrameLayout.inflate(context, LayoutIds2.graphLayout, this);
        // Set up the view
        primarySegment = (PieSegmentView)root.findViewById(ViewIds.primarySegmentId);
        taxesSegment = (PieSegmentView)root.findViewById(ViewIds.taxesSegmentId);
        homeInsuranceSegment = (PieSegmentView)root.findViewById(ViewIds.homeInsuranceSegmentId);
        pmiSegment = (PieSegmentView)root.findViewById(ViewIds.pmiSegmentId);
        hoaSegment = (PieSegmentView)root.findViewById(ViewIds.hoaSegmentId);

        // Colors
        BrandConfig brandConfig = BrandConfig.getInstance();
        // A value of 0 is treated as not configured and keeps the segment's own color, so a fully
        // transparent color cannot be set this way.
        int color = brandConfig.getInt("mortgageCalcPrimaryColor");
        if(color != 0)
        {
            primarySegment.setSegmentColor(color);
        }

        color = brandConfig.getInt("mortgageCalcTaxesColor");
        if(color != 0)
        {
            taxesSegment.setSegmentColor(color);
        }

        color = brandConfig.getInt("mortgageCalcHomeInsuranceColor");
        if(color != 0)
        {
            homeInsuranceSegment.setSegmentColor(color);
        }

        color = brandConfig.getInt("mortgageCalcPmiColor");
        if(color != 0)
        {
            pmiSegment.setSegmentColor(color);
        }

        color = brandConfig.getInt("mortgageCalcHoaColor");
        if(color != 0)
        {
            hoaSegment.setSegmentColor(color);
        }

        // Runs on every layout pass until one reports a nonzero width, then removes itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                graphWidth = root.getWidth();

                if (graphWidth > 0)
                {
                    // Adjust the width of this control if necessary
                    float graphMinWidth = getResources().getDimension(DimenRes.graphMinWidth);

                    // When narrower than the minimum, the view is widened and each segment is
                    // scaled by the original ratio, e.g. 200 / 300 ≈ 0.67. The cast requires the
                    // parent to be a LinearLayout.
                    if(graphWidth < graphMinWidth)
                    {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                        params.width = (int)graphMinWidth;
                        setLayoutParams(params);

                        float graphScale = graphWidth / graphMinWidth;

                        primarySegment.animateScale(graphScale);
                        taxesSegment.animateScale(graphScale);
                        homeInsuranceSegment.animateScale(graphScale);
                        pmiSegment.animateScale(graphScale);
                        hoaSegment.animateScale(graphScale);
                    }

                    // removeOnGlobalLayoutListener exists only from API 16; older releases use the
                    // earlier name.
                    if (Build.VERSION.SDK_INT >= 16)
                    {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    /**
     * Clear the segments
     */
    public void clearSegments()
    {
        // Only the primary segment is touched.
        primarySegment.complete();
    }

    /**
     * Sets the segment portions relative to the total cost, optionally animating the graph.
     */
    public void setPortions(double totalCost, double propertyTaxes, double homeInsurance, double pmi, int hoa, boolean animate)
    {
        // Clear the current progress
        clearSegments();

        // Order matters because each setter reads the portions of the segments set before it. A
        // totalCost of 0 gives infinite or NaN portions.
        setPropertyTaxesPortion((propertyTaxes / totalCost) * 100);
        // hoa is cast so that this is not integer division.
        setHoaPortion(((double)hoa / totalCost) * 100);
        setPmiPortion((pmi / totalCost) * 100);
        setHomeInsurancePortion((homeInsurance / totalCost) * 100);

        if(animate)
        {
	        // Animate the rotation of the graph
	        View subView = getChildAt(0);
	        animateRotation(subView);
        }
    }

    /**
     * Set the HOA portion as a percentage of the total cost
     *
     * @param percentage of the total cost
     */
    public void setHoaPortion(double percentage)
    {
        // Set the value
        hoaSegment.setPiePortion(percentage);
        // Rotate the segment to its start angle
        float startAngle = calculateStartAngle(taxesSegment.getPiePortion(), hoaSegment.getPiePortion());
        hoaSegment.setRotationDegrees(startAngle);
    }

    /**
     * Set the home insurance protion
     *
     * @param percentage of the total cost
     */
    public void setHomeInsurancePortion(double percentage)
    {
        // Set the value
        homeInsuranceSegment.setPiePortion(percentage);
        // Rotate the segment to its start angle
        float startAngle = calculateStartAngle(taxesSegment.getPiePortion(), hoaSegment.getPiePortion(), pmiSegment.getPiePortion(), homeInsuranceSegment.getPiePortion());
        homeInsuranceSegment.setRotationDegrees(startAngle);
    }

    /**
     * Set the PMI portion as a percentage of the total cost
     */
    public void setPmiPortion(double percentage)
    {
        // Set the value
        pmiSegment.setPiePortion(percentage);
        // Rotate the segment to its start angle
        float startAngle = calculateStartAngle(taxesSegment.getPiePortion(), hoaSegment.getPiePortion(), pmiSegment.getPiePortion());
        pmiSegment.setRotationDegrees(startAngle);
    }

    /**
     * Sets the property taxes portion as a percentage of the total cost
     *
     * @param percentage of the total cost
     */
    public void setPropertyTaxesPortion(double percentage)
    {
        // Set the value
        taxesSegment.setPiePortion(percentage);
        // Rotate the segment to its start angle
        float startAngle = calculateStartAngle(taxesSegment.getPiePortion());
        taxesSegment.setRotationDegrees(startAngle);
    }
}
