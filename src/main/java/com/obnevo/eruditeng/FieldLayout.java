/*
 * Holds the active level and acts as the pannable, zoomable field it is drawn on. Touches go first
 * to child objects, then to the level in level coordinates; touches the level does not claim drive
 * drag scrolling, two-finger pinch zoom, double-tap zoom and fling inertia. Each frame, step()
 * applies inertia and then one of: animated zoom, easing back into the preferred scale range, or a
 * stepped move, before stepping the level. testBorders() keeps x/y inside the level's visible area
 * after most changes. Static SoundPool and MediaPlayer fields, loaded by the constructor, back the
 * sound, vibration and music helpers, and stop/start/destroy manage them together with the level.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSound;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleVector;
import com.obnevo.eruditeng.levels.BaseLevel;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.SplashLevel;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class FieldLayout extends ScreenObject implements IPressButton {

	/**
	 * Lock shared by reLayoutLevel and the drag/pinch move handler, so a relayout and a gesture
	 * update of x, y and scale never interleave.
	 */
	public final Object sync = new Object();
	
	AngleTexture bgTexture;
	public float dx = 0;
	public float dy = 0;
	public float scale = 1.13333f;
	/**
	 * Zoom anchor in unscaled level units; with mStartPosition (its screen position) the field is
	 * placed as x = mStartPosition.mX - pivot.mX * scale, keeping that point still while scale
	 * changes.
	 */
	public AngleVector pivot = new AngleVector();
	public BaseLevel mActualLevel;
	public boolean manual_scale;
	float pivot_x;
	float pivot_y;
	private float mBaseScale;
	private boolean isScaling;

	private double mStartDistance;
	/**
	 * -1 means no animated zoom is pending.
	 */
	private float goToScale = -1;
	private float scaleSpeed = 0;
	private float goToX = -1, goToY = -1;
	private float speedX = 0, speedY = 0;
	/**
	 * Frames left in a stepped move; speedX/speedY are added once per frame until these reach 0.
	 */
	private float m_step_x = 0;
	private float m_step_y = 0;
	/**
	 * True while a finger drag or pinch is active; it blocks animated zoom and stepped moves in
	 * step() and forces hasDraw() to report a redraw.
	 */
	private boolean isEvent = false;
	private float mDiffX;
	private float mDiffY;
	private boolean isScrolling;
	private long mLastClick = 0;
	private long mLastLongClick = 0;
	private AngleVector mClickPosition = new AngleVector();
	private AngleVector mStartPosition = new AngleVector();
	private int mClickCounts = 0;
	int mPrevAction = -1;
	/**
	 * Level that claimed ACTION_DOWN; every later event goes only to it until ACTION_UP.
	 */
	BaseLevel mLevelEvent;
	ArrayList<BaseLevel> mLevels = new ArrayList<BaseLevel>();
	/**
	 * draw() reads only entries 2 and 3: tile width 2*256*scale and height -2*-256*scale, so
	 * 512*scale each.
	 */
	int[] bg = new int[] { 0, 256, 256, -256 };
	int[] pp = new int[] { 246, 305, 2, -2 };
	private long mSavedTime;
	private float mScrollSpeedX;
	private float mScrollSpeedY;
	private boolean isInertScroll;
	/**
	 * Pinch clamps to minScale..maxScale; step() then eases back into
	 * minPreferedScale..maxPreferedScale by scaleToPref per frame. Pinching past 4 sets
	 * scaleToPref to (4-3)/10 = 0.1, so scale returns to 3 in about 10 frames.
	 */
	private float minScale = 1f;
	private float maxScale = 4f;
	private float minPreferedScale = 1f;
	private float maxPreferedScale = 3f;
	private float scaleToPref = 0.1f;
	private ScaleMode mScaleMode = ScaleMode.Default;
	int kostil = 1;

	static SoundPool sp;
	public static int sound_gong;
	public static int sound_heart;
	public static int sound_15;
	public static int sound_10;
	public static int sound_5;
	public static int music1;
	public static int music2;
	/**
	 * A lift counts as a tap only if the scale still equals this value.
	 */
	private float mScaleAtDown = 1;

    public static MediaPlayer mplayer;
	public static int chip_drop;
	public static int chpok;
	public static int fooh;


	public FieldLayout() {
		// Static and recreated by each constructor; with one stream, starting a sound can cut off
		// the one playing.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				Log.d(Game.TAG, "SoundPool: onLoadComplete, sampleId = " + sampleId + ", status = " + status);
			} 
		});

		// load() is asynchronous and returns sample IDs that are later passed to play(); the
		// listener only logs completion.
		sound_gong  = sp.load(Game.Instance, R.raw.gong, 1);
		sound_heart  = sp.load(Game.Instance, R.raw.click, 1);
		sound_15 = sp.load(Game.Instance, R.raw.fifteen,   1);
		sound_10 = sp.load(Game.Instance, R.raw.ten,   1);
		sound_5 = sp.load(Game.Instance, R.raw.five,   1);
		chip_drop = sp.load(Game.Instance, R.raw.chip_drop,   1);
		chpok = sp.load(Game.Instance, R.raw.chpok,   1);
        fooh = sp.load(Game.Instance, R.raw.fooh,   1);

		startMusic();
	}

	/**
	 * Releases any previous player before creating a new one, so repeated calls leave only one
	 * player. When USE_MUSIC is off, nothing changes and an existing player is left as it is.
	 */
	public static void startMusic()
	{
		if(Settings.USE_MUSIC)
		{
			if(mplayer != null) {
				if(mplayer.isPlaying())
					mplayer.stop();
				mplayer.release();
			}
			mplayer = MediaPlayer.create(Game.Instance, R.raw.music1);
			mplayer.setVolume(0.05f,0.05f);
			mplayer.start();
			mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {

				}
			});
		}
	}

	/**
	 * Each level entry is a comma-separated "type,levelId,num"; for example "2,5,3" loads
	 * properties for levelId 5, num 3 into an EruditLevel. Type 1 gives a SplashLevel, and any
	 * other type returns null. A missing field or non-numeric text throws.
	 */
	private BaseLevel readLevel(int level) {
		String[] levels = DBUtil.getLevels();
		
		mLevels.clear();
		String levelData = levels[level];
		BaseLevel result = null;
		String[] fields = levelData.split(",");
		int type = Integer.parseInt(fields[0]);
		int levelId, num;
		levelId = Integer.parseInt(fields[1]);
		num = Integer.parseInt(fields[2]);
		Properties props = new Properties();
		DBUtil.loadProperties(props, levelId, num);
		switch(type) {
		case 1:
			result =  new SplashLevel(type, num, this,props);
			break;
		case 2:
			result = new EruditLevel(type, num, this,props);
			break;

		}
		
		return result;
		
	}
	
	@Override
	public void added() {
		doDraw = true;
		super.added();
	}
	
	@Override
	public void surfaceChanged() {
		reLayoutLevel();
		super.surfaceChanged();
		Game.adModule.surfaceChanged();
	}
	
	/**
	 * Example: a 720x1280 view and an 600x800 level give sx 1.2 and sy 1.6; mode 0 picks 1.2, and
	 * setScale keeps it at least 1.133334.
	 */
	public void reLayoutLevel() {
		if(mActualLevel == null)
			return;
		
		synchronized (sync) {
			
			float sx = AngleSurfaceView.roWidth / mActualLevel.AbsoluteWidth();
			float sy = AngleSurfaceView.roHeight / mActualLevel.AbsoluteHeight();
			// 0: fit the whole level, 1: fit width, 2: fit height
			switch (mActualLevel.SCALE_MODE) {
			case 0:
				setScale( Math.min(sx, sy));
				break;
			case 1:
				setScale( sx);
				break;
			case 2:
				setScale( sy);
				break;
			}

			x = AngleSurfaceView.roWidth / 2 - mActualLevel.AbsoluteWidth() * scale / 2;
			y = AngleSurfaceView.roHeight / 2 - mActualLevel.AbsoluteHeight() * scale / 2;
			// The field ends at the origin; testBorders then pulls it into the visible area.
			x = 0;
			y = 0;
			// Relayout failures are printed and ignored so the border clamp below still runs.
			try {
				mActualLevel.relayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			testBorders();
		}
	}

	public void clean() {
		if(mActualLevel != null)
			mActualLevel.clearLevel();
	}
	
	@Override
	public void setPosition(float sx, float sy) {
		x = sx;
		y = sy;
		testBorders();
		doDraw = true;
	}
	
	/**
	 * Floors the scale, so setScale(1.0) yields 1.133334.
	 */
	public void setScale(float sc) {
		manual_scale = true;
		scale = sc;
		float scd = 1.133334f;
		if(scale < scd) {
			scale = scd;
		}
		doDraw = true;
	}
	
	/**
	 * Cancels inertia and sets per-frame speeds that reach (sx, sy) after the given number of
	 * frames: x = 0, sx = 100, steps = 10 moves 10 px per frame.
	 */
	public void setGoToPosition(float sx, float sy, float steps) {
		mScrollSpeedX = 0;
		mScrollSpeedY = 0;
		
		speedX = -(x - sx) / steps;
		speedY = -(y - sy) / steps;
		
		m_step_x = steps;
		m_step_y = steps;
		
		doDraw = true;
	}
	
	/**
	 * The move is relative; an axis with zero distance gets no frames and no speed.
	 */
	public void move(float sx, float sy, float steps) {
        goToX = dx + sx;
		goToY = dy + sy;

		speedX = sx != 0 ? sx / steps : 0;
        speedY = sy != 0 ? sy / steps : 0;
        m_step_x = sx != 0 ? steps : 0;
        m_step_y = sy != 0 ? steps : 0;
		doDraw = true;
    }
	
	/**
	 * The pivot becomes the level point under (px, py), so mStartPosition equals (px, py) and that
	 * point stays under the finger during the 10-frame zoom.
	 */
	public void scaleTo(float sc, float px, float py) {

		manual_scale = false;
		
		pivot.set((px - x) / scale, (py - y) / scale);
		mStartPosition.set(x + pivot.mX * scale, y + pivot.mY * scale);
		setGoToScale(sc, 10, px, py);
	}

	/**
	 * Example: going from 1.2 to 2.0 in 10 steps gives 0.08 per frame. This does not update pivot
	 * or mStartPosition, so step() anchors on whatever was last stored there.
	 */
	public void setGoToScale(float sc, float steps, float px, float py) {
		goToScale = sc;
		scaleSpeed = (goToScale - scale) / steps;
		pivot_x = px;
		pivot_y = py;
		doDraw = true;
	}

	
	/**
	 * Converts a screen coordinate into unscaled level units.
	 */
	public float tX(float a) {
		return (a - getScreenX()) / scale;
	}

	public float tY(float a) {
		return (a - getScreenY()) / scale;
	}

	public float getScreenX() {
		return x;
	}

	public float getScreenY() {
		return y;
	}

	public void setPivot(float px, float py) {
		pivot.mX = tX(px);
		pivot.mY = tY(py);
		doDraw = true;
	}

	@Override
	public boolean hasDraw() {
		// A redraw is needed if the dirty flag is set, a gesture is active, the parent needs one,
		// or the level asks for one.
		if(!doDraw && !isEvent && !super.hasDraw()) {
			if(mActualLevel == null)
				return false;
			else
				if(!mActualLevel.shouldDraw()) {
					return false;
				}
		}
		return true;
	}

	@Override
	public void	step(float time) {

		// Inertia runs only after the finger lifts. Speed decays by 6% per frame until both axes
		// fall to 0.2 or below, so 10 px/frame lasts about 64 frames. An axis the border clamp
		// holds still loses its speed at once.
		if (!isScrolling && (Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
			isInertScroll = true;
			mScrollSpeedX *= 0.94f;
			mScrollSpeedY *= 0.94f;
			float nX = x;
			float nY = y;
			x += mScrollSpeedX;
			y += mScrollSpeedY;
			testBorders();
			if (nX == x)
				mScrollSpeedX = 0;
			if (nY == y)
				mScrollSpeedY = 0;
			if (!(Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
				isInertScroll = false;
				testBorders();
			}
			doDraw = true;
		} else {
			isInertScroll = false;
		}
		if (goToScale != -1 && isEvent == false) {
			// If a step overshot the target, the sign is flipped so the next step walks back
			// toward it.
			if (goToScale < scale && scaleSpeed > 0
					|| goToScale > scale && scaleSpeed < 0) {
				scaleSpeed = -scaleSpeed;
			}
			scale += scaleSpeed;

			// Finishes within 0.01 of the target instead of requiring exact equality of floats.
			if (Math.abs(scale - goToScale) <= 0.01f) {
				goToScale = -1;
			}

			x = mStartPosition.mX - pivot.mX * scale;
			y = mStartPosition.mY - pivot.mY * scale;
			
			testBorders();
			doDraw = true;
		} else if (!isScrolling && scale > maxPreferedScale) {
			scale -= scaleToPref;
			x = mStartPosition.mX - pivot.mX * scale;
			y = mStartPosition.mY - pivot.mY * scale;
			testBorders();
		} else if (!isScrolling && scale < minPreferedScale) {
			scale += scaleToPref;
			x = mStartPosition.mX - pivot.mX * scale;
			y = mStartPosition.mY - pivot.mY * scale;
			testBorders();			
		} else if ((m_step_x > 0 || m_step_y > 0)
                && isEvent == false) {
            if (m_step_x > 0) {
            	x += speedX;
                m_step_x--;
            }
            if (m_step_y > 0) {
            	y += speedY;
                m_step_y--;
            }

            doDraw = true;
        }
		if(mActualLevel != null)
			mActualLevel.step(time);
		super.step(time);
	}

	/**
	 * Left and top are clamped first, then right and bottom. When the level is narrower than the
	 * allowed span, the right/bottom rule wins.
	 */
	public void testBorders() {
		if(mActualLevel == null)
			return;
		if (scale < 1.133334f) {
			scale = 1.133334f;
		}

		float fw = mActualLevel.PixelsPerRow();
		float rw = (mActualLevel.viewRight + 1) * mActualLevel.PixelsPerRowOverlay();
		float bw = (mActualLevel.viewBottom + 1) * mActualLevel.PixelsPerRowOverlay();
		float lw = mActualLevel.viewLeft * fw;
		float tw = mActualLevel.viewTop * fw;
		float rww = mActualLevel.viewRight * fw;
		float bww = mActualLevel.viewBottom * fw;

		// Keeps column viewLeft (and row viewTop) from being drawn right of (or below) the screen
		// edge.
		if (x > -lw)
			x = -lw;
		if (y > -tw)
			y = -tw;
		
		if(x + rww < rw)
			x = rw - rww;
		if(y + bww < bw)
			y = bw - bww;
	}
	
	/**
	 * Only touches the default preferences and marks the field dirty.
	 */
	public void load() {
		PreferenceManager.getDefaultSharedPreferences(Game.Instance);
		doDraw = true;
	}
	
	public void save() {
	}

	@Override
	public void draw(GL10 gl) {
		// Clears the dirty flag before drawing, so hasDraw() stays false until something changes.
		doDraw = false;
		if(mDie)
			return;
		gl.glColor4f(1, 1, 1, 1);
		
		float w = 2 * bg[2] * scale;
		float h = -2 * bg[3] * scale;
		// The tile offset is x modulo the tile size, moved to 0 or below so the first tile covers
		// the edge. With w ≈ 580 and x = 100 this gives lx = -480.
		int lx = (int) (x % w);
		int ly = (int) (y % h);
		if(lx > 0) lx = (int) (lx - w);
		if(ly > 0) ly = (int) (ly - h);
		
		if(mActualLevel != null && mActualLevel.mBackgroundTexture != null) {
		int[] crop = mActualLevel.mBGCrop;
		G.bindTexture(mActualLevel.mBackgroundTexture, gl, GL10.GL_LINEAR);
			// tile the background over the whole screen
			for(int ty = ly; ty < AngleSurfaceView.roHeight; ty = (int) (ty + h)) {
				for(int tx = lx; tx < AngleSurfaceView.roWidth; tx = (int) (tx + w)) {
					G.draw(gl, crop, tx, ty, w, h);
				}
			}
		}
		if(mActualLevel != null) {
			mActualLevel.draw(gl);
		}
		super.draw(gl);
	}

    @Override
    public boolean keyPressed(KeyEvent code) {
        // When a level is active it gets every key, and the parent never sees keys.
        if(mActualLevel != null){
			return mActualLevel.keyPress(code, null);
        }
		return super.keyPressed(code);
    }

    public float getScale() {
		return scale;
	}
	
	boolean eventProcess = false;

	/**
	 * Routing order: child objects, then the level, then a reserved strip, then field panning and
	 * zoom.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if(handled) {
			return handled;
		}
		
		if(mActualLevel!= null) {
			if(mLevelEvent != null) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						boolean ev = levelEvent(event);
						mLevelEvent = null;
						return ev;
					}
					return levelEvent(event);
			} else {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(levelEvent(event))
						mLevelEvent = mActualLevel;
					// mouseDown is called on every ACTION_DOWN, whether or not the level claimed
					// it.
					mActualLevel.mouseDown(event);
				} else
					if (event.getAction() == MotionEvent.ACTION_UP)
						if (mActualLevel instanceof EruditLevel)
							mActualLevel.mouseUp(event);

			}
			
		}
		if(mLevelEvent != null) {
			return true;
		}
		if(mActualLevel instanceof EruditLevel) {
			// Touches beyond 17 overlay rows (by y in portrait, by x in landscape) are consumed
			// without moving the field.
			float rs = ((EruditLevel)mActualLevel).PixelsPerRowOverlay() * 17;
			if(AngleSurfaceView.portrait && event.getY() > rs) {
				return true;
			} else
				if(!AngleSurfaceView.portrait && event.getX() > rs) {
					return true;
				}
					
		}
		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_2_UP:
			// Clears the smoothing buffer, stops stepped moves and inertia, and stores the
			// finger's offset from the field origin so a drag keeps its grab point.
			for(int i = 0; i < mNormBufferX.length; i++) {
				mNormBufferX[i] = 0;
				mNormBufferY[i] = 0;
			}
			m_step_x = 0;
			m_step_y = 0;
			isScrolling = true;
			mScrollSpeedX = 0;
			mScrollSpeedY = 0;
			mLastLongClick = System.currentTimeMillis();

			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				isScaling = false;
				mSavedTime = SystemClock.uptimeMillis();
				mScaleAtDown = getScale();
				mClickPosition.set(event.getX(), event.getY());
			}
			mDiffX = event.getX() - getScreenX();
			mDiffY = event.getY() - getScreenY();
			
			// Opens a new 1000 ms double-tap window if the last one expired.
			if(System.currentTimeMillis() - mLastClick > 1000) {
				mLastClick = System.currentTimeMillis();
				mClickCounts = 0;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			isScaling = true;
			// Stores the start distance, base scale and a pinch-center pivot, so later moves scale
			// relative to this moment.
			mStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
			mBaseScale = getScale();
			// pinch center, snapped to whole pixels
			float cx = (int) ((event.getX(0) + event.getX(1)) / 2);
			float cy = (int) ((event.getY(0) + event.getY(1)) / 2);
			pivot.set((cx - x) / scale, (cy - y) / scale);
			mStartPosition.set(x + pivot.mX * scale, y + pivot.mY * scale);
			mLastLongClick = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if(!isScrolling)
				break;
			synchronized (sync) {
				try {

					int len = 0;
					float sx = 0;
					float sy = 0;
					// A five-slot ring buffer of the first pointer's positions, averaged over
					// non-zero slots. Moves at x 100 and 110 average to 105, which smooths the
					// pinch distance.
					mNormBufferX[normIdx] = event.getX(0);
					mNormBufferY[normIdx++] = event.getY(0);
					if(normIdx == mNormBufferY.length)
						normIdx = 0;
					for(int i = 0; i < mNormBufferX.length; i++) {
						if(mNormBufferX[i] != 0) {
							sx += mNormBufferX[i];
							sy += mNormBufferY[i];
							len++;
						}
					}
					sx /= len;
					sy /= len;
					float ds = 0;
					try {
						ds = (float) Math.sqrt(Math.pow(mClickPosition.mX - sx, 2) + Math.pow(mClickPosition.mY - sy, 2));
						// Moving more than 50 px from the touch-down point cancels the long-press
						// timer.
						if(ds > 50) {
							mLastLongClick = 0;
						}
					} catch (Exception noe) {
						mLastLongClick = 0;
					}
				if (event.getPointerCount() == 2) {

					isScaling = true;
					isEvent = true;
					// The new scale is the base scale times the distance ratio: base 2, start 200
					// px and now 300 px gives 3 before clamping.
					double d = Math.sqrt(Math.pow(sx - event.getX(1), 2) + Math.pow(sy - event.getY(1), 2));
					setScale((float) (mBaseScale * (d / mStartDistance)));
					if (scale > maxScale) {
						scale = maxScale;
						scaleToPref = (maxScale - maxPreferedScale) / 10f;
					} else if (scale < minScale) {
						scale = minScale;
						scaleToPref = (maxPreferedScale - minScale) / 40f;
					}
					x = mStartPosition.mX - pivot.mX * scale;
					y = mStartPosition.mY - pivot.mY * scale;
					testBorders();
				} else if (event.getPointerCount() == 1) {

					isEvent = true;
					// Dragging uses the raw pointer position, not the smoothed average.
					setPosition(event.getX(0) - mDiffX, event.getY(0) - mDiffY);
				}
				} catch (Exception e) {
					Log.e(Game.TAG, e.getLocalizedMessage(), e);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			for(int i = 0; i < mNormBufferX.length; i++) {
				mNormBufferX[i] = 0;
				mNormBufferY[i] = 0;
			}
			int delta = (int) (System.currentTimeMillis() - mLastClick);

			// A tap needs an unchanged scale and less than 20 px of travel. Two taps within 1000
			// ms either relayout (when zoomed past 1.4) or zoom to SCALE_TO_DROP_VALUE at the tap.
			if(mScaleAtDown == getScale() && mClickPosition.distance(event.getX(), event.getY()) < 20) {
				if(delta < 1000) {

					mClickCounts++;
					if (mClickCounts == 2) {
						// double tap: zoom out if zoomed in, otherwise zoom in at the tap
						if(getScale() > 1.4)
							reLayoutLevel();
						else if(getScale() != 2) {
							scaleTo(Settings.SCALE_TO_DROP_VALUE, event.getX(), event.getY());
						}
						mClickCounts = 0;
					}
				} else
					mClickCounts = 0;
			}
			mLastClick = System.currentTimeMillis();
			mLastLongClick = 0;

			isScrolling = false;
			if (!isScaling) {
				int elapsed = (int) (SystemClock.uptimeMillis() - mSavedTime);
				// A flick shorter than 500 ms without pinching sets inertia to displacement / ms *
				// 20, so 200 px in 100 ms gives 40 px per frame.
				if (elapsed < 500) {
					float sX = event.getX() - mClickPosition.mX;
					float sY = event.getY() - mClickPosition.mY;
					mScrollSpeedX = sX / elapsed * 20;
					mScrollSpeedY = sY / elapsed * 20;
				}
			}
			testBorders();

			isEvent = false;

			break;
		case MotionEvent.ACTION_POINTER_UP:
			for(int i = 0; i < mNormBufferX.length; i++) {
				mNormBufferX[i] = 0;
				mNormBufferY[i] = 0;
			}
			// Re-anchors the drag to the second pointer so the field does not jump when the first
			// finger lifts.
			mDiffX = event.getX(1) - getScreenX();
			mDiffY = event.getY(1) - getScreenY();
			break;
		}

		mPrevAction = event.getAction();
		return true;
	}

	float[] mNormBufferX = new float[5];
	float[] mNormBufferY = new float[5];

	int normIdx;

    public boolean doClick(MotionEvent event)
    {
        return true;
    }



	public void SetScaleMode(ScaleMode scaleMode) {
		mScaleMode = scaleMode;
		// Only NoScale triggers an immediate relayout.
		if(mScaleMode == ScaleMode.NoScale)
			reLayoutLevel();
	}

	private boolean levelEvent(MotionEvent event)
	{
		// Converts to level units by removing the field offset and the level's own offset, then
		// dividing by the level-to-screen factor. Second-pointer coordinates stay 0 with a single
		// pointer.
		float sc = mActualLevel.AbsoluteWidth() / mActualLevel.w * scale;
		float nX = event.getX() - mActualLevel.x * sc - x;
		float nY = event.getY() - mActualLevel.y * sc - y;
		float nX1 = 0, nY1 = 0;

		if (event.getPointerCount() > 1) {
			nX1 = event.getX(1) - mActualLevel.x * sc - x;
			nY1 = event.getY(1) - mActualLevel.y * sc - y;
		}

		if( mActualLevel.onTouchEvent(event.getAction(), nX / sc, nY / sc, nX1 / sc, nY1 / sc, event.getPointerCount()))
			return true;
		return false;
	}

	/**
	 * Each sound starts a new thread; sounds play at equal left/right volume, without looping, at
	 * normal rate.
	 */
	public static void play(int soundId, float volume) {
		if(!Settings.USE_SOUND)
			return;
		new Thread(new Runnable() {

			@Override
			public void run() {
				sp.play(soundId, volume,volume,0,0,1);
			}
		}, "play pool service").start();
	}


	public static void play1(AngleSound sound) {
		if(!Settings.USE_SOUND)
			return;
			sound.play(1f);
	}

	public static void play2(AngleSound sound, float f) {
		if(!Settings.USE_SOUND)
			return;
		sound.play(f);
	}

	public static void vibrate(long ms) {
		if(!Settings.USE_VIBRO)
			return;
		((Vibrator) Game.Instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
	}


	@Override
	public void itemPressed(int i, SButton button) {
		
	}

	/**
	 * Releases level resources, stops a pool stream and pauses music; IllegalStateException from a
	 * player in the wrong state is ignored.
	 */
	public void stop() {
		if(mActualLevel != null) {
			mActualLevel.release();
			System.gc();
		}

		if(sp != null) {
			sp.stop(3);
		}
		try {
			if(mplayer != null && mplayer.isPlaying())
				mplayer.pause();
		} catch (IllegalStateException ie) {
		}
	}

	/**
	 * Textures are reloaded for any level, but only a SplashLevel is resumed.
	 */
	public void start() {
		if(mActualLevel != null)
			mActualLevel.reloadTextures();
		if(mActualLevel instanceof SplashLevel)
			mActualLevel.resume();
		try {
			if(mplayer != null && Settings.USE_MUSIC) {
				mplayer.start();
			}
		} catch (IllegalStateException ie) {
		}

	}

	/**
	 * Releases the level and the SoundPool; the music player is not released here.
	 */
	public void destroy() {
		if(mActualLevel != null) {
			mActualLevel.release();

			mActualLevel.clearLevel();
		}
		if(sp != null) {
			sp.stop(3);
			sp.release();
		}
	}

	/**
	 * The level entry's type must be 1 or 2, because readLevel returns null otherwise and load()
	 * is called on the result.
	 */
	public void loadLevel(int i) {
		if(mActualLevel != null)
			mActualLevel.release();
		mActualLevel = readLevel(i);
		mActualLevel.load();
		
	}
	
}
