/*
 * Checks under Robolectric, on a fixed phone-sized screen, when the ad view is visible or gone,
 * driving the app through the GameTest helpers and polling with until() for state that settles
 * asynchronously.
 */
package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;

import android.view.View;

import com.obnevo.eruditeng.levels.EruditLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdTest {

    /**
     * Gives -1 while no ad view exists yet, so the polls below keep waiting instead of failing on
     * null.
     */
    static int adVisibility() {
        return Game.adModule.mAdView == null ? -1 : Game.adModule.mAdView.getVisibility();
    }

    // Unpaid, the ad shows in the menu and in a game; leaving the game hides it, and the next ad
    // shows once loaded.
    @Test
    public void adShowsAndHidesOnLeavingAGame() throws Exception {
        Game g = start("1", "127.0.0.1:1");
        until(() -> adVisibility() == View.VISIBLE);
        // The ad view hangs directly on the activity's content frame.
        assertSame(g.findViewById(android.R.id.content), Game.adModule.mAdView.getParent());

        tap(title().btnBrowse);
        // Play, then a game against the computer.
        menu().itemPressed(1, null);
        menu().itemPressed(6, null);
        loaded();
        assertEquals(View.VISIBLE, adVisibility());

        back();
        until(() -> adVisibility() == View.GONE);
        until(() -> adVisibility() == View.VISIBLE);
        until(() -> !EruditLevel.AIs);
    }
}
