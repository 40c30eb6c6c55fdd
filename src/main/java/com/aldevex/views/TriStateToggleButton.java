package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.aldevex.AttrDefaults;

/**
 * ToggleButton with a third drawable state. stateIndex 0 is off, 1 is on and 2 is mixed. Any other
 * value adds no custom state.
 */
public class TriStateToggleButton extends ToggleButton {
	// Private variables
	private static final int[] STATE_OFF_STATES = {AttrDefaults.stateOff};
	private static final int[] STATE_ON_STATES = {AttrDefaults.stateOn};
	private static final int[] STATE_MIXED_STATES = {AttrDefaults.stateMixed};
	private int stateIndex;
	
	// Constructor that will run when this view is created in xml
	public TriStateToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Increasing the extra space
		extraSpace = extraSpace + 1;
		// Creating a new int array
		final int[] drawableState = super.onCreateDrawableState(extraSpace);

		// Switching between states
		switch (stateIndex) {
			case 0:
				// Off state
				mergeDrawableStates(drawableState, STATE_OFF_STATES);
				break;
			case 1:
				// On state
				mergeDrawableStates(drawableState, STATE_ON_STATES);
				break;
			case 2:
				// Mixed state
				mergeDrawableStates(drawableState, STATE_MIXED_STATES);
				break;

		}
		return drawableState;
	}

	// Method to change the state and refresh the button
	public void setStateIndex(int stateIndex) {
		this.stateIndex = stateIndex;
		refreshDrawableState();
	}
}
