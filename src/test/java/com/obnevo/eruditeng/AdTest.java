package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.run;
import static com.obnevo.eruditeng.GameTest.title;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.SplashLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdTest {

    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
            run(20);
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    static int adVisibility() {
        return Game.a.mAdView == null ? -1 : Game.a.mAdView.getVisibility();
    }

    // Unpaid, the ad shows in the menu and in a game; leaving the game hides it, and the next ad
    // shows once loaded.
    @Test
    public void adShowsAndHidesOnLeavingAGame() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GAME_TYPE", "1").putString("server_host", "127.0.0.1:1").commit();
        DBUtil.isDictionaryDone = false;
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        until(() -> DBUtil.isDictionaryDone);
        run(1500);
        assertEquals(View.VISIBLE, adVisibility());
        assertSame(g.findViewById(android.R.id.content), Game.a.mAdView.getParent());

        title().itemPressed(0, null);
        until(() -> Game.mEruditUI.mField.mActualLevel instanceof SplashLevel);
        ((SplashLevel) Game.mEruditUI.mField.mActualLevel).itemPressed(1, null);
        ((SplashLevel) Game.mEruditUI.mField.mActualLevel).itemPressed(6, null);
        until(() -> Game.mEruditUI.mField.mActualLevel instanceof EruditLevel);
        assertEquals(View.VISIBLE, adVisibility());

        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until(() -> adVisibility() == View.GONE);
        until(() -> adVisibility() == View.VISIBLE);
        until(() -> !EruditLevel.AIs);
    }
}
