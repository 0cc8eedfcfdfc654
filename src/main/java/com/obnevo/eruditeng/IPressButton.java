/*
 * Callback receiving a pressed item's id and its SButton sender.
 */
package com.obnevo.eruditeng;

public interface IPressButton {
    public void itemPressed(int id, SButton sender);
}
