/*
 * Base for rectangular on-screen nodes in the AngleObject tree, holding position, size and a
 * visibility flag and routing touches to children. A DOWN goes to the last visible ScreenObject
 * child in mChilds whose box contains the point, and that child keeps the whole gesture until UP
 * or CANCEL. Setters mark doDraw so the next frame redraws.
 */
package com.obnevo.eruditeng;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import javax.microedition.khronos.opengles.GL10;

public class ScreenObject extends AngleObject
{
	public float x, y;
	protected float width, height;
	/**
	 * Child capturing the current gesture; hasDraw stays true while one is set.
	 */
	ScreenObject eReceiver;
	
	private boolean isVisible = true;
	
	@Override
	public boolean hasDraw()
	{
		return eReceiver != null || super.hasDraw();
	}
	
	@Override
	public void draw(GL10 gl)
	{
		super.draw(gl);
	}
	
	public boolean onTouchEvent(MotionEvent event) 
	{
		// After a DOWN hits a child, all events of that gesture go to it; UP or CANCEL clears the
		// capture.
		if(eReceiver != null)
		{
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				boolean res = eReceiver.onTouchEvent(event);
				eReceiver = null;
				return res;
			} 
			else
				return eReceiver.onTouchEvent(event);
		}
		else
		{
			// Without a capture, only DOWN is routed; later children win because the scan runs
			// backward.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				for(int i = mChilds.length - 1; i >= 0; --i)
				{
					if(mChilds[i] instanceof ScreenObject)
					{
						ScreenObject so = (ScreenObject)mChilds[i];
						// Uses the child's getWidth and getHeight, so a subclass's scaled size
						// sets its hit box; edges count as inside.
						if( so.isVisible() && event.getX()>=so.x && event.getX() <= so.x+so.getWidth()
						    && event.getY()>=so.y && event.getY() <= so.y+so.getHeight())
						{
							eReceiver = so;
							return so.onTouchEvent(event);
						}
					}
				}
		}
		return false;
	}
	
	/**
	 * Inclusive on all four edges, using this object's own position and size.
	 */
	public boolean in(float xi, float yi)
	{
		if(xi>=x && xi<=x+getWidth() && yi>=y && yi<=y+getHeight())
			return true;
		return false;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public void setVisible(boolean b)
	{
		isVisible = b;
		doDraw = true;
	}
	
	public boolean isVisible() 
	{
		return isVisible;
	}
	
	/**
	 * Stores the raw size; subclasses may scale it in getWidth and getHeight.
	 */
	public void setBounds(float x, float y, float width, float height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		doDraw = true;
	}
	
	public void setPosition(float x, float y)
	{
		this.x = x;
		this.y = y;
		doDraw = true;
	}
	
    public boolean keyPressed(KeyEvent e)
    {
    	return false;
    }
}
