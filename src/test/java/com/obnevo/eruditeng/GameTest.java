package com.obnevo.eruditeng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.angle.AngleObject;
import com.obnevo.eruditeng.levels.SplashLevel;
import com.obnevo.eruditeng.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {

    static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(Game g, SButton b) {
        tap(g, b.x + b.getWidth() / 2, b.y + b.getHeight() / 2);
    }

    static void tap(Game g, float x, float y) {
        long t = SystemClock.uptimeMillis();
        g.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        g.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(300);
    }

    static SplashScreen title() {
        for (AngleObject o : Game.mEruditUI.mChilds)
            if (o instanceof SplashScreen) return (SplashScreen) o;
        return null;
    }

    static SButton button(int id) {
        for (AngleObject o : Game.mEruditUI.mField.mChilds)
            if (o instanceof SButton && ((SButton) o).id == id) return (SButton) o;
        return null;
    }

    static final String TITLE = ",0=Browse,1=Settings,2=Exit,4=About,", MENU = ",1=Play,2=Settings,3=Continue,4=Exit,"
            + "5=Rules,17=Profile,27=My profile,30=Top,31=Top,32=Achievements,33=Tournament,40=Dictionary,50=Buy ad removal,60=Telegram,";

    static String name(String names, AngleObject o) {
        if (!(o instanceof SButton)) return o.getClass().getSimpleName();
        String id = "," + ((SButton) o).id + "=";
        int i = names.indexOf(id);
        return i < 0 ? id.substring(1) : names.substring(i + id.length(), names.indexOf(',', i + 1));
    }

    /** Prints what is on the screen: the title screen's buttons, or the loaded level and its buttons. */
    static void printScreen() {
        SplashScreen t = title();
        StringBuilder s = new StringBuilder();
        if (t != null) {
            s.append("Title screen:");
            for (AngleObject o : t.mChilds) s.append(" [").append(name(TITLE, o)).append(']');
        } else {
            s.append("Level: ").append(Game.mEruditUI.mField.mActualLevel.getClass().getSimpleName()).append(", buttons:");
            for (AngleObject o : Game.mEruditUI.mField.mChilds)
                if (o instanceof SButton) s.append(" [").append(name(MENU, o)).append(']');
        }
        System.out.println(s);
    }

    // The start command: the title screen shows first, Browse takes the user to the menu.
    @Test
    public void startShowsTitleThenMenu() throws Exception {
        // The game server stand-in on 127.0.0.1, set as the game's server host.
        GameServer server = new GameServer(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("server_host", server.host()).commit();
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        run(500);
        SplashScreen t = title();
        assertNotNull(t);
        printScreen();
        tap(g, t.btnBrowse);
        assertNull(title());
        assertTrue(Game.mEruditUI.mField.mActualLevel instanceof SplashLevel);
        printScreen();
        assertNotNull(button(1)); // Play
        assertNotNull(button(5)); // Rules
        assertTrue(DBUtil.mServerURL.contains(server.host()));
        server.stop();
    }

    @Test
    public void titleButtons() {
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        run(500);
        SplashScreen t = title();
        // A tap on the title where the menu's Exit lies under it reaches no menu button.
        SButton exit = button(4);
        tap(g, exit);
        assertFalse(g.isFinishing());

        tap(g, t.btnAbout);
        assertSame(t, t.mAboutDialog.getParent());
        assertNull(t.btnBrowse.getParent());
        tap(g, 10, 10);
        assertNull(t.mAboutDialog.getParent());
        assertSame(t, t.btnBrowse.getParent());

        tap(g, t.btnSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertFalse(g.isFinishing());

        tap(g, t.btnExit);
        assertTrue(g.isFinishing());
    }

    @Test
    public void menuRulesAndExit() {
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        run(500);
        tap(g, title().btnBrowse);
        tap(g, button(5));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(g.getString(R.string.rules_cap), ((TextView) d.findViewById(R.id.title)).getText().toString());
        tap(g, button(4));
        assertTrue(g.isFinishing());
    }
}
