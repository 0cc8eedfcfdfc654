/*
 * Shows a modal grid of letter tiles over a dimmed screen and reports the picked letter to a
 * listener. setData stores the listener, rebuilds one LetterButton per row of
 * EruditLevel.charInfo() except the last, and lays them out in a 6×6 grid centred on the screen;
 * surfaceChanged re-centres the grid and rescales the tiles. added makes this the parent's modal
 * object and resets the fade, onDie clears it, and step fades the background in and places s1/s2
 * under the frame. Any button press ends in itemPressed, which removes the dialog and forwards the
 * pressed id, a letter's char code for tiles, to the listener.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.levels.ChipSprite;
import com.obnevo.eruditeng.levels.EruditLevel;

import javax.microedition.khronos.opengles.GL10;

public class LettersDialog extends ScreenObject implements IPressButton{
	/**
	 * Set by setData and called from itemPressed with a null dialog and the pressed id.
	 */
	DialogInterface.OnClickListener mListener;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	/**
	 * Background alpha; added resets it to 0 and step raises it by 0.1 per step, so the fade takes
	 * about ten steps whatever dt is.
	 */
	float tr = 0f;
	public LettersDialog(AngleSurfaceView surfaceView, Context con, AngleObject parent) {
		super();
		mContext = con;
		mGLSurfaceView = surfaceView;
		m_parent  = parent;
		addObject(mField = new FieldLayout());
		width = mGLSurfaceView.roWidth * 0.8f;
		height = 300;	
		s1 = new SButton(new int[]{0, 333, 174, -76}, 98, this);
		s1.mTexture = Game.mUITexture;
		s2 = new SButton(new int[]{0, 417, 174, -76}, 99, this);
		s2.mTexture = Game.mUITexture;
	}
	
	boolean isVisible = false;
	int percent = 50;
	@Override
	public void draw(GL10 gl) {
		// A zero width means setData has not sized the dialog yet, so nothing is drawn.
		if (!isVisible || width == 0f)
			return;
		// dimmed full-screen background, fading in with tr
		G.bindTexture(Game.mUITexture, gl, GL10.GL_NEAREST);
		// The background is stretched over the whole screen with linear filtering, then filtering
		// goes back to nearest for the frame pieces.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glColor4f(1.0f, 1.0f, 1.0f, tr);
		G.draw(gl, bg, 0, 0, mGLSurfaceView.roWidth, mGLSurfaceView.roHeight);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			
		//frame draw
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// The four corners are cw×cw squares; the edges below fill the gaps between them.
		G.draw(gl, left_top_c, x, y, cw, cw);
		G.draw(gl, right_top_c, x + width - cw, y, cw, cw);
		G.draw(gl, left_bot_c, x, y + height - cw, cw, cw);
		G.draw(gl, right_bot_c, x + width - cw, y + height - cw, cw, cw);
		
		G.draw(gl, top_line, x + cw, y, width - 2 * cw, cw);
		G.draw(gl, bot_line, x + cw, y + height - cw, width - 2 * cw, cw);
		// The side edges get 2 extra pixels of height so they overlap the corners they meet.
		G.draw(gl, left_line, this.x, this.y + cw - 1, left_line[2], this.height - 2 * cw + 2);
		G.draw(gl, right_line, this.x + this.width - right_line[2], this.y + cw, right_line[2], this.height - 2 * cw + 2);
		
		G.draw(gl, bg_line, this.x + cw, this.y + cw, this.width - right_line[2] - left_line[2], this.height - 2 * cw + 1);
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		// Drawn inset by half a corner so it sits inside the frame.
		G.draw(gl, bgs, x + cw/2, y + cw/2, width - cw, height - cw);

		// Cleared after each frame; step sets it again while the fade runs.
		doDraw = false;
		//draw children
		G.bindTexture(Game.mUITexture, gl, GL10.GL_NEAREST);
		super.draw(gl);
	}
	@Override
	public float getWidth() {
		// Reports the full screen size so the dialog covers everything behind it.
		return mGLSurfaceView.roWidth;
	}
	
	@Override
	public float getHeight() {
		return mGLSurfaceView.roHeight;
	}
	
	public void added()
	{
		// While modal is set on the parent, this dialog is the modal object; onDie clears it
		// again.
		this.getParent().modal = this;
		isVisible = true;
		tr = 0f;
		super.added();
	}
	
	public void onDie()
	{
		isVisible = false;
		this.getParent().modal = null;
		super.onDie();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	// When visible, every touch returns true, so nothing behind the dialog receives it even if
    	// no child handled it.
    	if (!isVisible)
    		return false;
		
	    if (!super.onTouchEvent(event))
	    {
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    	{
	    		// Only a down that no child handled records the touch y and the dialog's y.
	    		mSavedY = event.getY();
	    		mSavedPos = y;
	    	}
	    }
    	return true;
	}
	
	private float mSavedY, mSavedPos;
	private SButton s1, s2;
	
	
	int[] left_top_c = {256, 18, 18, -18},
		right_top_c = {456, 18, 18, -18},
		left_bot_c = {256, 218, 18, -18},
		right_bot_c = {456, 218, 18, -18},
		
		top_line = {274, 18, 182, -18},
		bot_line = {274, 218, 182, -18},
		bg_line = {274, 30, 10, 10},
		left_line = {256, 200, 18, -182},
		right_line = {456, 200, 18, -182},
		bg = {354, 257, 1, -1}, bgs = {256, 355, 100, -100};
	int cw = 18, rows = 6, cols = 6, selectedChar = -1;

	static LettersDialog mInstance;
	FieldLayout mField;
	public static void init(AngleSurfaceView glv, Context con, AngleObject parent)
	{
		mInstance = new LettersDialog(glv, con, parent);
	}
	
	private LetterButton[] letters = null;
	

	public void step(float dt) {
		if (tr < 1f)
		{
			tr+= 0.1f;
			doDraw = true;
		}
		
		// With s2 attached, s1 sits under the left edge and s2 under the right; otherwise s1 alone
		// takes the right-hand spot.
		if (s2.mParent != null)
		{
			s1.x = x;
			s1.y = y + height + 2;
			s2.x = x + width - s2.width + 9;
			s2.y = y + height + 2;
		}
		else
		{
			s1.x = x + width - s1.width + 9;
			s1.y = y + height + 2;
		}
		
		super.step(dt);
	}
	@Override
	public void itemPressed(int id, SButton sb) {
		// The dialog closes before the listener runs; ids below zero close it without notifying.
		this.m_parent.removeObject(this);
		if (mListener != null && id >= 0)
			mListener.onClick(null, id);
	}
	public void setData(DialogInterface.OnClickListener listener)
	{
		mListener = listener;
		
		// Earlier tiles are removed first so repeated calls don't stack buttons.
		if (letters != null)
		{
			for(LetterButton b: letters)
				removeObject(b);
		}
		
		int[][] data = EruditLevel.charInfo();
		// The last charInfo row gets no tile; each tile's id and letter are the row's first value.
		letters = new LetterButton[data.length - 1];
		for (int i = 0; i < letters.length; i++) {
			letters[i] = new LetterButton(new int[]{318, 106, 106, -106}, data[i][0], this, (char)data[i][0]);
			addObject(letters[i]);
		}
		
		// Width is 80% of the shorter screen side, e.g. 480×800 gives 384, except a 320-wide
		// screen gets a fixed 310.
		width = (mGLSurfaceView.roWidth > mGLSurfaceView.roHeight ? mGLSurfaceView.roHeight : mGLSurfaceView.roWidth) * 0.8f;
		if (mGLSurfaceView.roWidth == 320)
			width = 310f;
		height = width;
		
		// Rounded to whole pixels: 240 − 192 + 0.5 = 48.5 gives x = 48; y is clamped at 0 when the
		// dialog is taller than the screen.
		x = (int)(mGLSurfaceView.roWidth / 2f - width / 2f + 0.5f);
		y = (int)(mGLSurfaceView.roHeight / 2f - height / 2f + 0.5f);
		y = y < 0 ? 0 : y;
		
		// Six columns share the width minus 30 px of margin: width 300 gives cell 45, so tile 7
		// (row 1, column 1) lands at x + 45 + 18.
		float cell = (width - 30) / 6;
		int num = 0;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				num = i*cols + j;
				if ( num < letters.length)
				{
					letters[num].mBaseScale = 0.9f;
					letters[num].x = x + j * cell + 18;
					letters[num].y = y + i * cell + 18;
				}
			}
		}
		
	}
	
	AngleObject m_parent;
	

	@Override
	public void surfaceChanged() {
		x = (int)(mGLSurfaceView.roWidth / 2f - width / 2f + 0.5f);
		y = (int)(mGLSurfaceView.roHeight / 2f - height / 2f + 0.5f);
		y = y < 0 ? 0 : y;
		
		float cell = (width - 30) / 6;
		// Scale fits the 106-px tile image into 96% of a cell, e.g. cell 45 gives about 0.41;
		// setData uses a fixed 0.9 instead.
		float sc = cell / 106f * 0.96f;
		int num = 0;
		
		// surfaceChanged can run before setData has built any tiles.
		if (letters != null)
		{
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					num = i*cols + j;
					if ( num < letters.length)
					{
						letters[num].mBaseScale = sc;
						letters[num].x = x + j * cell + 18;
						letters[num].y = y + i * cell + 18;
					}
				}
			}
		}
		super.surfaceChanged();
	}
	
	class LetterButton extends SButton
	{
		int price;
		char chr;
		int drawIdx;
		public LetterButton(int[] crp, int id, IPressButton listener, char chr) {
			super(crp, id, listener);
			this.chr = chr;

			// drawIdx picks the letter's frame, price the row's third value in EruditLevel.charr
			// whose first value is chr; price stays 0 if none matches.
			drawIdx = ChipSprite.numFromChar(chr);
			for (int i = 0; i < EruditLevel.charr.length; i++) {
				if (chr == EruditLevel.charr[i][0])
				{
					price = EruditLevel.charr[i][2];
					break;
				}
			}
		}
		
		@Override
		public float getHeight() {
			// Height scales with the tile's base scale and the surface's horizontal scale factor.
			return height * mBaseScale * mGLSurfaceView.rScaleX;
		}
		
		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mDataTexture, gl, GL10.GL_LINEAR);
			super.draw(gl);
			// The letter and price badge use premultiplied-alpha blending, restored to standard
			// alpha blending afterwards.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			G.draw(gl, EruditLevel.mLetters.frame_crops[drawIdx], x, y, getWidth(), getHeight());
			// Price is one-based in the digit frames; the badge is a fifth of the tile's width,
			// placed near its bottom-right corner.
			G.draw(gl, EruditLevel.mDigits.frame_crops[price - 1],
					x + (getWidth() * scale) - 1.3f*getWidth() * 0.2f, y + (getHeight() * scale) - 1.3f*getWidth() * 0.2f,
					getWidth() * 0.2f, getWidth() * 0.2f);

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	
}
