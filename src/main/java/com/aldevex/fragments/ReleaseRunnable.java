/*
 * Posted by ReleaseClickListener; it shows that listener's releaseButton as pressed and its
 * pressButton as not pressed.
 */
package com.aldevex.fragments;

class ReleaseRunnable implements Runnable {
    private final ReleaseClickListener owner;

    ReleaseRunnable(ReleaseClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pressButton.setPressed(false);
        owner.releaseButton.setPressed(true);
    }

}
