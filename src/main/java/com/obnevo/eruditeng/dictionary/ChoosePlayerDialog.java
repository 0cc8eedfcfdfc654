/*
 * Lets two players type or pick their names, shows their head-to-head record, and starts a
 * two-player game of level 1. All state is static and shared by show(), its listeners and the
 * helpers. As a result, updatePlayerName and updatePlayerNames only work once show() has created
 * the views and the history list. Records live in Game.pref under "p2stat_" plus both lowercased
 * names joined by "_", in the form written by gameFinishUpdateStat. Readers try the key in the
 * given name order first, then the reversed key with the numbers swapped. The set of known names
 * is saved too and feeds both autocomplete fields.
 */
package com.obnevo.eruditeng.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.CustomAlertDialogBuilder;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.levels.EruditLevel;

import java.util.ArrayList;

/**
 * Displays dialog to choose player names and start a new game for two players
 */

public class ChoosePlayerDialog {

    /**
     * The dialog built by the latest show(), which hideDialog dismisses; each show() replaces it
     * with a new instance.
     */
    public static AlertDialog dialog = null;
    /**
     * Current trimmed names of the two players, changed by every field listener and by
     * updatePlayerNames; the "1" and "2" values only last until show() loads the saved names or
     * the resource prompts.
     */
    public static String mCurrentPlayer1Name = "1";
    public static String mCurrentPlayer2Name = "2";
    private static AutoCompleteTextView mTextPlayer1, mTextPlayer2;
    private static TextView mPlayer1Score, mPlayer2Score;
    private static PlayersListAdapter mAdapter;
    private static ArrayList<PlayersListAdapter.SimpleItem> mItems;
    /**
     * Known names, kept across show() calls: reloaded from preferences in normalized case, and
     * extended by updatePlayerNames before being saved back.
     */
    private static ArrayList<String> mAllNames = new ArrayList<>();
    /**
     * Suggestion adapter shared by both name fields; it is rebuilt only when a non-empty name list
     * is saved, so it stays null until then and otherwise keeps the list from the previous show().
     */
    private static ArrayAdapter<String> adapter_names;

    /**
     * Builds and shows the dialog through ctx.runOnUiThread, so all widget work, preference reads
     * included, happens inside the Runnable on the UI thread.
     */
    public static void show(final Activity ctx) {


        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurrentPlayer1Name = Game.pref.getString("2players_p1_last_name", Game.r.getString(R.string.enter_player1_name));
                mCurrentPlayer2Name = Game.pref.getString("2players_p2_last_name", Game.r.getString(R.string.enter_player2_name));

                // The list is stored comma-separated with a trailing comma. split() drops the
                // trailing empty entry; an empty one inside (a name that ended with a comma) is
                // skipped.
                String nameList = Game.pref.getString("2players_all_names", null);
                if (nameList != null && nameList.length() > 0) {
                    mAllNames.clear();
                    String[] all_names = nameList.split(",");
                    for (int i = 0; i < all_names.length; i++) {
                        if (all_names[i].length() == 0) continue;
                        //first letter uppercase
                        String new_name = all_names[i].substring(0, 1).toUpperCase() + all_names[i].substring(1).toLowerCase();
                        if (!mAllNames.contains(new_name)) mAllNames.add(new_name);
                    }
                    // The adapter gets a snapshot array, so names added to mAllNames later appear
                    // as suggestions only after the next show() rebuilds it.
                    adapter_names = new ArrayAdapter<String>(Game.Instance, R.layout.autocomplete_custom, mAllNames.toArray(new String[0]));
                }

                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(new ContextThemeWrapper(ctx, R.style.ThemeDialogCustom));

                builder.setTitle(null).setMessage(null)
                        .setNegativeButton(Game.r.getString(R.string.cancel), null)
                        .setPositiveButton(Game.r.getString(R.string.play), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before validation, so an empty or duplicate
                                // name ends here without starting a game; only the duplicate case
                                // shows an error.
                                dialog.cancel();
                                if(updatePlayerNames()) {
                                    Game.sendTrackEvent("Меню", "Новая 2 Игрока", 1, "Игра");
                                    Game.sendTrackEvent("Игра 2 Игрока", "", 1, "Игра");

                                    // The two-player flag and the "saved" preference are set
                                    // before loadLevel(1), so both are in place when the level
                                    // loads.
                                    EruditLevel.multiplayer = 1;
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Game.Instance).edit();
                                    editor.putBoolean("saved", false);
                                    editor.apply();
                                    Game.mEruditUI.loadLevel(1);
                                }
                            }
                        });

                final View view = Game.Instance.getLayoutInflater().inflate(R.layout.choose_player_layout, null);

                dialog = builder.setView(view).create();

                // These placeholder scores are overwritten by the updatePlayerName call at the end
                // of setup.
                mPlayer1Score = (TextView) view.findViewById(R.id.p1Score);
                mPlayer2Score = (TextView) view.findViewById(R.id.p2Score);
                mPlayer1Score.setText("1");
                mPlayer2Score.setText("2");

                mTextPlayer1 = (AutoCompleteTextView) view.findViewById(R.id.player1);
                // A field is prefilled only from a stored name; without one it stays empty, and
                // the resource prompt read above exists only in mCurrentPlayer1Name.
                if(Game.pref.contains("2players_p1_last_name")) {
                    mTextPlayer1.setText(mCurrentPlayer1Name);
                }
                if(adapter_names != null) {
                    mTextPlayer1.setAdapter(adapter_names);
                    // Threshold 1 opens suggestions after the first typed character.
                    mTextPlayer1.setThreshold(1);
                }
                // Picking a suggestion, leaving the field and an editor action all re-read this
                // field, keep player 2's current name, and reload the record shown for the pair.
                mTextPlayer1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        updatePlayerName(mTextPlayer1.getText().toString(), mCurrentPlayer2Name);
                    }
                });

                mTextPlayer1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            updatePlayerName(mTextPlayer1.getText().toString(), mCurrentPlayer2Name);
                        }
                    }
                });
                mTextPlayer1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        updatePlayerName(mTextPlayer1.getText().toString(), mCurrentPlayer2Name);
                        // Returning false leaves the action unconsumed, so its default handling
                        // still happens.
                        return false;
                    }
                });
                // Touching the field lists all known names: the text in a non-empty field would
                // otherwise filter the suggestions, so the filter is reset with null first.
                // Returning false keeps normal touch handling such as cursor placement.
                mTextPlayer1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(mAllNames.size() > 0) {
                            if(!mTextPlayer1.getText().toString().equals("")) {
                                if(adapter_names != null) adapter_names.getFilter().filter(null);
                            }
                            mTextPlayer1.showDropDown();
                        }
                        return false;
                    }
                });

                // Same wiring as player 1, except that changes here re-read this field and keep
                // player 1's current name.
                mTextPlayer2 = (AutoCompleteTextView) view.findViewById(R.id.player2);
                if(Game.pref.contains("2players_p2_last_name")) {
                    mTextPlayer2.setText(mCurrentPlayer2Name);
                }
                if(adapter_names != null) {
                    mTextPlayer2.setAdapter(adapter_names);
                    mTextPlayer2.setThreshold(1);
                }
                mTextPlayer2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        updatePlayerName(mCurrentPlayer1Name, mTextPlayer2.getText().toString());
                    }
                });

                mTextPlayer2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            updatePlayerName(mCurrentPlayer1Name, mTextPlayer2.getText().toString());
                        }
                    }
                });

                mTextPlayer2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        updatePlayerName(mCurrentPlayer1Name, mTextPlayer2.getText().toString());
                        return false;
                    }
                });

                mTextPlayer2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(mAllNames.size() > 0) {
                            if(!mTextPlayer2.getText().toString().equals("")) {
                                if(adapter_names != null) adapter_names.getFilter().filter(null);
                            }
                            mTextPlayer2.showDropDown();
                        }
                        return false;
                    }
                });

                mItems = new ArrayList<PlayersListAdapter.SimpleItem>();
                RecyclerView list = (RecyclerView) view.findViewById(R.id.main_recycler);
                // Taps on rows of the game history do nothing.
                mAdapter = new PlayersListAdapter(ctx, mItems, new PlayersListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, PlayersListAdapter.SimpleItem obj, int position) {

                    }
                });

                list.setLayoutManager(new LinearLayoutManager(ctx));
                list.setNestedScrollingEnabled(false);
                list.setAdapter(mAdapter);
                // updatePlayerNames first copies the field texts into the current names, saving
                // them when both are valid. updatePlayerName then loads that pair's record into
                // the score views and the history list.
                updatePlayerNames();
                updatePlayerName(mCurrentPlayer1Name, mCurrentPlayer2Name);

                dialog.setCancelable(true);
                dialog.getWindow().setDimAmount(0.7f);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                // 1 fades and 2 slides; any other value keeps the default window animation.
                switch (Settings.DIALOG_ANIMATION) {
                    case 1:
                        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
                        break;
                    case 2:
                        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
                        break;
                    default: break;
                }
                dialog.show();
                // Width is 80% of AngleSurfaceView.roWidth, e.g. 1080 gives 864 px, and the height
                // wraps the content; the size is set after show() so it applies to the shown
                // window.
                dialog.getWindow().setLayout((int)(AngleSurfaceView.roWidth*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
                DBUtil.layoutDialogButtons(dialog);


            }
        });
    }

    /**
     * Validates and saves the field texts. Both trimmed names must be non-empty and must differ
     * ignoring case; "Anna" and "anna" are rejected with an error dialog. On success, both last
     * names and the full name list go into one preferences edit. Returns whether the names were
     * accepted.
     */
    private static boolean updatePlayerNames() {
        mCurrentPlayer1Name = mTextPlayer1.getText().toString().trim();
        mCurrentPlayer2Name = mTextPlayer2.getText().toString().trim();

        if(mCurrentPlayer1Name.length() == 0 || mCurrentPlayer2Name.length() == 0) return false;
        if(mCurrentPlayer1Name.equalsIgnoreCase(mCurrentPlayer2Name)) {
            Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.players_diff_names), null);
            return false;
        }
        SharedPreferences.Editor editor = Game.pref.edit();
        editor.putString("2players_p1_last_name", mCurrentPlayer1Name);
        editor.putString("2players_p2_last_name", mCurrentPlayer2Name);

        // contains is case-sensitive, so "anna" is stored next to "Anna"; the next show() merges
        // them while normalizing.
        if(!mAllNames.contains(mCurrentPlayer1Name)) mAllNames.add(mCurrentPlayer1Name);
        if(!mAllNames.contains(mCurrentPlayer2Name)) mAllNames.add(mCurrentPlayer2Name);

        // Each name gets a trailing comma, e.g. [Anna, Bob] becomes "Anna,Bob,", which the parsing
        // in show() reads back.
        String totalNames = "";
        for (int i = 0; i < mAllNames.size(); i++) {
            totalNames = totalNames + mAllNames.get(i) + ",";
        }
        editor.putString("2players_all_names", totalNames);
        editor.apply();
        return true;
    }

    /**
     * Returns the win counts {player1, player2} for the pair, or {0, 0} when no record exists.
     * Names are lowercased but not trimmed. A record stored under the reversed key is read with
     * its totals swapped: if "p2stat_bob_anna" holds "3,5;..." then ("Anna", "Bob") gives {5, 3}.
     */
    public static int[] getPlayersStandoff(String player1_name, String player2_name) {
        int[] score = new int[2];

        String prefKey1 = "p2stat_" + player1_name.toLowerCase() + "_" + player2_name.toLowerCase();
        String prefKey2 = "p2stat_" + player2_name.toLowerCase() + "_" + player1_name.toLowerCase();

        int swapScoreRightOrder = 0;
        String data = Game.pref.getString(prefKey1, null);
        if (data == null) {
            data = Game.pref.getString(prefKey2, null);
            swapScoreRightOrder = 1;
        }

        if (data != null && data.length() > 0) {
            String[] split = data.split(";");
            String[] total_score = split[0].split(",");

            //order Game results - p1 name x17 : 23 p2 name,
            if(swapScoreRightOrder == 0) {
                score[0] = Integer.parseInt(total_score[0]);
                score[1] = Integer.parseInt(total_score[1]);
            } else {
                score[1] = Integer.parseInt(total_score[0]);
                score[0] = Integer.parseInt(total_score[1]);
            }
        }
        return score;
    }

    /**
     * Makes the given names current and shows their record: the win totals in the two score views
     * and each past game, in field order, in the history list. It reads split[1], so a record must
     * carry the ";" history section that gameFinishUpdateStat always writes.
     */
    private static void updatePlayerName(String name1, String name2) {
        mCurrentPlayer1Name = name1.trim();
        mCurrentPlayer2Name = name2.trim();

        // The keys are built from the trimmed names, as the game's record is kept under them.
        String prefKey1 = "p2stat_" + mCurrentPlayer1Name.toLowerCase() + "_" + mCurrentPlayer2Name.toLowerCase();
        String prefKey2 = "p2stat_" + mCurrentPlayer2Name.toLowerCase() + "_" + mCurrentPlayer1Name.toLowerCase();

        int swapScoreRightOrder = 0;
        String data = Game.pref.getString(prefKey1, null);
        if (data == null) {
            data = Game.pref.getString(prefKey2, null);
            swapScoreRightOrder = 1;
        }

        mItems.clear();
        if (data != null && data.length() > 0) {
            String[] split = data.split(";");
            String[] total_score = split[0].split(",");
            // split drops trailing empty strings, so the trailing comma adds no entry:
            // "120:95,110:100," yields two games.
            String[] score_history = split[1].split(",");

            int total_p1 = 0;
            int total_p2 = 0;
            //order Game results - p1 name x17 : 23 p2 name,
            if(swapScoreRightOrder == 0) {
                total_p1 = Integer.parseInt(total_score[0]);
                total_p2 = Integer.parseInt(total_score[1]);
                mPlayer1Score.setText("" + total_p1);
                mPlayer2Score.setText("" + total_p2);
                // A strictly higher total is green and anything else red; with totals 3 and 5,
                // player 1 is red and player 2 green. Ties are recolored below.
                mPlayer1Score.setTextColor(Game.r.getColor(total_p1 > total_p2 ? R.color.green_300 : R.color.red_300));
                mPlayer2Score.setTextColor(Game.r.getColor(total_p1 >= total_p2 ? R.color.red_300 : R.color.green_300));

                for (int i = 0; i < score_history.length; i++) {
                    String[] score = score_history[i].split(":");
                    int p1 = Integer.parseInt(score[0]);
                    int p2 = Integer.parseInt(score[1]);
                    mItems.add(new PlayersListAdapter.SimpleItem(p1, p2));
                }
            } else {
                // The record is stored under player2_player1, so both totals and every history
                // entry are read with their halves swapped to follow the field order.
                total_p1 = Integer.parseInt(total_score[1]);
                total_p2 = Integer.parseInt(total_score[0]);
                mPlayer1Score.setText("" + total_p1);
                mPlayer2Score.setText("" + total_p2);
                mPlayer1Score.setTextColor(Game.r.getColor(total_p1 > total_p2 ? R.color.green_300 : R.color.red_300));
                mPlayer2Score.setTextColor(Game.r.getColor(total_p1 >= total_p2 ? R.color.red_300 : R.color.green_300));

                for (int i = 0; i < score_history.length; i++) {
                    String[] score = score_history[i].split(":");
                    int p1 = Integer.parseInt(score[1]);
                    int p2 = Integer.parseInt(score[0]);
                    mItems.add(new PlayersListAdapter.SimpleItem(p1, p2));
                }
            }
            // Equal totals, 0:0 included, make both scores neutral grey, overriding the red and
            // green chosen above.
            if(total_p1 == total_p2) {
                mPlayer1Score.setTextColor(Game.r.getColor(R.color.blue_grey_200));
                mPlayer2Score.setTextColor(Game.r.getColor(R.color.blue_grey_200));
            }
        } else {
            // With no record or an empty one, both scores show dashes in neutral color, and the
            // history stays empty after the clear above.
            mPlayer1Score.setText("--");
            mPlayer2Score.setText("--");
            mPlayer1Score.setTextColor(Game.r.getColor(R.color.blue_grey_200));
            mPlayer2Score.setTextColor(Game.r.getColor(R.color.blue_grey_200));
        }

        // The same list instance is passed every time; it was cleared and refilled above.
        mAdapter.setItemData(mItems);
    }

    /**
     * Adds one finished game to the pair's record. If the record exists only under the reversed
     * key, that key is used and the scores are swapped to match its order. Otherwise the
     * name1_name2 key is used, and a new record is created when none exists. A tie is recorded as
     * a game but counts as no win.
     */
    public static void gameFinishUpdateStat(String name1, String name2, int score1, int score2) {
        String prefKey1 = "p2stat_" + name1.toLowerCase() + "_" + name2.toLowerCase();
        String prefKey2 = "p2stat_" + name2.toLowerCase() + "_" + name1.toLowerCase();

        String score_history = "";
        String data = Game.pref.getString(prefKey1, null);
        if(data == null) {
            data = Game.pref.getString(prefKey2, null);
            if(data != null) {
                // stored under the reversed key, so keep the scores in its order
                prefKey1 = prefKey2;
                int tmp = score2;
                score2 = score1;
                score1 = tmp;
            }
        }
        // Starting totals for a new record are 1,0 or 0,1 for a win and 0,0 for a tie; an existing
        // record replaces them with its own totals plus this game's result.
        int win1 = score1 > score2 ? 1 : 0;
        int win2 = score1 < score2 ? 1 : 0;

        if (data != null && data.length() > 0) {
            String[] split = data.split(";");
            String[] total_score = split[0].split(",");

            score_history = split[1];
            win1 = Integer.parseInt(total_score[0]);
            win2 = Integer.parseInt(total_score[1]);
            if(score1 > score2) {
                win1++;
            } else
            if(score1 < score2) {
                win2++;
            }
        }

        //ORDER: "<win_1>,<win_2>;<p1>:<p2>,<p1>:<p2>,...,<p1>:<p2>,"
        String score_totals = "" + win1 + "," + win2 + ";";
        // For example, a first game Anna 120 against Bob 95 stores "1,0;120:95," under
        // p2stat_anna_bob. A later call ("Bob", "Anna", 100, 110) finds the reversed key, swaps
        // the scores to 110:100 and stores "2,0;120:95,110:100,".
        String new_result = score_totals + score_history + score1 + ":" + score2 + ",";

        SharedPreferences.Editor editor = Game.pref.edit();
        editor.putString(prefKey1, new_result);
        editor.apply();
    }

    /**
     * Dismisses on ctx's UI thread, and only when a dialog exists and is showing at the time of
     * the call.
     */
    public static void hideDialog(Activity ctx) {
        if(dialog != null && dialog.isShowing()) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The next show() creates a new dialog anyway.
                    dialog.dismiss();
                }
            });
        }
    }

    private static void onMenuItemSelected(int val) {
    }
}
