/*
 * Shows the about text inside the parent splash screen. added() places the text at y equal to the
 * view height with zero alpha. Each step() then slides it up and fades it in, and a touch release
 * asks the parent to hide it.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class About extends ScreenObject
{
    AngleString mAboutText;
    AngleSurfaceView mGLSurfaceView;
    Context mContext;
    SplashScreen m_parent; 
    
	public About(AngleSurfaceView glSurfaceView, Context context, SplashScreen parent)
	{
	    mContext = context;
	    mGLSurfaceView = glSurfaceView;
	    m_parent = parent;
        mAboutText = new AngleString(Game.mainFont, Game.r.getString(R.string.about), 0, 0, 1);
        mAboutText.color(0,0,0,0);
	}
	
	@Override
	public void added() {
        width = AngleSurfaceView.roWidth;
        height = AngleSurfaceView.roHeight;
        mAboutText.mPosition.mY = AngleSurfaceView.roHeight;
        mAboutText.mPosition.mX = AngleSurfaceView.roWidth / 2.0f;
        mAboutText.mAlpha = 0;
        mAboutText.mDisplayWidth = AngleSurfaceView.roWidth;
        mAboutText.color(0,0,0,0);

	}
	/**
	 * Only a release hides the screen, through the parent's hideAbout(); other actions return
	 * false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            m_parent.hideAbout();
            return true;
        }
        else {
            return false;
        }

    }
	
	public void draw(GL10 gl) {
		mAboutText.draw(gl);
        super.draw(gl);
		
	}
	
	public void step(float interval) {
	    // Moves one unit per call, ignoring interval, until y is no longer above roHeight minus
	    // the text height.
	    if(mAboutText.mPosition.mY > AngleSurfaceView.roHeight - mAboutText.getHeight())
	    {
	        mAboutText.mPosition.mY -= 1.0f;
	    }
	    if(mAboutText.mAlpha < 1.0f)
	    {
	        // Fading in takes 200 calls (1 / 0.005); the else branch clamps alpha at exactly 1.
	        mAboutText.mAlpha += 0.005f;
	    }
	    else
	    {
	        mAboutText.mAlpha = 1.0f;
	    }
	}
}
