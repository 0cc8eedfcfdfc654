/*
 * Contract for passing one touch event, with its coordinates, pressure, size and pointer id, to a
 * sprite.
 */
package com.obnevo.eruditeng.util;

public interface ISpriteTouch {
	public boolean onTouchEvent(int action, float x, float y, float pressure, float size, int touch_id);
}
