// Plain stand-in for the engine (com.angle), written from the project's callers: makes textures. No GL
// is needed to create one (it may be done on any thread); the image is decoded and linked lazily by
// AngleTexture.linkToGL on the frame.
package com.angle;

import android.content.res.Resources;

public class AngleTextureEngine {
	final Resources mResources;

	AngleTextureEngine(Resources resources) {
		mResources = resources;
	}

	public AngleTexture createTextureFromResourceId(int resourceId) {
		return new AngleTexture(this, resourceId);
	}

	/** Unlinks the texture: its GL name is given up and a later linkToGL links it again. */
	public void deleteTexture(AngleTexture texture) {
		texture.mHWTextureID = -1;
	}
}
