/*
 * Base sprite for the levels: it cuts a texture region into a grid of frames and draws the current
 * frame with a color tint. Each step either moves the sprite linearly toward a target or advances
 * a frame animation, returning true and setting the owner's doDraw when something changed. Touches
 * go to an optional listener.
 */
package com.obnevo.eruditeng.levels;

import com.angle.AngleVector;
import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.util.ISpriteTouch;

import javax.microedition.khronos.opengles.GL10;

public class Sprite{
	public int id;
	BaseLevel owner;
	public float x, y, w=1, h=1;
	int[] crop = null;
	int frame = 0, mAnimStartFrame,mAnimEndFrame;
    float mTimePerFrame, mTimeLeft;
    boolean moveTo = false;
    float t;
    public int[][] frame_crops;
    AngleVector moveToPos = new AngleVector(), moveFromPos = new AngleVector();
    float moveTime = 0;
    public float scale = 1;
    public int cacheIdx;
    float r = 1, g = 1, b = 1, a = 1;
	int rows, cols;
	public String name; 
	public boolean isOverlay = false;
	ISpriteTouch touchListener;
	
	private boolean clickable = true;
	/**
	 * Frames are cut row by row from a crop of x, y, width, height, with rows counted down from y
	 * plus height. For example, crop {0,0,64,64} with 2 rows and 2 cols gives frame 0 =
	 * {0,32,32,32} and frame 3 = {32,0,32,32}. Integer division drops remainder pixels.
	 */
	public Sprite(int[] imageCrop, String filename, int rows, int cols, float W, float H, int id1, BaseLevel owner1) {
		crop = imageCrop;
		name = filename;
		this.rows = rows;
		this.cols = cols;
		id = id1;
		owner = owner1;
		w = W; h = H;
		int dX = crop[2]/cols;
    	int dY = -crop[3]/rows;
    	frame_crops = new int[rows*cols][4];
		for (int i = 0; i < rows; i++)
    		for (int j = 0; j < cols; j++)
    			frame_crops[i*cols + j] = new int[] {crop[0]+j*dX, crop[1]+crop[3]+(i+1)*dY, dX, -dY};
	}
	
	/**
	 * Keeps rows and cols; frame is not reset, so it must stay below rows*cols.
	 */
	public void setCrop(int[] imageCrop) {
		crop = imageCrop;
		int dX = crop[2]/cols;
    	int dY = -crop[3]/rows;
    	frame_crops = new int[rows*cols][4];
		for (int i = 0; i < rows; i++)
    		for (int j = 0; j < cols; j++)
    			frame_crops[i*cols + j] = new int[] {crop[0]+j*dX, crop[1]+crop[3]+(i+1)*dY, dX, -dY};		
	}	
	
    
    public void draw(GL10 gl) {
    	gl.glColor4f(r, g, b, a);
    	if (isOverlay)
    		G.drawOverlay(gl, owner, frame_crops[frame], x, y, w, h);
    	else
    		G.draw(gl, owner, frame_crops[frame], x, y, w, h);
    }
    
    public void color(float r1, float g1, float b1, float a1) {
		r = r1;
		g = g1;
		b = b1;
		a = a1;
    }
    
    public boolean step(float dt){
		if (moveTo) {
			t-=dt;
			if (t <= 0) {
				x = moveToPos.mX;
				y = moveToPos.mY;
				moveTo = false;
				owner.doDraw = true;
				return true;
			} else {
				// Linear interpolation: with moveTime 1 and t 0.25 left, the sprite is three
				// quarters of the way to the target.
				x = moveFromPos.mX + (moveToPos.mX - moveFromPos.mX)*(1 - t/moveTime);
				y = moveFromPos.mY + (moveToPos.mY - moveFromPos.mY)*(1 - t/moveTime);
			}
			owner.doDraw = true;
			return true;
		}
		// Runs only when no move is in progress, since a move returns early.
		if (frame != mAnimEndFrame) {
			mTimeLeft -= dt;
			if (mTimeLeft <= 0) {
				if (mAnimStartFrame > mAnimEndFrame) frame--;
				else frame++;
				mTimeLeft = mTimePerFrame;
				// Reaching the end frame or either edge of the sheet snaps to the end frame, which
				// stops the animation.
				if (frame == rows*cols || frame == 0 || frame == mAnimEndFrame)
					frame = mAnimEndFrame;
				owner.doDraw = true;
				return true;
			}
		}
    	return false;
    }
    
    public void moveTo(float x1, float y1, float time) {
    	moveTo = true;
    	moveToPos.set(x1, y1);
    	moveFromPos.set(x, y);
    	moveTime = time;
    	t = moveTime;
	}
	public boolean isMoving(){
		return moveTo;
	}
	public String toString(){
		return name;
	}
	public void setPosition(float x1, float y1) {
    	x = x1;
    	y = y1;
    }
    
    public void setBounds(float x1, float y1, float w1, float h1) {
    	x = x1;
    	y = y1;
    	w = w1;
    	h = h1;
    }
    /**
     * The copy shares sheet and size, but position, frame, color, scale and listener keep their
     * defaults.
     */
    public Sprite clone(int newId){
    	Sprite ns = new Sprite(crop, name, rows, cols, w, h, newId, owner);
    	ns.setClickable(isClickable());
    	return ns;
    }
	public boolean onTouchEvent(int action, float rx, float ry, float rdx, float rdy, int pid) {
		if (touchListener != null) return touchListener.onTouchEvent(action, rx, ry, rdx, rdy, pid);
		return false;
	}
	
	/**
	 * Also sets the animation end, so step does not continue an earlier animation.
	 */
	public void setFrame(int newFrame) {
		frame = newFrame;
		mAnimEndFrame = newFrame;
	}

	public void animate(int from, int to, float timePerFrame) {
		mAnimStartFrame = from;
		mAnimEndFrame = to;
		mTimePerFrame = timePerFrame;
		mTimeLeft = timePerFrame;
		frame = mAnimStartFrame;
	}

	public int getNumFrames() {
		return rows*cols;
	}


	public void setClickable(boolean b) {
		clickable = b;
	}
	
	public boolean isClickable() {
		return clickable;
	}

	
}
