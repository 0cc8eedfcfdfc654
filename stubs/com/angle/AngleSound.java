// Plain stand-in for the engine (com.angle), written from the project's callers: a short sound from a
// raw resource, played through android.media.SoundPool.
package com.angle;

import android.content.Context;
import android.media.SoundPool;

public class AngleSound {
	private static final SoundPool sPool = new SoundPool.Builder().setMaxStreams(4).build();
	private final int mSoundId;

	public AngleSound(Context context, int rawResourceId) {
		mSoundId = sPool.load(context, rawResourceId, 1);
	}

	public void play(float volume) {
		sPool.play(mSoundId, volume, volume, 0, 0, 1);
	}
}
