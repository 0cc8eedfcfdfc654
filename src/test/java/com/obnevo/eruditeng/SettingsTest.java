package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obnevo.eruditeng.levels.EruditLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Settings screen tests: each checks the preference rows on screen and the static Settings fields,
 * which only change once the game resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    ActivityController<SettingsActivity> sc;
    Game g;
    SettingsActivity s;

    /** Starts the game and opens the menu. */
    void start() {
        g = GameTest.start("0", "127.0.0.1:1");
        tap(title().btnBrowse);
    }

    /** Settings from the button: the game pauses while the settings screen it started runs. */
    void open(SButton b) {
        tap(b);
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        // Pausing the game before the settings screen is built keeps the device's order, so that
        // back() resuming it runs the game's resume path.
        controller.pause();
        sc = Robolectric.buildActivity(SettingsActivity.class, i).setup();
        s = sc.get();
        // Lets work posted by the screen's start run before the test touches it.
        run(100);
    }

    /** Back to the game (Back pressed unless the screen closed itself). */
    void back() {
        // Read before the resume, because the game clears this flag once it has reloaded
        // (dictionaryChoiceReloadsWordList checks that it ends false).
        boolean reload = Game.pref.getBoolean("load_dictionary", false);
        // Reset first so that the wait below sees the new load finish and not the flag left true
        // by the previous one.
        if (reload) DBUtil.isDictionaryDone = false;
        // Screens that close themselves (dictionary, wipe, log) get no second Back press.
        if (!s.isFinishing()) s.onBackPressed();
        assertTrue(s.isFinishing());
        // The settings screen is torn down before the game resumes, as on a device.
        sc.pause().stop().destroy();
        controller.resume();
        if (reload) until(() -> DBUtil.isDictionaryDone);
    }

    /** A tap on the preference's row in the screen's list. */
    Preference click(String key) {
        // Finds the row by identity in the adapter; an unknown key clicks nothing and returns
        // null.
        Preference p = s.findPreference(key);
        ListView l = s.getListView();
        ListAdapter a = l.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) == p) l.performItemClick(a.getView(i, null, l), i, a.getItemId(i));
        run(100);
        return p;
    }

    /** Opens the list preference's dialog and picks the entry with the value. */
    void choose(String key, String value) {
        ListPreference p = (ListPreference) click(key);
        ((AlertDialog) p.getDialog()).getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        run(100);
    }

    boolean checked(String key) {
        return ((CheckBoxPreference) s.findPreference(key)).isChecked();
    }

    // Difficulty, time, minimum word length and a boolean reach Settings (Solver reads them there)
    // when the game resumes after the title screen's Settings (the menu's: the tests below).
    @Test
    public void valuesReachSettingsOnReturn() {
        // Game type 0, with Settings opened from the title screen rather than the menu.
        g = GameTest.start("0", "127.0.0.1:1");
        open(title().btnSettings);
        choose("GAME_DIFFICULTY", "3");
        choose("GAME_TIME", "60");
        choose("GAME_MINIMUM_WORD_LENGTH", "4");
        click("GOOD_LETTERS");
        // Still the old value: the screen writes only preferences until the game resumes.
        assertEquals(1, Settings.GAME_DIFFICULTY);
        back();
        assertEquals(3, Settings.GAME_DIFFICULTY);
        assertEquals(60, Settings.GAME_TIME);
        assertEquals(4, Settings.GAME_MINIMUM_WORD_LENGTH);
        assertTrue(Settings.GOOD_LETTERS);
    }

    // Leaving type 0 turns the four Erudit options off and disables them, keeping them as *_PREV;
    // the screen opens with them disabled while type 1 holds; type 0 brings them back.
    @Test
    public void typeSwitchKeepsAndRestoresFourOptions() {
        start();
        open(button(2));
        // Each of the three starts off, so each click turns it on; switching to type 1 keeps these
        // as *_PREV.
        click("STAR_EXCHANGE");
        click("WORDS_BY_STEP");
        click("UNRESET_BONUS");
        choose("GAME_SCORE_LIMIT", "200");
        choose("GAME_TYPE", "1");
        assertFalse(checked("STAR_EXCHANGE") || checked("WORDS_BY_STEP") || checked("UNRESET_BONUS"));
        back();
        assertTrue(Settings.isScrabble());
        assertFalse(Settings.STAR_EXCHANGE || Settings.WORDS_BY_STEP || Settings.UNRESET_BONUS);
        // Type 1 reads the score limit as 0, although 200 was chosen.
        assertEquals(0, Settings.GAME_SCORE_LIMIT);

        open(button(2));
        for (String k : new String[]{"STAR_EXCHANGE", "WORDS_BY_STEP", "UNRESET_BONUS", "GAME_SCORE_LIMIT"})
            assertFalse(k, s.findPreference(k).isEnabled());
        // A disabled checkbox ignores the tap.
        click("STAR_EXCHANGE");
        assertFalse(checked("STAR_EXCHANGE"));
        choose("GAME_TYPE", "0");
        // The three come back from the *_PREV copies taken before the switch.
        assertTrue(checked("STAR_EXCHANGE") && checked("WORDS_BY_STEP") && checked("UNRESET_BONUS"));
        assertTrue(s.findPreference("STAR_EXCHANGE").isEnabled());
        back();
        assertTrue(Settings.isErudit());
        assertTrue(Settings.STAR_EXCHANGE && Settings.WORDS_BY_STEP && Settings.UNRESET_BONUS);
        assertEquals(200, Settings.GAME_SCORE_LIMIT);
    }

    // STAR_EXCHANGE never set by the user: the round trip through type 1 leaves it off (the
    // screen stores the XML default before the *_PREV copy defaults to true).
    @Test
    public void typeRoundTripLeavesUnsetStarExchangeOff() {
        start();
        open(button(2));
        choose("GAME_TYPE", "1");
        choose("GAME_TYPE", "0");
        assertFalse(checked("STAR_EXCHANGE"));
        back();
        assertFalse(Settings.STAR_EXCHANGE);
    }

    // Dictionary 1: the screen closes and the game prepares the word list again on resume.
    @Test
    public void dictionaryChoiceReloadsWordList() {
        start();
        // The word is in dictionary 1 only, so its presence later proves the reload.
        assertFalse(DBUtil.mIndexHash.containsKey("AARDWOLF"));
        open(button(2));
        choose("GAME_DICTIONARY", "1");
        // The screen finishes by itself here, so back() skips the Back press.
        assertTrue(s.isFinishing());
        back();
        assertEquals(1, Settings.GAME_DICTIONARY);
        assertTrue(DBUtil.mIndexHash.containsKey("AARDWOLF"));
        assertFalse(Game.pref.getBoolean("load_dictionary", true));
    }

    // Unpaid, dictionaries 2 and 3 are refused with the purchase offer; BUY closes the screen.
    @Test
    public void paidDictionariesRefusedWhileUnpaid() {
        start();
        open(button(2));
        choose("GAME_DICTIONARY", "2");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(g.getString(R.string.only_pro), shadowOf(d).getMessage().toString());
        // The refused choice is not stored.
        assertEquals("0", ((ListPreference) s.findPreference("GAME_DICTIONARY")).getValue());
        assertFalse(s.isFinishing());
        // NO only closes the offer and the screen stays open for the second try.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        choose("GAME_DICTIONARY", "3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(s.isFinishing());
        back();
        // Even after BUY the dictionary stays at 0.
        assertEquals(0, Settings.GAME_DICTIONARY);
    }

    // The wipe button asks for dialog 100; yes deletes the game's folder (here the personal
    // dictionary) and the word list is prepared again without the personal words.
    @Test
    public void wipeDeletesGameFolder() throws Exception {
        // The personal dictionary file is written before the game starts, so its first load reads
        // QWERTY.
        File dir = new File(Environment.getExternalStorageDirectory() + DBUtil.mBasePath);
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "en_words.txt"))) {
            o.write("QWERTY\n".getBytes());
        }
        start();
        assertTrue(DBUtil.scrAdd.contains("QWERTY"));
        open(button(2));
        ListAdapter a = s.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof ButtonPreference)
                ((ViewGroup) a.getView(i, null, s.getListView())).getChildAt(0).performClick();
        run(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // The whole folder is gone, not only the file.
        assertFalse(dir.exists());
        assertTrue(s.isFinishing());
        back();
        assertFalse(DBUtil.scrAdd.contains("QWERTY"));
    }

    // SEND_LOG opens the mail chooser and closes the screen.
    @Test
    public void sendLogOpensMailChooser() {
        start();
        open(button(2));
        click("SEND_LOG");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(g).getNextStartedActivity().getAction());
        assertTrue(s.isFinishing());
    }

    // Music switched on, off and on again in the menu's Settings plays, stops and plays again.
    @Test
    public void musicOffAndOnAgain() {
        // Every data source is given a 60-second length with no preparation delay, so the shadow
        // player can prepare the music.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();
        // Each round's click toggles USE_MUSIC; `on` is the state expected afterwards.
        for (boolean on : new boolean[]{true, false, true}) {
            open(button(2));
            // the player (the screen may have started a new one) throws on use once released, as
            // on a device
            if (FieldLayout.mplayer != null)
                shadowOf(FieldLayout.mplayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            click("USE_MUSIC");
            back();
            // A missing player counts as not playing.
            assertEquals(on, FieldLayout.mplayer != null && shadowOf(FieldLayout.mplayer).getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    // Language ru with the user dictionary chosen and no user dictionary file: the word list is
    // still prepared, from the main one.
    @Test
    public void missingUserDictionaryStillPrepares() {
        // Written before the start so that the game reads them at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GAME_LANGUAGE", "ru").putString("GAME_DICTIONARY", "3").commit();
        try {
            GameTest.start("0", "127.0.0.1:1");
            assertTrue(DBUtil.mIndexHash.containsKey("CAT"));
        } finally {
            // Game.lang is static and outlives this test; the finally restores it even when an
            // assertion fails.
            Game.lang = "en";
        }
    }

    // Orientation, word check, vibration, turn warning, computer level, shake and review: switched
    // on in the menu's Settings they show in the game against the computer, switched off they don't.
    @Test
    public void gameOptionsTakeEffect() {
        start();
        SensorManager sm = (SensorManager) g.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the game against the computer opens, so the level
        // finds it.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        menu().itemPressed(1, null);
        menu().itemPressed(6, null);
        loaded();
        // An empty board: 225 = 15 x 15 cells of '0'.
        String empty = "0".repeat(225);
        for (boolean on : new boolean[]{true, false}) {
            // Back in the menu the orientation is sensor portrait again, whatever the game used.
            GameTest.back();
            menu();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, g.getRequestedOrientation());
            open(button(2));
            choose("SCREEN_ORIENTATION", on ? "0" : "4");
            // Clicks toggle. The first round turns on sound, the word check switch, the turn
            // warning and review. The second turns those three off again, plus vibration, auto
            // level and shake, which start on. Sound stays on for the gong.
            for (String k : on ? new String[]{"USE_SOUND", "DISABLE_DIC", "NEXT_TURN_WARNING", "ASK_REVIEW"}
                    : new String[]{"DISABLE_DIC", "NEXT_TURN_WARNING", "ASK_REVIEW", "USE_VIBRO", "GAME_AUTO_LEVEL", "SHAKE_TO_DROP"})
                click(k);
            back();
            menu().itemPressed(3, null);
            loaded();
            assertEquals(on ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR, g.getRequestedOrientation());

            // a shake returns the placed chips; CT is not a word
            EruditLevel lvl = fixture("CATDOGS", "SEATRON", null, "desc", empty, "usedwords", "");
            word("CT", 7, 7);
            // A reading far beyond gravity alone, sent to the level's shake listener.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{30, 5, 9.8f}).build());
            run(500);
            assertEquals(!on, lvl.hasChipsOnField());
            // The shake took the chips back, so the word is placed again.
            if (on) word("CT", 7, 7);
            press(lvl.btnCheck);
            // With DISABLE_DIC on, CT is accepted and scores.
            assertEquals(on, lvl.UserScore > 0);
            if (!on) assertEquals("Not in the dictionary: CT", ShadowToast.getTextOfLatestToast());

            // the timed turn runs out: the countdown, the gong and the vibration
            ShadowSoundPool sp = shadowOf(FieldLayout.sp);
            sp.clearPlayed();
            ShadowVibrator.reset();
            // A 16-second turn; 16500 ms runs past it, past the countdown sounds at 15, 10 and 5.
            lvl = fixture("CATDOGS", "SEATRON", null, "ttime", 16);
            run(16500);
            until(() -> sp.wasResourcePlayed(R.raw.gong));
            for (int r : new int[]{R.raw.fifteen, R.raw.ten, R.raw.five}) assertEquals(on, sp.wasResourcePlayed(r));
            assertEquals(on ? 200 : 0, shadowOf((Vibrator) g.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

            // a won game from level 2, then a lost one from level 2
            lvl = fixture("CAT", "Q", "", "desc", empty, "usedwords", "", "ttime", 0, "diff", 2, "userscore", 0, "aiscore", 0);
            word("CAT", 7, 7);
            press(lvl.btnCheck);
            assertEquals(on ? 3 : 2, Settings.GAME_DIFFICULTY);
            // With auto level off the fixture's diff changes only Settings, and the preference
            // keeps its earlier "1".
            assertEquals(on ? "3" : "1", Game.pref.getString("GAME_DIFFICULTY", null));
            if (on) assertEquals("Computer, level 3", ShadowToast.getTextOfLatestToast());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run(100);
            assertEquals(on ? g.getString(R.string.ask_review) : "", shownMessage());
            if (on) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                run(100);
                Intent i = shadowOf(g).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, i.getAction());
                assertEquals("market://details?id=com.obnevo.eruditeng", i.getDataString());
            }
            GameTest.back();
            menu().itemPressed(6, null);
            loaded();
            // Empty bag and empty computer rack: CAT ends the game, and DOGS left on the rack
            // makes it a loss.
            lvl = fixture("CATDOGS", "", "", "desc", empty, "usedwords", "", "diff", 2);
            word("CAT", 7, 7);
            press(lvl.btnCheck);
            assertTrue(EruditLevel.ended && lvl.UserScore < lvl.AIScore);
            // Auto level lowers 2 to 1 after the loss.
            assertEquals(on ? 1 : 2, Settings.GAME_DIFFICULTY);
        }
    }
}
