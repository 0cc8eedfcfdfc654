/*
 * Shows the player's records in an expandable list dialog. showAchievDialog builds and shows the
 * dialog on the UI thread and keeps it, along with its adapter, in static fields. refreshList then
 * loads the records on a worker thread, groups them by record type, numbers them within each
 * group, and posts the flattened header-and-records list back to the UI thread. hideDialog acts on
 * that same static dialog, while showDoneDialog builds a separate one-off message dialog.
 */
package com.obnevo.eruditeng.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.CustomAlertDialogBuilder;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;

import java.util.ArrayList;
import java.util.List;

public class AchievList {
    public static void showAchievDialog(final Activity ctx){
        // All view work is posted to the UI thread, so any thread may call this method.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(new ContextThemeWrapper(ctx, R.style.ThemeDialogCustom));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // The layout is inflated with Game.Instance's inflater rather than one taken from
                // ctx.
                View dialogView = Game.Instance.getLayoutInflater().inflate(R.layout.achiev_layout, null);
                // Kept in the static field so that hideDialog, which refreshList can reach from
                // its worker thread, can find it later.
                dialog = (AlertDialog) builder.setViewOver(dialogView).create();
                dialog.setCancelable(true);

                //main recyclerview
                RecyclerView mRecyclerView = dialogView.findViewById(R.id.main_recycler);
                // The adapter is kept statically because refreshList fills it after the dialog is
                // already showing; a row tap calls onMenuItemSelected with the item's Id.
                mAdapter = new AchievListAdapter(ctx, new AchievListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        onMenuItemSelected(position);
                    }
                });
                mAdapter.setMode(ExpandableRecyclerAdapter.MODE_ACCORDION);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(ctx));
                mRecyclerView.setNestedScrollingEnabled(false);
                mRecyclerView.setAdapter(mAdapter);

                dialog.getWindow().setDimAmount(0.7f);
                // A transparent window background leaves only the inflated layout's own background
                // visible beneath the 0.7 dim.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // DIALOG_ANIMATION 1 selects the fade style and 2 the shift-left style; 0 and any
                // other value keep the window's default animation.
                switch (Settings.DIALOG_ANIMATION) {
                    case 0:
                        break;
                    case 1:
                        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
                        break;
                    case 2:
                        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
                        break;
                    default:
                        break;
                }
                dialog.show();
                DBUtil.layoutDialogButtons(dialog);
                // Runs after show, so the dialog first appears empty and fills once the records
                // arrive.
                refreshList(ctx);
            }
        });
    }

    /**
     * Fetches and groups the records away from the UI thread, then hands the finished list to the
     * adapter back on the UI thread.
     */
    private static void refreshList(final Activity ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty result is treated as a connection failure: the user gets a short toast
                // and the dialog is hidden.
                ArrayList<String> words =  DBUtil.getWordRecordList();
                if (words.size()==0) {
                    Game.toastShort(Game.r.getString(R.string.connection_problem));
                    hideDialog(ctx);
                    return;
                }

                // records grouped by record type
                ArrayList<ArrayList<AchievListAdapter.ListItem>> lists = new ArrayList<>();
                // Twenty buckets indexed by record type, with tops holding a running count per
                // type; a record's type must fall between 0 and 19.
                for (int i = 0; i < 20; i++)
                    lists.add(new ArrayList<AchievListAdapter.ListItem>());
                int[] tops = new int[20];

                for (int i = 0; i < words.size(); i++) {
                    // Each record reads "text<~>type<~>value<~>word<~>time", giving fields 0 to 4;
                    // every record becomes a row of view type 1003.
                    String[] fields = words.get(i).split("<~>");
                    AchievListAdapter.ListItem record = new AchievListAdapter.ListItem(i, fields[0], null, -1, 1003);
                    record.Type = Integer.parseInt(fields[1]);
                    record.Value = Integer.parseInt(fields[2]);
                    record.Word = fields[3];
                    record.Time = Long.parseLong(fields[4]);
                    // Ranks are counted in arrival order within each type: the first type-2 record
                    // gets #1, the next #2, and so on.
                    record.Rank = ++tops[record.Type];
                    switch (record.Type){
                        case 4: // rich word
                            record.Description = record.Word + "   [" + Tools.getFormattedDateTimeSimple(record.Time) + "]";
                            break;
                        case 7: // AI killer
                        // A word of "1200,35" has a comma, so only the part before the first comma
                        // is kept, showing "Game score: 1200".
                        case 2: // biggest score
                            if (record.Word.contains(",")) record.Description = "Game score: " + record.Word.split(",")[0];
                            else record.Description = "Game score: " + record.Word;
                                break;
                        case 3: // fast win
                            if (record.Word.contains(",")) record.Description = "Game score: " + record.Word.split(",")[0];
                            else record.Description = "Game score: " + record.Word;
                            break;
                        case 5: // best turn
                            record.Description = record.Word;
                            break;
                        case 1: // longest word
                            record.Description = record.Word + "   [" + Tools.getFormattedDateTimeSimple(record.Time) + "]";
                            break;
                        case 6: // dictionary-man
                            record.Description = "Words accepted/rejected: " + record.Word;
                            break;
                        default:
                            break;
                    }

                    lists.get(record.Type).add(record);
                }

                // Groups appear in the order 2, 7, 5, 4, 1, 3, 6, each behind its header and only
                // when it holds records; records of types 0 and 8 to 19 are counted but never
                // shown.
                List<AchievListAdapter.ListItem> items = new ArrayList<>();

                if (lists.get(2).size()>0) {
                    items.add(new AchievListAdapter.ListItem(200, "BIGGEST SCORE", "Biggest score value in game", R.drawable.ic_top_score, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(2));
                }

                if (lists.get(7).size()>0) {
                    items.add(new AchievListAdapter.ListItem(200, "AI Killer", "Beat computer at 4 level", R.drawable.ic_desktop_cpu, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(7));
                }

                if (lists.get(5).size()>0) {
                    items.add(new AchievListAdapter.ListItem(201, "BEST TURN", "Maximum scores per turn", R.drawable.ic_best_turn, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(5));
                }

                if (lists.get(4).size()>0) {
                    items.add(new AchievListAdapter.ListItem(202, "RICH WORD", "Maximim score per word", R.drawable.ic_top_word, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(4));
                }
                if (lists.get(1).size()>0) {
                    items.add(new AchievListAdapter.ListItem(203, "LONGEST WORD", "longest word used in game", R.drawable.ic_long_word, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(1));
                }
                if (lists.get(3).size()>0) {
                    items.add(new AchievListAdapter.ListItem(204, "FAST WIN", "Minimum amount of turn before win", R.drawable.ic_fast_win, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(3));
                }
                if (lists.get(6).size()>0) {
                    items.add(new AchievListAdapter.ListItem(205, "DICTIONARY-MAN", "Best dictionary worker", R.drawable.ic_spellcheck, ExpandableRecyclerAdapter.TYPE_HEADER));
                    items.addAll(lists.get(6));
                }


                // The adapter is updated on the UI thread because it drives the RecyclerView's
                // views.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setItems(items);
                    }
                });
            }
        }).start();
    }

    public static AlertDialog dialog;
    private static AchievListAdapter mAdapter;

    private static void onMenuItemSelected(int id){


    }

    /**
     * Shows a separate one-off info dialog with a title and message, closed by its close button or
     * by cancelling.
     */
    public static void showDoneDialog(final Activity ctx, final String message, final String titleText) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(ctx);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_info);
                dialog.setCancelable(true);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // The attributes are copied from the window first, so only width, height and
                // animation differ from the dialog's defaults.
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.windowAnimations = R.style.AnimationFadeDialog;
                TextView text = dialog.findViewById(R.id.content);
                text.setText(message);
                text = dialog.findViewById(R.id.title);
                text.setText(titleText);
                dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // The adjusted attributes are applied only once the dialog is showing.
                dialog.getWindow().setAttributes(params);
            }

        });
    }


    /**
     * Acts only when the stored dialog is currently showing; hide keeps the dialog object rather
     * than dismissing it.
     */
    public static void hideDialog(Activity ctx){
        if (dialog!=null && dialog.isShowing()) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.hide();
                }
            });
        }
    }
}
