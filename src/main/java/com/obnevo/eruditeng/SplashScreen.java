package com.obnevo.eruditeng;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SplashScreen extends ScreenObject implements IPressButton, Runnable
{
	AngleString aRankPlace;
	SButton btnExit, btnSettings, btnBrowse, btnAbout;
	private Context mContext;
	private AngleSurfaceView mGLSurfaceView;
	About mAboutDialog;

	public SplashScreen( AngleSurfaceView glSurfaceView, Context context)
	{
		mGLSurfaceView = glSurfaceView;
		mContext = context;
		btnExit  = new SButton(SButton.EXIT, 2, this );
		btnSettings  = new SButton(SButton.SETTINGS, 1, this);
		btnBrowse = new SButton(SButton.BROWSE, 0, this);
		btnAbout = new SButton(SButton.ABOUT, 4, this);

		mAboutDialog = new About(mGLSurfaceView, mContext, this);

		addObject(btnBrowse);
		addObject(btnAbout);
		addObject(btnExit);
		addObject(btnSettings);
	}

	public void hideAbout()
	{
		removeObject(mAboutDialog);

		addObject(btnBrowse);
		addObject(btnAbout);
		addObject(btnExit);
		addObject(btnSettings);
	}

	/**
	 * Buttons are removed while the dialog is shown so they neither draw nor take touches behind
	 * it; hideAbout puts them back in the same order.
	 */
	public void showAbout()
	{
		addObject(mAboutDialog);

		removeObject(btnBrowse);
		removeObject(btnAbout);
		removeObject(btnExit);
		removeObject(btnSettings);
	}

	@Override
	public void added()
	{
		// The idle thread is only restarted when none exists or the previous one has ended, so
		// re-adding the screen never runs two at once.
		if( mIdleThread == null || !mIdleThread.isAlive() )
		{
			mIdleThread = new Thread(this);
			mIdleThread.start();
		}
	}

	private int mMargin = 20;

	@Override
	public void step(float deltaTime)
	{
		// Setting the flag and waking the idle thread from its sleep lets it leave its loop.
		if(mDie && !interrupted) {
			interrupted = true;
			mIdleThread.interrupt();
		}

		// Positions are recomputed every step so the buttons follow a change in surface size or
		// orientation.
		btnSettings.x = mMargin;
		btnSettings.y = AngleSurfaceView.roHeight - mMargin - btnSettings.getHeight();
		btnExit.x = AngleSurfaceView.roWidth - mMargin - btnExit.getWidth();
		btnExit.y = AngleSurfaceView.roHeight - mMargin - btnExit.getHeight();

		btnBrowse.x = AngleSurfaceView.roWidth / 2 - btnBrowse.getWidth() / 2.0f;
		// Browse and About heights are scaled from a fixed 540 and 630 layout, while the corner
		// buttons keep a fixed 20-unit margin.
		btnBrowse.y = 540*AngleSurfaceView.rScaleY;

		btnAbout.x = AngleSurfaceView.roWidth / 2 - btnAbout.getWidth() / 2.0F;
		btnAbout.y = AngleSurfaceView.rScaleY * 630;

		super.step(deltaTime);
	}

    private volatile boolean interrupted;
    Thread mIdleThread = null;
    int[] bFlash = {601,100,1,-100};
	float flashAlpha = 0;
	private float flashY = -100;

	@Override
	public void draw(GL10 gl)
	{
		G.bindTexture(Game.mSplashTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1,1,1,1);
		G.draw(gl, new int[]{0,1024,600,-1024}, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

		gl.glColor4f(1,1,1,1.0f);
		// Premultiplied blending is used only for the flash strip, and the default alpha blend is
		// restored before the children draw.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, bFlash, 0, flashY, AngleSurfaceView.roWidth, -bFlash[3]);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The title screen covers the whole screen, so it takes every touch: none reaches the
		// menu loaded under it.
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void itemPressed(int id, SButton button) 
	{
		switch(id)
		{
		// The cases are the IDs passed to each SButton constructor.
		case 2:
			Game.Instance.finish();
			break;
		case 0:
			// A second press is ignored while another game action is still pending.
			if(Game.mEruditUI.getAction() != EruditUI.GameAction.None) return;
			// The title screen leaves the UI and the menu (level 0) is loaded.
			Game.mEruditUI.removeObject(this);
			Game.mEruditUI.showWait = true;
			Game.mEruditUI.setAction(EruditUI.GameAction.LoadLevel);
			break;
		case 4:
			showAbout();
			break;
		case 1:
			// As the menu's Settings: the game reads the settings again when it resumes.
			Game.mRunSettings = true;
			Intent intent = new Intent( mContext, SettingsActivity.class );
			mContext.startActivity( intent );
			break;
		default:
			break;
		}
	}

	// Idles until the screen is marked as dying.
	@Override
	public void run()
	{
		while (!interrupted)
		{
			try 
			{
				Thread.sleep(600 * 1000);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}
