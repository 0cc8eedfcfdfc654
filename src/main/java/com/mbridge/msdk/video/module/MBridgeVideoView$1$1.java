/*
 * Handles a play click by passing "video_play_click" to MBridgeVideoView.access$51100, together
 * with the video view that the outer listener holds.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ClickListener;

final class MBridgeVideoView$1$1 extends ClickListener {
	/**
	 * The outer listener, whose videoView field supplies the view for each click.
	 */
	final MBridgeVideoView$1 parent;
	
	MBridgeVideoView$1$1(MBridgeVideoView$1 outer) {
		this.parent = outer;
	}
	
	@Override
	protected final void onPlayClick(View view) {
		MBridgeVideoView.access$51100(this.parent.videoView, "video_play_click");
	}
}
