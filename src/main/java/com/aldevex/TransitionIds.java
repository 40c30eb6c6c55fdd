/*
 * Re-exports the app's transition resource ids as static int constants read from the generated
 * R.transition class.
 */
package com.aldevex;

/**
 * Constants referencing transitions.
 */
public final class TransitionIds {

    public final static int agentProfileTransition = R.transition.agentProfileTransition;
    public final static int sharedElementTransition = R.transition.sharedElementTransition;
    public final static int sharedImage = R.transition.sharedImage;
}
