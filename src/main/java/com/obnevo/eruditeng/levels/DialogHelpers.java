/*
 * Builds and shows the game's modal dialogs: a wait spinner, a paged player ranking fetched from
 * the server, per-user and local statistics, a paid in-game dictionary search, and a list of
 * dictionary changes. Network calls run on background threads, and view changes are posted to
 * Game.Instance's UI thread. State lives in static fields shared across calls: the single wait
 * dialog; the ranking dialog with its adapter, row views and loaded-page flags; and the last
 * search text and results, which are reused when the search dialog reopens. showTop must run
 * before loadNextData or updateTop, because they use the adapter, dialog and page array it
 * creates.
 */
package com.obnevo.eruditeng.levels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.CustomAlertDialogBuilder;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.SimpleItemAdapter;
import com.obnevo.eruditeng.TopListAdapter;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogHelpers {

	/**
	 * Page most recently claimed by updateTop. showTop resets it to 1 and passes it as the first
	 * page to load.
	 */
	private static int mCurrentPage = 1;

	/**
	 * Adapter of the ranking list. Each showTop creates a new one, and the load-more path and
	 * updateTop's UI callback write into it.
	 */
	private static TopListAdapter _topAdapter;
	/**
	 * Views in the ranking dialog for the signed-in user's own row. updateTop fills them with the
	 * login, position and score after a successful reply.
	 */
	private static TextView mName;
	private static TextView mPos;
	private static TextView mScore;
	/**
	 * The single wait dialog. Each showWaitDialog replaces this reference, so hideWaitDialog
	 * cancels only the most recently created spinner.
	 */
	private static AlertDialog mProgressDialog;
	/**
	 * Flags indexed by page number that mark pages already requested, so updateTop moves forward
	 * instead of loading a page twice. showTop allocates 1000 entries; index 0 is never claimed
	 * because paging starts at 1.
	 */
	private static boolean []mLoadedPages;
	private static AlertDialog mRankDialog;
	/**
	 * Total record count parsed from the second section of a ranking reply.
	 */
	private static int mTotalRankRecords;

	/**
	 * Rules value of the last ranking request. loadNextData reuses it so later pages keep the same
	 * rule set.
	 */
	private static int mCurrentGame;

	/**
	 * Counter that loadNextData increments before each request. Starting at 1 means the first
	 * load-more asks for page 2.
	 */
	private static int showPage = 1;

	/**
	 * Checkbox of the most recently built dictionary-changes dialog, read by that dialog's close
	 * button.
	 */
	private static CheckBox mCheckDoNotShow;

	/**
	 * Matches from the last successful search. The search dialog's adapter is built on this same
	 * list, so reopening the dialog shows the previous results. performSearch clears and refills
	 * it.
	 */
	private static ArrayList<SimpleItemAdapter.SimpleItem> mLastSearchResult = new ArrayList<>();

	/**
	 * Text of the last search, used to prefill the search field when the dialog is opened again.
	 */
	private static String mLastSearchString;

	/**
	 * Posts the work to the UI thread, so the network helpers can call it from background threads.
	 * A new dialog is built on every call.
	 */
	public static void showWaitDialog() {
		Game.Instance.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
						new ContextThemeWrapper(Game.Instance, R.style.ThemeDialogCustom));
				LayoutInflater inflater = Game.Instance.getLayoutInflater();
				View dialog_layout = inflater.inflate(R.layout.progress_dialog, null);

				// Title and message are null, so only the inflated progress layout appears in the
				// dialog.
				mProgressDialog = builder.setTitle(null)
						.setMessage(null)
						.setViewOver(dialog_layout).create();

				mProgressDialog.getWindow().setDimAmount(0.7f);
				mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mProgressDialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;

				mProgressDialog.show();
			}
		});
	}

	/**
	 * The null check runs on the caller's thread, but the cancel is posted to the UI queue, so it
	 * runs after any show that was posted earlier.
	 */
	public static void hideWaitDialog() {
		if (mProgressDialog != null) {
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.cancel();
				}
			});
		}
	}

	/**
	 * Resets paging and builds the ranking dialog with a placeholder row. It wires load-more and
	 * row clicks, shows the dialog, and then requests page 1 for the given rules on a new thread,
	 * because updateTop blocks on the network.
	 */
	public static void showTop(int rules) {
		mCurrentPage = 1;
		showPage = 1;
		// A fresh array clears the flags left by an earlier ranking, so every page is fetched
		// again.
		mLoadedPages = new boolean[1000];
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
				new ContextThemeWrapper(Game.Instance, R.style.ThemeDialogCustom));
		builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
				mRankDialog.hide();
			}
		});
		String title = Game.r.getString(R.string.irating_p);
		String rule_name = rules == 0 ? Game.r.getString(R.string.e_name) : Game.r.getString(R.string.s_name);
		LayoutInflater inflater = Game.Instance.getLayoutInflater();
		View dialog_layout = inflater.inflate(R.layout.top_layout, null);

		ListView  topList = (ListView) dialog_layout.findViewById(R.id.top_list);
		_topAdapter = new TopListAdapter(Game.Instance);
		// Placeholder row shown until updateTop replaces the data with the server reply.
		_topAdapter.addRow("-1", "Please Wait...", "-1");
		topList.setAdapter(_topAdapter);

		_topAdapter.lastItemViewDetector(topList);

		_topAdapter.setOnLoadMoreListener(new TopListAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore(int page) {
				// The page argument is not used for the request; loadNextData chooses the page
				// from showPage.
				loadNextData(page);
			}
		});

		_topAdapter.setOnItemClickListener(new TopListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, HashMap<String, String> item, int position) {
				// The "word" key holds the first field of a ranking row (see updateTop), and it is
				// sent as the login whose statistics are fetched.
				String login = item.containsKey("word") ? item.get("word") : null;

				if (login != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							showUserStatisticDialog(Game.Instance, login);
						}
					}).start();
				}
			}
		});

		mName = (TextView) dialog_layout.findViewById(R.id.m_name);
		mPos = (TextView) dialog_layout.findViewById(R.id.m_position);
		mScore = (TextView) dialog_layout.findViewById(R.id.m_rank);

		// Tapping the user's own name opens their own statistics, using the login stored in
		// preferences.
		mName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserStatisticDialog(Game.Instance, Game.pref.getString("user", null));
			}
		});
		mRankDialog = builder.setViewOver(dialog_layout).create();

		mRankDialog.getWindow().setDimAmount(0.7f);
		mRankDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mRankDialog.show();
		DBUtil.layoutDialogButtons(mRankDialog);

		// Runs the first page request off the UI thread after a short sleep, logging any exception
		// instead of letting it escape the thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(10);
					updateTop(rules, mCurrentPage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns at once for a null user. Otherwise, on a named background thread, it requires the
	 * caller's own login, shows the spinner around a blocking "userdetail" request, and then
	 * either parses the reply or shows an error dialog. A null or empty reply means a network
	 * error, "-1" a database error, and "1" a wrong login or password.
	 */
	public static void showUserStatisticDialog(final Activity ctx, final String user) {
		if (user == null) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String nickname = Game.pref.getString("user", null);
				// A caller who is not signed in gets no dialog and no request.
				if (nickname == null) return;

				String errTitle = null;
				String errText = "";

				showWaitDialog();

				// Отправляем запрос на сервер
				String res = DBUtil.postLocation(new String[] { "action", "login", "targetlogin" }, new String[] { "userdetail", Game.pref.getString("user", ""), user },
						DBUtil.mServerURL, 15000);

				hideWaitDialog();

				if (res == null || res.equals("")) {
					errTitle = Game.r.getString(R.string.error);
					errText = Game.r.getString(R.string.inet_err);
					Log.d(Game.TAG, "Ошибка сети, не получили данные статистики");
				} else if (res.equals("-1")) {
					errTitle = Game.r.getString(R.string.error);
					errText = Game.r.getString(R.string.db_err);
				} else if (res.equals("1")) {
					errTitle = Game.r.getString(R.string.error);
					errText = Game.r.getString(R.string.wrong_lp);
				} else {
					// The reply is passed to Game.Instance rather than ctx.
					processUserStatisticDialog(Game.Instance, res);
				}

				if (errTitle != null) {
					Game.Instance.showOldDialog(101, errTitle, errText, null);
				}

			}
		}, "Request detail user stats").start();
	}

	/**
	 * Parses a user-detail reply on ctx's UI thread. Sections are split by "<~>": the first is a
	 * ";" list of base figures, the optional second is a "," head-to-head triple, and the optional
	 * third holds lines of "label,a,b,c". Example: "P1;1500;12;30;20;2<~>5,3,1" gives the title
	 * P1, irating 1500, irank 12, won 30, lost 20, draw 2, and a personal standoff of "5/3/1".
	 */
	public static void processUserStatisticDialog(final Activity ctx, final String res) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String []stats = res.split("<~>");
				// Index 0 is the title, 1 the rating, 2 the rank, and 3 to 5 the won, lost and
				// draw counts for the first rule set. Indexes 6 to 10 repeat that layout for the
				// second set, so outside Erudit mode the list needs at least 11 fields.
				String []base_stat = stats[0].split(";");
				String []standoff = stats.length > 1 ? stats[1].split(",") : null;
				String []rule_stat = stats.length > 2 ? stats[2].split("\n") : null;

				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
						new ContextThemeWrapper(ctx, R.style.ThemeDialogCustom));
				builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
					}
				});

				View view = Game.Instance.getLayoutInflater().inflate(R.layout.dialog_statistics, null);

				final AlertDialog dialog = builder
						.setView(view)
						.setTitle(base_stat[0])
						.create();
				ArrayList<SimpleItemAdapter.SimpleItem> data = new ArrayList<>();

				// The adapter is built on the empty list, and setItemData passes the filled list
				// once all rows are added.
				SimpleItemAdapter recyclerViewAdapter = new SimpleItemAdapter(R.layout.item_statistic, data);

				RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
				recyclerView.setLayoutManager(new LinearLayoutManager(Game.Instance));
				recyclerView.setItemAnimator(new DefaultItemAnimator());
				recyclerView.setAdapter(recyclerViewAdapter);

				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.e_name), ""));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irank), base_stat[2]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irating), base_stat[1]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.iwon), base_stat[3]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.ilost), base_stat[4]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.idraw), base_stat[5]));

				// The second rule set's block is added only when Settings.isErudit() is false.
				if (!Settings.isErudit()) {
					data.add(new SimpleItemAdapter.SimpleItem("", ""));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.s_name), ""));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irank), base_stat[7]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irating), base_stat[6]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.iwon), base_stat[8]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.ilost), base_stat[9]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.idraw), base_stat[10]));
				}

				// Rows with empty name and value serve as spacers between blocks.
				data.add(new SimpleItemAdapter.SimpleItem("", ""));

				// The personal standoff row needs at least three values, joined with "/".
				if (standoff != null && standoff.length > 2) {
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.s_personal_standoff), standoff[0] + "/" + standoff[1] + "/" + standoff[2]));
					data.add(new SimpleItemAdapter.SimpleItem("", ""));
				}

				if (rule_stat != null && rule_stat.length > 0) {
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.s_overall_standoff), ""));

					// Each line must split into at least four comma fields: a label followed by
					// three numbers shown as "a/b/c".
					for (int i = 0; i < rule_stat.length; i++) {
						String[] st = rule_stat[i].split(",");

						data.add(new SimpleItemAdapter.SimpleItem(st[0], st[1] + "/" + st[2] + "/" + st[3]));
					}
				}

				recyclerViewAdapter.setItemData(data);


				if (dialog.getWindow() != null) {
					dialog.getWindow().setDimAmount(0.7f);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					// Value 1 selects the fade animation and 2 the shift-left one. Any other value
					// keeps the window's default animation.
					switch (Settings.DIALOG_ANIMATION) {
						case 1:
							dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
							break;
						case 2:
							dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
							break;
					}
				}

				dialog.show();

				DBUtil.layoutDialogButtons(dialog);
			}
		});
	}

	/**
	 * Shows local statistics on ctx's UI thread. res is a pre-split array with the same index
	 * layout as base_stat in processUserStatisticDialog. Stored records come from
	 * EruditLevel.getIntCoded and getWordCoded, read by slot number, and win:loss counts for each
	 * AI level come from preferences.
	 */
	public static void showStatisticDialog(final Activity ctx, final String[] res) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
						new ContextThemeWrapper(ctx, R.style.ThemeDialogCustom));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
					}
				});

				View view = Game.Instance.getLayoutInflater().inflate(R.layout.dialog_statistics, null);

				AlertDialog dialog = builder
						.setView(view)
						.setTitle(res[0])
						.create();
				ArrayList<SimpleItemAdapter.SimpleItem> data = new ArrayList<>();

				SimpleItemAdapter recyclerViewAdapter = new SimpleItemAdapter(R.layout.item_statistic, data);

				RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
				recyclerView.setLayoutManager(new LinearLayoutManager(Game.Instance));
				recyclerView.setItemAnimator(new DefaultItemAnimator());
				recyclerView.setAdapter(recyclerViewAdapter);

				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.e_name), ""));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irank), res[2]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irating), res[1]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.iwon), res[3]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.ilost), res[4]));
				data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.idraw), res[5]));

				if (!Settings.isErudit()) {
					data.add(new SimpleItemAdapter.SimpleItem("", ""));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.s_name), ""));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irank), res[7]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.irating), res[6]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.iwon), res[8]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.ilost), res[9]));
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.idraw), res[10]));
				}

				data.add(new SimpleItemAdapter.SimpleItem("", ""));

				// Each record row appears only when its number is nonzero. Most rows also need a
				// stored text, for example the word 7 letters long with text "abc" shows "abc
				// [7]".
				int best_length_word_code = EruditLevel.getIntCoded(1);
				String best_length_word_who = EruditLevel.getWordCoded(1);
				if (best_length_word_code != 0 && best_length_word_who != null) {
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.record_word_length), "" + best_length_word_who + " [" + best_length_word_code + "]"));
				}

				int best_game_score_code = EruditLevel.getIntCoded(1002);

				if (best_game_score_code != 0)
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.record_most_score), "" + best_game_score_code));

				int best_cpu_game_score_code = EruditLevel.getIntCoded(7);
				String best_cpu_game_score_who = EruditLevel.getWordCoded(7);

				// For this record the stored text, when present, is shown in place of the number.
				if (best_cpu_game_score_code != 0)
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.record_most_score_cpu), best_cpu_game_score_who == null ? "" + best_cpu_game_score_code : best_cpu_game_score_who));

				int min_game_turns_code = EruditLevel.getIntCoded(3);
				String min_game_turns_who = EruditLevel.getWordCoded(3);

				// This row puts the number first, so 12 turns with text "abc" shows "12 [abc]".
				if (min_game_turns_code != 0 && min_game_turns_who != null)
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.record_fast_win), min_game_turns_code + " [" + min_game_turns_who + "]"));

				int best_word_score_code = EruditLevel.getIntCoded(4);
				String best_word_score_who = EruditLevel.getWordCoded(4);

				if (best_word_score_code != 0 && best_word_score_who != null)
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.record_most_scored_word), best_word_score_who + " [" + best_word_score_code + "]"));

				int best_turn_score_code = EruditLevel.getIntCoded(5);
				String best_turn_score_who = EruditLevel.getWordCoded(5);

				// The text must exist for this row to appear, but only the number is displayed.
				if (best_turn_score_code != 0 && best_turn_score_who != null)
					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.record_most_scored_turn), "" + best_turn_score_code));

				data.add(new SimpleItemAdapter.SimpleItem("", ""));

				// Covers AI levels 1 to 4, reading the preferences cpu_win_N and cpu_lost_N with a
				// default of 0. For example, 3 wins and 1 loss at level 2 shows "3:1" on a row
				// labelled with s_ai, ai_level and the digit 2.
				for (int i = 0; i < 4; i++) {
					int win_w = Game.pref.getInt("cpu_win_" + (i + 1), 0);
					int los_w = Game.pref.getInt("cpu_lost_" + (i + 1), 0);

					data.add(new SimpleItemAdapter.SimpleItem(Game.r.getString(R.string.s_ai) + Game.r.getString(R.string.ai_level) + (i + 1), win_w + ":" + los_w));
				}

				recyclerViewAdapter.setItemData(data);

				if (dialog.getWindow() != null) {
					dialog.getWindow().setDimAmount(0.7f);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					switch (Settings.DIALOG_ANIMATION) {
						case 1:
							dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
							break;
						case 2:
							dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
							break;
					}
				}

				dialog.show();

				DBUtil.layoutDialogButtons(dialog);
			}
		});
	}

    /**
     * Shows the spinner, logs a tracking event, and asks the server on a background thread how
     * many searches remain. A positive count opens the search dialog, -1 shows a network error,
     * and any other value offers to buy more searches, starting the purchase only when the
     * positive button is pressed.
     */
    public static void showSearchDialog(final ArrayList<ChipSprite> chips)
    {
        showWaitDialog();
        Game.sendTrackEvent("Поиск", "Кнопка в игре", 1, "Игра");

        new Thread(new Runnable() {
            @Override
            public void run() {
                int res = DBUtil.getNumberOfSearchQueries(Game.pref.getString("user", null), Game.pref.getString("pass", ""));

                hideWaitDialog();

                if (res > 0)
                {
                    continueShowSearchDialog(res, chips);
                }else if (res == -1) {
                    Log.d(Game.TAG, "Ошибка сети, вызов поиска по словарю");

                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info),
                            Game.r.getString(R.string.inet_err), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                else {
                    Game.sendTrackEvent("Поиск", "Не хватает запросов", 1, "Игра");

                    Game.Instance.showOldDialog(100, Game.r.getString(R.string.info),
                            Game.r.getString(R.string.nosearchqueries_2), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        Game.bill.purchase("sku_50_searches");
                                    }
                                }
                            });
                }

            }
        }, "Request Num Searches").start();
    }

    /**
     * Builds the search dialog on the UI thread. The adapter wraps the shared mLastSearchResult,
     * so earlier matches reappear. numsearches fills the enter_query format string, and the field
     * is prefilled with the last query.
     */
    private static void continueShowSearchDialog(final int numsearches, final ArrayList<ChipSprite> chips) {
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                        new ContextThemeWrapper(Game.Instance, R.style.ThemeDialogCustom));
                builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });

                View view = Game.Instance.getLayoutInflater().inflate(R.layout.dialog_ingame_search, null);

                final AlertDialog dialog = builder
                        .setTitle(null)
                        .setView(view)
                        .create();

                SimpleItemAdapter recyclerViewAdapter = new SimpleItemAdapter(R.layout.item_statistic, mLastSearchResult);

                recyclerViewAdapter.setOnItemClickListener(new SimpleItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, SimpleItemAdapter.SimpleItem item, int position) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(item.getName());
                        // Word details are fetched on a new thread because DBUtil.getInfo is a
                        // blocking call, and ChipSprite.showInfo then displays them.
                        new Thread(() -> ChipSprite.showInfo(DBUtil.getInfo(arrayList), arrayList)).start();
                    }
                });

                TextView infoText = (TextView)view.findViewById(R.id.text_info);
                infoText.setText(String.format(Game.r.getString(R.string.enter_query), numsearches));

                TextView chipsText = (TextView)view.findViewById(R.id.text_chips);
                String chipsStr = "";
                // Lists the player's chip letters, each followed by a space, so chips A and B give
                // "A B ".
                for(ChipSprite chip : chips)
                {
                    chipsStr += chip.mChar + " ";
                }

                chipsText.setText(chipsStr);

                EditText edit = (EditText) view.findViewById(R.id.et_search);
                edit.setText(mLastSearchString);
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Both the search and done keyboard actions start a search, the same way
                        // the button does.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_DONE) {
                            performSearch(edit, recyclerViewAdapter, infoText);
                            handled = false;
                        }
                        return handled;
                    }
                });

                ImageButton btnSearch = (AppCompatImageButton)view.findViewById(R.id.btn_search);
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSearch(edit, recyclerViewAdapter, infoText);
                    }
                });

                RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(Game.Instance));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(recyclerViewAdapter);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setDimAmount(0.7f);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    switch (Settings.DIALOG_ANIMATION) {
                        case 1:
                            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
                            break;
                        case 2:
                            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
                            break;
                    }
                }


                dialog.show();
                DBUtil.layoutDialogButtons(dialog);
            }
        });
    }

    /**
     * Checks the remaining search count on the server before each search; if none are left, it
     * offers a purchase and stops. Otherwise it saves the query, runs a blocking dictionary
     * search, and rebuilds the shared result list from the entries after element 0. Each word is
     * the uppercased, trimmed first "<~>" field, so "cat<~>x" becomes "CAT", with DBUtil.wordPrice
     * as its value.
     */
    private static void performSearch(final EditText edit, final SimpleItemAdapter itemArrayAdapter, final TextView infoText) {

        showWaitDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                int numSearch = DBUtil.getNumberOfSearchQueries(Game.pref.getString("user", null), Game.pref.getString("pass", null));
                if (numSearch <= 0)
                {
                    Game.Instance.showOldDialog(100, Game.r.getString(R.string.info),
                            Game.r.getString(R.string.nosearchqueries_2), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        hideWaitDialog();
                                        Game.bill.purchase("sku_50_searches");
                                    }
                                }
                            });

                    return;
                }

                // The query is saved before searching, so the field is prefilled on reopen even
                // when nothing is found.
                mLastSearchString = edit.getText().toString();
                String search_what = edit.getText().toString();
                ArrayList<String> variants = DBUtil.getDictionarySearchResult(search_what, true);

                hideWaitDialog();

                // Element 0 of the search result is not a word, so more than one element means at
                // least one match. Only then is a signed-in user's search query used up (a
                // guest's was spent by getDictionarySearchResult).
                if (variants.size() > 1)
                {
                    if (Game.pref.getString("user", "").length() > 0) DBUtil.doSearchPurchase(-1, "remove");

                    // The shared list is cleared only after a hit, so a search that finds nothing
                    // leaves the previous results in place.
                    mLastSearchResult.clear();
                    for (int j = 1; j < variants.size(); j++) {
                        String word = variants.get(j).split("<~>")[0].toUpperCase().trim();
                        mLastSearchResult.add(new SimpleItemAdapter.SimpleItem(word, "" + DBUtil.wordPrice(word)));
                    }

                    // The count is fetched again after the removal, so the info line shows the
                    // number left after this search.
                    final int left = DBUtil.getNumberOfSearchQueries(Game.pref.getString("user", null),
                            Game.pref.getString("pass", null));
                    Game.Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // UI changes are posted to the UI thread, and the adapter receives the
                            // same shared list it was built on.
                            itemArrayAdapter.setItemData(mLastSearchResult);
                            infoText.setText(String.format(Game.r.getString(R.string.enter_query), left));
                        }
                    });

                } else {
                    //no words found
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info),
                            Game.r.getString(R.string.no_words_found), null);
                }
            }
        }, "Search words Thread").start();
    }

	/**
	 * Marks the adapter as loading, then on a new thread advances showPage and requests that page
	 * with the last rules used. After showTop's page 1, successive calls request pages 2, 3 and so
	 * on.
	 */
	private static void loadNextData(final int page) {
		_topAdapter.setLoading();

		new Thread(new Runnable() {
			@Override
			public void run() {
				showPage++;

				updateTop(mCurrentGame, showPage);
			}
		}).start();
	}

	/**
	 * Blocks on the network, so it runs on a background thread. It claims the first page at or
	 * after the given one that is not yet flagged, marking it before the request so an overlapping
	 * call moves on to the next page. For example, with pages 1 and 2 flagged, a call for page 2
	 * requests page 3.
	 */
	private static void updateTop (int rules, int page) {

		while(mLoadedPages[page]) {
			page++;
		}

		mLoadedPages[page] = true;

		// The UI callback below numbers the rows from this load's own page, as an overlapping load
		// may set mCurrentPage meanwhile.
		mCurrentPage = page;
		final int shownPage = page;
		mCurrentGame = rules;

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(Game.Instance);
		String user = pref.getString("user", "");
		String pass = pref.getString("pass", "");

		// Reads login and password from the default shared preferences. If either is empty, no
		// request is made; the ranking is hidden and a warning that login is required is shown.
		if ("".equalsIgnoreCase(user) || "".equalsIgnoreCase(pass)) {
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRankDialog.hide();

					Game.Instance.showOldDialog(111, Game.r
									.getString(R.string.warning), Game.r
									.getString(R.string.requires_login),
							null);
				}
			});

			return;
		}

		// Asks for 20 rows per page, which matches the multiplier in the position formula below.
		final String res = DBUtil.postLocation(new String[] { "action",
						"login", "pass", "rules", "cnt", "page" },
				new String[] { "top", user, pass, "" + (rules), "20",
						"" + page }, DBUtil.mServerURL, 15000);

		Game.Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String errTitle = null;
				String errText = "";
				String nick = null;
				String score = null;
				String pos = null;

				ArrayList<HashMap<String, String>> top = null;

				if (res == null || res.equals("")) {
					errTitle = Game.r.getString(R.string.error);
					errText = Game.r.getString(R.string.inet_err);
					Log.d(Game.TAG,
							"Ошибка сети, при запросе топа игроков");
				} else if (res.equals("-1")) {
					errTitle = Game.r.getString(R.string.error);
					errText = Game.r.getString(R.string.db_err);
				} else if (res.equals("1")) {
					errTitle = Game.r.getString(R.string.error);
					errText = Game.r.getString(R.string.wrong_lp);
				} else {
					// The reply has "~" sections. Section 0 is the user's own ";" info (index 1
					// the score, index 2 the position), section 1 the total count, and the
					// optional section 2 holds ";" rows of "name:rank:time". A reply with fewer
					// than two sections is reported through DBUtil.postError and shown as a
					// database error.
					String[] sections = res.split("~");
					if (sections.length < 2) {
						DBUtil.postError(new Exception(
								"Invalid top score answer: " + res));

						errTitle = Game.r.getString(R.string.error);
						errText = Game.r.getString(R.string.db_err);
					} else {
						String[] rows = sections.length < 3 ? new String[0]
								: sections[2].split(";");
						String[] my_info = sections[0].split(";");

						pos = my_info[2];
						score = my_info[1];

						// Integer.parseInt throws NumberFormatException if this section is not a
						// plain integer.
						mTotalRankRecords = Integer.parseInt(sections[1]);

						top = new ArrayList<HashMap<String, String>>();

						for (int k = 0; k < rows.length; k++) {
							HashMap<String, String> item = new HashMap<String, String>();

							String[] fields = rows[k].split(":");
							// Rows whose third field is "0" are skipped, but positions still count
							// from k, so skipped rows leave gaps. Example: on page 2, k = 0 gives
							// position 0 + 1 + 1 * 20 = 21.
							if (!"0".equalsIgnoreCase(fields[2])) {
								item.put("word", fields[0]);
								item.put("rank", fields[1]);
								item.put("time", fields[2]); // здесь дата
								item.put("pos", ""+(k+1+((shownPage-1)*20)));

								top.add(item);
							}
						}
					}

				}

				// A null top means one of the error branches ran. In that case the ranking dialog
				// is hidden before the error dialog is shown.
				if (top != null) {
					_topAdapter.setData(top);
					mName.setText(user);
					mPos.setText(pos);
					mScore.setText(score);
				} else {
					mRankDialog.hide();
					Game.Instance.showOldDialog(101, errTitle, errText, null);
				}
			}
		});

	}

    /**
     * Returns early when both lists are empty, when the setting is off, or when the app has been
     * started fewer than 5 times. Otherwise it lists added words under one header row and removed
     * words under another. Tapping a word fetches its details on a new thread, as the search
     * dialog does.
     */
    public static void showAddRemoveWords(final ArrayList<String> added, final ArrayList<String> removed) {
        if (removed.size() == 0 && added.size() == 0) return;
        if (!Settings.SHOW_DICTIONARY_CHANGES) return;
        if (Game.pref.getInt("num_starts", 0) < 5) return; // Новые пользователи не должны видеть этот диалог

        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                        new ContextThemeWrapper(Game.Instance, R.style.ThemeDialogCustom));

                builder.setPositiveButton(Game.r.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Unchecking keeps the dialog enabled. Checking the box turns the setting
                        // off both in memory and in stored options, so later calls return at the
                        // setting check.
                        if (mCheckDoNotShow != null && mCheckDoNotShow.isChecked()) {
                            Settings.SHOW_DICTIONARY_CHANGES = false;
                            Settings.setOption("SHOW_DICTIONARY_CHANGES", false);
                        }
                    }
                });

                View view = Game.Instance.getLayoutInflater().inflate(R.layout.dialog_add_remove_view, null);

                AlertDialog dialog = builder
                        .setTitle(Game.r.getString(R.string.add_removed_words))
                        .setView(view)
                        .create();

                ArrayList<SimpleItemAdapter.SimpleItem> data = new ArrayList<>();

                if (added.size() > 0) {
                    // Header rows put their label in the value column and leave the name empty.
                    data.add(new SimpleItemAdapter.SimpleItem("", "Добавлены"));
                    for (String word : added) {
                        data.add(new SimpleItemAdapter.SimpleItem(word, ""));
                    }
                }

                if (removed.size() > 0) {
                    data.add(new SimpleItemAdapter.SimpleItem("", "Удалены"));
                    // Слова которые удалены
                    for (String word : removed) {
                        data.add(new SimpleItemAdapter.SimpleItem(word, ""));
                    }
                }
                SimpleItemAdapter recyclerViewAdapter = new SimpleItemAdapter(R.layout.item_addremovewords, data);

                recyclerViewAdapter.setOnItemClickListener(new SimpleItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, SimpleItemAdapter.SimpleItem simpleItem, int position) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(simpleItem.getName());

                        new Thread(() -> ChipSprite.showInfo(DBUtil.getInfo(arrayList), arrayList)).start();
                    }
                });

                // Stored statically so the close button's listener can read it. It is assigned
                // before show(), so the button sees this dialog's checkbox.
                mCheckDoNotShow = (CheckBox) view.findViewById(R.id.text_check);

                RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(Game.Instance));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(recyclerViewAdapter);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setDimAmount(0.7f);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    switch (Settings.DIALOG_ANIMATION) {
                        case 1:
                            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
                            break;
                        case 2:
                            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
                            break;
                    }
                }

                dialog.show();

                DBUtil.layoutDialogButtons(dialog);
            }
        });

    }
}
