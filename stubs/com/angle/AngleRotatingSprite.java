// Plain stand-in for the engine (com.angle), written from the project's callers: a sprite turned by
// mRotation degrees about mPivot (in texture-crop pixels), with mPosition its centre on screen. It
// draws itself when the tree draws it, and drawSlave draws it at once for the object that owns it.
package com.angle;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleRotatingSprite extends AngleObject {
	public AngleVector mPosition;
	public AngleVector mPivot;
	public float mRotation;
	public AngleSpriteLayout roLayout;

	public AngleRotatingSprite(int x, int y, AngleSpriteLayout layout) {
		mPosition = new AngleVector(x, y);
		roLayout = layout;
		mPivot = new AngleVector(layout.mCrop[2] / 2f, -layout.mCrop[3] / 2f);
	}

	@Override
	public void draw(GL10 gl) {
		drawSlave(gl);
		super.draw(gl);
	}

	public void drawSlave(GL10 gl) {
		if (mDie || roLayout.roTexture == null)
			return;
		AngleTexture texture = roLayout.roTexture;
		while (texture.mHWTextureID <= 0)
			texture.linkToGL(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.mHWTextureID);
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, roLayout.mCrop, 0);
		float sx = roLayout.roWidth / (float) roLayout.mCrop[2];
		float sy = roLayout.roHeight / (float) -roLayout.mCrop[3];
		gl.glPushMatrix();
		gl.glTranslatef(mPosition.mX, AngleSurfaceView.roHeight - mPosition.mY, 0);
		gl.glRotatef(-mRotation, 0, 0, 1);
		gl.glTranslatef(-mPivot.mX * sx, -(roLayout.roHeight - mPivot.mY * sy), 0);
		gl.glScalef(roLayout.roWidth, roLayout.roHeight, 1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}

	/** The sprite is done with: it draws no more. */
	public void delete() {
		mDie = true;
	}
}
