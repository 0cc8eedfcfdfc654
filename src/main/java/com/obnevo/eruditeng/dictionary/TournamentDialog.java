/*
 * Shows a tournament standings dialog and fills it from a server reply. show builds the dialog on
 * the UI thread, with either a play/close button pair or a single OK button, attaches an
 * accordion-style list adapter kept in a static field, displays the dialog and then calls
 * refreshList. refreshList sends a request on a background thread, decodes and unzips the reply,
 * and parses its "~"-separated sections into header and row items. It hands those items to the
 * adapter back on the UI thread, or calls hideDialog when the reply can't be read. Because the
 * dialog and adapter are static, each call to show replaces the ones that a later refresh updates.
 */
package com.obnevo.eruditeng.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.CustomAlertDialogBuilder;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.SettingsActivity;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members, so the dialog and adapter fields are shared by every caller.
 */
public class TournamentDialog {

    /**
     * Reassigned each time show builds a dialog, and hideDialog reads it, so after a second show
     * only the newest dialog can be hidden through it.
     */
    public static AlertDialog dialog;

    /**
     * Assigned in show before refreshList starts, so the background thread's final setItems
     * reaches the adapter of the most recently built dialog.
     */
    private static TournamentListAdapter mAdapter;

    /**
     * play_button chooses between a play/close pair and a single OK button. All work is posted to
     * ctx's UI thread, so this may be called from any thread, and it returns before the dialog
     * exists.
     */
    public static void show(final Activity ctx, boolean play_button) {

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(new ContextThemeWrapper(ctx, R.style.ThemeDialogCustom));
                if (play_button) {
                    builder.setPositiveButton(Game.r.getString(R.string.play_tournament), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // When checkDictionary returns false, it has already opened its own
                            // info dialog, and this tournament dialog stays open.
                            if (checkDictionary()) {
                                dialog.cancel();
                                Settings.initSettingsListener(Game.Instance);
                                Game.sendTrackEvent("\u041c\u0435\u043d\u044e", "\u0422\u0443\u0440\u043d\u0438\u0440", 1, "\u0418\u0433\u0440\u0430");
                                Game.sendTrackEvent("\u0422\u0443\u0440\u043d\u0438\u0440", "\u0418\u0433\u0440\u0430\u0442\u044c", 1, "\u0422\u0443\u0440\u043d\u0438\u0440");

                                // EruditLevel.multiplayer is assigned before loadLevel is called,
                                // after the settings listener is set up and two tracking events
                                // are sent.
                                EruditLevel.multiplayer = 4;
                                Game.mEruditUI.loadLevel(1);
                            }
                        }
                    });
                    builder.setNegativeButton(Game.r.getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                } else {
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }

                // The layout is inflated with Game.Instance's inflater, not ctx's, and the
                // recycler view is looked up inside it after the dialog is created.
                View view = Game.Instance.getLayoutInflater().inflate(R.layout.achiev_layout, null);
                dialog = builder.setViewOver(view).create();
                dialog.setCancelable(true);

                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.main_recycler);
                // Each row click passes its adapter position to onMenuItemSelected.
                mAdapter = new TournamentListAdapter(ctx, new TournamentListAdapter.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        onMenuItemSelected(position);
                    }
                });
                // Accordion mode: opening one section closes the others.
                mAdapter.setMode(ExpandableRecyclerAdapter.MODE_ACCORDION);
                recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
                // With nested scrolling off, the list does not pass its scroll gestures to an
                // enclosing scrolling parent.
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setAdapter(mAdapter);

                dialog.getWindow().setDimAmount(0.7f);
                // The transparent window background lets the inflated layout draw its own
                // backdrop, while the 0.7 dim darkens the activity behind the dialog.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // A value of 1 selects a fade and 2 a left shift; any other value keeps the
                // theme's default window animation.
                switch (Settings.DIALOG_ANIMATION) {
                    case 1:
                        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
                        break;
                    case 2:
                        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
                        break;
                }
                // Buttons are laid out only after show, because an AlertDialog creates its button
                // views when it is first shown.
                dialog.show();
                DBUtil.layoutDialogButtons(dialog);

                // The list starts empty and fills only when the background request in refreshList
                // finishes.
                refreshList(ctx);

            }
        });
    }

    /**
     * Does the request and all parsing on a new thread, and reaches the dialog and adapter only
     * through runOnUiThread, either here for setItems or inside hideDialog.
     */
    private static void refreshList(final Activity ctx) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends the action, login and pass fields; a missing saved login or password is
                // sent as an empty string.
                String encoded = DBUtil.postLocation(
                        new String[]{"action", "login", "pass"},
                        new String[]{"tournament_stat_z1", Game.pref.getString("user", ""), Game.pref.getString("pass", "")},
                        DBUtil.mServerURL, 10000);
                String reply = null;
                try {
                    // Base64 decoding and unzipping are chained, so an exception from either step
                    // leaves reply null.
                    reply = DBUtil.decompressZip(Base64.decode(encoded));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null result covers both a failed request and a decode or unzip failure; either
                // way, as with a reply of fewer than four sections, the dialog is hidden rather
                // than left empty.
                if (reply == null || reply.split("~", -1).length < 4) {
                    Game.toastShort(Game.r.getString(R.string.connection_problem));
                    hideDialog(ctx);
                    return;
                }
                // The response splits on "~" into four required sections: monthly top, today,
                // yesterday, user stats (kept when empty); a fifth (hall of fame) is optional.
                String data[] = reply.split("~", -1);
                // Each list section splits again on ";" into records. An empty section still
                // yields one "" element, which is why the checks below test the length of element
                // 0 and not only the array length.
                String[] monthly_top = data[0].split(";");
                String[] today_returns =  data[1].split(";");
                String[] yesterday_returns =  data[2].split(";");

                // User stats are a single comma-separated record rather than a list of records.
                String[] user_stats =  data[3].split(",");

                String[] hall_of_fame = null;

                // The fifth section is read only when it exists and is non-empty; otherwise
                // hall_of_fame stays null and its block is skipped.
                if (data.length >= 5 && data[4].length() > 0) {
                    hall_of_fame = data[4].split(";");
                }
                boolean no_tournaments = false;
                // A today section that is empty, or whose single element is shorter than two
                // characters, counts as no tournaments. That blanks the today text in the monthly
                // and yesterday rows and replaces the today rows with one placeholder.
                if (today_returns.length == 1 && today_returns[0].length() < 2) {
                    no_tournaments = true;
                }
                int color;
                // Items are appended in display order: hall of fame, monthly, yesterday, today,
                // then the user's own block. Each block is a TYPE_HEADER item followed by its
                // rows.
                List<TournamentListAdapter.ListItem> items = new ArrayList<TournamentListAdapter.ListItem>();


                if (hall_of_fame != null && hall_of_fame.length > 0) {
                    // Header ids are 200, 201 and 202. Both 200 and 201 appear on two headers
                    // each: hall of fame and monthly, and yesterday and your result.
                    items.add(new TournamentListAdapter.ListItem(200, "HALL OF FAME", "Winners and best players", R.drawable.ic_star_half_black_24dp, ExpandableRecyclerAdapter.TYPE_HEADER));
                    for (int i = 0; i < hall_of_fame.length; i++) {
                        String s = hall_of_fame[i];
                        String[] s_data = s.split(",");
                        // Records with fewer than eleven fields are skipped; in a record that
                        // passes, fields 2 through 10 are parsed as integers.
                        if (s_data.length >= 11) {
                            // Fields 3 and 4 fill the two integer placeholders of the hall
                            // description string.
                            String last_result = String.format(Game.r.getString(R.string.tournament_hall_description),
                                    Integer.parseInt(s_data[3]), Integer.parseInt(s_data[4]));

                            // Field 1 is the display name, and field 0 is used when it is empty.
                            // For example, a record "u17,,5,..." is shown as u17.
                            String name = s_data[1].length() > 0 ? s_data[1] : s_data[0];
                            // Type 1006 is used for hall rows. The id is the index within this
                            // section, so ids repeat across sections.
                            TournamentListAdapter.ListItem item = new TournamentListAdapter.ListItem(i, name, last_result, -1,
                                    1006);
                            item.wins_1_place = Integer.parseInt(s_data[5]);
                            item.wins_2_place = Integer.parseInt(s_data[6]);
                            item.wins_3_place = Integer.parseInt(s_data[7]);
                            item.days_1_place = Integer.parseInt(s_data[8]);
                            item.days_2_place = Integer.parseInt(s_data[9]);
                            item.days_3_place = Integer.parseInt(s_data[10]);
                            // Rank is the 1-based position in the server's order, so the order of
                            // the reply decides the displayed ranking.
                            item.Rank = i + 1;
                            item.Value = Integer.parseInt(s_data[2]);
                            items.add(item);
                            // The colour is set after the item is added, and the adapter still
                            // sees it because the list holds the same object.
                            item.description_color = Game.r.getColor(R.color.blue_grey_200);
                        }
                    }
                }
                if (monthly_top.length > 0 && monthly_top[0].length() > 0) {
                    items.add(new TournamentListAdapter.ListItem(200, "MONTHLY RANK", "Top 20 tournament leaders", R.drawable.ic_rank_black_24dp, ExpandableRecyclerAdapter.TYPE_HEADER));
                    for (int i = 0; i < monthly_top.length; i++) {
                        String s = monthly_top[i];
                        String[] s_data = s.split(",");
                        // Monthly records need four fields: field 2 is today's score and field 3
                        // is the monthly value shown.
                        if (s_data.length >= 4) {
                            String name = s_data[1].length() > 0 ? s_data[1] : s_data[0];

                            int today_score = Integer.parseInt(s_data[2]);
                            String results_today;
                            String last_result = Game.r.getString(R.string.tournament_not_played);
                            // A score of 0 or below keeps the not-played text and a grey colour. A
                            // positive score such as 35 is formatted into the today-result text
                            // and coloured cyan.
                            if (today_score > 0) {
                                last_result = String.format(Game.r.getString(R.string.tournament_result_today), today_score);
                            }
                            // When there are no tournaments today, the text is blanked but the
                            // colour rule below still applies.
                            if (no_tournaments) {
                                results_today = "";
                            } else {
                                results_today = last_result;
                            }


                            TournamentListAdapter.ListItem item = new TournamentListAdapter.ListItem(i, name, results_today, -1,
                                    1003);
                            item.Rank = i + 1;
                            item.Value = Integer.parseInt(s_data[3]);
                            items.add(item);
                            if (today_score <= 0) {
                                color = R.color.blue_grey_400;
                            } else {
                                color = R.color.cyan_100;
                            }
                            item.description_color = Game.r.getColor(color);
                        }
                    }
                }

                if (yesterday_returns.length > 0 && yesterday_returns[0].length() > 0) {
                    items.add(new TournamentListAdapter.ListItem(201, "YESTERDAY", "top 20 yesterday players", R.drawable.ic_av_timer_black_24dp, ExpandableRecyclerAdapter.TYPE_HEADER));
                    for (int i = 0; i < yesterday_returns.length; i++) {
                        String s = yesterday_returns[i];
                        String[] s_data = s.split(",");
                        // Yesterday records need seven fields. Field 2 drives the text and colour
                        // as in the monthly block, and field 6 is the value shown.
                        if (s_data.length >= 7) {
                            String name = s_data[1].length() > 0 ? s_data[1] : s_data[0];

                            int today_score = Integer.parseInt(s_data[2]);
                            String results_today;
                            String last_result = Game.r.getString(R.string.tournament_not_played);
                            if (today_score > 0) {
                                last_result = String.format(Game.r.getString(R.string.tournament_result_today), today_score);
                            }
                            if (no_tournaments) {
                                results_today = "";
                            } else {
                                results_today = last_result;
                            }


                            TournamentListAdapter.ListItem item = new TournamentListAdapter.ListItem(i, name, results_today, -1,
                                    1003);
                            item.Value = Integer.parseInt(s_data[6]);
                            item.Rank = i + 1;
                            items.add(item);
                            if (today_score <= 0) {
                                color = R.color.blue_grey_400;
                            } else {
                                color = R.color.cyan_100;
                            }
                            item.description_color = Game.r.getColor(color);
                        }
                    }
                }
                // The today header is always added, even with no tournaments, so the placeholder
                // row has a section to sit under.
                items.add(new TournamentListAdapter.ListItem(202, "TODAY", "top 20 today players", R.drawable.ic_today_black_24dp, ExpandableRecyclerAdapter.TYPE_HEADER));
                if (no_tournaments) {
                    items.add(new TournamentListAdapter.ListItem(0, "You didnt play yet!", "", -1,
                            1003));
                } else {
                    for (int i = 0; i < today_returns.length; i++) {
                        String s = today_returns[i];
                        String[] s_data = s.split(",");
                        if (s_data.length >= 7) {
                            String name = s_data[1].length() > 0 ? s_data[1] : s_data[0];

                            // Here field 3 fills the description and field 2 is the value; every
                            // today row is coloured cyan.
                            int games = Integer.parseInt(s_data[3]);
                            String results_today = String.format(Game.r.getString(R.string.tournament_result_month), games);

                            TournamentListAdapter.ListItem item = new TournamentListAdapter.ListItem(i, name, results_today, -1,
                                    1003);
                            item.Value = Integer.parseInt(s_data[2]);
                            item.Rank = i + 1;
                            items.add(item);
                            item.description_color = Game.r.getColor(R.color.cyan_100);
                        }
                    }
                }

                // Only a saved login adds the personal block, and only when user_stats holds at
                // least fifteen fields.
                String user = Game.pref.getString("user", null);
                if (user != null && user_stats.length >= 15) {
                    items.add(new TournamentListAdapter.ListItem(201, "Your result", "Your progress in tournament", R.drawable.ic_person_black_24dp, ExpandableRecyclerAdapter.TYPE_HEADER));
                    // Type 1005 is the personal row. Its description is null, and the fifteen
                    // user_stats fields fill its counters in fixed order: ranks, scores, totals,
                    // place wins, place days and last month's score.
                    TournamentListAdapter.ListItem item = new TournamentListAdapter.ListItem(0, user, null, -1,
                            1005);
                    item.today_rank = Integer.parseInt(user_stats[0]);
                    item.month_rank = Integer.parseInt(user_stats[1]);
                    item.yesterday_rank = Integer.parseInt(user_stats[2]);
                    item.today_score  = Integer.parseInt(user_stats[3]);
                    item.month_score = Integer.parseInt(user_stats[4]);
                    item.total_score = Integer.parseInt(user_stats[5]);
                    item.total_games = Integer.parseInt(user_stats[6]);
                    item.yesterday_score = Integer.parseInt(user_stats[7]);
                    item.wins_1_place = Integer.parseInt(user_stats[8]);
                    item.wins_2_place = Integer.parseInt(user_stats[9]);
                    item.wins_3_place = Integer.parseInt(user_stats[10]);
                    item.days_1_place = Integer.parseInt(user_stats[11]);
                    item.days_2_place = Integer.parseInt(user_stats[12]);
                    item.days_3_place = Integer.parseInt(user_stats[13]);
                    item.last_month_score = Integer.parseInt(user_stats[14]);
                    items.add(item);
                }
                // The list is built off the UI thread and handed over only on the UI thread, to
                // whichever adapter mAdapter refers to at that moment.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setItems(items);
                    }
                });

            }
        }).start();

    }

    private static void onMenuItemSelected(int position) {
    }

    /**
     * The isShowing check runs on the calling thread; the next show builds a fresh dialog.
     */
    public static void hideDialog(final Activity activity) {

        if (dialog != null && dialog.isShowing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Returns true only when Settings.GAME_DICTIONARY is 0. Otherwise it shows info dialog 101,
     * whose button sets Game.mRunSettings and opens SettingsActivity, and returns false at once
     * without waiting for the user's choice.
     */
    private static boolean checkDictionary() {
        if (Settings.GAME_DICTIONARY != 0) {
            Game.Instance.showOldDialog(101,
                    Game.r.getString(R.string.info),
                    Game.r.getString(R.string.wrong_dictionary),
                    null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Game.mRunSettings = true;
                            Intent intent = new Intent(Game.Instance, SettingsActivity.class);
                            Game.Instance.startActivity(intent);
                        }
                    });
            return false;
        }
        return true;
    }

}
