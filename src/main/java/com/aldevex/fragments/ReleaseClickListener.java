/*
 * Click listener that reports a percentage choice to the calculator callback. 100 ms later,
 * through a Handler on the clicking thread, ReleaseRunnable shows releaseButton as pressed and
 * pressButton as released.
 */
package com.aldevex.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

class ReleaseClickListener implements View.OnClickListener {
    private final MortgageCalculatorFragment.SelectionCallback callback;
    final Button pressButton;
    final Button releaseButton;

    ReleaseClickListener(MortgageCalculatorFragment fragment, MortgageCalculatorFragment.SelectionCallback callback, Button pressButton, Button releaseButton) {
        this.callback = callback;
        this.pressButton = pressButton;
        this.releaseButton = releaseButton;
    }

    @Override
    public void onClick(View v) {
        callback.onPercentageSelected();
        new Handler().postDelayed(new ReleaseRunnable(this), 100);
    }

}
