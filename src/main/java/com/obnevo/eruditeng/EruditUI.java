/*
 * Root UI of the game screen: it owns the FieldLayout, the shared Dialog and the wait indicator,
 * and routes keys and touches to them. Level loading, closing and exit are requested with
 * setAction and carried out later in step, at most one per step under the sync lock. When showWait
 * is set, that step only shows the wait indicator, and the action runs on the following step. draw
 * links the font texture on first use and draws the wait indicator above all children.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleActivity;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;
import com.obnevo.eruditeng.dictionary.ChatLogList;
import com.obnevo.eruditeng.levels.EruditLevel;

import javax.microedition.khronos.opengles.GL10;

public class EruditUI extends AngleUI implements IPressButton {

    public static int mAvailableScans[];
    public static int mCurrentScanwordId;
    public boolean showWait;
    public FieldLayout mField = null;
    Dialog mDialog = null;
    public LettersDialog mLettersDialog = null;
    public LogDialog mLogDialog = null;
    public AngleSurfaceView mGLSurfaceView;
    /**
     * The id is kept in mNextLoadLevel until step's LoadLevel case passes it to mField.loadLevel.
     */
    public void loadLevel(int id)
    {
    	mNextLoadLevel = id;
    	showWait = true;
    	setAction(GameAction.LoadLevel);
    }
    
    /**
     * The dialog is detached while its text and buttons change, then added again so that it
     * becomes this UI's modal child; hiding only removes it.
     */
    public void showDialog(boolean show, String title, String message, String button1, String button2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2)
    {
        if (show) {
        	removeObject(mDialog);
        	mDialog.setData(title, message, button1, button2, listener1, listener2);
        	addObject(mDialog);
        } else {
        	removeObject(mDialog);
        }
    }
    
    public void showLettersDialog(boolean show, DialogInterface.OnClickListener l)
    {
        if (show) {
        	removeObject(mLettersDialog);
        	mLettersDialog.setData(l);
        	addObject(mLettersDialog);
        } else {
        	removeObject(mLettersDialog);
        }    	
    }
    
    public void showLogDialog() {
		ChatLogList.showChatDialog(Game.Instance, EruditLevel.FullLog);    	
    }
    

    
    public GameAction GetAction()
    {
    	return mSingleAction;
    }
    
	public enum GameAction {
		None(0),
		LoadSplash(1),
		LoadLevel(2),
		CloseLevel(3),
		Exit(4);

		public int id;
		
		GameAction(int i)
		{
			id = i;
		}
	}	
	
	public EruditUI(AngleSurfaceView glSurface, AngleActivity parent)
	{
		super(parent);
		
		mGLSurfaceView = glSurface;
    	ToolWait.init(mGLSurfaceView, parent, this);

		doDraw = false;
        // The dialog gets this UI as its parent, so its button presses and cancel remove it from
        // here.
        mField = new FieldLayout();
        mDialog = new Dialog(mGLSurfaceView, mActivity, this);
	    try {
	        Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    } catch (Exception e) {
	        DBUtil.postError(e);
	    }
        addObject(mField);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// With volume zoom off, volume keys change the device volume on key down, and both down
		// and up events are consumed.
		if (!Settings.ZOOM_BY_VOLUME) {
			if (audioManager == null) audioManager = (AudioManager) Game.Instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
            {
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            		audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            	}
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            		audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            	}
                return true;
            }
		}
		if (mField.getParent() != null) {
			if (Settings.ZOOM_BY_VOLUME) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
					// Zoom steps by 10% on key down (the key up is only consumed) and stays
					// within 1x to 3x. testBorders is called after each step.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Example: scale 2.9 rises to min(3.19, 3) = 3, and scale 1.05 falls to
						// max(0.945, 1) = 1.
						if (mField.scale < 3f) {
							mField.setScale(Math.min(mField.scale * 1.1f, 3f));
						} else mField.setScale(3f);
						mField.testBorders();
					}
					
					return true;
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (mField.scale > 1f) {
							mField.setScale(Math.max(mField.scale * 0.9f, 1f));
						} else mField.setScale(1f);
						mField.testBorders();
					}
					
					return true;
				} 
			} 
		
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				// Back on release cancels an attached dialog, otherwise exits the current level;
				// it is consumed even when there is neither.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (mDialog.mParent != null) {
						mDialog.cancel();
					} else if (mField.mActualLevel != null) { 
						mField.mActualLevel.exit();
					}
					return true;
				}
			}
	    }
		// Other keys go to the first ScreenObject child only, and its result is returned even when
		// it is false.
		for (AngleObject child : mChilds) {
			if (child instanceof ScreenObject) {
				return ((ScreenObject) child).keyPressed(event);
			}
		}
		return false;
	}
	
	@Override
	public boolean hasDraw()
	{
		// A redraw is needed when this UI, the wait indicator or any child asks for one.
		return doDraw || ToolWait.mInstance.hasDraw() || super.hasDraw();
	}
	
	boolean loadFonts = false;
	@Override
	public void draw(GL10 gl)
	{
		// On the first frame this loops until the main font texture has a hardware id, blocking
		// that frame, and logs how long it took.
		if (! loadFonts) {
			long ms = SystemClock.uptimeMillis();
			while(Game.mainFont.mTexture.mHWTextureID < 0) {
				Game.mainFont.mTexture.linkToGL(gl);
			}
			Log.d(Game.TAG, "Load Fonts : " + (SystemClock.uptimeMillis() - ms));
			loadFonts = true;
		}
        super.draw(gl);
        // Drawn after the children so the wait indicator covers them.
        ToolWait.mInstance.draw(gl);
        doDraw = false;
	}
	
	@Override
	public AngleObject addObject(AngleObject object)
	{
		// Marks every added object for drawing so it appears on the next frame.
		object.doDraw = true;
		return super.addObject(object);
	}

	@Override
	public void surfaceChanged()
	{
		// When no level is running, a surface change reloads level 0 through CloseLevel, with the
		// wait indicator shown.
		if (mField != null && mField.mActualLevel == null) {
	        showWait = true;
	        setAction(GameAction.CloseLevel);
		}
	    super.surfaceChanged();
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The modal object sees touches first. The other children are then tried from topmost to
		// bottommost; the modal is not offered the same touch again.
		if (modal != null && ((ScreenObject) modal).onTouchEvent(event)) return true;
		ScreenObject child;
		for (int i = mChilds.length - 1; i >= 0; i--) {
			if (mChilds[i] instanceof ScreenObject && mChilds[i] != modal) {
				child = (ScreenObject) mChilds[i]; 
				boolean res = child.onTouchEvent(event);
				if (res) return res;
			}
		}
		return false;
	}
	
	private GameAction mSingleAction = GameAction.None;
	public final Object sync = new Object();
	
	public GameAction getAction()
	{
		return mSingleAction;
	}
	
	public void setAction(GameAction a)
	{
		// Takes the same lock as step, so an action set from another thread waits until the
		// current step has finished with mSingleAction.
		synchronized (sync) {
			mSingleAction = a;
		}
	}
	
    @Override
    public void step(float dt)
    {
    	synchronized(sync){
    		if (mSingleAction == null) {
    			mSingleAction = GameAction.None;
    			super.step(dt);
    			return;
    		}
    		// The flag is cleared but the action is left in place, so the action runs on the next
    		// step, after the indicator has been shown.
    		if (showWait) {
    			showWait = false;
    			ToolWait.show();
    			
    			super.step(dt);
    			return;
			}
    		switch(mSingleAction) {
    		    case LoadLevel:
			                try {
	    			        	Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    			        	
	    			        	loadState();
	    			        	mField.loadLevel(mNextLoadLevel);
	    			        	// The wait indicator stays up when EruditLevel.AIs is set. Errors
	    			        	// are logged and posted, and the action is still cleared below.
	    			        	if (! EruditLevel.AIs) ToolWait.hide();
	
			                } catch (Exception e) {
			  		            e.printStackTrace();
			      	            Log.e(Game.TAG, e.getMessage(), e);
			                    DBUtil.postError(e);
			                }
    			        break;
    					
    			case CloseLevel:
    					// State is saved before the field is cleaned and level 0 is loaded; the
    					// wait indicator hides only once the dictionary is done.
    					saveState();
					    Game.adModule.hideAdMainThread();
					    Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					    mField.clean();
					    mField.loadLevel(0);
					    if (DBUtil.isDictionaryDone) {
						    ToolWait.hide();
					    }
					    EruditLevel.notifyUser();
					    EruditLevel.stopChatThread();
					    EruditLevel.stopGameService();
    				break;
    					
    			case Exit:
    					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Game.Instance);
    				    SharedPreferences.Editor e = pref.edit();
    				    // Clears the "saved" preference before finishing the activity.
    				    e.putBoolean("saved", false);
    			        e.apply();
    			        Game.Instance.finish();
    					break;
    					
    			case None:
    				break;
    					
    			default:
    				break;
    		}
    		// Every handled action, including one that threw, returns to None, so each request
    		// runs once.
    		mSingleAction = GameAction.None;
    	}
    	// The wait indicator is stepped outside the lock.
    	if (ToolWait.mInstance != null) ToolWait.mInstance.step(dt);
    	super.step(dt);
    }
	
	public void loadState()
	{
	    mField.load();
	}
	
	private int mNextLoadLevel;
	private AudioManager audioManager;
	public void saveState()
	{
		mField.save();
		
	}

	public void destroy() {
		mField.destroy();
	}

	@Override
	public void itemPressed(int id, SButton b) {
		
	}
}
