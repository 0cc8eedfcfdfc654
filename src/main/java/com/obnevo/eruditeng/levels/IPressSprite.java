/*
 * Callback that receives a tapped sprite together with its id.
 */
package com.obnevo.eruditeng.levels;

public interface IPressSprite {
    public void itemPressed(int id, Sprite sprite);
}
