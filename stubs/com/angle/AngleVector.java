// Plain stand-in for the engine (com.angle), written from the project's callers: a 2D point.
package com.angle;

public class AngleVector {
	public float mX, mY;

	public AngleVector() {
	}

	public AngleVector(float x, float y) {
		mX = x;
		mY = y;
	}

	public void set(float x, float y) {
		mX = x;
		mY = y;
	}

	public float distance(float x, float y) {
		return distance(mX, mY, x, y);
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
}
