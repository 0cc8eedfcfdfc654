/*
 * Shows suggested dictionary words for the user to vote on, in add or remove mode, which comes
 * from the "VOTE_ACTION" intent extra. A background thread runs processLoadList, which fetches
 * suggestions through DBUtil, parses each "<~>"-separated record into a Word and drops words the
 * user already voted on; the result is posted to the UI thread into the adapter's list. vote()
 * sends a vote and records it in a static voted list, which is saved to preferences as delimited
 * text and read back with expired entries dropped. The floating button opens a dialog for
 * suggesting a word, which is screened against a bad-words list and sent on a background thread; a
 * successful reply reloads the list from the server. The voted list and the per-mode caches are
 * static, so every instance of this screen shares them.
 */
package com.obnevo.eruditeng.dictionary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.ToolWait;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class WordListActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate. pref() falls back to Game.pref while it is still null, so static
     * callers such as processLoadList can read preferences before any instance of this screen
     * exists.
     */
    static SharedPreferences pref;

    public static SharedPreferences pref() { return pref == null ? Game.pref : pref; }

    private View parent_view;

    private RecyclerView recyclerView;
    private AdapterListSwipe mAdapter;

    private ArrayList<Word> items;

    private ItemTouchHelper mItemTouchHelper;


    /**
     * Cached word lists, one per vote action. processLoadList hands these back instead of querying
     * the server when the cache for the requested mode is non-empty and no clean is requested.
     */
    private static ArrayList<Word> mPreloadInsertItems = new ArrayList<>();
    private static ArrayList<Word> mPreloadRemoveItems = new ArrayList<>();
    /**
     * Words the current user has voted on, each with its vote value and vote end time. Loaded
     * lists have these removed with removeAll, so the match depends on how Word compares for
     * equality.
     */
    private static Vector<Word> mVotedWords = new Vector<>();
    private static boolean load_list_in_process = false;

    public final static int VOTE_ACTION_INSERT = 1;
    public final static int VOTE_ACTION_REMOVE = 2;

    /**
     * Defaults to insert mode. onCreate overwrites it from the intent extras before the toolbar
     * and list are set up.
     */
    int mVoteAction = VOTE_ACTION_INSERT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_swipe);
        parent_view = findViewById(android.R.id.content);
        // Set before initComponent starts the background load, so pref() already returns this
        // activity's default preferences there.
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // If extras exist but lack the key, getInt gives 0, which is neither constant;
            // initToolbar then treats it as the remove style.
            mVoteAction = extras.getInt("VOTE_ACTION");
        }

        // Must follow the extras read, because the toolbar colour and title depend on mVoteAction.
        initToolbar();
        initComponent();

        ToolWait.hide();
    }

    /**
     * Rewrites the whole "word_voted_list" value from mVotedWords. Each non-null word becomes
     * word<~>vote<~>endTime<|>, so CAT with vote 1 and end time 5000 is stored as
     * "CAT<~>1<~>5000<|>". apply() writes asynchronously.
     */
    private void saveVotedList(){
        String data = "";
        for (Word word : mVotedWords){
            if (word != null) {
                data += word.word + "<~>" + word.userVoteValue + "<~>" + word.voteEndTime + "<|>";
            }
        }
        SharedPreferences.Editor e = pref().edit();
        e.putString("word_voted_list", data);
        e.apply();
    }

    /**
     * Rebuilds mVotedWords from the saved text. Records are split on "<|>" and fields on "<~>". A
     * record that fails to parse is reported through DBUtil.postError and skipped, and only words
     * whose vote end time is still in the future are kept. Duplicates are skipped with contains.
     */
    private static void loadVotedList(){
        mVotedWords.clear();

        String data = pref().getString("word_voted_list", null);

        if (data == null){
            return;
        }

        for (String record : data.split("<\\|>")){
            try {
                String fields[] = record.split("<~>");
                Word word = new Word(fields[0], Integer.parseInt(fields[1]), Long.parseLong(fields[2]));

                if (word.voteEndTime > System.currentTimeMillis() && !mVotedWords.contains(word)) {
                    mVotedWords.add(word);
                }
            } catch(Exception e){
                DBUtil.postError(e);
            }
        }
    }

    /**
     * The user counts as signed in when a "user" preference exists. The server result only picks
     * which toast is shown. When signed in, the word is recorded locally even if the server
     * rejects the vote, so it still drops out of later lists.
     */
    void vote(Word word, int vote_value){
        String user = pref().getString("user", null);
        boolean signedOut = (user == null);

        if (!signedOut) {
            if (!DBUtil.doVoteWord(word, vote_value)) {
                Game.toastShort("Error in vodint, probably you already vote for this word.");
            }else{
                Game.toastShort("Vote accepted");
            }
        }else{
            showWarningDialog("If you want vote, you need sign in. Go to profile section and authorize.");
        }

        if (!signedOut) {
            // Finds an existing record for the same word, ignoring case, so a second vote updates
            // it instead of adding a duplicate.
            Word w = null;
            for (Word item : mVotedWords) {
                if (item != null && item.word != null && word != null && word.word != null && item.word.equalsIgnoreCase(word.word)) {
                    w = item;
                    break;
                }
            }

            if (w != null){
                w.userVoteValue = vote_value;
                w.voteEndTime = word.voteEndTime;

            }else {
                // Stores a fresh Word holding only the text, the vote value and the end time, not
                // the adapter's item.
                mVotedWords.add(new Word(word.word, vote_value, word.voteEndTime));
            }
            // Saved only on the signed-in path; a signed-out user gets the warning dialog and
            // nothing is stored.
            saveVotedList();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Green and "Add to dictionary" in insert mode. Any other value, including 0, gets red and
        // the remove title.
        if (mVoteAction == VOTE_ACTION_INSERT) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.erudit_green_light));
            getSupportActionBar().setTitle("Add to dictionary");
        }else{
            toolbar.setBackgroundColor(getResources().getColor(R.color.red_300));
            getSupportActionBar().setTitle("Remove from dictionary");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initComponent() {

        long t = System.currentTimeMillis();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // Initial item datas
        items = new ArrayList();

        // Initial AdapterListSwipe as a adapter list swipe
        mAdapter = new AdapterListSwipe(this, items);
        recyclerView.setAdapter(mAdapter);

        // Set listener
        mAdapter.setOnItemClickListener(new AdapterListSwipe.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Word obj, int pos) {

            }
        });

        // Swipe gestures are handled by SwipeItemTouchHelper, which gets the adapter, this
        // activity and the current mode.
        mItemTouchHelper = new ItemTouchHelper(new SwipeItemTouchHelper(mAdapter, this, mVoteAction));
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomDialog();
            }
        });
        // The first load may be served from the static cache, because clean_cache is false here.
        loadWordList(false);

        // Logs how many milliseconds setup took. This covers only starting the load thread, not
        // the load itself.
        Log.i(Game.TAG, "Inflate Word List took: " + (System.currentTimeMillis() - t));
    }

    /**
     * Runs processLoadList on a new thread because it may query the server. Passing true skips the
     * cache and forces a server fetch.
     */
    private void loadWordList(final boolean clean_cache) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                processLoadList(new SuggestedListCallback() {
                    @Override
                    public void done(final ArrayList<Word> list) {
                        try {
                            // Waits 100 ms before posting the result to the UI thread.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // items is changed only on the UI thread. addAll copies the
                                // entries, so the adapter never holds the static cache list
                                // itself.
                                items.clear();
                                items.addAll(list);

                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, mVoteAction, clean_cache);
            }
        });
        t.start();
    }

    /**
     * Static so it can run without an instance of this screen. A server fetch happens when a clean
     * is requested, when the cache for this mode is empty, or when callback is null; in that last
     * case the fetched list is not passed anywhere.
     */
    public static void processLoadList(SuggestedListCallback callback, int voteAction, boolean clean_cache){

        // Lazily reads the saved votes. While the user has no valid votes, preferences are re-read
        // on every call.
        if (mVotedWords.size() == 0){
            loadVotedList();
        }

        ArrayList<Word> preloadItems = (voteAction == VOTE_ACTION_INSERT) ? mPreloadInsertItems : mPreloadRemoveItems;

        if (clean_cache || preloadItems.size() <= 0 || callback == null){

            final ArrayList<Word> words = new ArrayList<>();

            // A snapshot copy, so votes added on the UI thread during parsing do not change the
            // list used for filtering below.
            ArrayList<Word> votedWords = new ArrayList<>(mVotedWords);

            ArrayList<String> suggestedWords = DBUtil.getSuggestedWords(true, voteAction);

            for (int i = 0; i < suggestedWords.size(); i++){
                String data = suggestedWords.get(i);
                // Field order per record: 0 word, 1 description, 2 action, 3 author, 4 positive, 5
                // negative, 6 vote end time, 7 author accepts, 8 author rejects.
                String fields[] = data.split("<~>");
                Word word = new Word();
                // Word text is uppercased, matching the upper-case input the suggestion dialog
                // forces.
                word.word = fields[0].toUpperCase();
                word.action = Integer.parseInt(fields[2]);
                word.author = fields[3];

                word.positive = Integer.parseInt(fields[4]);
                word.negative = Integer.parseInt(fields[5]);
                word.author_accept = Integer.parseInt(fields[7]);
                word.author_reject = Integer.parseInt(fields[8]);

                word.voteEndTime = Long.parseLong(fields[6]);

                // Turns each "<br>"-separated line into a list item. For example, "a<br>b" becomes
                // "<ul><li>&nbsp;a</li><li>&nbsp;b</li></ul>".
                String[] body_lines = fields[1].split("<br>");
                word.description = "<ul>";
                for (String line : body_lines){
                    word.description += "<li>&nbsp;" + line + "</li>";
                }
                word.description += "</ul>";

                words.add(word);
            }
            // Drops every suggestion the user has already voted on.
            words.removeAll(votedWords);

            if (callback != null){
                callback.done(words);
            }
        }else{
            if (callback != null){
                // Filters the shared cache in place and passes that same list to the callback.
                preloadItems.removeAll(mVotedWords); // remove words with voted status
                callback.done(preloadItems);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen. Any other item only shows its title in a
        // toast.
        if (id == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These are reassigned each time the dialog opens, and autoFillDescription reads them, so they
     * always point at the most recent dialog.
     */
    private EditText et_post;
    private EditText et_word;
    private TextView text_score;
    /**
     * Requires a non-empty "user" preference; otherwise it shows a toast and returns without
     * building the dialog. Opening the dialog also starts a thread that fills in the user's
     * accepted and rejected counts.
     */
    private void showCustomDialog() {
        final String ulogin = pref().getString("user", null);
        if (ulogin == null || "".equals(ulogin)){
            Toast.makeText(getApplicationContext(), "If you want add or remove words you should sign in.", Toast.LENGTH_LONG).show();
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_review);
        dialog.setCancelable(true);
        // Copies the dialog window's attributes now. The copy gets WRAP_CONTENT sizing and is
        // applied only after show(), at the end of this method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 1 selects the fade animation, 2 the left-shift animation, and any other value keeps the
        // default.
        switch (Settings.DIALOG_ANIMATION) {
            case 1:
                dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
                break;
            case 2:
                dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationShifLefttDialog;
                break;
            default:
                break;
        }
        dialog.getWindow().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.dialog_gradient));

        text_score = dialog.findViewById(R.id.text_score);
        et_post =  dialog.findViewById(R.id.et_post);

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final AppCompatButton bt_auto =  dialog.findViewById(R.id.bt_auto);

        final AppCompatButton btn_cancel = (AppCompatButton) dialog.findViewById(R.id.bt_cancel);
        final AppCompatButton btn_submit = (AppCompatButton) dialog.findViewById(R.id.bt_submit);

        TextView nameTxt = (TextView) dialog.findViewById(R.id.text_name);
        nameTxt.setText(ulogin);

        // Word input field and it's filter
        et_word = (EditText) dialog.findViewById(R.id.et_word);
        // Forces upper-case input, which also matches the upper-cased keys in mBadWords.
        et_word.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        et_word.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 // when the word field loses focus, try to autofill an empty description
                 if (hasFocus == false) { // not in focus any more
                     // Autofill on focus loss happens only in insert mode and only when the
                     // description is still blank, so text the user typed is never replaced.
                     if (mVoteAction == VOTE_ACTION_INSERT && et_post.getText().toString().trim().length() == 0) {
                         autoFillDescription();
                     }
                 }
             }
        });
        et_word.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The auto-fill button becomes usable once the word has at least 2 characters.
                bt_auto.setEnabled(editable.toString().length() >= 2);
            }
        });

        if (mVoteAction == VOTE_ACTION_REMOVE){
            et_post.setHint(getResources().getString(R.string.word_remove_word_hints));
        }else{
            et_post.setHint(getResources().getString(R.string.word_add_word_hints));
        }

        bt_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoFillDescription();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String desc = et_post.getText().toString().trim();
                final String word = et_word.getText().toString().trim();

                // The description is required only in insert mode; a removal request needs just
                // the word.
                if ((mVoteAction == VOTE_ACTION_INSERT && desc.isEmpty()) || word.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Enter word and description", Toast.LENGTH_SHORT).show();
                }else{
                    // Screening happens before any view is disabled, so a rejected entry leaves
                    // the dialog editable.
                    if (badWordsDetected(word, desc)){
                        Toast.makeText(getApplicationContext(), "Do not use sewers words.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Disables every input while the request runs, to block a second submit. They
                    // are not re-enabled because the dialog is dismissed afterwards.
                    et_post.setEnabled(false);
                    et_word.setEnabled(false);
                    bt_auto.setEnabled(false);
                    btn_submit.setEnabled(false);
                    btn_cancel.setEnabled(false);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String user = pref().getString("user", null);
                                String pass = pref().getString("pass", null);

                                String desc = et_post.getText().toString();

                                String info = DBUtil.suggestWord(et_word.getText().toString(), desc, user, pass, mVoteAction);
                                // A missing or very short reply (no server) is shown as a
                                // network error, and the dialog is dismissed as after any reply.
                                if (info == null || info.length() < 3) info = "1," + getString(R.string.inet_err);
                                // Reply format is "code,message". For "0,Added" the code is 0, so
                                // the done dialog shows "Added" and the list reloads from the
                                // server; any other code shows the message as a warning.
                                String[] fields = info.split(",");
                                int status_code = Integer.parseInt(fields[0]);
                                String message = fields[1];

                                if (status_code == 0) {
                                    WordListActivity.showDoneDialog(WordListActivity.this, message, "Done!");
                                    loadWordList(true);
                                } else {
                                    showWarningDialog(message);
                                }
                            }catch (Exception e){
                                DBUtil.postError(e);
                            }
                            // Runs after success, failure or an exception alike, so the dialog
                            // always closes once the request finishes.
                            dialog.dismiss();
                        }
                    }, "Send new word to server");
                    thread.start();
                }
            }
        });

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String scoresInfo = DBUtil.getUserVoteStats(ulogin);
                // Expects "accepted,rejected". With no reply both counts default to "0"; a reply
                // of "12,3" shows "Accepted: 12.  Rejected 3,".
                final String fields[] = (scoresInfo != null) ? scoresInfo.split(",") : new String[]{"0", "0"};
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fields.length >= 2){
                            text_score.setText(String.format("Accepted: %1$s.  Rejected %2$s,", fields[0], fields[1]));
                        }
                    }
                });
            }
        });
        thread.start();

        dialog.show();
        // Sizing and attributes are applied after show(), once the dialog window is displayed.
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Calls DBUtil.findWordDescription on the calling thread, which is the UI thread for both the
     * button and the focus listener. On a null result the field is left untouched and a toast asks
     * the user to type the description.
     */
    private void autoFillDescription(){
        // get word definition
        String description = DBUtil.findWordDescription(et_word.getText().toString());
        if (description == null) {
            Toast.makeText(getApplicationContext(), "Description not found, enter it by yourself.", Toast.LENGTH_LONG).show();
        }else {
            et_post.setText(description);
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same as hideKeyboard but without the focus check, so a focused view is required.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Built once per instance on first use and reused for later submits.
     */
    HashMap<String, Boolean> mBadWords = null;

    /**
     * Returns true if the word exactly matches a listed entry, if any space-separated description
     * token (trimmed and uppercased) matches one, or if a fixed root appears in either text. For
     * "a bad word", the tokens checked are "A", "BAD" and "WORD". Any exception, such as a failed
     * file read, makes it return false and lets the submit go ahead.
     */
    private boolean badWordsDetected(String word, String description){

        try {
            if (mBadWords == null) {
                String[] lines = DBUtil.readWordsFile("badwords.txt").split("\n");
                mBadWords = new HashMap<String, Boolean>(lines.length);

                for (String w : lines) {
                    mBadWords.put(w.trim().toUpperCase(), true);
                }
            }

            if (mBadWords.containsKey(word)) return true;

            String[] tokens = description.split(" ");

            for (String w : tokens) {
                if (mBadWords.containsKey( w.trim().toUpperCase() )) return true;
            }

            // check common obscene word roots
            if (word.toUpperCase().contains("ХУЙ") || word.contains("ПИЗД") || word.contains("ХУЕ")) return true;
            // Uppercased before the substring checks, so roots are found whatever the case of the
            // input.
            description = description.toUpperCase();
            if (description.contains("ХУЙ") || description.contains("ПИЗД") || description.contains("ХУЕ") || description.contains("ПИДО") || description.contains("ПИДР")) return true;

        } catch(Exception e){
            return false;
        }
        return false;
    }

    /**
     * Posts all dialog work to ctx's UI thread, so background threads such as the submit thread
     * can call it directly. The animation is set on the copied attributes, which are applied after
     * show().
     */
    public static void showDoneDialog(final Activity ctx, final String message, final String titleText) {

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(ctx);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_info);
                dialog.setCancelable(true);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                switch (Settings.DIALOG_ANIMATION) {
                    case 1:
                        lp.windowAnimations = R.style.AnimationFadeDialog;
                        break;
                    case 2:
                        lp.windowAnimations = R.style.AnimationShifLefttDialog;
                        break;
                    default:
                        break;
                }

                TextView cont = dialog.findViewById(R.id.content);
                cont.setText(message);

                TextView title = dialog.findViewById(R.id.title);
                title.setText(titleText);

                dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            dialog.dismiss();
                    }
                });

                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Same pattern as showDoneDialog, bound to this activity and with no animation choice. It can
     * also be called from background threads.
     */
    private void showWarningDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(WordListActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_warning);
                dialog.setCancelable(true);

                TextView cont = dialog.findViewById(R.id.content);
                cont.setText(message);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            dialog.dismiss();
                    }
                });

                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });
    }
}
