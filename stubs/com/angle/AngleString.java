// Plain stand-in for the engine (com.angle), written from the project's callers: a text drawn with a
// font. Its size comes from the font's metrics; lines break at '\n' and, when mDisplayWidth > 0, between
// words so that no line is wider than mDisplayWidth once scaled. The lines are worked out lazily, when
// measured or drawn, so fields set after construction take effect.
package com.angle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleString {
	public AngleFont mFont;
	public String mString;
	/** mX per the alignment (0 left edge, 1 centre, 2 right edge); mY is the top, y down. */
	public AngleVector mPosition;
	public float mScale = 1;
	public float mAlpha = 1;
	/** Wrap width in pixels; 0 = no wrap. */
	public int mDisplayWidth;
	private final int mAlignment;
	private float mRed = 1, mGreen = 1, mBlue = 1;

	private String[] mLines;
	private String mLinesString;
	private int mLinesDisplayWidth;
	private float mLinesScale;

	public AngleString(AngleFont font, String text, int x, int y, int alignment) {
		mFont = font;
		mString = text;
		mPosition = new AngleVector(x, y);
		mAlignment = alignment;
	}

	public void set(String text) {
		mString = text;
	}

	public void color(float red, float green, float blue, float alpha) {
		mRed = red;
		mGreen = green;
		mBlue = blue;
		mAlpha = alpha;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	/** Widest line, scaled. */
	public float getWidth() {
		float width = 0;
		for (String line : lines())
			width = Math.max(width, mFont.measure(line));
		return width * mScale;
	}

	/** All lines, scaled. */
	public float getHeight() {
		return lines().length * mFont.mHeight * mScale;
	}

	public void draw(GL10 gl) {
		String[] lines = lines();
		if (lines.length == 0)
			return;
		if (mFont.mTexture.mHWTextureID < 0)
			mFont.mTexture.linkToGL(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mFont.mTexture.mHWTextureID);
		gl.glColor4f(mRed, mGreen, mBlue, mAlpha);
		float lineHeight = mFont.mHeight * mScale;
		float y = mPosition.mY;
		for (String line : lines) {
			float width = mFont.measure(line) * mScale;
			float x = mAlignment == 1 ? mPosition.mX - width / 2 : mAlignment == 2 ? mPosition.mX - width : mPosition.mX;
			((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - lineHeight, 0, width, lineHeight);
			y += lineHeight;
		}
	}

	private String[] lines() {
		String text = mString;
		int displayWidth = mDisplayWidth;
		float scale = mScale;
		String[] lines = mLines;
		if (lines != null && text != null && text.equals(mLinesString) && displayWidth == mLinesDisplayWidth && scale == mLinesScale)
			return lines;
		ArrayList<String> list = new ArrayList<>();
		if (text != null && text.length() > 0) {
			for (String paragraph : text.split("\n", -1)) {
				if (displayWidth <= 0) {
					list.add(paragraph);
					continue;
				}
				String line = "";
				for (String word : paragraph.split(" ")) {
					String longer = line.length() == 0 ? word : line + " " + word;
					if (line.length() > 0 && mFont.measure(longer) * scale > displayWidth) {
						list.add(line);
						line = word;
					} else {
						line = longer;
					}
				}
				list.add(line);
			}
		}
		lines = list.toArray(new String[0]);
		mLinesString = text;
		mLinesDisplayWidth = displayWidth;
		mLinesScale = scale;
		mLines = lines;
		return lines;
	}
}
