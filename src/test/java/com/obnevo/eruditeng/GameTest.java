package com.obnevo.eruditeng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.angle.AngleObject;
import com.obnevo.eruditeng.levels.ChipSprite;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.SplashLevel;
import com.obnevo.eruditeng.levels.Sprite;
import com.obnevo.eruditeng.server.GameServer;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The title screen and the menu; the static helpers the other tests drive the game with. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {
    /** The activity start made, for tests that pause and resume it. */
    static ActivityController<Game> controller;

    /** Runs the main looper (the engine's frames) for ms of its clock. */
    public static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (worker threads go on meanwhile); fails after 60 s. */
    public static void until(BooleanSupplier c) {
        // The deadline runs on the wall clock, not the looper's clock: 60_000_000_000 ns is 60 s
        // of real time, however far run has moved the looper.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // run moves the looper's clock on by 50 ms, and the sleep gives worker threads real
            // time to finish; without the sleep the loop would spin while they starve.
            run(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The queries of requests made on the main thread while mainThreadNetworkFails is on. */
    public static final List<String> mainThreadRequests = new ArrayList<>();
    private static Object plainClient;

    /** On: a request made on the main thread fails as on a device (NetworkOnMainThreadException) and is listed; off: as before. */
    public static void mainThreadNetworkFails(boolean on) throws Exception {
        Field f = DBUtil.class.getDeclaredField("client");
        f.setAccessible(true);
        // The client is kept on the first call only, so turning this off restores the client from
        // before the first on, even after several calls with on.
        if (plainClient == null) plainClient = f.get(null);
        mainThreadRequests.clear();
        f.set(null, !on ? plainClient : new OkHttpClient.Builder().addInterceptor(c -> {
            // Requests from other threads go through unchanged; only those made on the main thread
            // are listed and fail.
            if (!Looper.getMainLooper().isCurrentThread()) return c.proceed(c.request());
            mainThreadRequests.add(c.request().url().query());
            throw new NetworkOnMainThreadException();
        }).build());
    }

    /** Starts the program with the game type and server host ("127.0.0.1:1": none) and waits for its word list. */
    public static Game start(String type, String host) {
        // commit, not apply, so the values are written before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GAME_TYPE", type).putString("server_host", host).commit();
        // The flag is reset before the activity is built; a true left from an earlier start would
        // end the wait at once.
        DBUtil.isDictionaryDone = false;
        controller = Robolectric.buildActivity(Game.class).setup();
        until(() -> DBUtil.isDictionaryDone);
        run(500);
        return controller.get();
    }

    /** start, then Browse on the title screen: the menu. */
    public static SplashLevel boot(String type, String host) {
        start(type, host);
        tap(title().btnBrowse);
        return menu();
    }

    public static SplashLevel menu() {
        until(() -> Game.mEruditUI.mField.mActualLevel instanceof SplashLevel);
        return (SplashLevel) Game.mEruditUI.mField.mActualLevel;
    }

    /** Waits for the board and lets the dealt chips reach the rack. */
    public static EruditLevel loaded() {
        until(() -> Game.mEruditUI.mField.mActualLevel instanceof EruditLevel);
        run(500);
        return lvl();
    }

    /** Back to the menu, the saved game changed to the given racks, bag (null: as it is) and keys, then Continue. */
    public static EruditLevel fixture(String rack, String ai, String bag, Object... kv) {
        back();
        SplashLevel m = menu();
        SharedPreferences.Editor e = Game.pref.edit().putString("chipsonhand", rack).putString("aichips", ai);
        if (bag != null) e.putString("chipsleft", bag);
        // kv holds key and value pairs: Integer and Boolean values are stored typed, any other
        // value is cast to String. For example, fixture("ABC", "DEF", null, "score", 5) stores
        // score as an int. An odd length runs past the array.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) e.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        }
        e.commit();
        // Item 3 is Continue, by the MENU names, so the game loads from the edited save.
        m.itemPressed(3, null);
        return loaded();
    }

    public static EruditLevel lvl() {
        return (EruditLevel) Game.mEruditUI.mField.mActualLevel;
    }

    public static void back() {
        Game.Instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static SplashScreen title() {
        for (AngleObject o : Game.mEruditUI.mChilds)
            if (o instanceof SplashScreen) return (SplashScreen) o;
        return null;
    }

    /** The menu's button with the id, null when not shown. */
    static SButton button(int id) {
        for (AngleObject o : Game.mEruditUI.mField.mChilds)
            if (o instanceof SButton && ((SButton) o).id == id) return (SButton) o;
        return null;
    }

    public static void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        Game.Instance.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        run(300);
    }

    private static long pressed;

    /** A tap on a menu button; SButton takes no press within 100 ms of its last one. */
    static void tap(SButton b) {
        // pressed starts at 0, so the first tap does not wait; the looper keeps running while this
        // waits.
        until(() -> System.currentTimeMillis() - pressed > 100);
        tap(b.x + b.getWidth() / 2, b.y + b.getHeight() / 2);
        pressed = System.currentTimeMillis();
    }

    /** A tap on a sprite of the level's overlay. */
    public static void press(Sprite b) {
        // Overlay sprites are placed in overlay rows, so the middle is scaled to pixels: x 2, w 1
        // and p 48 give 120.
        float p = Game.mEruditUI.mField.mActualLevel.PixelsPerRowOverlay();
        tap((b.x + b.w / 2) * p, (b.y + b.h / 2) * p);
    }

    /** The rack chip showing c. */
    public static ChipSprite chip(char c) {
        for (ChipSprite s : lvl().mChipsOnHand)
            if (s.isOverlay && s.mChar == c) return s;
        throw new AssertionError("no " + c + " on the rack");
    }

    public static float cellX(int cx) {
        // Cell 0 starts one row in from the board's origin, so its middle lies 1.5 rows in: with
        // parent x 0 and 20 pixels a row, cell 0 is at 30 and cell 1 at 50.
        return lvl().mParent.x + (cx + 1.5f) * lvl().PixelsPerRow();
    }

    public static float cellY(int cy) {
        return lvl().mParent.y + (cy + 1.5f) * lvl().PixelsPerRow();
    }

    /** The letters on the rack, in order. */
    public static ArrayList<Character> rack() {
        ArrayList<Character> l = new ArrayList<>();
        for (ChipSprite s : lvl().mChipsOnHand) l.add(s.mChar);
        return l;
    }

    /** Drags the rack chip showing c to board cell (cx, cy), 0-based. */
    public static void drag(char c, int cx, int cy) {
        ChipSprite chip = chip(c);
        float p = lvl().PixelsPerRowOverlay();
        // This is a point half an overlay row into the chip, scaled to pixels like press.
        touch(MotionEvent.ACTION_DOWN, (chip.x + 0.5f) * p, (chip.y + 0.5f) * p);
        // The move comes before the release so the chip is over the cell when it is let go.
        touch(MotionEvent.ACTION_MOVE, cellX(cx), cellY(cy));
        touch(MotionEvent.ACTION_UP, cellX(cx), cellY(cy));
        run(100);
    }

    /** Drags the rack's letters of w across from cell (cx, cy). */
    public static void word(String w, int cx, int cy) {
        // Each letter takes the first rack chip showing it; a letter not on the rack fails the
        // test.
        for (int i = 0; i < w.length(); i++) drag(w.charAt(i), cx + i, cy);
    }

    public static ArrayList<Character> list(String s) {
        ArrayList<Character> l = new ArrayList<>();
        for (char c : s.toCharArray()) l.add(c);
        return l;
    }

    public static String string(List<Character> l) {
        StringBuilder s = new StringBuilder();
        for (char c : l) s.append(c);
        return s.toString();
    }

    /** The message of the dialog showing last, "" when none shows. */
    public static String shownMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView m = d == null ? null : d.findViewById(R.id.message);
        // "" when there is no dialog, it is not showing, or it has no message view.
        return d != null && d.isShowing() && m != null ? m.getText().toString() : "";
    }

    /** The text fields under v, in order. */
    public static void fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Each entry sits between commas, so the lookup of ",3=" cannot match ",30=".
     */
    static final String TITLE = ",0=Browse,1=Settings,2=Exit,4=About,", MENU = ",1=Play,2=Settings,3=Continue,4=Exit,"
            + "5=Rules,17=Profile,27=My profile,30=Top,31=Top,32=Achievements,33=Tournament,40=Dictionary,50=Buy ad removal,60=Telegram,";

    static String name(String names, AngleObject o) {
        if (!(o instanceof SButton)) return o.getClass().getSimpleName();
        String id = "," + ((SButton) o).id + "=";
        int i = names.indexOf(id);
        // An id not in the list gives "id=", e.g. "99="; a known one gives the text up to the next
        // comma, e.g. 5 in MENU gives "Rules".
        return i < 0 ? id.substring(1) : names.substring(i + id.length(), names.indexOf(',', i + 1));
    }

    /** Prints what is on the screen (the start command's output): the title screen's buttons, or the level and its buttons. */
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

    // The start command (README): the game on the server stand-in; the title screen shows first,
    // Browse takes the user to the menu, whose Rules shows the rules and Exit closes the game.
    @Test
    public void startShowsTitleThenMenu() throws Exception {
        GameServer server = new GameServer(0);
        Game g = start("0", server.host());
        printScreen();
        tap(title().btnBrowse);
        assertNull(title());
        menu();
        printScreen();
        assertTrue(DBUtil.mServerURL.contains(server.host()));
        tap(button(5));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(g.getString(R.string.rules_cap), ((TextView) d.findViewById(R.id.title)).getText().toString());
        tap(button(4));
        assertTrue(g.isFinishing());
        server.stop();
    }

    @Test
    public void titleButtons() {
        Game g = start("0", "127.0.0.1:1");
        SplashScreen t = title();
        // A tap on the title where the menu's Exit lies under it reaches no menu button.
        tap(button(4));
        assertFalse(g.isFinishing());

        tap(t.btnAbout);
        assertSame(t, t.mAboutDialog.getParent());
        assertNull(t.btnBrowse.getParent());
        tap(10, 10);
        assertNull(t.mAboutDialog.getParent());
        assertSame(t, t.btnBrowse.getParent());

        tap(t.btnExit);
        assertTrue(g.isFinishing());
    }

    // The dialog builder shows the icon it is given; the game screen's own dialog sends its
    // second button to the second listener.
    @Test
    public void dialogIconAndSecondButton() {
        Game g = start("0", "127.0.0.1:1");
        AlertDialog d = new CustomAlertDialogBuilder(g).setIcon(R.drawable.icon).setTitle("Rules").create();
        d.show();
        assertEquals(View.VISIBLE, d.findViewById(R.id.icon).getVisibility());
        d.dismiss();

        // -1 marks a listener that was never called; the second button should call only the second
        // listener, with 1.
        int[] pressed = {-1, -1};
        Game.mEruditUI.showDialog(true, "Title", "Message", "OK", "CANCEL", (di, w) -> pressed[0] = w, (di, w) -> pressed[1] = w);
        run(300);
        tap(Game.mEruditUI.mDialog.s2);
        assertArrayEquals(new int[]{-1, 1}, pressed);
    }
}
