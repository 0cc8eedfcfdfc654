// Plain stand-in for the engine (com.angle), written from the project's callers: the activity base.
// It starts the AngleSurfaceView's frame loop in onResume and stops it in onPause, and hands every key
// to the installed UI first (synchronously), passing it on to Activity only when the UI does not consume it.
package com.angle;

import android.app.Activity;
import android.view.KeyEvent;

public class AngleActivity extends Activity {
	/** Set by the AngleSurfaceView constructor. */
	AngleSurfaceView mAngleView;

	@Override
	protected void onResume() {
		super.onResume();
		if (mAngleView != null)
			mAngleView.onResume();
	}

	@Override
	protected void onPause() {
		if (mAngleView != null)
			mAngleView.onPause();
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		AngleUI ui = mAngleView != null ? mAngleView.mUI : null;
		if (ui != null && ui.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}
}
