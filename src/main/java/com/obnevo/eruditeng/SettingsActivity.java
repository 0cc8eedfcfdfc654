/*
 * Shows the preference screen defined in R.xml.preferences. It first reloads Settings so the
 * static fields match what is stored. Changing the game type away from Erudit ("0") disables four
 * Erudit-only options, saves their values under *_PREV keys and zeroes them; switching back to
 * Erudit restores the saved values. A language change closes the screen. A dictionary change also
 * sets the load_dictionary flag, and the paid dictionaries are blocked unless Billing reports the
 * ad-removal purchase. Dialogs go through showDialog/onCreateDialog, reading title and message
 * from fields that showMyDialog fills.
 */
package com.obnevo.eruditeng;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obnevo.eruditeng.billing.Billing;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Set in onCreate. It lets callbacks that hold no reference to this activity, such as the
     * log-send click and the language dialog, close it.
     */
    public static SettingsActivity Instance;

    private ListPreference mGameDictionary;
    private ListPreference mGameScoreLimit;
    private ListPreference mLanguages;
    private ListPreference mGameLanguage;
    /**
     * Filled by showMyDialog just before showDialog, and read back in onCreateDialog for
     * NO_PURCHASE_DIALOG.
     */
    private String mMessage;
    private String mTitle;
    private static final int OK_DIALOG = 101;
    private static final int NO_PURCHASE_DIALOG = 102;
    private CheckBoxPreference mMultiTurn;
    private CheckBoxPreference mStarExchange;
    private CheckBoxPreference mUnresetBonus;
    private ListPreference mGameType;

    public SettingsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Instance = this;

        addPreferencesFromResource(R.xml.preferences);

        // Must run before the enable check further down, which reads Settings.GAME_TYPE.
        Settings.initSettingsListener(this);

        mGameType = (ListPreference) getPreferenceScreen().findPreference("GAME_TYPE");
        // The listener uses mGameScoreLimit and the checkboxes, which are assigned further down.
        // That works because the listener only fires on a user change, after onCreate has
        // finished.
        mGameType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is compared as text, so any value other than "0" counts as
                // non-Erudit.
                boolean isErudit = "0".equalsIgnoreCase(newValue.toString());
                mGameScoreLimit.setEnabled(isErudit);
                mMultiTurn.setEnabled(isErudit);
                mStarExchange.setEnabled(isErudit);
                mUnresetBonus.setEnabled(isErudit);
                if (!isErudit) {
                    SharedPreferences shared = getSharedPreferences(
                            getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    // The current value is copied to *_PREV before being zeroed, so it can be
                    // restored later. Each static field is set alongside its stored key because
                    // Settings is not reloaded here.
                    editor.putString("GAME_SCORE_LIMIT_PREV", shared.getString("GAME_SCORE_LIMIT", "0"));
                    Settings.GAME_SCORE_LIMIT = 0;
                    editor.putString("GAME_SCORE_LIMIT", "0");
                    editor.putBoolean("WORDS_BY_STEP_PREV", shared.getBoolean("WORDS_BY_STEP", false));
                    Settings.WORDS_BY_STEP = false;
                    editor.putBoolean("WORDS_BY_STEP", false);
                    mMultiTurn.setChecked(false);
                    editor.putBoolean("STAR_EXCHANGE_PREV", shared.getBoolean("STAR_EXCHANGE", true));
                    Settings.STAR_EXCHANGE = false;
                    editor.putBoolean("STAR_EXCHANGE", false);
                    mStarExchange.setChecked(false);
                    editor.putBoolean("UNRESET_BONUS_PREV", shared.getBoolean("UNRESET_BONUS", false));
                    Settings.UNRESET_BONUS = false;
                    editor.putBoolean("UNRESET_BONUS", false);
                    mUnresetBonus.setChecked(false);
                    editor.apply();
                } else if (isErudit) {
                    SharedPreferences shared = getSharedPreferences(
                            getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    // Only keys that were actually saved are restored, and each *_PREV is removed
                    // afterwards. For example, a limit of "300" becomes "0" with PREV "300" when
                    // switching to Scrabble; switching back restores 300 and removes the PREV key.
                    if (shared.contains("GAME_SCORE_LIMIT_PREV")) {
                        Settings.GAME_SCORE_LIMIT = Integer.parseInt(shared.getString("GAME_SCORE_LIMIT_PREV", "0"));
                        editor.putString("GAME_SCORE_LIMIT", "" + Settings.GAME_SCORE_LIMIT);
                        editor.remove("GAME_SCORE_LIMIT_PREV");
                    }
                    if (shared.contains("WORDS_BY_STEP_PREV")) {
                        Settings.WORDS_BY_STEP = shared.getBoolean("WORDS_BY_STEP_PREV", false);
                        editor.putBoolean("WORDS_BY_STEP", Settings.WORDS_BY_STEP);
                        editor.remove("WORDS_BY_STEP_PREV");
                    }
                    if (shared.contains("STAR_EXCHANGE_PREV")) {
                        Settings.STAR_EXCHANGE = shared.getBoolean("STAR_EXCHANGE_PREV", false);
                        editor.putBoolean("STAR_EXCHANGE", Settings.STAR_EXCHANGE);
                        editor.remove("STAR_EXCHANGE_PREV");
                    }
                    if (shared.contains("UNRESET_BONUS_PREV")) {
                        Settings.UNRESET_BONUS = shared.getBoolean("UNRESET_BONUS_PREV", false);
                        editor.putBoolean("UNRESET_BONUS", Settings.UNRESET_BONUS);
                        editor.remove("UNRESET_BONUS_PREV");
                    }
                    editor.apply();
                    // The preference views keep their own state, so they are set explicitly to
                    // show the restored values.
                    mGameScoreLimit.setValue("" + Settings.GAME_SCORE_LIMIT);
                    mMultiTurn.setChecked(Settings.WORDS_BY_STEP);
                    mStarExchange.setChecked(Settings.STAR_EXCHANGE);
                    mUnresetBonus.setChecked(Settings.UNRESET_BONUS);
                }
                // Returning true lets the ListPreference store the new GAME_TYPE itself.
                // Settings.GAME_TYPE keeps its old value until initSettingsListener runs again.
                return true;
            }
        });
        mGameLanguage = (ListPreference) getPreferenceScreen().findPreference("GAME_LANGUAGE");
        if (mGameLanguage != null) {
            mGameLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The change is still stored because the method returns true. The data reload
                    // is handled in Settings.initSettingsListener, which compares the stored
                    // language with Game.lang.
                    finish();
                    return true;
                }
            });
        }
        mGameDictionary = (ListPreference) getPreferenceScreen().findPreference("GAME_DICTIONARY");
        if (mGameDictionary != null) {
            mGameDictionary.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Dictionaries "2" and "3" need the ad-removal purchase. Returning false
                    // rejects the change, so the stored dictionary stays as it was, and the
                    // purchase dialog is shown instead.
                    if (("2".equals(newValue) || "3".equals(newValue)) && !Billing.isAdRemoved()) {
                        showMyDialog(NO_PURCHASE_DIALOG, Game.r.getString(R.string.info),
                                Game.r.getString(R.string.only_pro));
                        return false;
                    }
                    SharedPreferences shared = getSharedPreferences(
                            getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    // Sets the same load_dictionary flag as the wipe dialog before closing the
                    // screen.
                    editor.putBoolean("load_dictionary", true);
                    editor.apply();
                    finish();
                    return true;
                }
            });
        }

        mGameScoreLimit = (ListPreference) getPreferenceScreen().findPreference("GAME_SCORE_LIMIT");
        mStarExchange = (CheckBoxPreference) getPreferenceScreen().findPreference("STAR_EXCHANGE");
        mMultiTurn = (CheckBoxPreference) getPreferenceScreen().findPreference("WORDS_BY_STEP");
        mUnresetBonus = (CheckBoxPreference) getPreferenceScreen().findPreference("UNRESET_BONUS");

        // Applies the listener's rule to the initial state: any GAME_TYPE other than 0 disables
        // the Erudit-only options.
        if (Settings.GAME_TYPE != 0) {
            mMultiTurn.setEnabled(false);
            mGameScoreLimit.setEnabled(false);
            mStarExchange.setEnabled(false);
            mUnresetBonus.setEnabled(false);
        }

        // Sends the log through DBUtil, then closes this screen through the static Instance.
        findPreference("SEND_LOG").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                                    @Override
                                                                    public boolean onPreferenceClick(Preference preference) {
                                                                        DBUtil.sendLogData();
                                                                        SettingsActivity.Instance.finish();
                                                                        return true;
                                                                    }
                                                                }
        );

    }

    /**
     * Can be called from any thread. Title and message are stored first, then showDialog runs on
     * the UI thread, posted there if the caller is on another thread.
     */
    public void showMyDialog(final int dialog, String title, String message) {
        mTitle = title;
        mMessage = message;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsActivity.this.showDialog(dialog);
                }
            });
        } else
            showDialog(dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Resources r = getResources();
        switch (id) {
            case OK_DIALOG:
                // On OK this closes both the game activity and this screen.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(Game.r.getString(R.string.warning))
                        .setMessage(Game.r.getString(R.string.change_language))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Game.Instance.finish();
                                SettingsActivity.Instance.finish();
                            }
                        })
                        .setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            case NO_PURCHASE_DIALOG:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(mTitle)
                        .setMessage(mMessage)
                        .setPositiveButton("BUY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closes this screen first, then starts the purchase of the
                                // ad-removal item through Game.bill.
                                SettingsActivity.this.finish();
                                Game.bill.purchase("sku_ad_remove");
                            }
                        })
                        .setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            case 100:
                // ButtonPreference's wipe: on yes the game's folder is deleted and the word list is
                // prepared again on return (the personal dictionary is gone with the folder).
                dialog = new AlertDialog.Builder(this)
                        .setTitle(r.getString(R.string.warning))
                        .setMessage(r.getString(R.string.pref_wipe) + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The folder is the external storage directory joined with
                                // DBUtil.mBasePath.
                                DeleteRecursive(new File(Environment.getExternalStorageDirectory() + DBUtil.mBasePath));
                                getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                                        .edit().putBoolean("load_dictionary", true).apply();
                                finish();
                            }
                        })
                        .setNegativeButton(r.getString(R.string.no), null)
                        .create();
                break;
            default:
                return null;
        }
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points to this activity, so a newer instance's reference is not
        // wiped when an older one is destroyed.
        if (Instance == this) Instance = null;
    }

    /**
     * Deletes depth-first: children go before their parent, because File.delete cannot remove a
     * directory that still has entries.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
}
