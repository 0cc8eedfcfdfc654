/*
 * Plays short overlay effects on an EruditLevel board: rising, fading score numbers and a
 * cell-by-cell flash along a word. show and showWord queue effects, step advances each by dt and
 * drops finished ones, and draw renders them. All three hold the static mSync lock, so queuing
 * never interleaves with stepping or drawing. Positions are in board cells, turned into pixels
 * with level.PixelsPerRow() and offset by the level's parent position. step writes level.doDraw so
 * the level keeps redrawing while any effect is left.
 */
package com.obnevo.eruditeng;

import com.angle.AngleString;
import com.obnevo.eruditeng.levels.EruditLevel;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ScoreAnimate {
	ArrayList<Score> mScores = new ArrayList<Score>();
	ArrayList<Word> mWords = new ArrayList<Word>();
	EruditLevel level;
	/**
	 * Static, so one lock is shared by every instance.
	 */
	private static final Object mSync = new Object();
	
	
	public ScoreAnimate(EruditLevel level)
	{
		this.level = level;
	}
	/**
	 * Flash crops indexed by a word's color, in the order of the COLOR constants, so showWord
	 * needs a color from 0 to 4.
	 */
	public static final int[][] flash_crop = { { 6, 1018, 117, -117 }, //0
										   { 123, 1018, 117, -117 }, //1
										   { 240, 1018, 117, -117 }, //2
										   { 357, 1018, 117, -117 }, //3
										   { 474, 1018, 117, -117 } }; //4
	public static final int COLOR_WHITE = 0;
	public static final int COLOR_GREEN = 1;
	public static final int COLOR_YELLOW = 2;
	public static final int COLOR_BLUE = 3;
	public static final int COLOR_RED = 4;

	public void draw(GL10 gl)
	{
		synchronized (mSync) {
			G.bindTexture(Game.mDataTexture, gl, GL10.GL_LINEAR);
			for(Word word : mWords)
				word.draw(gl);
			for(Score score : mScores)
                score.draw(gl);
		}
	}
	
	public void step(float dt)
	{
		synchronized (mSync) {
			Score finishedScore = null;
			// Only the last finished effect of each list is removed per step, after the loop so
			// the iteration is not disturbed; others go on later steps.
			for(Score score : mScores)
			{
				score.animate(dt);
				if(score.finished) finishedScore = score;
			}
			if(finishedScore != null)
				mScores.remove(finishedScore);
			
			Word finishedWord = null;
			for(Word word : mWords)
			{
				word.animate(dt);
				if(word.finished) finishedWord = word;
			}
			if(finishedWord != null)
				mWords.remove(finishedWord);
			
			level.doDraw = hasDraw();
		}
	}
	
	public boolean hasDraw()
	{
		return mScores.size() > 0 || mWords.size() > 0;
	}
	
	public void show(int score, int color, float posX, float posY)
	{
		synchronized (mSync) {
			float[] c;
			// Unknown color values fall back to white.
			switch (color) {
			case COLOR_WHITE:
				c = new float[] { 1, 1, 1, 1 };
				break;
			case COLOR_GREEN:
				c = new float[] { 0, 1, 0, 1 };
				break;
			case COLOR_BLUE:
				c = new float[] { 0.2f, 0.5f, 1, 1 };
				break;
			case COLOR_YELLOW:
				c = new float[] { 1, 0.9f, 0, 1 };
				break;
			case COLOR_RED:
				c = new float[] { 1, 0.1f, 0.1f, 1 };
				break;
			default:
				c = new float[] { 1, 1, 1, 1 };
				break;
			}
			mScores.add(new Score(score, posX, posY, c));
		}
	}
	
	public void showWord(float x, float y, int length, boolean horizontal, int color)
	{
		synchronized (mSync) {
			mWords.add(new Word(x, y, length, horizontal, color));
		}
	}
	
	/**
	 * Lights a word's cells one after another, each ramping from 0 to 1 over blinkTime, then a
	 * second pass fades each back; length 3 takes at least 0.6 in dt.
	 */
	class Word
	{
		float x, y;
		boolean horizontal;
		int length;
		float life;
		float blinkTime = 0.1f;
		float alphas[];
		int color;
		
		int current;
		boolean finished;
		boolean reverse;
		
		public Word(float x, float y, int length, boolean horizontal, int color)
		{
			this.x = x;
			this.y = y;
			this.length = length;
			this.horizontal = horizontal;
			
			life = blinkTime;
			alphas = new float[length];
			this.color = color;
		}
		
		public void animate(float dt)
		{
			if(!finished)
			{
				float alpha;
				life-=dt;
				if(!reverse)
					alphas[current] = (blinkTime - life)*(1/blinkTime);
				else
					alphas[current] = (1/blinkTime)*life;
				
				alpha = alphas[current];
				// At the end of a slot life is negative, so forward alpha passes 1 and reverse
				// falls below 0; both are clamped.
				if(alpha > 1)
					alpha = 1;
				alphas[current] = alpha;
				if(alpha < 0)
					alpha = 0;
				alphas[current] = alpha;
				
				if(life < 0)
				{
					life = blinkTime;
					current++;
					// After the last cell the forward pass restarts at cell 0 in reverse; the
					// second end finishes the word.
					if(current == length)
					{
						if(!reverse)
						{
							current = 0;
							reverse = true;
						}
						else
							finished = true;
					}
				}
			}
		}
		
		public void draw(GL10 gl)
		{
            for (int i = 0; i < length; i++)
            {
            	gl.glColor4f(1, 1, 1, alphas[i]);
            	// Each flash is 1.1 cells wide and shifted back 0.05, overlapping its cell by 5%
            	// on every side; fully lit cells use additive blending.
            	float size = level.PixelsPerRow()*1.1f;
            	if(alphas[i] == 1)
            		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            	if (horizontal)
            	{
            		G.draw(gl, flash_crop[color],
            				level.mParent.x + (x + i - 0.05f) * level.PixelsPerRow(),
            				level.mParent.y + (y - 0.05f) * level.PixelsPerRow(),
            				size,
            				size);
            	}
            	else
            	{
            		G.draw(gl, flash_crop[color],
            				level.mParent.x + (x - 0.05f) * level.PixelsPerRow(),
            				level.mParent.y + (y + i - 0.05f)* level.PixelsPerRow(),
            				size,
            				size);
            	}
            	if(alphas[i] == 1)
            		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
		}
	}
	
	/**
	 * A number that fades from alpha 1 to 0 over 2 units of dt while rising maxDist cells; at life
	 * 1 it is half faded and one cell up.
	 */
	class Score
	{
		AngleString string;
		
		float alpha;
		float dist;
		float maxDist = 2;
		float life = 2;
		boolean finished;
		float x, y;
		int value;
		
		public Score(int value, float x, float y, float[] color)
		{
			this.x = x;
			this.y = y;
			this.value = value;
			this.string = new AngleString(Game.digitsFont, value+"", 0, 0, 1);
			string.color(color[0], color[1], color[2], color[3]);
		}
		
		public void animate(float dt)
		{
			if(!finished)
			{
				life -= dt;
				if(life<0)
					finished = true;
				alpha = life / 2;
				dist = (1 - life / 2f)*maxDist;
			}
		}
		
		public void draw(GL10 gl)
		{
			string.mAlpha = alpha;
			// Shifted half a cell right and rounded down to whole pixels.
			string.mPosition.set(
					(int)( (x + 0.5f)* level.PixelsPerRow() + level.mParent.x),
					(int) ((y - dist) * level.PixelsPerRow() + level.mParent.y ) );
			string.draw(gl);
		}
	}
}
