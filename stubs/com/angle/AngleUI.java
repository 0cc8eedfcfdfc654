// Plain stand-in for the engine (com.angle), written from the project's callers: the root of the
// scene tree. AngleSurfaceView.setUI installs it; touches and keys reach it through the two methods below.
package com.angle;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class AngleUI extends AngleObject {
	protected AngleActivity mActivity;

	public AngleUI(AngleActivity activity) {
		mActivity = activity;
	}

	/** Raw view coordinates; true when consumed. */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/** True when consumed; otherwise the activity passes the key on to Activity.dispatchKeyEvent. */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}
}
