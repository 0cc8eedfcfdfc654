// Stand-in for the ad SDK's MBridgeVideoView$1: the holder that gives a click listener
// (MBridgeVideoView$1$1 in src/main) the ad view it reports to. A top-level class whose name has
// a '$'; MBridgeVideoView itself has no anonymous classes, so no class file name clashes with it.
package com.mbridge.msdk.video.module;

class MBridgeVideoView$1 {
    final MBridgeVideoView videoView;

    MBridgeVideoView$1(MBridgeVideoView videoView) {
        this.videoView = videoView;
    }
}
