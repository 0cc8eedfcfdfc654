// Plain stand-in for the engine (com.angle), written from the project's callers: a texture decoded from
// an image file (BitmapFactory.decodeFile) when it is linked.
package com.angle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AngleBitmapTexture extends AngleTexture {
	private final String mPath;

	public AngleBitmapTexture(AngleTextureEngine engine, String path) {
		super(engine, 0);
		mPath = path;
	}

	@Override
	protected Bitmap create() {
		return BitmapFactory.decodeFile(mPath);
	}
}
