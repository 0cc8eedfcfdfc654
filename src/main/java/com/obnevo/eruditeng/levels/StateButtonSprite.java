/*
 * Toggle button: each press flips the state, playing the frames forward when turning on and
 * backward when turning off, then notifies the listener.
 */
package com.obnevo.eruditeng.levels;

import android.view.MotionEvent;

public class StateButtonSprite extends ButtonSprite {
	public boolean state = false;
	public StateButtonSprite(BaseLevel owner, int ID, IPressSprite listener, int[] imageCrop, int rows, int cols) {
		super(owner, ID, listener,imageCrop, rows, cols);
	}

	@Override
    public boolean onTouchEvent(final int action, final float rx, final float ry, final float rdx, final float rdy, int pid) {
		// Touches are ignored while the level's AI flag is set; only a press, not a release,
		// toggles.
		if (EruditLevel.AIs) return false;
    	if (Disabled) return false;
		if (action == MotionEvent.ACTION_DOWN) {
			if (!state) {
				animate(0,frame_crops.length -1,0.1f);
				state = true;
				if (pressButtonListener != null)
					pressButtonListener.itemPressed(id, this);	
				return true;
			} else {
				animate(frame_crops.length -1,0,0.1f);
				state = false;
				if (pressButtonListener != null)
					pressButtonListener.itemPressed(id, this);	
				return true;
			}
			 
		}
		return false;
    }
	/**
	 * Sets the state without notifying the listener and always returns true.
	 */
	public boolean ChangeState(boolean value)
	{
		if (value)
		{
			animate(0,frame_crops.length -1,0.1f);
			state = true;
		}
		else
		{
			animate(frame_crops.length -1,0,0.1f);
			state = false;
		}
		return true;
	}
}
