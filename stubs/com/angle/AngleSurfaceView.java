// Plain stand-in for the engine (com.angle), written from the project's callers: the surface view.
// It is a plain View (the activity's content view) and the renderer is the stand-in part: the GL10
// handed to the UI (also GL11 and GL11Ext) is a java.lang.reflect.Proxy that draws nothing, answers
// default values and hands out texture names from glGenTextures.
// The frame loop runs on the MAIN looper: a Handler re-posts one frame every FRAME_MS while the activity
// is resumed (AngleActivity.onResume/onPause call onResume()/onPause()), so under Robolectric it advances
// with the looper (idleFor). A frame is ui.step(seconds since the last frame) then ui.draw(gl); frames
// run once a UI is installed (setUI) and the view has a size. When the size is known (onSizeChanged) the
// statics are set and ui.surfaceChanged() is called; setUI on a view that already has a size calls it too.
package com.angle;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleSurfaceView extends View {
	/** Surface size in pixels. */
	public static int roWidth, roHeight;
	/** Scale against the reference layout, 720x1280 in portrait (1280x720 in landscape). */
	public static float rScaleX = 1, rScaleY = 1;
	/** Text scale from the screen density, 1 on the reference (density 2) screen. */
	public static float rScaleInch = 1;
	/** Taller than wide. */
	public static boolean portrait = true;

	static final long FRAME_MS = 16;

	AngleUI mUI;
	private final AngleTextureEngine mTextureEngine;
	private final GL10 mGL = newGL();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning, mSized;
	private long mLastFrame;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!mRunning)
				return;
			long now = SystemClock.uptimeMillis();
			AngleUI ui = mUI;
			if (ui != null && mSized) {
				ui.step((now - mLastFrame) / 1000f);
				ui.draw(mGL);
			}
			mLastFrame = now;
			if (mRunning)
				mHandler.postDelayed(this, FRAME_MS);
		}
	};

	public AngleSurfaceView(AngleActivity activity) {
		super(activity);
		mTextureEngine = new AngleTextureEngine(activity.getResources());
		activity.mAngleView = this;
	}

	public AngleTextureEngine getTextureEngine() {
		return mTextureEngine;
	}

	/** Installs the root UI that the frame loop steps and draws and that gets touches and keys. */
	public void setUI(AngleUI ui) {
		mUI = ui;
		if (ui != null && mSized)
			ui.surfaceChanged();
	}

	/** Starts the frame loop (AngleActivity.onResume calls it). */
	public void onResume() {
		if (mRunning)
			return;
		mRunning = true;
		mLastFrame = SystemClock.uptimeMillis();
		mHandler.postDelayed(mFrame, FRAME_MS);
	}

	/** Stops the frame loop (AngleActivity.onPause calls it). */
	public void onPause() {
		mRunning = false;
		mHandler.removeCallbacks(mFrame);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		roWidth = w;
		roHeight = h;
		portrait = h > w;
		rScaleX = w / (portrait ? 720f : 1280f);
		rScaleY = h / (portrait ? 1280f : 720f);
		rScaleInch = getResources().getDisplayMetrics().density / 2f;
		mSized = w > 0 && h > 0;
		AngleUI ui = mUI;
		if (ui != null && mSized)
			ui.surfaceChanged();
	}

	/** Every touch goes to the UI; the view keeps the gesture whatever the UI answers. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		AngleUI ui = mUI;
		if (ui != null)
			ui.onTouchEvent(event);
		return true;
	}

	/** The renderer stand-in: draws nothing; glGenTextures gives names 1, 2, 3... */
	private static GL10 newGL() {
		InvocationHandler handler = new InvocationHandler() {
			private int mLastTextureName;

			@Override
			public synchronized Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (method.getDeclaringClass() == Object.class) {
					if (name.equals("equals"))
						return proxy == args[0];
					if (name.equals("hashCode"))
						return System.identityHashCode(proxy);
					return "AngleSurfaceView GL stand-in";
				}
				if (name.equals("glGenTextures") && args.length == 3 && args[1] instanceof int[]) {
					int[] names = (int[]) args[1];
					int offset = (Integer) args[2];
					for (int i = 0; i < (Integer) args[0]; i++)
						names[offset + i] = ++mLastTextureName;
					return null;
				}
				Class<?> type = method.getReturnType();
				if (type.isPrimitive() && type != void.class)
					return Array.get(Array.newInstance(type, 1), 0);
				return null;
			}
		};
		return (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL11.class, GL11Ext.class }, handler);
	}
}
