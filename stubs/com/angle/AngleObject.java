// Plain stand-in for the engine (com.angle), written from the project's callers: a node of the scene
// tree. Children are kept in a copy-on-write array changed under a lock, so a parent stepping or
// drawing its children may see them remove themselves or be added/removed by another thread.
package com.angle;

import javax.microedition.khronos.opengles.GL10;

public class AngleObject {
	public volatile AngleObject[] mChilds = new AngleObject[0];
	public AngleObject mParent;
	public AngleObject modal;
	public boolean doDraw;
	protected boolean mDie;
	private final Object mChildsLock = new Object();

	public void step(float secondsElapsed) {
		for (AngleObject child : mChilds)
			child.step(secondsElapsed);
	}

	/** Draws the children in array order, the last on top. */
	public void draw(GL10 gl) {
		for (AngleObject child : mChilds)
			child.draw(gl);
	}

	public boolean hasDraw() {
		if (doDraw)
			return true;
		for (AngleObject child : mChilds)
			if (child.hasDraw())
				return true;
		return false;
	}

	public void added() {
	}

	public void onDie() {
	}

	public void surfaceChanged() {
		for (AngleObject child : mChilds)
			child.surfaceChanged();
	}

	/** Appends the object; an object already a child is left as it is. Calls added() once attached. */
	public AngleObject addObject(AngleObject object) {
		synchronized (mChildsLock) {
			if (indexOf(object) >= 0)
				return object;
			AngleObject[] childs = new AngleObject[mChilds.length + 1];
			System.arraycopy(mChilds, 0, childs, 0, mChilds.length);
			childs[mChilds.length] = object;
			object.mParent = this;
			object.mDie = false;
			mChilds = childs;
		}
		object.added();
		return object;
	}

	/** Takes the child off at once, calls its onDie() while mParent is still set, then clears mParent. */
	public void removeObject(AngleObject object) {
		synchronized (mChildsLock) {
			int index = indexOf(object);
			if (index < 0)
				return;
			AngleObject[] childs = new AngleObject[mChilds.length - 1];
			System.arraycopy(mChilds, 0, childs, 0, index);
			System.arraycopy(mChilds, index + 1, childs, index, childs.length - index);
			mChilds = childs;
			object.mDie = true;
		}
		object.onDie();
		object.mParent = null;
	}

	public AngleObject getParent() {
		return mParent;
	}

	private int indexOf(AngleObject object) {
		AngleObject[] childs = mChilds;
		for (int i = 0; i < childs.length; i++)
			if (childs[i] == object)
				return i;
		return -1;
	}
}
