package com.obnevo.eruditeng;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mbridge.msdk.video.module.MBridgeVideoView;
import com.obnevo.eruditeng.billing.Billing;

/**
 * The ad banner at the bottom of the game screen (Game.adModule), shown through the ad stand-in while
 * Billing says ads are not removed. An ad takes LOAD_MS to load before it shows: init loads the
 * first one, and when a shown ad is hidden (hideAdMainThread, on leaving a game) the next one is
 * loaded. stopAdModule (the ad removal was bought) takes the banner away for good. Every method may
 * be called from the billing or GL thread; the view work runs on the UI thread.
 */
public class AdModule {

    /**
     * The delay from init to the banner showing. init restarts it, so calls closer together than
     * this push the showing back.
     */
    static final long LOAD_MS = 1000;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    MBridgeVideoView mAdView;

    /**
     * Runs on the UI thread through mHandler. Billing is checked again because ads can be removed
     * during the LOAD_MS wait.
     */
    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            if (Billing.isAdRemoved()) return;
            // The view is made on the first show, and again after stopAdModule has cleared it.
            if (mAdView == null) mAdView = new MBridgeVideoView(mActivity);
            attach();
            mAdView.setVisibility(View.VISIBLE);
        }
    };

    public AdModule(Activity activity) {
        mActivity = activity;
    }

    /** Adds the banner over the content (again, if a later setContentView dropped it). */
    private void attach() {
        if (mAdView.getParent() == null) {
            // 50 dp in pixels, so on a density 2.0 screen the banner is 100 px high.
            int height = (int) (50 * mActivity.getResources().getDisplayMetrics().density);
            mActivity.addContentView(mAdView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    /** Loads an ad unless ads are removed; it shows once loaded. */
    public void init() {
        if (Billing.isAdRemoved()) return;
        // A banner already showing is left alone; otherwise a pending show is dropped so only one
        // is ever queued.
        if (mAdView == null || mAdView.getVisibility() != View.VISIBLE) {
            mHandler.removeCallbacks(mShow);
            mHandler.postDelayed(mShow, LOAD_MS);
        }
    }

    /** Ads were removed (Billing says so from now on): the banner goes and never comes back. */
    public void stopAdModule() {
        // A pending show is dropped first. The removal is posted, so it runs after any show
        // already running on the UI thread.
        mHandler.removeCallbacks(mShow);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null && mAdView.getParent() != null)
                    ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                mAdView = null;
            }
        });
    }

    /** Hides the shown ad (leaving a game) and loads the next one. */
    public void hideAdMainThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null && mAdView.getVisibility() == View.VISIBLE) {
                    mAdView.setVisibility(View.GONE);
                    // This already runs on the UI thread; init queues the next ad, which shows
                    // after LOAD_MS.
                    init();
                }
            }
        });
    }

    /** The game surface was laid out again: keep the banner on the screen above it. */
    public void surfaceChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null) {
                    attach();
                    // Keeps the banner drawn over the surface view, which was added to the content
                    // before it.
                    mAdView.bringToFront();
                }
            }
        });
    }
}
