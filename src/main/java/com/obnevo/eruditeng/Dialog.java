/*
 * Draws a modal message box on the GL surface. It has a dimmed full-screen backdrop that fades in,
 * a frame built from pieces of the UI texture, a shadowed title, a wrapped message, and one or two
 * buttons placed under the box. setData fills in the text, listeners and button count, and sets y
 * to the -9999 sentinel so the next draw recenters the box. Being added to a parent makes the
 * dialog that parent's modal. A button press or cancel removes it from m_parent and then calls the
 * matching listener. draw and dragging both write the position under Game.mSync.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class Dialog extends ScreenObject implements IPressButton {
	
	static Dialog mInstance;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	AngleObject m_parent;
	
    AngleString aMessage, aTitle;
    
    /**
     * Touch Y and box Y are recorded on ACTION_DOWN; a move sets y to the saved box Y plus the
     * finger's travel since then.
     */
    protected float mSavedY;
    protected float mSavedPos;

    int percent = 50;
    
    protected SButton s1, s2;
    
    public boolean isVisible = false;
    
    DialogInterface.OnClickListener l1, l2;

    
	public Dialog() {}
	
	public Dialog(AngleSurfaceView glSurface, Context ctx, AngleObject parent)
	{
		mContext = ctx;
		mGLSurfaceView = glSurface;
		m_parent = parent;
        aMessage = new AngleString(Game.mainFont, "", 0,0,0); 
        aMessage.color(0, 0.2f, 0.5f, 1);
        aTitle = new AngleString(Game.mainFont, "", 0,0,0); 
        aTitle.color(1, 1, 1, 1);
        width = AngleSurfaceView.roWidth * 0.8f;
        height = 300;
        // Button ids 0 and 1 reach itemPressed and select listener l1 or l2; the int arrays are
        // the buttons' regions in the UI texture.
        s1 = new SButton(new int[]{0, 333, 174, -76}, 0, this);
        s2 = new SButton(new int[]{0, 417, 174, -76}, 1, this);
        addObject(s1);
        addObject(s2);
	}
	
	/**
	 * These are source regions in Game.mUITexture for the frame's corners, edges and inner fill, a
	 * tiny region stretched over the screen as the backdrop, and an inset panel drawn over the
	 * fill. draw binds that texture before using them.
	 */
	int[] left_top_c = new int[]{256, 18, 18, -18};
	int[] right_top_c = new int[]{456, 18, 18, -18};	
	int[] left_bot_c = new int[]{256, 218, 18, -18};
	int[] right_bot_c = new int[]{456, 218, 18, -18};
	int[] top_line = new int[]{274, 18, 182, -18};
	int[] bot_line = new int[]{274, 218, 182, -18};	
	int[] bg_line = new int[]{274, 30, 10, 10};	
	int[] left_line = new int[]{256, 200, 18, -182};	
	int[] right_line = new int[]{456, 200, 18, -182};
	int[] bg = new int[]{354, 257, 1, -1};
	int[] bgs = new int[]{256, 355, 100, -100};
	
	int cw = 18;
	/**
	 * Backdrop alpha: added resets it to 0 and step raises it, so the dimming fades in.
	 */
	float tr = 0.0f;
	
	public void draw(GL10 gl)
	{
		if (! isVisible || width == 0) return;
		synchronized (Game.mSync) {
			// Centers the box horizontally on every frame; adding 0.5 before the int cast rounds.
			// With roWidth 480 the width is 384, so x = (int)(240 - 192 + 0.5) = 48.
			x = (int) (AngleSurfaceView.roWidth / 2f - width / 2f + 0.5f);
			if (aMessage != null) {
				if (aMessage.mFont.mTexture.mHWTextureID < 0) {
					aMessage.mFont.mTexture.linkToGL(gl);
				}
				// Height follows the text: the message, room for two title heights, a 10 px gap
				// and half a button height. The constructor's 300 is therefore replaced on the
				// first draw.
				height = aMessage.getHeight() + aTitle.getHeight() * 2 + 10 + s1.height / 2;
			}			
			
			// -9999 marks a position not yet chosen; the box is then centered vertically, but
			// pinned to the top when it is taller than the screen.
			if (y == -9999) {
				y = (int) (AngleSurfaceView.roHeight / 2f - height / 2f + 0.5f);
				y = y < 0 ? 0 : y;
			}
			
			
	        G.bindTexture(Game.mUITexture, gl, GL10.GL_NEAREST);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glColor4f(1, 1, 1, tr);
	        G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
	        
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	        gl.glColor4f(1, 1, 1, 1);
	        
	        // Corners sit at the four corners of the box and the edges stretch between them, so
	        // the edge sizes stay non-negative only while width and height are at least 2 * cw.
	        G.draw(gl, left_top_c, x, y, cw, cw);
	        G.draw(gl, right_top_c, x + width - cw, y, cw, cw);
	        G.draw(gl, left_bot_c, x, y + height - cw, cw, cw);
	        G.draw(gl, right_bot_c, x + width - cw, y + height - cw, cw, cw);

	        G.draw(gl, top_line, x + cw, y, width - 2 * cw, cw);
	        G.draw(gl, bot_line, x + cw, y + height - cw, width - 2 * cw, cw);
	        G.draw(gl, left_line, x, y + cw - 1, left_line[2], height - 2 * cw + 2);
	        G.draw(gl, right_line, x + width - right_line[2], y + cw, right_line[2], height - 2 * cw + 2);
	        G.draw(gl, bg_line, x + 18, y + cw, width - right_line[2] - left_line[2], height - 2 * cw + 1);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        G.draw(gl, bgs, x + 9, y + 9, width - 18, height - 18);
	        
	        if (aTitle != null) {
	            // shadow first, then the title itself shifted by 2px
	            aTitle.mPosition.mX = x + 2 * cw;
	            aTitle.mPosition.mY = y + 20.0f;
	            aTitle.color(0, 0, 0, 0.6f);
	            aTitle.draw(gl);
	            aTitle.mPosition.mX = aTitle.mPosition.mX - 2;
	            aTitle.mPosition.mY = aTitle.mPosition.mY - 2;
	            aTitle.color(1, 1, 1, 1);
	            aTitle.draw(gl);
	        }
	        if (aMessage != null) {
	            aMessage.mPosition.mX = x + 2 * cw;
	            aMessage.mPosition.mY = y + aTitle.getHeight() + aMessage.mFont.mHeight + 10.0f;
	            aMessage.color(0.43f, 0.82f, 0.9f, 1.0f);
	            aMessage.draw(gl);            
	        }
	        
	        doDraw = false;
	        G.bindTexture(Game.mUITexture, gl, GL10.GL_NEAREST);
	        // The buttons sit 2 px below the box. With both attached, s1 is at the left edge and
	        // s2 at the right; a lone s1 moves to the right edge.
	        if (s2.mParent != null) {
	        	s1.x = x;
	        	s1.y = y + height + 2;
	        	s2.x = x + width - s2.getWidth();
	        	s2.y = y + height + 2;
	        } else {
	        	s1.x = x + width - s1.getWidth();
	        	s1.y = y + height + 2;
	        }
	        super.draw(gl);
        }
	}

	@Override
	public float getWidth() {
		return AngleSurfaceView.roWidth;
	}
	@Override
	public float getHeight() {
		return AngleSurfaceView.roHeight;
	}
	
	@Override
	public void added()
	{
		// Registers as the parent's modal, which EruditUI's onTouchEvent offers touches to first;
		// onDie clears it again.
		getParent().modal = this;
        isVisible = true;
        tr = 0.0f;
        if (aMessage != null && aTitle != null) {
			// A width under 100 falls back to 80% of the surface. The message then wraps at width
			// - 4 * cw, which is the box minus a 2 * cw margin on each side.
			if (width < 100) {    
				width = AngleSurfaceView.roWidth * 0.8f;
			}       
	        aMessage.setScale(AngleSurfaceView.rScaleX);
	        aTitle.setScale(AngleSurfaceView.rScaleX * 1.5f);
	        aMessage.mDisplayWidth = (int) (width - 4 * cw);
        }
		
		super.added();
	}
	
	@Override
	public void onDie()
	{
		isVisible = false;
    	getParent().modal = null;
		super.onDie();
	}	
	

	  @Override
	    public boolean onTouchEvent(MotionEvent event) {
		  doDraw = true;
		  if (! isVisible) return false;
		  // Touches the buttons do not take drag the box vertically, from fully above the top (y =
		  // -height) down to the bottom edge (y = roHeight). Every touch is consumed while
		  // visible, including ones outside the box.
		  if (! super.onTouchEvent(event)) {
		  if (event.getAction() == MotionEvent.ACTION_DOWN)
		  {
			  mSavedY = event.getY();
			  mSavedPos = y;
		  } else if (event.getAction() == MotionEvent.ACTION_MOVE) {	  
			  synchronized (Game.mSync) {
				  y = mSavedPos + event.getY() - mSavedY;
				  y = y < - height ? - height : y;
				  y = y > AngleSurfaceView.roHeight ? AngleSurfaceView.roHeight : y;
			  }
		  }
		  
		  }
		  return true;
	  }
	  
	  public static void init(AngleSurfaceView view, Context c, AngleObject p)
	  {
		  mInstance = new Dialog(view, c, p);
	  }

	@Override
	public void surfaceChanged() {
		// A 320-wide surface gets a fixed 310 px box instead of 80% (256 px). The position then
		// returns to the sentinel, and the stored message is set again under the new wrap width.
		width = AngleSurfaceView.roWidth * 0.8f;
		if (AngleSurfaceView.roWidth == 320) width = 310;
		y = -9999;
		if (aMessage != null) {
			aMessage.mDisplayWidth = (int) (width - 4 * cw);
			aMessage.set("");
			aMessage.set(mMessage);
		}
		doDraw = true;
		super.surfaceChanged();
	}



	/**
	 * Does nothing until init has run; the text is replaced under Game.mSync, the lock draw holds
	 * while it reads it.
	 */
	public static void setPercent(int i, String msg) {
		if (mInstance != null) synchronized (Game.mSync) {
			mInstance.mMessage = msg;
			mInstance.aMessage.set(msg);
			mInstance.percent = i;
			mInstance.doDraw = true;
		}
	}

	@Override
	public void step(float dt)
	{
			// fade in the background
			if (tr < 1.0f) {
				tr += 0.1f;
				doDraw = true;
			}
		
		super.step(dt);
	}

	private String mMessage;
	@Override
	public void itemPressed(int id, SButton b)
	{
        // Hides and detaches before running the listener; a null listener just dismisses.
        // Listeners always receive a null DialogInterface.
        isVisible = false;
        if (m_parent != null) {
            m_parent.removeObject(this);
        }
		switch (id) {
			case 0:
		    	if (l1 != null) l1.onClick(null, 0);
		    	break;
			case 1:
		    	if (l2 != null) l2.onClick(null, 1);
				break;
				
		}
	}

	/**
	 * The button texts are not drawn: a non-null button2 attaches s2 and a null one removes it,
	 * choosing between one and two buttons.
	 */
	public void setData(String title, String message, String button1, String button2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2)
	{
		l1 = listener1;
		l2 = listener2;
		mMessage = message;
    	if (button2 != null) {
    		if (s2.mParent == null)
    			addObject(s2);
    	} else {
    		removeObject(s2);
    	}
    	
        width = AngleSurfaceView.roWidth * 0.8f;
        if (AngleSurfaceView.roWidth == 320) width = 310;
        y = -9999;
        aMessage.mDisplayWidth = (int) (width - 4 * cw);
        aMessage.set(message);
        aTitle.set(title);		
	}

	public void cancel() {
		isVisible = false;
		m_parent.removeObject(this);
    	// Back acts like the last button: id 1 (l2) when s2 is attached, otherwise id 0 (l1). That
    	// button's listener must be non-null here.
    	if (s2 != null && s2.getParent() != null) l2.onClick(null, 1);
    	else l1.onClick(null, 0);
	}

}
