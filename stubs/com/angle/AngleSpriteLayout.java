// Plain stand-in for the engine (com.angle), written from the project's callers: how a sprite is drawn,
// its size on screen (roWidth x roHeight) and the part of the texture it shows (the crop rectangle).
package com.angle;

public class AngleSpriteLayout {
	public AngleTexture roTexture;
	public int roWidth, roHeight;
	/** GL_TEXTURE_CROP_RECT_OES of the crop: x, bottom y, width, -height. */
	final int[] mCrop;

	public AngleSpriteLayout(AngleSurfaceView view, int width, int height, AngleTexture texture, int cropX, int cropY, int cropWidth, int cropHeight) {
		roWidth = width;
		roHeight = height;
		roTexture = texture;
		mCrop = new int[] { cropX, cropY + cropHeight, cropWidth, -cropHeight };
	}
}
