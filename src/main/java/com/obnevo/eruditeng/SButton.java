/*
 * A tappable screen element that draws either a crop from the currently bound texture or an
 * AngleString label, grows to 1.1 while pressed and settles back to 1, and reports a completed tap
 * to its IPressButton listener with its id. step advances fade-in, fade-out, timed removal,
 * blinking and the press-scale animation on each call and sets doDraw; draw reads scale,
 * alphaBlink and alphaMod to size and tint the output. A positive notify counter switches the
 * label to a small digit badge at the top-right corner. init derives the size from the crop or
 * text, and step calls it again while width is still zero.
 */
package com.obnevo.eruditeng;

import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.eruditeng.levels.SplashLevel;

import javax.microedition.khronos.opengles.GL10;

public class SButton extends ScreenObject {
	
	/**
	 * Crop rectangles passed to G.draw; init takes the absolute third and fourth entries as the
	 * unscaled width and height, so BROWSE gives 358 by 53.
	 */
	public static int EXIT[] = new int[] { 100, 350, 100, -100 };
	public static int BROWSE[] = new int[] { 0, 109, 358, -53 };
	public static int ABOUT[] = new int[] { 0, 164, 482, -53 };
	public static int SETTINGS[] = new int[] { 0, 350, 100, -100 };
	
	/**
	 * Badge background drawn behind the notify-counter digits.
	 */
	int words_count_label[] = new int[]{ 260, 1024, 128, -128 };
	int texCoords[] = new int[]{ 1, 1, 1, -1 };
	
	int[] btn;
	
	/**
	 * Multiplies the size in getWidth and getHeight and the label scale in draw.
	 */
	public float mBaseScale = 1;
	/**
	 * Press scale, clamped by step to 1..1.1; unless added resets it, the first two steps take it
	 * from 0.8 to about 1.0 and then to 1.1, where scaleStep drops to 0.
	 */
	public float scale = 0.8f;
	float scaleStep = 0.2f;
	AngleString aText;
	int id;
	public boolean drawLight;
	public boolean noTextScale;
	
	/**
	 * Any value above zero makes draw show the badge instead of the centred label.
	 */
	int notifyCounter;
	
	/**
	 * Alpha change applied on each step call, independent of dt: positive fades in, negative fades
	 * out and removes at zero; disappearTime 20 gives 0.05 per step, 20 steps.
	 */
	float mSlowRemoveSpeed = 0;
	/**
	 * Countdown reduced by dt in step; the button is removed when it reaches zero.
	 */
	float mSlowRemoveTime = 0;
	
	/**
	 * Current alpha from fades and blinking; only the exact value 1 switches drawLight buttons to
	 * additive blending.
	 */
	float alphaBlink = 1;
	float alphaBlinkStep = 0.02f;
	/**
	 * 0.3 while disabled, 1 otherwise; multiplied into every alpha in draw.
	 */
	float alphaMod = 1;
	
	/**
	 * Time of the last release inside the button; a release within 100 ms of it does not reach the
	 * listener.
	 */
	private long mPressDelay;
	private boolean mBlinking;
	/**
	 * Added above 1 when blinking peaks, so alpha stays above 1 for pause/0.02 steps before
	 * fading; pause 1 gives 50 steps.
	 */
	private float mBlinkPause;
	public int vAlign = 1; // ALIGN_CENTER
	
	/**
	 * Extra label factor that draw lowers once the text is taller than the button.
	 */
	float mTextScale  = 1; 
	
	IPressButton pressListener;
	AngleTexture mTexture = null;
	/**
	 * Text button; a nonzero disappearTime starts it invisible and fades it in by 1/disappearTime
	 * per step, and the guard keeps a division by zero out.
	 */
	public SButton(int type, int id, String text, IPressButton press, boolean drawLight, int disappearTime, float textScale, AngleFont font, boolean noTextScale)
	{
		super();
		pressListener = press;
		this.drawLight = drawLight;
		this.id = id;
		this.noTextScale = noTextScale;
		mTextScale = textScale;
		if(text != null)
		{
			aText = new AngleString(font, text, 0, 0, 1);
		}
		if(disappearTime != 0)
		{
			alphaBlink = 0;
			mSlowRemoveSpeed = 1.0f/disappearTime;
		}
		init();
	}
	
	/**
	 * Crop button, always drawn with the additive highlight at full alpha.
	 */
	public SButton(int[] crop, int id, IPressButton press)
	{
		super();
		pressListener = press;
		drawLight = true;
		this.id = id;
		this.btn = crop;
		init();
	}

	public void setPressListener(IPressButton onPress) 
	{
		pressListener = onPress;
	}

	@Override
	public void draw(GL10 gl)
	{
		if(!isVisible())
		{
			super.draw(gl);
			return;
		}
		if(mTexture != null)
			G.bindTexture(mTexture, gl, GL10.GL_LINEAR);
		// w and h include the press scale and are centred on the unscaled box, so width 100 at
		// scale 1.1 draws 110 wide starting 5 left of x.
		float w = getWidth()*scale;
		float h = height*mBaseScale*AngleSurfaceView.rScaleX*scale;
		gl.glColor4f(1, 1, 1, alphaBlink*alphaMod);
		// Additive blending for a lit button; the usual blend function is restored after the label
		// is drawn.
		if(drawLight && alphaBlink == 1)
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if(btn != null)
			G.draw(gl, btn, x+getWidth()/2-w/2, y+getHeight()/2-h/2, w, h);
		if(notifyCounter > 0)
		{
			gl.glColor4f(1, 1, 1, 1);
			float kx = AngleSurfaceView.rScaleX*scale;
			// The 64-unit badge sits on the right edge, shifted 16 units left and up, and the
			// digits are placed inside it.
			G.draw(gl, words_count_label, x+getWidth()*scale - 16*kx, y - 16*kx, 64*kx, 64*kx);
			aText.mPosition.mX = x + getWidth()*scale + 13*kx;
			aText.mPosition.mY = y + 14*kx - aText.getHeight()/2;
			aText.draw(gl);
			// Rebinds the splash level's data texture for what is drawn next; when the current
			// level is not a SplashLevel the cast throws and is ignored.
			try{
				G.bindTexture(((SplashLevel)Game.mEruditUI.mField.mActualLevel).mDataTextTexture, gl, GL10.GL_LINEAR);
			} catch(Exception e) {}
		}
		else if(aText != null)
		{
			aText.mAlpha = alphaBlink*alphaMod;
			float sc = noTextScale ? 1 : AngleSurfaceView.rScaleX;
			aText.mScale = mBaseScale*scale*mTextScale*sc;
			// At rest scale, a label taller than the box is shrunk to fit and the factor is kept:
			// height 40 with text 50 gives mTextScale 0.8.
			if( aText.getHeight() > height*mBaseScale*sc && scale == 1)
			{
				mTextScale = height*mBaseScale*sc/aText.getHeight();
				aText.mScale = aText.mScale*mTextScale;
			}
			aText.mPosition.mX = x + getWidth()/2;
			switch(vAlign)
			{
			case 0: // top
				aText.mPosition.mY = y;
				break;
			case 1: // center
				aText.mPosition.mY = y + (getHeight()/2 - aText.getHeight()/2);
				break;
			case 2: // bottom
				aText.mPosition.mY = y + getHeight();
				break;
			}
			aText.draw(gl);
		}
		
		if(drawLight)
		{
			if(alphaBlink == 1)
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		// Cleared once drawn; state changes elsewhere set it again.
		doDraw = false;
		super.draw(gl);
	}

	
	/**
	 * A count of zero or less drops aText completely, including any plain text label; counts of
	 * 100 and over show as "99".
	 */
	public void setNotifyCounter(int i)
	{
		notifyCounter = i;
		if(i<=0)
		{
			aText = null;
			doDraw = true;
			return;
		}
		if(aText == null)
		{
			// Created on first use with the digits font at half scale.
			aText = new AngleString(Game.digitsFont, ""+notifyCounter, 0, 0, 1);
			aText.color(1, 1, 1, 1);
			aText.setScale(.5f);
		}
		if(i<100)
			aText.set(notifyCounter+"");
		else
			aText.set("99");
		
		doDraw = true;
		
	}

	/**
	 * Called when placed in a parent: cancels any pending fade-out or press animation and shows the
	 * button fully, or from invisible when it is to fade in (a nonzero disappearTime).
	 */
	public void added()
	{
		scale = 1;
		scaleStep = 0;
		alphaBlink = mSlowRemoveSpeed > 0 ? 0 : 1;
		if (mSlowRemoveSpeed < 0) mSlowRemoveSpeed = 0;
		mSlowRemoveTime = 0;
		super.added();
	}
	
	/**
	 * True from a DOWN inside the button until the matching UP, so MOVE events are still claimed.
	 */
	boolean hookEvent = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Touches are ignored while hidden, fully transparent (including the start of a fade-in)
		// or disabled.
		if(!isVisible() || alphaBlink ==0 || mDisabled) return false;
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if( pressListener != null && event.getX()>=x && event.getX() <= x+getWidth()
			    && event.getY()>=y && event.getY() <= y+getHeight())
			{
				// Start growing; a press only begins with a listener and inside the bounds.
				scaleStep = .02f;
				hookEvent = true;
			}
			else
				return false;
		}
		else if (hookEvent && event.getAction() == MotionEvent.ACTION_UP)
		{
			// Every release shrinks the button and plays the click, even when it ends outside.
			scaleStep = -0.02f;
			hookEvent = false;
			FieldLayout.play(FieldLayout.chpok, Settings.SOUND_VOLUME/3.0f);
			if(pressListener != null)
				if(in(event.getX(), event.getY()))
				{
					// The listener fires only with no fade or timed removal pending, while
					// attached, and more than 100 ms after the previous inside release;
					// mPressDelay updates even when this check fails.
					if(System.currentTimeMillis() - mPressDelay > 100 && 
						mSlowRemoveSpeed == 0 && mSlowRemoveTime == 0 && getParent() != null)
					{
						DBUtil.mLastErrInfo = "SButton Press: " + (aText != null ? aText.mString : id);
						pressListener.itemPressed(id, this);
					}
					mPressDelay = System.currentTimeMillis();
				}
			return true;
		}
		else if(hookEvent && event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Grows again when the finger returns from outside, shrinks once it leaves a fully
			// grown button; only when no scale animation is running.
			if(	 in(event.getX(), event.getY()) && scale <= 1.0f && scaleStep == 0)
			{
				scaleStep = .02f;
			}
			else if(!in(event.getX(), event.getY()) && scale >= 1.1f && scaleStep == 0)
			{
				scaleStep = -.02f;
			}
		}
		return hookEvent;
	}

	@Override
	public float getWidth() {
		// Width uses the horizontal screen factor and height the vertical one.
		return width * mBaseScale * AngleSurfaceView.rScaleX;
	}

	@Override
	public float getHeight() {
		return height * mBaseScale * AngleSurfaceView.rScaleY;
	}
	
	public void step(float dt)
	{
		if(!isVisible())
		{
			super.step(dt);
			return;
		}
		
		if (width == 0)
			init();
		
		// Only one of fade, timed removal and blinking runs per step, in that priority; dt is used
		// only by the timed removal.
		if(mSlowRemoveSpeed != 0)
		{
			alphaBlink += mSlowRemoveSpeed;
			
			// A fade-out from remove(10) loses 0.1 per step and the button leaves its parent after
			// about 10 steps; a fade-in stops at 1 by zeroing the speed.
			if(alphaBlink <= 0 && mSlowRemoveSpeed < 0 && getParent() != null)
				getParent().removeObject(this);
			else if (alphaBlink >= 1 && alphaBlink > 0)
				mSlowRemoveSpeed = 0;
			doDraw = true;
		}
		else if (mSlowRemoveTime > 0)
		{
			mSlowRemoveTime -= dt;
			if (mSlowRemoveTime <= 0)
			{
				mSlowRemoveTime = 0;
				getParent().removeObject(this);
			}
		}
		else if (mBlinking)
		{
			alphaBlink += alphaBlinkStep;
			// Rising past 1 turns the blink around and jumps to 1 plus the pause; falling below 0
			// clamps and rises again.
			if (alphaBlink > 1 && alphaBlinkStep > 0) {
				alphaBlinkStep = -alphaBlinkStep;
				alphaBlink = 1 + mBlinkPause;
			} else if (alphaBlink < 0) {
				alphaBlink = 0;
				alphaBlinkStep = -alphaBlinkStep;
			}
			doDraw = true;
		}
		
		if(scaleStep == 0)
		{
			super.step(dt);
			return;
		}
		// At 0.02 per step the press animation needs 5 steps between 1 and 1.1.
		scale += scaleStep;
		if(scale>1.1)
		{
			scaleStep = 0;
			scale = 1.1f;
		}
		if(scale<1)
		{
			scaleStep = 0;
			scale = 1;
		}
		doDraw = true;
		super.step(dt);
	}

	private boolean mDisabled = false;

	/**
	 * For a label with noTextScale the size is divided by rScaleX because getWidth multiplies it
	 * back, so the box matches the text's own width times mBaseScale.
	 */
	public void init()
	{
		if(btn != null)
		{
			width = Math.abs(btn[2]);
			height = Math.abs(btn[3]);
		}
		else if (aText != null)
		{
			float sc = noTextScale ? AngleSurfaceView.rScaleX : 1; 
			width = aText.getWidth() / sc;
			height = aText.getHeight() / sc;
		}
	}
	
	/**
	 * No effect on crop buttons; the box is re-measured for the new text.
	 */
	public void setText(String s)
	{
		if (aText != null)
		{
			aText.set(s);
			init();
			doDraw = true;
		}
	}
	
	/**
	 * Starts a fade from full alpha to zero over about disappearTime step calls, after which step
	 * removes the button; ignored when not attached.
	 */
	public void remove(int disappearTime)
	{
		if(getParent() == null) return;
		mSlowRemoveSpeed = -1.0f/disappearTime;
		alphaBlink = 1;
	}
	
	/**
	 * Keeps the button at full alpha until the dt total reaches disappearTime, then removes it;
	 * presses are refused meanwhile.
	 */
	public void removeAfter(float disappearTime)
	{
		if(getParent() == null) return;
		mSlowRemoveTime = disappearTime;
		alphaBlink = 1;
	}

	/**
	 * pause is in alpha units; see mBlinkPause.
	 */
	public void setBlink(boolean blinking, int pause) {
		mBlinking = blinking;
		mBlinkPause = pause;
	}

	/**
	 * Disabling dims the button to 0.3 alpha and makes onTouchEvent refuse touches.
	 */
	public void setDisable(boolean b) {
		doDraw = true;
		if (b)
			alphaMod = 0.3f;
		else
			alphaMod = 1;
		mDisabled = b;
	}
}
