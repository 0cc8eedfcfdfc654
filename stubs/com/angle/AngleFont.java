// Plain stand-in for the engine (com.angle), written from the project's callers: a font. It measures
// text with android.graphics.Paint (under Robolectric's legacy graphics a character measures 1 px);
// its texture (the glyph sheet) has no image, as the renderer stand-in draws nothing.
package com.angle;

import android.graphics.Paint;
import android.graphics.Typeface;

public class AngleFont {
	public AngleTexture mTexture;
	/** Line height in pixels. */
	public int mHeight;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** @param size text size in pixels */
	public AngleFont(Typeface typeface, float size) {
		mPaint.setTypeface(typeface);
		mPaint.setTextSize(size);
		// The font's line spacing, at least the text size (Robolectric's legacy Paint knows no
		// font metrics and answers 0 for the spacing).
		mHeight = (int) Math.ceil(Math.max(mPaint.getFontSpacing(), size));
		mTexture = new AngleTexture(null, 0);
	}

	/** Width of the text in pixels, unscaled. */
	synchronized float measure(String text) {
		return mPaint.measureText(text);
	}
}
