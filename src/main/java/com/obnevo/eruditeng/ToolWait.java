/*
 * Runs one shared wait overlay: `init` creates the hidden singleton, and `show`, `showNoHourglass`
 * or `showAnimated` make it visible in one of three modes (hourglass, dimming only, or moving
 * spheres). `hide` hides it at once; `hideDelay` lets `step` hide it later. Each frame, `step`
 * counts the message and hide delays down by the frame delta, and `draw` dims the screen, then
 * draws the chosen indicator and any message still fading. While visible, the overlay takes every
 * touch. The sphere animation's position is written by a `ValueAnimator` on the UI thread and read
 * by `draw` on the GL thread.
 */
package com.obnevo.eruditeng;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.dictionary.Tools;

import javax.microedition.khronos.opengles.GL10;

public class ToolWait extends ScreenObject
{
	Context mContext;

	private static int[] hourglass = new int[]{0,256,138,-256};
	private static int[] shadow = new int[]{146,230,3,-3};
	private static int[] sphere = new int[]{0,560,102,-102};
    /**
     * Set only by `init`. `shown`, `show`, `showNoHourglass`, `showAnimated` and `hideDelay` use
     * it without a null check, so `init` must run before any of them.
     */
    public static ToolWait mInstance = null;

	AngleString mTimeMessage;
	AngleString mChatMessage;
	/**
	 * These delays are counted down by `step` in the same units as its delta, and a message is
	 * drawn only while its delay is above zero.
	 */
	float _textDelay;
	float _chatDelay;
	float _hideDelay;
	AngleSurfaceView mGLSurfaceView;
	AngleObject m_parent;
	SphereWait sw = new SphereWait();
	int toolWidth = 138;
	int toolHeight = 256;
	/**
	 * The hourglass wins when both flags are set; with both false, `draw` shows only the dimming.
	 */
	private boolean showHourglass = true;
	private boolean showAnimation = true;

	public static boolean shown()
	{
		return mInstance.isVisible();
	}
	public ToolWait(AngleSurfaceView gl_SurfaceView, Context context, AngleObject parent)
	{
		mContext = context;
		mGLSurfaceView = gl_SurfaceView;
		m_parent = parent;
		setVisible(false);
	}

	@Override
	public void draw(GL10 gl)
	{
		// Cleared on every draw, and set again by `step`, `showText` or the sphere animator while
		// something is still changing.
		doDraw = false;
		if( !isVisible() )
		{
			// The chat message can still fade out after the overlay is hidden.
			if (mChatMessage != null && _chatDelay > 0) mChatMessage.draw(gl);
			return;
		}
		
		G.bindTexture(Game.mUITexture, gl, GL10.GL_NEAREST);
		
		gl.glColor4f(1, 1, 1, 1);
		
		// Drawing the full-screen shadow region twice applies its blend twice, so the cover is
		// stronger than a single pass.
		G.draw(gl, shadow, 0, 0, AngleSurfaceView.roWidth,AngleSurfaceView.roHeight);
		G.draw(gl, shadow, 0, 0, AngleSurfaceView.roWidth,AngleSurfaceView.roHeight);

		// Centres the hourglass box; for example, with roWidth 720 and rScaleX 1, sx = 360 - 69 =
		// 291.
		float sx = AngleSurfaceView.roWidth / 2 - toolWidth * AngleSurfaceView.rScaleX / 2.0F;
		float sy = AngleSurfaceView.roHeight / 2 - toolHeight * AngleSurfaceView.rScaleY / 2.0F;
		// On the level with ID 2, the indicator moves to the bottom edge in portrait or to the
		// right edge in landscape.
		if(Game.mEruditUI.mField.mActualLevel != null && Game.mEruditUI.mField.mActualLevel.ID == 2)
		{
			if(AngleSurfaceView.portrait) {
				sy = AngleSurfaceView.roHeight - toolHeight * AngleSurfaceView.rScaleY * 1.1F ;
			}else{
				sx = AngleSurfaceView.roWidth - toolHeight * AngleSurfaceView.rScaleY ;
			}
		}

		if(showHourglass) {
			// The height is scaled by rScaleX as well, so the hourglass keeps its 138:256 shape.
			G.draw(gl, hourglass, sx, sy,
					toolWidth * AngleSurfaceView.rScaleX,
					toolHeight * AngleSurfaceView.rScaleX
			);
		}else if(showAnimation) {
			// In portrait, a horizontal strip half the screen wide and 40·rScaleY thick sits
			// centred near the bottom. In landscape, a vertical strip half the screen high sits
			// against the right edge.
			if (AngleSurfaceView.portrait) {
				float swidth = AngleSurfaceView.roWidth / 2.0F;
				float sheight = AngleSurfaceView.roWidth * 0.16f + 90 * AngleSurfaceView.rScaleY;
				float sxx = AngleSurfaceView.roWidth / 2 - swidth / 2.0F;
				float syy = AngleSurfaceView.roHeight - sheight;
				sw.setBounds(sxx, syy, swidth, 40 * AngleSurfaceView.rScaleY);
			}else{
				float sheight = AngleSurfaceView.roHeight / 2.0F;
				float swidth = AngleSurfaceView.roWidth * 0.16f + 90 * AngleSurfaceView.rScaleX;
				sy = AngleSurfaceView.roHeight / 2 - sheight / 2.0F;
				sx = AngleSurfaceView.roWidth - swidth;
				sw.setBounds(sx, sy, 40 * AngleSurfaceView.rScaleY, sheight);
			}
			sw.draw(gl);
		}

		if (mTimeMessage != null && _textDelay > 0) mTimeMessage.draw(gl);
		if (mChatMessage != null && _chatDelay > 0) mChatMessage.draw(gl);

		super.draw(gl);
	}
	
	@Override
	public void step( float delta ) 
	{
		if( _textDelay > 0 )
		{
			_textDelay -= delta;
			// In the last unit of the delay, alpha equals the time left, so 0.5 left draws the
			// text half transparent.
			if( _textDelay <= 1 ) mTimeMessage.mAlpha = _textDelay;
			doDraw = true;
		}
		if( _chatDelay > 0 )
		{
			_chatDelay -= delta;
			if( _chatDelay <= 1 ) mChatMessage.mAlpha = _chatDelay;
			doDraw = true;
		}
		if (_hideDelay > 0)
		{
			_hideDelay -= delta;
			// `hideDelay` sets this to 3. Calling `show` in the meantime doesn't cancel it, so the
			// overlay still hides when it runs out.
			if (_hideDelay <= 0)
			{
				setVisible(false);
			}
		}
	}

	/**
	 * Both helpers use toasts rather than the GL strings: `text` gives a blue background with
	 * white text, and `chat` uses the caller's background with yellow text.
	 */
	public static void text( String text )
	{
		Game.toastShortColor(text, R.drawable.toast_blue_round, R.color.white);
	}	

	public static void chat( String text, int resID )
	{
		Game.toastShortColor(text, resID, R.color.yellow_50);
	}

    private void showText(String message)
    {
        // The string object is made once and then reused, and each call restarts its 3-unit
        // display.
        if( mTimeMessage == null )
        {
			mTimeMessage = new AngleString(Game.mainFont, message, AngleSurfaceView.roWidth/2, 30, 1);
			mTimeMessage.setScale(1.2f*AngleSurfaceView.rScaleInch);
        }
        else
        {
        	mTimeMessage.set(message);
        }
		mTimeMessage.color(0.8f,0.8f,1.0f,1);
        _textDelay = 3;
		doDraw = true;
    }

    private void showChatMessage(String message)
    {
        if( mChatMessage == null )
        {
            mChatMessage = new AngleString(Game.mainFont, message, (int)(AngleSurfaceView.roWidth*0.05f), 25, 0);
			mChatMessage.setScale(1.5f*AngleSurfaceView.rScaleInch);
			mChatMessage.mDisplayWidth = (int)(AngleSurfaceView.roWidth*0.8f);
        }
        else
        {
        	mChatMessage.set(message);
        }
		mChatMessage.color(0.95f,1.0f,0.99f,1);
        _chatDelay = 4;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true while visible, so touches don't reach what lies underneath; when hidden, it
		// lets them pass.
		return isVisible();
	}

	public static void init(AngleSurfaceView gl_SurfaceView, Context context, AngleObject parent)
	{
		mInstance = new ToolWait(gl_SurfaceView, context, parent);
	}

	/**
	 * Only acts when hidden, so an overlay that is already visible keeps its current mode. The
	 * other two show methods switch modes even while visible.
	 */
	public static void show() {
		if( !mInstance.isVisible() )
        {
        	mInstance.showHourglass = true;
			mInstance.showAnimation = false;
        	mInstance.setVisible(true);
        }
    }

	public static void showNoHourglass() {
		mInstance.showHourglass = false;
		mInstance.showAnimation = false;
		mInstance.setVisible(true);
	}

	public static void showAnimated() {
		mInstance.showHourglass = false;
		mInstance.showAnimation = true;
		mInstance.setVisible(true);
		// Starts the animator that moves the spheres; `hide` stops it.
		mInstance.sw.start();
	}

    public static void hide()
    {
        // The only static entry point that tolerates `init` not having run yet.
        if(mInstance != null) {
			mInstance.setVisible(false);
			mInstance.sw.stop();
		}
    }

    public static void hideDelay()
    {
		mInstance._hideDelay = 3;
	}

	@Override
	public void added() {}

	/**
	 * Draws a lead sphere sweeping back and forth along a strip, past five fixed spheres that bump
	 * sideways as it passes near them.
	 */
	class SphereWait
    {
		int spheres_count = 5;
		private ValueAnimator va;
		float position = 0;
		int sph_count = 5;
		float[] colors = new float[4];

		public SphereWait() {
		}

		/**
		 * The animator is created and controlled on the UI thread through `runOnUiThread`, since
		 * `ValueAnimator` needs a thread with a Looper.
		 */
		public void start(){
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animate();
				}
			});
		}

		public void stop(){
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(va != null)
						va.end();
				}
			});
		}

		public void animate() {
			// Ends any earlier animator, so only one drives position.
			if(va != null)
				va.end();
			// Runs 0 to 100 over 1500 ms, reversing without end, so position swings between 0 and
			// 1 and back.
			va = ValueAnimator.ofFloat(0, 100);
			va.setDuration(1500).setInterpolator(new AccelerateDecelerateInterpolator());
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					position = (Float)valueAnimator.getAnimatedValue() / 100.0f;
					doDraw = true;
				}
			});
			va.setRepeatCount(ValueAnimator.INFINITE);
			va.setRepeatMode(ValueAnimator.REVERSE);
			va.start();
		}

		float x, y, w, h;

		void setBounds(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		void draw(GL10 gl){
			colors = Tools.evaluate(position, 0x45DEFF, 0xDB6EFF, colors);
			// Indices 1 to 3 of the array filled by `Tools.evaluate` are used as red, green and
			// blue.
			gl.glColor4f(colors[1], colors[2], colors[3], 1);
			if (AngleSurfaceView.portrait) {
				float xx = position * w;
				// The fixed spheres are space apart: with w = 300, space = 50, and they sit at 50,
				// 100, 150, 200 and 250.
				float space = w / (sph_count + 1);
				G.draw(gl, sphere, x + xx, y, h, h);

				for (int i = 0; i < sph_count; ++i) {
					float xx2 = space * (i + 1);
					float p = position * w - xx2;
					colors = Tools.evaluate(xx2 / w, 0x45DEFF, 0xDB6EFF, colors);
					gl.glColor4f(colors[1], colors[2], colors[3], 1);
					float offset = y;
					// Within one space of the lead, a sphere is pushed out by (1 -
					// |p|/space)·h·1.5: with the lead right on it, 1.5h; half a space away, 0.75h.
					if (Math.abs(position * w - xx2) < space) {
						offset += (1 - Math.abs(p / space)) * h * 1.5f;
					}

					G.draw(gl, sphere, x + xx2, offset, h, h);
				}
			} else{
				// The landscape case is the same along the vertical axis, with w as the sphere
				// size and the push going along x.
				float xx = position * h;
				float space = h / (sph_count + 1);
				G.draw(gl, sphere, x, y + xx, w, w);

				for (int i = 0; i < sph_count; ++i) {
					float yy2 = space * (i + 1);
					float p = position * h - yy2;
					colors = Tools.evaluate(yy2 / h, 0x45DEFF, 0xDB6EFF, colors);
					gl.glColor4f(colors[1], colors[2], colors[3], 1);
					float offset = x;
					if (Math.abs(position * h - yy2) < space) {
						offset += (1 - Math.abs(p / space)) * w * 1.5f;
					}

					G.draw(gl, sphere, offset, y + yy2, w, w);
				}
			}
		}
	}
}
