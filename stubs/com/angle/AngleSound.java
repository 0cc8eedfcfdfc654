// Plain stand-in for the engine (com.angle), written from the project's callers: a short sound. The
// game only hands sounds on to play() (FieldLayout.play1/play2) and makes none, so there is nothing to play.
package com.angle;

public class AngleSound {
	public void play(float volume) {
	}
}
