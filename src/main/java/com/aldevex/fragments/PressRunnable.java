/*
 * Posted by PressClickListener; it shows that listener's pressButton as pressed and its
 * releaseButton as not pressed.
 */
package com.aldevex.fragments;

class PressRunnable implements Runnable {
    private final PressClickListener owner;

    PressRunnable(PressClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pressButton.setPressed(true);
        owner.releaseButton.setPressed(false);
    }

}
