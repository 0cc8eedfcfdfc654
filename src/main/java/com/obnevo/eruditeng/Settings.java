/*
 * Holds the app's user options as static fields that other classes read directly. Until
 * initSettingsListener runs, each field keeps the default written here; the method then reloads
 * every field from the "<package>_preferences" file that the preference screen writes to. While
 * loading, it also acts on the running Game: it reloads data when the language changes, starts or
 * releases the music player, and updates the keep-awake state. setOption and setStringValue only
 * write to storage, so a field changes only after the next load.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.obnevo.eruditeng.levels.EruditLevel;

public class Settings {

    public static float SOUND_VOLUME = 1.0f;
    public static boolean USE_SOUND = false;
    public static boolean USE_MUSIC = false;
    public static boolean USE_VIBRO = true;
    public static boolean END_TURN_SOUND = true;
    public static boolean END_TURN_VIBRO = true;
    public static boolean SHOW_DSC = true;
    public static boolean SHOW_DICTIONARY_CHANGES = true;
    public static boolean ZOOM_BY_VOLUME = false;
    public static boolean SCALE_TO_DROP = false;
    public static float SCALE_TO_DROP_VALUE = 2;
    public static boolean DISABLE_DIC = false;
    public static boolean UNRESET_BONUS = false;
    public static boolean STAR_EXCHANGE = false;
    public static boolean WORDS_BY_STEP = false;
    public static int GAME_SCORE_LIMIT = 0;
    /**
     * Stays null until initSettingsListener runs; from then on it falls back to "en" when nothing
     * is stored.
     */
    public static String GAME_LANGUAGE;
    public static int GAME_DICTIONARY = 0;
    public static int GAME_TIME = 0;
    public static int GAME_MINIMUM_WORD_LENGTH = 0;
    public static boolean GAME_AUTO_LEVEL = true;
    public static boolean NEXT_TURN_WARNING = false;
    public static int SCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public static int CURSOR_SHIFT_X = 0;
    public static int CURSOR_SHIFT_Y = 0;
    public static int DIALOG_ANIMATION = 1;
    public static boolean GAME_AUTO_EXIT_AFTER_GAME = false;
    public static boolean GOOD_LETTERS = false;
    public static int GAME_DIFFICULTY = 1;
    public static boolean SHAKE_TO_DROP = true;
    public static boolean SET_AWAKE = false;
    public static boolean AD_SOUND_DOWN = false;
    public static boolean NOTIFICATION_SOUND = false;
    public static boolean NOTIFICATION_BADGE = false;
    public static int GAME_TYPE = 0;
    public static boolean ASK_REVIEW = false;
    public static boolean SHIFT_FIELD_Y = false;
    public static boolean VIDEO_AD = true;

    /**
     * A single read of all stored values, not a registered listener; call it again to pick up
     * later changes. SettingsActivity.onCreate calls it before wiring its preferences.
     */
    public static void initSettingsListener(final Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        GAME_LANGUAGE = shared.getString("GAME_LANGUAGE", "en");
        // The language check runs only when a Game exists and is case-insensitive. Game.lang is
        // updated before reloadData so that the reload sees the new language.
        if (Game.Instance != null && !GAME_LANGUAGE.equalsIgnoreCase(Game.lang)) {
            Game.lang = GAME_LANGUAGE;
            Game.Instance.reloadData();
        }
        // List preferences store numbers as strings, so each one is parsed here. A non-numeric
        // stored value makes parseInt throw out of this method, and every field after it keeps its
        // old value.
        GAME_TYPE = Integer.parseInt(shared.getString("GAME_TYPE", "0"));
        GAME_TIME = Integer.parseInt(shared.getString("GAME_TIME", "0"));
        GAME_SCORE_LIMIT = Integer.parseInt(shared.getString("GAME_SCORE_LIMIT", "0"));
        GAME_MINIMUM_WORD_LENGTH = Integer.parseInt(shared.getString("GAME_MINIMUM_WORD_LENGTH", "0"));
        // The stored keys are CURSOR_SHIFT_POSY and CURSOR_SHIFT_POSX, which do not match the
        // field names.
        CURSOR_SHIFT_Y = Integer.parseInt(shared.getString("CURSOR_SHIFT_POSY", "0"));
        CURSOR_SHIFT_X = Integer.parseInt(shared.getString("CURSOR_SHIFT_POSX", "0"));
        SOUND_VOLUME = Float.parseFloat(shared.getString("SOUND_VOLUME", "1"));
        DIALOG_ANIMATION = Integer.parseInt(shared.getString("DIALOG_ANIMATION", "1"));
        GAME_AUTO_EXIT_AFTER_GAME = shared.getBoolean("GAME_AUTO_EXIT_AFTER_GAME", false);
        GOOD_LETTERS = shared.getBoolean("GOOD_LETTERS", false);
        GAME_DICTIONARY = Integer.parseInt(shared.getString("GAME_DICTIONARY", "0"));
        GAME_DIFFICULTY = Integer.parseInt(shared.getString("GAME_DIFFICULTY", "1"));
        SHAKE_TO_DROP = shared.getBoolean("SHAKE_TO_DROP", true);
        GAME_AUTO_LEVEL = shared.getBoolean("GAME_AUTO_LEVEL", true);
        WORDS_BY_STEP = shared.getBoolean("WORDS_BY_STEP", false);
        NEXT_TURN_WARNING = shared.getBoolean("NEXT_TURN_WARNING", false);
        STAR_EXCHANGE = shared.getBoolean("STAR_EXCHANGE", false);

        // The default "4" is ActivityInfo.SCREEN_ORIENTATION_SENSOR. A stored
        // SCREEN_ORIENTATION_USER is mapped to SENSOR, so USER never reaches the field.
        SCREEN_ORIENTATION = Integer.parseInt(shared.getString("SCREEN_ORIENTATION", "4"));
        if (SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_USER)
            SCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        ASK_REVIEW = shared.getBoolean("ASK_REVIEW", false);

        USE_SOUND = shared.getBoolean("USE_SOUND", false);
        USE_MUSIC = shared.getBoolean("USE_MUSIC", false);
        USE_VIBRO = shared.getBoolean("USE_VIBRO", true);
        try {
            // Any exception from the player is swallowed, so a failure here leaves the remaining
            // settings still loaded. After release the player reference is cleared, so turning
            // music on again starts a new player.
            if (!USE_MUSIC) {
                if (FieldLayout.mplayer != null) {
                    if (FieldLayout.mplayer.isPlaying())
                        FieldLayout.mplayer.stop();
                    FieldLayout.mplayer.release();
                    FieldLayout.mplayer = null;
                }
            } else if (USE_MUSIC && (FieldLayout.mplayer == null || !FieldLayout.mplayer.isPlaying())) {
                FieldLayout.startMusic();
            }
        } catch (Exception e) {

        }
        END_TURN_SOUND = shared.getBoolean("END_TURN_SOUND", true);
        END_TURN_VIBRO = shared.getBoolean("END_TURN_VIBRO", true);
        DISABLE_DIC = shared.getBoolean("DISABLE_DIC", false);
        SHOW_DSC = shared.getBoolean("SHOW_DSC", true);
        UNRESET_BONUS = shared.getBoolean("UNRESET_BONUS", false);
        ZOOM_BY_VOLUME = shared.getBoolean("ZOOM_BY_VOLUME", false);
        SCALE_TO_DROP = shared.getBoolean("SCALE_TO_DROP", false);
        SCALE_TO_DROP_VALUE = Float.parseFloat(shared.getString("SCALE_TO_DROP_VALUE", "2"));
        SHOW_DICTIONARY_CHANGES = shared.getBoolean("SHOW_DICTIONARY_CHANGES", true);
        SET_AWAKE = shared.getBoolean("SET_AWAKE", false);
        AD_SOUND_DOWN = shared.getBoolean("AD_SOUND_DOWN", false);
        NOTIFICATION_SOUND = shared.getBoolean("NOTIFICATION_SOUND", false);
        NOTIFICATION_BADGE = shared.getBoolean("NOTIFICATION_BADGE", false);
        // setAwake is called only when the game's current state differs from the loaded value.
        if (Game.Instance != null && Game.Instance.isAwake != SET_AWAKE) {
            Game.Instance.setAwake(SET_AWAKE);
        }
    }

    /**
     * GAME_TYPE 1 means Scrabble and 0 means Erudit; any other value makes both checks false.
     */
    public static boolean isScrabble() {
        return GAME_TYPE == 1;
    }

    public static boolean isErudit() {
        return GAME_TYPE == 0;
    }

    /**
     * Whether words can repeat depends only on the game type.
     */
    public static boolean canRepeat(){ return isScrabble();}
    /**
     * Writes one boolean through Game.Instance, which must be non-null. apply() commits in the
     * background and the matching static field is not updated here.
     */
    public static void setOption(String key, boolean value) {
        SharedPreferences shared = Game.Instance.getSharedPreferences(
                Game.Instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Same as setOption, but for string values such as the list preferences that
     * initSettingsListener parses.
     */
    public static void setStringValue(String key, String value) {
        SharedPreferences shared = Game.Instance.getSharedPreferences(
                Game.Instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The minimum only applies while EruditLevel.multiplayer is below 3. For example, with
     * GAME_MINIMUM_WORD_LENGTH 4, a multiplayer value of 2 returns 4 and a value of 3 returns 0.
     */
    public static int getWordMinimumLength() {
        if (EruditLevel.multiplayer<3)
            return GAME_MINIMUM_WORD_LENGTH;
        return 0;
    }
}
