// Plain stand-in for the engine (com.angle), written from the project's callers: a texture made from a
// drawable resource. mHWTextureID is -1 until linkToGL decodes the image (BitmapFactory.decodeResource)
// and takes a GL name from the renderer; it always ends positive, also when the image is missing.
package com.angle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.microedition.khronos.opengles.GL10;

public class AngleTexture {
	public int mHWTextureID = -1;
	protected final AngleTextureEngine mTextureEngine;
	private final int mResourceId;

	AngleTexture(AngleTextureEngine engine, int resourceId) {
		mTextureEngine = engine;
		mResourceId = resourceId;
	}

	/** Decodes the image; null when there is none. */
	protected Bitmap create() {
		if (mTextureEngine == null || mResourceId == 0)
			return null;
		try {
			return BitmapFactory.decodeResource(mTextureEngine.mResources, mResourceId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	public void linkToGL(GL10 gl) {
		if (mHWTextureID > 0)
			return;
		Bitmap bitmap = create();
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
		if (bitmap != null)
			bitmap.recycle();
		mHWTextureID = names[0];
	}
}
