// Stand-in for the ad SDK's video ad view: a placeholder ad banner (a grey box reading
// "Advertisement") that logs the events reported on it; a click reports "video_play_click"
// through MBridgeVideoView$1$1. It must have no anonymous or inner classes: their class files
// would be named MBridgeVideoView$1 and clash with the top-level class of that name.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class MBridgeVideoView extends TextView {

    public MBridgeVideoView(Context context) {
        super(context);
        setText("Advertisement");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setOnClickListener(new MBridgeVideoView$1$1(new MBridgeVideoView$1(this)));
    }

    private void reportEvent(String event) {
        Log.i("MBridgeVideoView", "ad event " + event);
    }

    static void access$51100(MBridgeVideoView view, String event) {
        view.reportEvent(event);
    }
}
