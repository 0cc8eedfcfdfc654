/*
 * Runs a letter-tile puzzle on the splash screen, where each tile's frame is a letter and the
 * board counts as solved when frames rise by exactly one across the level's tile array. A tap on
 * an unsolved board advances frames on linked tiles. A tap on a solved board scrambles it over the
 * following steps. The static level picks the linking rule and the reward dialog. The static
 * opposites queue gives each new tile its partner index, so it must be filled before tiles are
 * built.
 */
package com.obnevo.eruditeng.levels;

import android.content.DialogInterface;
import android.view.MotionEvent;

import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.billing.Billing;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class SplashTextSprite extends Sprite {

	private int mSeed = 0;
	
	IPressSprite pressButtonListener = null;
	public boolean hasPressState = true;
	
	private final Object mSyncObject = new Object();
	int[] shadow = new int[] {642, 378, 126, -126};
	/**
	 * Steps left in which step() scrambles tiles; shuffle sets it to 100.
	 */
	private int doShuffle = 0;
	private boolean Disabled;
	SplashLevel splash;
	public static Vector<Integer> opposites = new Vector<Integer>();
	/**
	 * Shared by all tiles: at 0 a tap advances the tile and its partner, above 0 the tile and both
	 * neighbours.
	 */
	static int level = 0;
	int myopposite = -1;
	
	public SplashTextSprite(SplashLevel owner, int id, IPressSprite listener, int[] imageCrop, int rows, int cols) {
		super(imageCrop,"Button", rows, cols, 1,1,id, owner);
		pressButtonListener = listener;
		setFrame(id);
		isOverlay = true;
		splash = owner;
		// Takes the next partner index from the front of the shared queue; an empty queue makes
		// get(0) throw.
		myopposite = opposites.get(0);
		opposites.remove(0);
	}
	
	/**
	 * Checks consecutive pairs: frames 2,3,4,5,6,7 pass, 2,4,5,6,7,8 fail, and a single tile
	 * always passes.
	 */
	public boolean isWordCorrect() {
		for (int i = 1; i < splash.erudit_sprites.length; i++) 
			if (splash.erudit_sprites[i].frame - splash.erudit_sprites[i-1].frame != 1)
				return false;
		return true;
	}
	public void shuffle() {
		doShuffle = 100;
	}
    @Override 
    public void draw(GL10 gl) {
    	// Size and position follow the owner width: tile id 0 sits at 0.4 tile widths, id 1 at
    	// 1.4, and so on.
    	scale = owner.w/6.5f;
    	x = (id + 0.4f)*scale;
		y = 1;
    	gl.glBlendFunc (GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	gl.glColor4f(r, g, b, a);
    	// shadow is drawn slightly offset beneath the letter
    	G.drawOverlay(gl, owner, shadow, x-(w*scale/2.0f-w/2.0f)+w*scale*0.15f,  y-(h*scale/2.0f-h/2.0f)+h*scale*0.15f, w*scale, w*scale);
    	G.drawOverlay(gl, owner, frame_crops[frame], x-(w*scale/2.0f-w/2.0f),  y-(h*scale/2.0f-h/2.0f),  w*scale, w*scale);
    	gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
    @Override 
    public boolean onTouchEvent(final int action, final float rx, final float ry, final float rdx, final float rdy, int pid) {
    	owner.doDraw = true;
    	if (Disabled) return false;
    	switch (action) {
    	case MotionEvent.ACTION_DOWN:{
    		break;
    	}
    	case MotionEvent.ACTION_UP:{
    		click();
    		break;
    	}
    	default: 
    		return false;
    	}
    	return true;
    }	
    /**
     * After a tap solves the board, the dialog text depends on level and on whether ads were
     * removed, and level is then raised.
     */
    private void click() {
    	if (isWordCorrect())
    		shuffle();
    	else {
    		react();
    		if (isWordCorrect()) {
    			if (level == 0) {
    				Game.Instance.showOldDialog(101, Game.r.getString(R.string.wow), Game.r.getString(R.string.nichesi), null);
    				level++;
    			} else {
    				if (!Billing.isAdRemoved()) {
				    	final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				if (which == DialogInterface.BUTTON_POSITIVE) Game.bill.purchase("sku_ad_remove_sale");
				    			}
				    		};
				        	Game.Instance.showOldDialog(100, Game.r.getString(R.string.wow), Game.r.getString(R.string.nichesi2), null, yesListener);
    				} else Game.Instance.showOldDialog(101, Game.r.getString(R.string.wow), Game.r.getString(R.string.nichesi3), null);
    				level++;
    			}
    		}
    	}
    }
    private void react() {
		if (level == 0) {
			int nextFrame = frame + 1;
			if (nextFrame >= rows*cols) nextFrame = 0;
			setFrame(nextFrame);
			
			nextFrame = splash.erudit_sprites[myopposite].frame + 1;
			if (nextFrame >= splash.erudit_sprites[myopposite].rows*splash.erudit_sprites[myopposite].cols) nextFrame = 0;
			splash.erudit_sprites[myopposite].setFrame(nextFrame);
			owner.doDraw = true;
		} else {
			// Neighbours wrap across a six-tile row: tile 0 also changes tiles 5 and 1, and tile 5
			// changes 4 and 0.
			int[] ids = new int[] {id, id-1, id+1};
			if (ids[1] < 0) ids[1] = 5;
			if (ids[2] > 5) ids[2] = 0;
			for (int i = 0; i < 3; i++) {
				int nextFrame = splash.erudit_sprites[ids[i]].frame + 1;
				if (nextFrame >= splash.erudit_sprites[ids[i]].rows*splash.erudit_sprites[ids[i]].cols) nextFrame = 0;
				splash.erudit_sprites[ids[i]].setFrame(nextFrame);
			}
			owner.doDraw = true;
		}
    	
    }
    @Override
   public boolean step(float dt){
		super.step(dt);		
		if (doShuffle > 0) {
			// Five random taps per step, so 100 steps apply 500; they call react directly, so
			// landing on a solved board shows no dialog.
			for (int i = 0; i < 5; i++) {
				int chip = (int) (Math.random()*splash.erudit_sprites.length);
				splash.erudit_sprites[chip].react();
			}
			doShuffle--;
		}
		return false;
   }
    public void setDisable(boolean d) {
    	owner.doDraw = true;
    	Disabled = d;
    }

}
