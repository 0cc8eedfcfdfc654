/*
 * Shows a game's combined chat and event log, either as a full-screen activity or as a dialog
 * opened over any activity. Both paths build a ChatLogAdapter over a list of LogObject entries and
 * store it in the static mAdapter, which addListItem feeds with new entries until that screen is
 * destroyed or the dialog is cancelled. The dialog first loads stored chat history for the current
 * opponent, then the given items; two toggles split chat messages (non-null Message) from log
 * entries and rebuild the list from EruditLevel.FullLog. Sent messages are appended locally and,
 * when an opponent id exists, posted to a comet endpoint on a background thread. Clicking an entry
 * looks up statistics for its used words on a new thread and shows them.
 */
package com.obnevo.eruditeng.dictionary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.ToolWait;
import com.obnevo.eruditeng.levels.ChipSprite;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.LogObject;
import com.obnevo.eruditeng.util.Base64;
import com.obnevo.eruditeng.util.CometListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity and the dialog share the static fields below, so whichever created its adapter last
 * receives the entries passed to addListItem.
 */
public class ChatLogList extends AppCompatActivity {
    private View parent_view;
    private RecyclerView recyclerView;

    /**
     * Set by onCreate and by each showChatDialog call; cleared by onDestroy when it still belongs
     * to this activity, or by the dialog's cancel listener.
     */
    private static ChatLogAdapter mAdapter;
    private static Dialog dialog;
    /**
     * Read by reloadLogList, so filtering always uses whichever pair of toggles was stored last.
     */
    private static ToggleButton chkChat;
    private static ToggleButton chkLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog inflates this same layout, so both forms share the list, toggles and entry
        // panel views.
        setContentView(R.layout.activity_chat_log);
        parent_view = findViewById(android.R.id.content);
        ToolWait.hide();

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Chat-Log");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initComponent() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Here the toggles only replace the shared references; this screen sets no listeners on
        // them, so its list is not filtered.
        chkChat = ((ToggleButton)findViewById(R.id.chkChat));
        chkLog = ((ToggleButton)findViewById(R.id.chkLog));

        // The list is a copy, so entries added to EruditLevel.FullLog later do not appear in it by
        // themselves.
        List<LogObject> items = new ArrayList<>();
        items.addAll(EruditLevel.FullLog);

        ChatLogList.mAdapter = new ChatLogAdapter(this, items);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new ChatLogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, LogObject obj, int position) {
                try {
                    // The word lookup and info display run on a new thread so they stay off the UI
                    // thread; the entry is taken from the local copy by the clicked position.
                    Thread t = new Thread(()-> {
                        LogObject l = items.get(position);
                        String stats = DBUtil.getInfo(l.UsedWords);
                        ChipSprite.showInfo(stats, l.UsedWords);
                    });
                    t.start();
                } catch (Exception ignored) {}
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The shared adapter is let go if it is this screen's, so addListItem stops feeding it.
        if (mAdapter == recyclerView.getAdapter()) mAdapter = null;
        super.onDestroy();
    }

    /**
     * No menu resource is inflated, so the only selection handled in practice is the toolbar's up
     * button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in initToolbar; any other item just shows its
        // title as a toast.
        if (id == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Safe to call from any thread, since all view work is posted to ctx's UI thread; each call
     * replaces the static dialog, adapter and toggle references.
     */
    public static void showChatDialog(final Activity ctx, final List<LogObject> items)
    {
        ctx.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The wait indicator is only hidden at the end (or on an error) if this method
                // showed it, so an indicator opened by a caller stays up.
                boolean wasShown = ToolWait.shown();
                try
                {
                    if (!wasShown) ToolWait.show();
                    dialog = new Dialog(ctx);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.activity_chat_log);
                    dialog.setCancelable(true);

                    // The window params start as a copy of the dialog's own attributes, are made
                    // full size with fractional margins, and are applied only after dialog.show()
                    // below.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = TableLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = TableLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.horizontalMargin = AngleSurfaceView.roWidth*0.1f;
                    layoutParams.verticalMargin = AngleSurfaceView.roHeight*0.1f;

                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerView);
                    recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
                    recyclerView.setHasFixedSize(true);
                    LinearLayout switch_panel = (LinearLayout)dialog.findViewById(R.id.lyt_chat_switch);
                    LinearLayout edit_panel = (LinearLayout)dialog.findViewById(R.id.lyt_chat_enter);

                    // Stored history goes first and the passed items after it, so the newest
                    // entries end up at the bottom, where the list is scrolled.
                    List<LogObject> links = new ArrayList<>();
                    attachHistoryChat(links);
                    links.addAll(items);

                    ChatLogList.mAdapter = new ChatLogAdapter(ctx, links);
                    recyclerView.setAdapter(mAdapter);
                    mAdapter.setOnItemClickListener((view, obj, position) -> {
                        try {
                            Thread t = new Thread(()-> {
                                // The clicked entry as the adapter holds it, so it stays right
                                // after a toggle reload calls setData.
                                String stats = DBUtil.getInfo(obj.UsedWords);
                                ChipSprite.showInfo(stats, obj.UsedWords);
                            });
                            t.start();
                        } catch (Exception ignored) {}
                    });

                    ChatLogList.chkChat = (ToggleButton)dialog.findViewById(R.id.chkChat);
                    ChatLogList.chkLog = (ToggleButton)dialog.findViewById(R.id.chkLog);

                    // Together the two listeners keep at least one toggle checked: unchecking log
                    // while chat is off checks chat, and the setChecked call fires the chat
                    // listener, so the list is reloaded once per changed toggle.
                    ChatLogList.chkLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isChecked && !ChatLogList.chkChat.isChecked()) ChatLogList.chkChat.setChecked(true);
                            reloadLogList(EruditLevel.FullLog, ChatLogList.mAdapter);
                        }
                    });

                    ChatLogList.chkChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The message entry panel is visible only while chat messages are
                            // shown.
                            if (isChecked) {
                                edit_panel.setVisibility(View.VISIBLE);
                            } else {
                                edit_panel.setVisibility(View.GONE);
                                if (!ChatLogList.chkLog.isChecked()) ChatLogList.chkLog.setChecked(true);
                            }
                            reloadLogList(EruditLevel.FullLog, ChatLogList.mAdapter);
                        }
                    });

                    // In any multiplayer mode other than 3, both the toggles and the entry panel
                    // are hidden, leaving a read-only list.
                    if (EruditLevel.multiplayer != 3) {
                        switch_panel.setVisibility(View.GONE);
                        edit_panel.setVisibility(View.GONE);
                    }

                    final EditText et_post_message = (EditText)dialog.findViewById(R.id.et_post_message);
                    ImageButton bt_send = (ImageButton)dialog.findViewById(R.id.bt_send);
                    bt_send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The outgoing text is sent as Base64 of its windows-1251 bytes,
                                // so the receiving side must decode with the same charset; the
                                // Base64 is URL-encoded in the query so its '+' is not read as a space.
                                String msg_base64 = Base64.encode(et_post_message.getText().toString().getBytes("windows-1251"));
                                // The first argument true matches the flag stored as "1" in chat
                                // history, marking the entry as the local player's.
                                LogObject mo = new LogObject(true, et_post_message.getText().toString(), System.currentTimeMillis());

                                // Adding to FullLog keeps the message after a toggle reload;
                                // addListItem shows it in the open list straight away.
                                EruditLevel.FullLog.add(mo);
                                addListItem(mo);

                                // With no server opponent id the message is kept only locally in
                                // FullLog and the list, not sent. The request runs off the UI
                                // thread, where Android refuses network calls.
                                if (EruditLevel.mServerOpponentID != 0) {
                                    String path = "/mcomet.ashx?cmd=c&to="+ EruditLevel.mServerOpponentID + "&message=" + URLEncoder.encode(msg_base64, "UTF-8");
                                    new Thread(() -> CometListener.callComet(path)).start();
                                }
                            } catch (Exception ex) {
                                // Errors are reported and the input is still cleared below.
                                DBUtil.postError(ex);
                            }
                            et_post_message.setText("");
                        }
                    });
                    recyclerView.scrollToPosition(links.size()-1);
                    // The soft keyboard stays hidden when the dialog opens, even though it has a
                    // text field.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling clears the shared adapter so addListItem stops feeding
                            // this dialog's list.
                            ChatLogList.mAdapter = null;
                        }
                    });
                    dialog.show();
                    dialog.getWindow().setAttributes(layoutParams);
                    // The "chat_opened" preference is set to true after each dialog that shows
                    // without error.
                    SharedPreferences.Editor editor = Game.pref.edit();
                    editor.putBoolean("chat_opened", true);
                    editor.apply();
                    if (!wasShown) ToolWait.hide();
                }
                catch (Exception e)
                {
                    DBUtil.postError(e);
                    if (!wasShown) ToolWait.hide();
                }
            }
        });
    }

    /**
     * The check runs on the calling thread and the dismiss on the UI thread; nothing happens when
     * no dialog exists or it is not showing.
     */
    public static void hideDialog(final Activity ctx) {
        if (dialog != null && dialog.isShowing())
        {
            ctx.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Does nothing when neither the activity nor a dialog currently holds an adapter.
     */
    public static void addListItem(LogObject item) {
        if (ChatLogList.mAdapter != null) ChatLogList.mAdapter.addItem(item);
    }

    /**
     * Builds a fresh list each time: stored history only when chat is checked, then the FullLog
     * entries, with non-null Message counted as chat and null Message as log. With chat on and log
     * off, for example, the result is history plus only FullLog's messages.
     */
    private static void reloadLogList(List<LogObject> items, ChatLogAdapter adapter) {
        List<LogObject> links = new ArrayList<>();
        if (chkChat.isChecked()) attachHistoryChat(links);

        for (LogObject l : items) {
            if ((l.Message != null) && chkChat.isChecked()) links.add(l);
            if ((l.Message == null) && chkLog.isChecked()) links.add(l);
        }
        if (adapter != null) adapter.setData(links);
    }

    // Stored entries have the form "flag,time,message"; at most 100 are loaded.
    private static void attachHistoryChat(List<LogObject> links) {
        ArrayList<String> stored = DBUtil.loadChatLog(EruditLevel.mOpponentName);
        // Only the first 100 entries in the order the store returns them are used; a shorter list
        // is read in full.
        for (int i = 0; i < ((stored.size() > 100) ? 100 : stored.size()); i++) {
            // The limit of 3 keeps commas inside the message: "1,5000,hi, there" gives flag "1",
            // time 5000 and message "hi, there".
            String[] values = stored.get(i).split(",",  3);
            // Any flag other than "1" counts as the opponent's entry.
            boolean turn = "1".equals(values[0]);
            long time = Long.parseLong(values[1]);
            String message = values[2];
            links.add(new LogObject(turn, message, time));
        }
    }
}
