/*
 * Shows a tutorial dialog of up to six hint pages, only in portrait, and at most MAX_HELP_COUNT
 * times, counted in shared preferences under "hints_shown". The show method raises that count
 * before it builds the dialog on the UI thread. The static position field tracks the current page.
 * The Next button advances it, and setHintText swaps the text, sends a tracking event and moves an
 * arrow image to that page's column. Closing on the first page saves the count at its maximum, so
 * the hints never appear again.
 */
package com.obnevo.eruditeng;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.angle.AngleSurfaceView;

public class HintsDialog {
    private static final int MAX_HELP_COUNT = 4;
    /**
     * Holds the most recent dialog; hide dismisses only this one.
     */
    private static Dialog dialog;
    private static int position;

    static {
        position = 1;
    }

    public HintsDialog() {
    }


    public static void hide() {
        if (dialog != null) dialog.dismiss();
    }



    public static boolean show(final Activity ctx) {

        // In landscape nothing is shown and the count is left unchanged.
        if (ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }

        // Without preferences the dialog still opens and nothing is counted.
        if (Game.pref != null) {
            int shown = Game.pref.getInt("hints_shown", 0);
            // The count rises before the dialog exists: with a stored 3, this call saves 4 and
            // shows; every later call returns false.
            if (shown < MAX_HELP_COUNT) {
                SharedPreferences.Editor p = Game.pref.edit();
                p.putInt("hints_shown", shown + 1);
                p.apply();
            } else {
                return false;
            }

        }


        // The return value only means a dialog was scheduled on the UI thread, not that it is
        // already visible.
        ctx.runOnUiThread(new Runnable() {

            public void run() {
                // Each new dialog starts from the first page.
                position = 1;
                dialog = new Dialog(ctx);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.hints_dialog_layout);
                dialog.setCancelable(true);

                LinearLayout lyt_parent = (LinearLayout) dialog.findViewById(R.id.lyt_parent);
                // Swallow clicks on the background so they do nothing
                lyt_parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                LinearLayout lyt_arrows = (LinearLayout) dialog.findViewById(R.id.lyt_arrows);
                LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) lyt_arrows.getLayoutParams();
                // Lifts the arrow row by 22% of the surface width.
                p1.setMargins(0, 0, 0, (int) (AngleSurfaceView.roWidth * 0.22f));
                lyt_arrows.setLayoutParams(p1);
                final ImageView image_arrow = (ImageView) dialog.findViewById(R.id.img_arrow_down);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                lp.height = WindowManager.LayoutParams.FILL_PARENT;

                dialog.getWindow()
                        .setBackgroundDrawableResource(android.R.color.transparent);

                final TextView text = (TextView) dialog.findViewById(R.id.txt_hint);
                setHintText(ctx, text, position, image_arrow);
                final Button btn_next = (Button) dialog.findViewById(R.id.btn_next);
                Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        position++;
                        // Page 6 is the last with text in setHintText, so Next is hidden there to
                        // stop position going past it.
                        if (position == 6) {
                            btn_next.setVisibility(View.GONE);
                        }
                        setHintText(ctx, text, position, image_arrow);
                    }
                });
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a close on the first page saves the maximum count; a close on a
                        // later page just dismisses, and the earlier increment still counts as one
                        // showing.
                        if (position == 1 && Game.pref != null) {
                            Game.sendTrackEvent("Обучение", "Начало, Закрыть Навсегда", 1, "Игра");

                            SharedPreferences.Editor p = Game.pref.edit();
                            p.putInt("hints_shown", MAX_HELP_COUNT);
                            p.apply();
                            try {
                                Game.sendTrackEvent("Обучение", "Начало, Закрыть", 1, "Игра");
                            } catch (Exception e) {
                                DBUtil.postError(e);
                            }
                        }
                        hide();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling, for example with Back, closes the dialog without marking hints
                    // as finished.
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dialog.show();
                // The full-screen width and height copied into lp are applied only after show().
                dialog.getWindow().setAttributes(lp);
            }
        });
        return true;
    }


    /**
     * This returns false without preferences, although show would still display the dialog in that
     * case; orientation is not checked here.
     */
    public static boolean doNeedShowHints() {
        if (Game.pref != null) {
            int shown = Game.pref.getInt("hints_shown", 0);
            return shown < MAX_HELP_COUNT;
        }
        return false;
    }


    private static void setHintText(Activity ctx, TextView text, int index, ImageView image_arrow) {
        // An index outside 1 to 6 keeps the current text and sends no event, but the arrow still
        // moves.
        switch (index) {
            case 1:
                Game.sendTrackEvent("Обучение", "Начало 1", 1, "Игра");
                text.setText(ctx.getResources().getString(R.string.hints_text_1));
                break;

            case 2:
                Game.sendTrackEvent("Обучение", "Начало 2", 1, "Игра");
                text.setText(ctx.getResources().getString(R.string.hints_text_2));
                break;
            case 3:
                Game.sendTrackEvent("Обучение", "Начало 3", 1, "Игра");
                text.setText(ctx.getResources().getString(R.string.hints_text_3));
                break;

            case 4:
                Game.sendTrackEvent("Обучение", "Начало 4", 1, "Игра");
                text.setText(ctx.getResources().getString(R.string.hints_text_4));
                break;

            case 5:
                Game.sendTrackEvent("Обучение", "Начало 5", 1, "Игра");
                text.setText(ctx.getResources().getString(R.string.hints_text_5));
                break;

            case 6:
                Game.sendTrackEvent("Обучение", "Начало 6", 1, "Игра");
                text.setText(ctx.getResources().getString(R.string.hints_text_6));
                break;
        }

        // The screen width is split into six columns, one per page. With roWidth 720 and index 3,
        // the left margin is 2*120 + 60 = 300 minus half the arrow's width, which centres the
        // arrow over the third column.
        float width = AngleSurfaceView.roWidth / 6;

        LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) image_arrow.getLayoutParams();
        p1.setMargins((int) ((index - 1) * width + width / 2 - image_arrow.getWidth() / 2), 0, 0,
                p1.bottomMargin);
        image_arrow.setLayoutParams(p1);
    }

}
