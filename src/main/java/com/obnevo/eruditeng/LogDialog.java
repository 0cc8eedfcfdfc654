/*
 * Shows the game log as a scrollable, touch-selectable list inside a Dialog with only its first
 * button and no message. Each draw resizes the dialog from the screen size, works out how many
 * rows fit (SHOW_MAX) and, on the first draw after added, scrolls to the newest entries. Rows are
 * drawn while holding Game.mSync, coloured by whose turn they were, with the touched row
 * highlighted and arrows when more rows lie above or below. Touches on the left two-thirds of the
 * list select a row and, on release, may look up the entry's used words on a background thread;
 * drags on the right third scroll.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.levels.ChipSprite;
import com.obnevo.eruditeng.levels.LogObject;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class LogDialog extends Dialog {
	private boolean isTouchAction;
	ArrayList<LogObject> mLog;
	AngleString aLine;
	public LogDialog(AngleSurfaceView glv, Context con, AngleObject parent, ArrayList<LogObject> log) {
		super(glv, con, parent);
		// Only one button stays on this dialog.
		removeObject(s2);
		aMessage = null;
		mLog = log;
		// A single string object is reused for every row, re-set and repositioned per line.
		aLine = new AngleString(Game.mainFont, "", 0, 0, 0);
		aLine.mScale = mGLSurfaceView.rScaleX;
		
		aTitle.set(Game.r.getString(R.string.game_log));
	}

	@Override
	public void added() {
		super.added();
		// -1 asks the next draw to scroll to the end of the log.
		scroll_start = -1;
		y = 25 * mGLSurfaceView.rScaleX;
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if (!isVisible || width == 0f)
			return;
		// Width is recomputed on every draw, so the 0.9 set in surfaceChanged holds only until the
		// next frame.
		width = mGLSurfaceView.roWidth * 0.95f;
		if (mGLSurfaceView.roWidth == 320)
			width = 310f;
		
		line_height = aLine.getHeight();
		// Rows that fit in 80% of the screen below two title heights, e.g. (800·0.8 − 60) / 25 =
		// 23.2 gives 23.
		SHOW_MAX = (int) ((mGLSurfaceView.roHeight * 0.8f - 2 * aTitle.getHeight()) / line_height);
		if (scroll_start == -1)
		{
			// With 30 entries and 23 visible rows this starts at 7, showing the newest; shorter
			// logs start at 0.
			scroll_start = mLog.size() - SHOW_MAX;
			scroll_start = scroll_start < 0 ? 0 : scroll_start;
		}
		
		// One spare line is added below the visible rows.
		height = (1 + (mLog.size() > SHOW_MAX ? SHOW_MAX : mLog.size())) * line_height + 2 * aTitle.getHeight();
		
		super.draw(gl);
		
		// The log list is read under Game.mSync.
		synchronized (Game.mSync) {
			float th = 2 * aTitle.getHeight();
			int end = scroll_start + SHOW_MAX;
			if (end > mLog.size())
				end = mLog.size();
			for (int i = scroll_start, row = 0; i < end; i++, row ++) {
				LogObject entry = mLog.get(i);
				aLine.set(entry.toString().trim());
				aLine.mPosition.mX = 30 * mGLSurfaceView.rScaleX + x;
				aLine.mPosition.mY = th + y + aLine.getHeight() * row;
				if (entry.Turn)
					aLine.color(1, 0.9f, 0.5f, 1);
				else
					aLine.color(0.8f, 1, 0.5f, 1);
				// selectedRow counts visible rows, not log indices.
				if (row == selectedRow)
				{
					aLine.color(0, 0, 0, 1);
					G.bindTexture(Game.mUITexture, gl, GL10.GL_NEAREST);
					gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);	
					G.draw(gl, highlight, aLine.mPosition.mX, aLine.mPosition.mY, 1.1f * aLine.getWidth(), aLine.getHeight());
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
				}
				aLine.draw(gl);
			}
			G.bindTexture(Game.mUITexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
			// Up arrow only when rows are scrolled off the top, down arrow only when more lie
			// below.
			if (scroll_start > 0)
			{
				G.draw(gl, arr_up, x + width - (arr_up[2] + 30) * mGLSurfaceView.rScaleX
						, y + 30 * mGLSurfaceView.rScaleX, arr_up[2] * mGLSurfaceView.rScaleX, -arr_up[3] * mGLSurfaceView.rScaleX);
			}
			if (scroll_start + SHOW_MAX < mLog.size())
			{
				G.draw(gl, arr_dw, x + width - (arr_dw[2] + 30) * mGLSurfaceView.rScaleX
						, y + height - (arr_dw[3] + 130) * mGLSurfaceView.rScaleX, arr_dw[2] * mGLSurfaceView.rScaleX, -arr_dw[3] * mGLSurfaceView.rScaleX);
			}
		}
	}


	@Override
	public void surfaceChanged() {
		super.surfaceChanged();
		width = mGLSurfaceView.roWidth * 0.9f;
		if (mGLSurfaceView.roWidth == 320)
			width = 310f;
		y = 25 * mGLSurfaceView.rScaleX;
	}
	
	int[] highlight = {256, 412, 130, -39};
	int [] arr_up = {480, 68, 35, -50};
	int [] arr_dw = {515, 68, 35, -50};
	int SHOW_MAX = 10, scroll_start = -1, saved_scroll = 0, selectedRow = -1;
	float savedY, line_height;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		doDraw = true;
		
		if (!isVisible)
    		return false;
		int max = (mLog.size() > SHOW_MAX ? SHOW_MAX : mLog.size());
		
		// The touchable area spans only the rows actually shown.
		float from = y + 2 * aTitle.getHeight() ;
		float to = from + aLine.getHeight() * max;
		float left =  30 * mGLSurfaceView.rScaleX + x;
		float right = left + width;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Whether a gesture belongs to the list is decided at the down event and kept until
			// the next down; other gestures go to the dialog's normal handling.
			if (event.getX() > left && event.getX() < right &&
					event.getY() > from && event.getY() < to)
				isTouchAction = true;
			else
				isTouchAction = false;
		}
		
		if (isTouchAction)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				
				// The left two-thirds of the screen selects rows; the rest is the scroll strip.
				if (event.getX() < mGLSurfaceView.roWidth / 1.5f)
					selectedRow = (int)Math.floor((event.getY() - from) / aLine.getHeight());
				saved_scroll = scroll_start;
				savedY = event.getY();
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Word lookup runs only when online and the game language is "ru".
				if (event.getX() < mGLSurfaceView.roWidth / 1.5f && 
						Game.Instance.isOnline() && "ru".equals(Game.lang))
				{
					// Selected rows outside the visible range are ignored.
					if (selectedRow > -1 && selectedRow < max)
					{
						final LogObject entry = mLog.get(scroll_start + selectedRow);
						if (entry != null && entry.UsedWords.size() > 0)
						{
							ToolWait.show();
							Game.Instance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// The lookup runs on a new thread, off the UI thread;
										// exceptions from starting it are swallowed.
										new Thread(() -> ChipSprite.showInfo(DBUtil.getInfo(entry.UsedWords), entry.UsedWords)).start();
									} catch (Exception e) {
									}
									ToolWait.hide();
								}
							});
						}
					}
				}
				// The highlight clears on every release.
				selectedRow = -1;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
    		{
				if (event.getX() < mGLSurfaceView.roWidth / 1.5f)
					selectedRow = (int)Math.floor((event.getY() - from) / aLine.getHeight());
				else {

					// Each 0.3 line height of drag moves one row, rounded: with 25-px lines a
					// 30-px upward drag gives 4.5, so 4 rows.
					int dScroll = (int) ((savedY - event.getY()) / (0.3f * line_height) + 0.5f);
					scroll_start = saved_scroll + dScroll;
					// Clamped to [0, size − SHOW_MAX]; when the log is shorter than SHOW_MAX the
					// upper bound is negative and the second clamp gives 0.
					scroll_start = scroll_start > mLog.size() - SHOW_MAX ? mLog.size() - SHOW_MAX : scroll_start;
					scroll_start = scroll_start >= 0 ? scroll_start : 0;
					doDraw = true;
				}
    		}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
