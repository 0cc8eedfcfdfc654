/*
 * Represents one letter chip of a word board game. It draws the tile, letter, price badge and star
 * mark, and it moves the chip between a 7-slot hand row and the 15x15 base.mChipGrid by touch.
 * ACTION_DOWN lifts the chip into screen-space overlay. ACTION_MOVE follows the finger and
 * reorders the hand through the static mChipsLine. ACTION_UP either places the chip in a board
 * cell, swapping out a movable occupant, or returns it to the hand, and then rescores the words.
 * All chips share mChipsLine, the comparator, starIdx and the mCharLink table. Hand slot i always
 * sits at row coordinate 2*(i+1).
 */
package com.obnevo.eruditeng.levels;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.widget.ListView;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.FieldLayout;
import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.ToolWait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

public class ChipSprite extends Sprite {

	/**
	 * Frame index of the star glyph in mLetters; every constructor call sets it to
	 * EruditLevel.charr.length, so all chips share one value.
	 */
	public static int starIdx;
	/**
	 * Lookup from a char code to a letter frame index, built on the first numFromChar call; codes
	 * the table does not set map to 0.
	 */
	static private int []  mCharLink;
	/**
	 * Home position in the hand row; along the row axis (ix in portrait, iy in landscape) slot =
	 * coordinate/2 - 1, so 2 is slot 0 and 14 is slot 6.
	 */
	public float ix, iy;// initial position
	public boolean isMoving;
	
	Sprite mLetters;
	Sprite mDigits;//score badge
	/**
	 * Image crop for the shadow quad drawn by drawShadow.
	 */
	int[] scrop = new int[]
			{0 , 225, 116, -116};
	
	/**
	 * Shadow size relative to the chip, so the shadow extends slightly past the tile.
	 */
	float shsx = 1.104762f;	
	/**
	 * Shadow offset; pickup adds 0.2 and release subtracts 0.2, so a full press-release returns it
	 * to 0.
	 */
	float shadowShift = 0f;
	
	public boolean shadow = true;
	protected AngleVector mClickPosition = new AngleVector();
	/**
	 * Frame mSeed is the hand and dragged look, and frame 1 + mSeed is the board look; for example
	 * setSeed(3) gives frames 6 and 7 of the 8 columns.
	 */
	public int mSeed = 0;//multiplied by 2
	public int mPrice;
	public char mChar;
	public int mCharNum;
	/**
	 * Seconds of fade-out left; a positive value makes step fade and resize the chip and then
	 * remove it.
	 */
	float doHide = 0f;
	public boolean Movable = true;
	public boolean Changing = false;
	public boolean isStar = false;
	private float mHideTime = 0.5f;
	/**
	 * Zero-based board cell under the cursor while dragging, -1 until the first move; step marks
	 * it in mMoveFlashPath.
	 */
	private int mnx = -1;
	private int mny = -1;
	
	/**
	 * One ChipsLine shared by all chips; its slots reflect the hand only right after a setChips
	 * call.
	 */
	public static ChipsSortByCoordinate mCoordinateComparator = new ChipsSortByCoordinate(); 
	public static ChipsLine mChipsLine = new ChipsLine();
	
	EruditLevel base;

	/**
	 * The chip image is one row of 8 frames; owner must be an EruditLevel because of the cast. A
	 * new chip starts at scale 2 in overlay mode, the state of a chip in the hand.
	 */
	public ChipSprite(BaseLevel base, char letter, int price, int seed, Sprite Letters, Sprite Digits) {
		super(new int[]{0,106,848,-106}, 
				"Chip", 1, 8, 1f, 1f, 0, base);
		this.base = (EruditLevel)owner;
		mPrice = price;
		mCharNum = numFromChar(letter);		
		mChar = letter;
		mLetters = Letters; 
		mDigits = Digits;		
		scale = 2;
		starIdx = EruditLevel.charr.length;		
		this.isOverlay = true;
		
	}

	//inherited
	public ChipSprite(int[] imageCrop, String name, int rows,
			int cols, float w, float h, int id, BaseLevel owner) {
		super(imageCrop, name, rows, cols, w, h, id, owner);
	}

	/**
	 * On the first call codes 1040..1045 map to 0..5, 1025 to 6, 1046..1071 to 7..32 and 42 to 33;
	 * the counter then restarts so 65..90 map to 0..25. Example: 1046 gives 7. A code of 2000 or
	 * above is outside the table and throws.
	 */
	public static int numFromChar(char c){
		if (mCharLink == null){
			mCharLink = new int[2000];
			int counter = 0;
			for(int i =1040; i<=1045; i++){
				mCharLink[i] = counter; counter++;
			}
			mCharLink[1025] = counter; counter++;//E
			for(int i =1046; i<=1071; i++){
				mCharLink[i] = counter; counter++;
			}
			mCharLink[42] = counter; counter++;//star
			counter = 0;
			for(int i =65; i<=90; i++){
				mCharLink[i] = counter; counter++;
			}			
		}		
		return mCharLink[c];
	}

	/**
	 * Shows the board frame 1 + mSeed; hand chips then need setFrame(mSeed), as onTouchEvent does
	 * after its setSeed calls.
	 */
	public void setSeed(int i) {
		this.mSeed = i * 2;
		setFrame(1 + mSeed);
	}
	
	@Override
	public void draw(GL10 gl) {
		// When fully opaque, the chip draws with GL_ONE source blending. The end of draw restores
		// the usual alpha blend, so every early exit added between them must restore it too.
		if (a == 1f) gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// The alpha a is 0.4 while the chip is dragged, so the tint makes it translucent.
		gl.glColor4f(r, g, b, a);
		// Overlay chips draw in screen space, board chips in board space. Subtracting w*scale/2 -
		// w/2 grows the tile about its centre; with w = 1 and scale 2 the tile starts 0.5 left of
		// x and is 2 wide.
		if (this.isOverlay){
			G.drawOverlay(
					gl, 
					owner, 
					frame_crops[frame], 
					x - (this.w*scale/2 - this.w/2),
					y - (this.h*scale/2 - this.h/2),
					scale * this.w, 
					scale * this.h);
			G.drawOverlay(
					gl, 
					owner, 
					mLetters.frame_crops[mCharNum],
					x - (this.w*scale/2 - this.w/2),
					y - (this.h*scale/2 - this.h/2),
					scale * this.w, 
					scale * this.h);	
			
			// The price badge uses frame mPrice-1 at a quarter of the chip scale near the
			// bottom-right corner; it is skipped at price 0 and for stars in Scrabble mode.
			if (mPrice > 0 && !(Settings.isScrabble() && isStar))
			G.drawOverlay(
					gl, 
					owner, 
					mDigits.frame_crops[mPrice-1],
					x - (this.w*scale/2 - this.w/2) 	+ scale*(this.w-0.32f),
					y - (this.h*scale/2 - this.h/2) 	+ scale*(this.h-0.30f),
					scale*0.25f, 
					scale*0.25f);
			// In Erudit mode a star chip carries a half-size star glyph over its letter.
			if (isStar && Settings.isErudit()){
				G.drawOverlay(
						gl, 
						owner, 
						mLetters.frame_crops[ChipSprite.starIdx],
						x - 0.35f*scale, 
						y - 0.30f*scale,
						this.w*scale/2, 
						this.h*scale/2);
			}
		} else {		
			G.draw(
					gl, 
					owner, 
					frame_crops[frame], 
					x - (this.w*scale/2 - this.w/2),
					y - (this.h*scale/2 - this.h/2),
					scale * this.w, 
					scale * this.h);
			G.draw(
					gl, 
					owner, 
					mLetters.frame_crops[mCharNum],
					x - (this.w*scale/2 - this.w/2),
					y - (this.h*scale/2 - this.h/2),
					scale * this.w, 
					scale * this.h);
			
			if (mPrice > 0 && !(Settings.isScrabble() && isStar))
			G.draw(
					gl, 
					owner, 
					mDigits.frame_crops[mPrice-1],
					x - (this.w*scale/2 - this.w/2) 	+ scale*(this.w-0.30f),
					y - (this.h*scale/2 - this.h/2) 	+ scale*(this.h-0.30f),
					scale*0.25f, 
					scale*0.25f);
			if (isStar && Settings.isErudit()){
				G.draw(
						gl, 
						owner, 
						mLetters.frame_crops[ChipSprite.starIdx],
						x - 0.1f*scale, 
						y - 0.1f*scale,
						this.w*scale/2, 
						this.h*scale/2);
			}		
		}
		if (a == 1f) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
	}
	
	/**
	 * Drawn separately from draw, so the caller's order decides whether the shadow lies under the
	 * chip; it is offset by shadowShift and enlarged by shsx.
	 */
	public void drawShadow(GL10 gl){
		if (shadow){
			gl.glColor4f(r, g, b, a);
			if (this.isOverlay){
				G.drawOverlay(gl, 
						owner, 
						scrop, 
						x - (this.w*scale/2 - this.w/2) + shadowShift,
						y - (this.h*scale/2 - this.h/2) + shadowShift,
																scale*this.w*shsx, 
																scale*this.h*shsx);
			} else {
				G.draw(gl, owner, scrop, 
						x - (this.w*scale/2 - this.w/2) + shadowShift,
						y - (this.h*scale/2 - this.h/2) + shadowShift,
																scale*this.w*shsx, 
																scale*this.h*shsx);
			}
		}
	}

	

	/**
	 * Returns true when the event is consumed. During an AI turn or after the game ends every
	 * touch is ignored. In exchange mode a tap only toggles a hand chip's selection, sliding it
	 * 0.4 out of the row (up in portrait, left in landscape) or back home.
	 */
	@Override
	public boolean onTouchEvent(int event, float tx, float ty, float pressure,
			float size, int StartPtrID) {
		
		if (EruditLevel.AIs || EruditLevel.ended) return false;
			owner.doDraw = true;
			if (base.Changing) {
				if (!base.mChipsOnHand.contains(this)) return false; // Tap working only for exchange chips
				if (event == MotionEvent.ACTION_DOWN) {
					if (!Changing) {
						owner.zOrderUP(this);
						Changing = true;
						setSeed(3);//Changing seed
						if (AngleSurfaceView.portrait){
							moveTo(this.ix, this.iy - 0.4f, 0.1f);
						}
						else {
							moveTo(this.ix - 0.4f, this.iy, 0.1f);
						}
					} else {
						owner.zOrderUP(this);
						Changing = false;
						setSeed(0);//Non Changing seed
						if (AngleSurfaceView.portrait){
							moveTo(this.ix, this.iy, 0.1f);
						}
						else {
							moveTo(this.ix, this.iy, 0.1f);
						}			
					}									 
					// setSeed showed the board frame, so this switches back to the hand frame.
					setFrame(mSeed);
				}
				return true;			
			}
			if (!Movable) return false;
			// Pickup. A board chip is converted from board cells to screen units using the parent
			// scale and pan divided by PixelsPerRow. mClickPosition keeps the finger offset so
			// ACTION_MOVE does not make the chip jump.
			if (event == MotionEvent.ACTION_DOWN) {//pick up
				a = 0.4f;
				setFrame(mSeed);
				owner.zOrderUP(this);
				this.shadow = true;
				if (!isOverlay){
					isOverlay = true;
					float s = owner.PixelsPerRow();
					x = tx * owner.mParent.scale - w + (owner.mParent.x*owner.mParent.scale / s);
					y = ty * owner.mParent.scale - h + (owner.mParent.y*owner.mParent.scale / s);				
				}
				scale = 2.2f;
				shadowShift += 0.2f;
				isMoving = true;
				mClickPosition.set(tx * owner.mParent.scale - x, ty * owner.mParent.scale - y);				
				return true;
			}
			if (event == MotionEvent.ACTION_MOVE) {
				if (isOverlay) {
					x = tx * owner.mParent.scale - mClickPosition.mX;
					y = ty * owner.mParent.scale - mClickPosition.mY;
				} else {
					x = tx - mClickPosition.mX;
					y = ty - mClickPosition.mY;
				}
				// Zero-based hover cell, corrected by the cursor shift so the mark matches where a
				// drop would land.
				mnx = (int) (tx - 1 + Settings.CURSOR_SHIFT_X);
				mny = (int) (ty - 1 + Settings.CURSOR_SHIFT_Y);
				
				// Inside the hand band (y between 18 and 20 in portrait, x in landscape) the other
				// hand chips reorder live; applyPositionExcept leaves this chip under the finger.
				if (AngleSurfaceView.portrait && y > 18 && y < 20){
					// Rounds to the nearest even coordinate and clamps it to 2..14, which gives
					// newSlot = next/2 - 1 in 0..6. For example, x = 7.3 gives (int)(4.15) = 4,
					// so next = 8 and newSlot = 3.
					int next = 2*((int) (x/2.0f + 0.5f)); 
					if (next < 2 ) next = 2;
					if (next > 14) next = 14;
					mChipsLine.setChips(base.mChipsOnHand, this);
					int newSlot = next/2-1;
					// oldSlot is the slot this chip came from, from its remembered hand position.
					int oldSlot = (int) (ix/2.0f-1);
					if (newSlot != oldSlot){
						mChipsLine.move(oldSlot, newSlot);
					} else {
						// Same slot: only the home coordinate snaps to the slot centre.
						ix = next;
					}
					mChipsLine.applyPositionExcept(this);					
				} else if (!AngleSurfaceView.portrait && x > 18 && x < 20){
					int next = 2*((int) (y/2.0f + 0.5f)); 
					if (next < 2 ) next = 2;
					if (next > 14) next = 14;
					mChipsLine.setChips(base.mChipsOnHand, this);
					int newSlot = next/2-1;
					int oldSlot = (int) (iy/2.0f-1);
					if (newSlot != oldSlot){
						mChipsLine.move(oldSlot, newSlot);
					} else {
						iy = next;
					}
					mChipsLine.applyPositionExcept(this);					
				} 
				return true;
			}
			// Release. The cursor shift is applied and ty is clamped to at least 1, so a drop
			// above the board still resolves to row 1.
			if (event == MotionEvent.ACTION_UP) {
				a = 1f;				
				shadowShift -= 0.2f;
				ty += Settings.CURSOR_SHIFT_Y;
				if (ty<1) ty = 1;
				tx += Settings.CURSOR_SHIFT_X;
				FieldLayout.play(FieldLayout.chip_drop, Settings.SOUND_VOLUME/3);
				boolean wasOnGrid = false;
				int oldX = 0;
				int oldY = 0;
				// The chip is removed from the grid before the drop is resolved. wasOnGrid, oldX
				// and oldY record its old cell so an occupant of the target can be swapped back.
				for (int i=0; i<15;i++) for (int j=0; j<15;j++) if (base.mChipGrid[i][j] != null) if (base.mChipGrid[i][j] == this){
					base.mChipGrid[i][j] = null;
					oldX = i;
					oldY = j;
					wasOnGrid = true;
				}
				
				float s = owner.PixelsPerRow();
				// The drop point in screen units, computed as at pickup, is checked against -1..17
				// below.
				float ax = tx * owner.mParent.scale - w + (owner.mParent.x*owner.mParent.scale / s);
				float ay = ty * owner.mParent.scale - h + (owner.mParent.y*owner.mParent.scale / s);
				
				ChipSprite occupant = null;
				// Only reads the grid when the truncated one-based cell is in 1..15; tx in (0,1)
				// truncates to 0 and is rejected.
				if (((int)tx -1 < base.mChipGrid.length) && ((int)ty -1 < base.mChipGrid[0].length) && ((int)tx > 0) && ((int)ty > 0)){
					occupant = base.mChipGrid[(int)tx -1][(int)ty -1]; 
				}
				// The label lets the star-exchange path leave with break drop, skipping the
				// return-to-hand steps and resuming at isMoving = false.
				drop:
				if (ax >= -1 && ax <= 17 && ay >= -1 && ay <= 17 && (int)tx > 0 && (int)ty > 0 && 
						(tx < 16) && (ty < 16) && ((occupant == null) || occupant.Movable)){		
					if (occupant != null){
						if (occupant.Movable){
							// Swap on the board: the occupant takes this chip's old cell,
							// converted back to one-based coordinates.
							if (wasOnGrid){
								occupant.x = oldX + 1;
								occupant.y = oldY + 1;
								base.mChipGrid[oldX][oldY] = occupant;								
							} else {
								// The chip came from the hand, so the occupant goes to the hand
								// and takes this chip's home slot and hand look; a star occupant
								// reverts to a blank star.
								mChipsLine.setChips(base.mChipsOnHand, this);
								occupant.scale = 2;
								occupant.setFrame(occupant.mSeed);
								occupant.isOverlay = true;
								occupant.ix = this.ix;
								occupant.iy = this.iy;
								// The displaced chip's x/y are still its board cell, so this
								// writes this chip into that cell. The placement below writes the
								// same cell again.
								base.mChipGrid[((int) occupant.x) - 1][(int) occupant.y - 1] = this;
								
								occupant.moveTo(occupant.ix, occupant.iy, 0.1f);
								if (occupant.isStar) {
									occupant.mCharNum = ChipSprite.starIdx;
									occupant.mChar = '*';
									occupant.mPrice = 0;
									occupant.isStar = false;
								}
							}
						}
					}
					// Board coordinates are one-based cell numbers and the grid indices are
					// zero-based.
					x = (int)tx;
					y = (int)ty;
					setFrame(1 + mSeed);
					shadow = false;
					scale = 1; 
					isOverlay = false;
					base.mChipGrid[((int)tx)-1][(int)ty-1] = this;		
					// A blank or an already assigned star asks for a letter. The chosen char
					// becomes the letter and, in Erudit mode, sets the price from charrPrice. The
					// chip stays flagged as a star and the score is recomputed.
					if (mChar == '*' || isStar) {
						Game.mEruditUI.showLettersDialog(true, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int result) {
								mCharNum = ChipSprite.numFromChar((char)result);
								mChar = (char)result;
								if (Settings.isErudit()) mPrice = EruditLevel.charrPrice[mChar]; 
								isStar = true;
								base.btnScore.updateScore(base.UserScore, base.AIScore, base.CheckWords(true));
								
							}
						});
					}
				} else {
					// Star exchange needs STAR_EXCHANGE, a target cell holding a fixed star whose
					// letter equals this chip's, Erudit mode and multiplayer below 3. The board
					// star keeps its letter but loses the star flag, and this chip becomes a blank
					// star in the hand. Both are recorded in WasStars and BecomeStars.
					if (Settings.STAR_EXCHANGE && ax >= -1 && ax <= 17 && ay >= -1 && ay <= 17 && (int)tx > 0 && (int)ty > 0 && 
							(tx < 16) && (ty < 16)){
						if (base.mChipGrid[((int)tx)-1][(int)ty-1] != null && base.mChipGrid[((int)tx)-1][(int)ty-1].isStar && !base.mChipGrid[((int)tx)-1][(int)ty-1].Movable && base.mChipGrid[((int)tx)-1][(int)ty-1].mChar == this.mChar){//Exchange star with this
							if (Settings.isErudit() && EruditLevel.multiplayer<3){
								base.mChipGrid[((int)tx)-1][(int)ty-1].isStar = false;
								this.mCharNum = ChipSprite.starIdx;
								this.mChar = '*';
								this.mPrice = 0;
								this.isStar = false;
								
								this.scale = 2;
								this.isOverlay = true;
								this.moveTo(this.ix, this.iy, 0.3f);
								
								base.WasStars.add(base.mChipGrid[((int)tx)-1][(int)ty-1]);
								base.BecomeStars.add(this);
								
								break drop;
							}
						}
					}
					// A star sent back to the hand loses its assigned letter.
					if (isStar) {
						mCharNum = ChipSprite.starIdx;
						mChar = '*';
						mPrice = 0;
						isStar = false;
					}
					scale = 2;					
					setFrame(mSeed);
					// The slots are rebuilt first so move works on the current hand, then the hand
					// list is sorted by row position and every chip slides to its slot.
					mChipsLine.setChips(base.mChipsOnHand, this);
					if (AngleSurfaceView.portrait){
						if (y > 18 && y < 20){
							int next = 2*((int) (x/2.0f + 0.5f)); 
							if (next < 2 ) next = 2;
							if (next > 14) next = 14;
							int newSlot = next/2-1;
							int oldSlot = (int) (ix/2.0f-1);
							if (newSlot != oldSlot){
								mChipsLine.move(oldSlot, newSlot);
							} else {
								ix = next;
							}
						} 
					} else if (x > 18 && x < 20){
						int next = 2*((int) (y/2.0f + 0.5f)); 
						if (next < 2 ) next = 2;
						if (next > 14) next = 14;
						int newSlot = next/2-1;
						int oldSlot = (int) (iy/2.0f-1);
						if (newSlot != oldSlot){
							mChipsLine.move(oldSlot, newSlot);
						} else {
							iy = next;
						}
					}
					Collections.sort(base.mChipsOnHand, mCoordinateComparator);
					mChipsLine.applyPosition();
					this.moveTo(ix, iy, 0.1f);			
				}
				isMoving = false;
				boolean movableOnBoard = false;
				// Any movable chip on the board enables the check button; otherwise the button
				// shows the sandwatch.
				for (int i=0; i<15;i++) for (int j=0; j<15;j++) if (base.mChipGrid[i][j] != null) if (base.mChipGrid[i][j].Movable){
					movableOnBoard = true;
				}
				if (movableOnBoard) {
					base.btnCheck.setCheckButtonState(ButtonSprite.BUTTON_CHECK);
					// Auto-zoom targets the dropped chip's centre in pixels and runs only when it
					// landed on the board and the zoom is below 1.4.
					if (Settings.SCALE_TO_DROP && owner.mParent.scale < 1.4f && !isOverlay){
						float ss = owner.PixelsPerRow();
						float xx = (x + w/2)*ss;
						float yy = (y + h/2)*ss;
						owner.mParent.scaleTo(Settings.SCALE_TO_DROP_VALUE, xx, yy);									
					}
				} else base.btnCheck.setCheckButtonState(ButtonSprite.BUTTON_SANDWATCH);
				// Before any move is logged and while an info string exists, a result of -1 shows
				// one hint and a positive result another. Exceptions are logged so a scoring error
				// does not break the touch.
				try{
					int checkResult = base.CheckWords(true);
					if (EruditLevel.FullLog.size() == 0 && base.mInfoString != null){
						if (checkResult == -1){
							Game.sendTrackEvent("Обучение", "Неправильное слово", 1, "Игра");
							base.setInfoText(Game.r.getString(R.string.info_hints_002));
						}
						else if (checkResult > 0){
							Game.sendTrackEvent("Обучение", "Правильное слово", 1, "Игра");
							base.setInfoText(Game.r.getString(R.string.info_hints_003));
						}
					}
					base.btnScore.updateScore(base.UserScore, base.AIScore, checkResult);
				}catch (Exception ee){Log.e(Game.TAG, "Check Words error: ", ee);}
				return true;
			}
		return false;
	}

	/**
	 * Only board chips have scale 1; hand chips use 2 and dragged ones 2.2.
	 */
	private boolean onBoard(){
		return scale == 1;
	}
		
	/**
	 * x2 and y2 are one-based and must be 1..15. The chip becomes fixed (Movable false) and its
	 * char is written into Desc.
	 */
	public void Put2Board(int x2, int y2){
		x = x2;
		y = y2;
		setFrame(1 + mSeed);
		shadow = false;
		scale = 1;
		isOverlay = false;
		Movable = false;
		base.mChipGrid[x2-1][y2-1] = this;
		base.Desc[x2-1][y2-1] = mChar;
	}

	/**
	 * Does nothing offline. On the UI thread it gathers the horizontal and vertical runs of chips
	 * through this chip's cell and highlights each run longer than one. It then looks up their
	 * definitions on a background thread.
	 */
	public void ShowDescr(){
		if (!Game.Instance.isOnline()) return;// No Internet no definitions
		int cx = (int) x - 1;
		int cy = (int) y - 1;
		Game.Instance.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				String res = "";
				try{
					ArrayList<int[]> cr = new ArrayList<int[]>();
					ArrayList<String> strings = new ArrayList<String>();
			
					res = "" + base.mChipGrid[cx][cy].mChar;
					int xx = cx;
					int yy = cy;
			
					// Walking left moves xx back to the run's start; for chips in columns 3..5 and
					// a tap on column 4, xx ends at 3 and res has 3 letters.
					int n = 0;
					n = cx-1;
					while ((n >= 0)&&(n>=0)){
						if (base.mChipGrid[n][yy] != null){
							xx--;
							res = base.mChipGrid[n][yy].mChar + res;
							n--;
						} else {
							break;
						}
					}
					n = cx + 1;
					while ((n < 15)&&(n <= 14)){
						if (base.mChipGrid[n][yy] != null){
							res = res + base.mChipGrid[n][yy].mChar;
							n++;
						} else {
							break;
						}
					}
					if (res.length() > 1){
						strings.add(res);
						cr.add(new int[]{xx,yy,res.length(), 0});
					}
			
					xx = cx;
					yy = cy;
					res = "" + base.mChipGrid[cx][cy].mChar;
					n = cy-1;
					while ((n >= 0)&&(n>=0)){
						if (base.mChipGrid[xx][n] != null){
							yy--;
							res = base.mChipGrid[xx][n].mChar + res;
							n--;
						} else {
							break;
						}
					}
					n = cy + 1;
					while ((n < 15)&&(n <= 14)){
						if (base.mChipGrid[xx][n] != null){
							res = res + base.mChipGrid[xx][n].mChar;
							n++;
						} else {
							break;
						}
					}
					if (res.length() > 1){
						strings.add(res);
						cr.add(new int[]{xx,yy,res.length(), 1});
					}
			
					// Each entry is start cell, length and direction (0 horizontal, 1 vertical);
					// the cell is passed one-based and true means horizontal.
					for (int i = 0; i < cr.size(); i++){
						int[] a = cr.get(i);
						base.mScoreAnimate.showWord(
								a[0]+1, 
								a[1]+1, 
								a[2], 
								(a[3] > 0) ? false : true,
								0);
					}
					ToolWait.show();
					// The catch below covers only failures before the thread starts; the thread
					// itself hides the wait indicator after showInfo.
					new Thread(() ->
					{
							String s = DBUtil.getInfo(strings);
							showInfo(s, strings);
							ToolWait.hide();
					}).start();
				} catch(Exception ee){
					ToolWait.hide();
				}
			}}
			);
	}
	
	/**
	 * Does nothing for a null or empty text. In multiplayer mode 3 a plain info dialog appears,
	 * and its click shows the wait indicator during an AI turn. Otherwise a prompt is appended,
	 * and confirming opens a checklist whose checked words go to DBUtil.AddUserWord.
	 */
	public static void showInfo(String s, ArrayList<String> al){
		if (s != null && s.length() > 0){
			if (EruditLevel.multiplayer == 3){
				Game.Instance.showOldDialog(101, 
						Game.r.getString(R.string.info), 
						s, null, new DialogInterface.OnClickListener(){					
							@Override
							public void onClick(DialogInterface arg0, int which) {
								if(EruditLevel.AIs)
									ToolWait.show();
							}});
			}
			else{
				s += "\r\n\r\n" + Game.r.getString(R.string.exc_wrds);
				Game.Instance.showOldDialog(100, 
						Game.r.getString(R.string.info), 
						s, null, 
								new DialogInterface.OnClickListener(){						
							@Override
							public void onClick(DialogInterface arg0, int which) {
								// Only which 0 or the positive button opens the word list.
								if (which != 0 && which != DialogInterface.BUTTON_POSITIVE) return;
								Game.Instance.showCheckDialog(Game.r.getString(R.string.del_word), al, new DialogInterface.OnClickListener(){						
								@Override
								public void onClick(DialogInterface arg0, int which) {
									ListView listView = ((AlertDialog)arg0).getListView();
									SparseBooleanArray checked =
									listView.getCheckedItemPositions();
									ArrayList<String> tmp = new ArrayList<String>();
									for (int i=0;i<al.size(); i++){
										if (checked.get(i)) tmp.add(al.get(i));
									}
									if (tmp.size() > 0) DBUtil.AddUserWord(
											tmp, 
											false,
											null);
									}});
							
							}});
			}
		}
	}

	/**
	 * The home position is always updated; the current position moves only for overlay chips or
	 * when forced, so a board chip stays in its cell.
	 */
	public void setInitialPosition(float xx, float yy, boolean ignoreOverlay) {
		if (isOverlay || ignoreOverlay) {
			x = xx;
			y = yy;
		}
		ix = xx;
		iy = yy;
	}
	
	public void setInitialPositionOnly(float xx, float yy){
		ix = xx;
		iy = yy;
	}

	/**
	 * The chip slides toward the exchange button with up to 2 units of random offset while doHide
	 * starts the fade.
	 */
	public void moveToBag() {
		EruditLevel tb = (EruditLevel)owner;
		moveTo(tb.btnChange.x + (float)Math.random()*2,
				tb.btnChange.y + (float)Math.random()*2, mHideTime);
		doHide = mHideTime;
		
	}
	
	/**
	 * While hiding, a is the remaining fraction and scale is 1 - a/2; for example 0.25 s left of
	 * 0.5 gives a 0.5 and scale 0.75. Once doHide goes negative the sprite is removed under
	 * Game.mSync.
	 */
	@Override
	public boolean step(float t){
		if (isMoving) if ((mnx >= 0) && (mnx < 15) && (mny >= 0) && (mny < 15)) 
			((EruditLevel)owner).mMoveFlashPath[mnx][mny] = 1;
		boolean hiding = false;
		if (doHide > 0){
			doHide -= t; a =  (doHide/mHideTime);
			scale = (1f - a/2);
			synchronized (Game.mSync) {
				if (doHide < 0){
					owner.removeSprite(this);
				} 
				hiding = true;
			}
		}
		return super.step(t) || hiding;
	}

	/**
	 * Maps 7 hand slots to chips; slot i means row coordinate 2*(i+1).
	 */
	static class ChipsLine{
		ChipSprite[] chipline;
		public ChipsLine() {
			this.chipline = new ChipSprite[7];
		}			
		/**
		 * Board chips and t are skipped. A chip whose slot is out of range or taken goes to the
		 * first free slot, and its home coordinate is rewritten. t is placed last, and its
		 * coordinate must map to slot 0..6.
		 */
		public void setChips(ArrayList<ChipSprite> l, ChipSprite t) {
			for (int i =0; i<chipline.length; i++) chipline[i] = null;
			for (int i =0; i<l.size(); i++){
				ChipSprite tmp = l.get(i);
				if (tmp.onBoard()) continue;
				if (t == tmp) continue;
				int a = (int) (tmp.ix/2.0f-1);
				if (!AngleSurfaceView.portrait) a = (int) (tmp.iy/2.0f-1);
				if ((a >= 0) && (a < chipline.length) && (chipline[a] == null)){					
					chipline[a] = tmp;
				} else {
					for (int j =0; j<chipline.length; j++) if (chipline[j] == null) {
						chipline[j] = tmp;
						if (AngleSurfaceView.portrait) tmp.ix = 2*(j+1);
						else tmp.iy = 2*(j+1);				
						break;
					}
				}
			}
			int a = (int) ((AngleSurfaceView.portrait ? t.ix : t.iy)/2.0f-1);
			if (chipline[a] == null){
				chipline[a] = t;
			} else {
				moveToFree(t);
			} 
		}
		/**
		 * With every slot taken the chip is left unplaced.
		 */
		private void moveToFree(ChipSprite tmp){
			for (int i =0; i<chipline.length; i++) if (chipline[i] == null){
				this.chipline[i] = tmp;
				if (AngleSurfaceView.portrait) tmp.ix = 2*(i+1);
				else tmp.iy = 2*(i+1);
				return;
			}
		}
		/**
		 * Moves the chip from slot oldSlot to newSlot. If newSlot is occupied, the run of chips
		 * between newSlot and the nearest free slot shifts one step toward that free slot.
		 */
		public void move(int oldSlot, int newSlot) {
			ChipSprite temp = this.chipline[oldSlot];
			if (temp == null) return;			
			if (oldSlot == newSlot) return;
			this.chipline[oldSlot] = null;
			if ((this.chipline[newSlot] == null)){
				this.chipline[newSlot] = temp;
				return;
			}				
			// l becomes the nearest free slot left of newSlot, and r the nearest free slot right
			// of it.
			int l=-1; 
			// 8 marks that there is no free slot to the right of newSlot.
			int r=8;
			for (int i =0; i<this.chipline.length; i++) {
				if ((this.chipline[i] == null) && (i < newSlot)) l = i;
				if ((this.chipline[i] == null) && (i > newSlot) && (r == 8)) r = i;
			}
			// true: shift towards the free slot on the left
			boolean dir = (l != -1) && ((r == 8) || ((newSlot - l) < (r - newSlot)));
			// Example: [A,B,-,C,D,E,F], oldSlot 6, newSlot 1. There is no free slot on the left
			// and r is 2, so B shifts right, giving [A,F,B,C,D,E,-].
			if (!dir){
				for (int i =r-1; i>=newSlot; i--) this.chipline[i + 1] = this.chipline[i];
			} else {
				 for (int i =l+1; i<=newSlot; i++) this.chipline[i - 1] = this.chipline[i];
			}
			this.chipline[newSlot] = temp;				
		}
		/**
		 * Each slot chip whose home coordinate is off its slot centre gets it corrected and slides
		 * there in 0.1 s.
		 */
		public void applyPosition() {
			for (int i =0; i<chipline.length; i++){
				if (AngleSurfaceView.portrait){
					if (chipline[i] == null) continue;
					if (chipline[i].ix == 2*(i + 1)) continue;
					chipline[i].ix = 2*(i + 1);
					chipline[i].moveTo(chipline[i].ix, chipline[i].iy, 0.1f);
				}else {
					if (chipline[i] == null) continue;
					if (chipline[i].iy == 2*(i + 1)) continue;
					chipline[i].iy = 2*(i + 1);				
					chipline[i].moveTo(chipline[i].ix, chipline[i].iy, 0.1f);
				}
			}
		}
		/**
		 * Like applyPosition, but skips o and any chip whose isMoving() is true, so a dragged chip
		 * is not pulled from under the finger.
		 */
		public void applyPositionExcept(ChipSprite o) {
			for (int i =0; i<chipline.length; i++){
				if (AngleSurfaceView.portrait){
					if (chipline[i] == null) continue;
					if (chipline[i] == o) continue;
					if (chipline[i].isMoving()) continue;
					if (chipline[i].ix == 2*(i + 1)) continue;
					chipline[i].ix = 2*(i + 1);
					chipline[i].moveTo(chipline[i].ix, chipline[i].iy, 0.1f);
				} else {
					if (chipline[i] == null) continue;
					if (chipline[i] == o) continue;
					if (chipline[i].isMoving()) continue;
					if (chipline[i].iy == 2*(i + 1)) continue;
					chipline[i].iy = 2*(i + 1);				
					chipline[i].moveTo(chipline[i].ix, chipline[i].iy, 0.1f);
				}
			}		
		}
	}
	/**
	 * Orders hand chips along the row by home coordinate; the difference is truncated to int.
	 */
	static class ChipsSortByCoordinate implements Comparator<ChipSprite>{
		@Override
		public int compare(ChipSprite o1, ChipSprite o2) {
			return AngleSurfaceView.portrait ? (int)(o1.ix - o2.ix) : (int)(o1.iy - o2.iy);
		}
	}

}
