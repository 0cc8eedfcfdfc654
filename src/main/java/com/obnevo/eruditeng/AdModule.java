package com.obnevo.eruditeng;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mbridge.msdk.video.module.MBridgeVideoView;
import com.obnevo.eruditeng.billing.Billing;

/**
 * The ad banner at the bottom of the game screen (Game.a). It shows while Billing says ads are not
 * removed; stopAdModule (the ad removal was bought) takes it away for good. Every method may be
 * called from the billing or GL thread, so the view work is posted to the UI thread.
 */
public class AdModule {

    private final Activity mActivity;
    MBridgeVideoView mAdView;
    private boolean mStopped;

    public AdModule(Activity activity) {
        mActivity = activity;
    }

    /** Shows the banner unless ads are removed. */
    public void init() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStopped || Billing.isAdRemoved()) return;
                if (mAdView == null) mAdView = new MBridgeVideoView(mActivity);
                if (mAdView.getParent() == null) {
                    int height = (int) (50 * mActivity.getResources().getDisplayMetrics().density);
                    mActivity.addContentView(mAdView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                }
                mAdView.setVisibility(MBridgeVideoView.VISIBLE);
            }
        });
    }

    /** Ads were removed: the banner goes and never comes back. */
    public void stopAdModule() {
        mStopped = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null && mAdView.getParent() != null)
                    ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                mAdView = null;
            }
        });
    }

    /** Hides the banner (leaving a game); init shows it again. */
    public void hideAdMainThread() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null) mAdView.setVisibility(MBridgeVideoView.GONE);
            }
        });
    }

    /** The game surface was laid out again: keep the banner above it. */
    public void surfaceChanged() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null) mAdView.bringToFront();
            }
        });
    }
}
