/*
 * Click listener that reports a currency choice to the calculator callback. 100 ms later, through
 * a Handler on the clicking thread, PressRunnable shows pressButton as pressed and releaseButton
 * as released.
 */
package com.aldevex.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

class PressClickListener implements View.OnClickListener {
    private final MortgageCalculatorFragment.SelectionCallback callback;
    final Button pressButton;
    final Button releaseButton;

    PressClickListener(MortgageCalculatorFragment fragment, MortgageCalculatorFragment.SelectionCallback callback, Button pressButton, Button releaseButton) {
        this.callback = callback;
        this.pressButton = pressButton;
        this.releaseButton = releaseButton;
    }

    @Override
    public void onClick(View v) {
        callback.onCurrencySelected();
        new Handler().postDelayed(new PressRunnable(this), 100);
    }

}
