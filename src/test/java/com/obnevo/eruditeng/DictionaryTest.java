package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.dictionary.AchievList;
import com.obnevo.eruditeng.dictionary.PersonalDictionaryActivity;
import com.obnevo.eruditeng.dictionary.WordHistoryList;
import com.obnevo.eruditeng.dictionary.WordListActivity;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The dictionary page of the menu (suggest, remove, history, personal dictionary) and Achievements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DictionaryTest {
    GameServer server;

    /**
     * Waiting for the computer's turn to end and resetting the main-thread network switch keeps
     * neither from carrying over into the next test.
     */
    @After
    public void stop() throws Exception {
        until(() -> !EruditLevel.AIs);
        mainThreadNetworkFails(false);
        if (server != null) server.stop();
    }

    /** The stand-in with the given meanings and the game (type 1: no opening word) on it at the Dictionary page. */
    static GameServer start(String words) throws Exception {
        GameServer server = new GameServer(0);
        // loadWords takes a path, so the meanings go through a temporary file. The file is deleted
        // as soon as loadWords returns, so the words must be read by then.
        File f = File.createTempFile("words", ".txt");
        Files.write(f.toPath(), words.getBytes());
        server.loadWords(f.getPath());
        f.delete();
        boot("1", server.host());
        tap(button(40));
        return server;
    }

    /** Registers amy on the stand-in and signs in as her (the prefs Game's login dialog writes). */
    static void signIn() {
        assertEquals("ok", DBUtil.postLocation(new String[]{"action", "login", "pass"},
                new String[]{"register", "amy", "tok"}, DBUtil.mServerURL, 5000));
        Game.pref.edit().putString("user", "amy").putString("pass", "tok").commit();
    }

    /** Taps the menu button and starts the screen it asks for. */
    static <T extends Activity> T open(int id, Class<T> screen) {
        tap(button(id));
        Intent i = shadowOf(Game.Instance).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // The screen is built from the intent the game started, so it gets the same extras as in
        // the app.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static View row(RecyclerView list, int position) {
        // 720 x 1280 px is the configured 360 x 640 dp at xhdpi. Without a measure and layout the
        // list binds no rows, and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void swipeRight(RecyclerView list, View row) {
        // All events share one down time. Ten moves of 60 px, 20 ms apart, then the up at 610 make
        // a 600 px swipe to the right.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 610, y, 0));
    }

    /** Types the word into the personal dictionary's field at the position and presses Done. */
    static void addWord(RecyclerView list, int position, String word) {
        EditText e = row(list, position).findViewById(R.id.et_addnew);
        e.setText(word);
        // The editor action is called directly, as the keyboard's Done key would call it.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(300);
    }

    // Suggest (signed in): the description is filled from the server's meaning, a bad word is
    // refused, the sent word shows in the vote list and a right swipe votes yes on the server.
    @Test
    public void suggestWordAndVote() throws Exception {
        server = start("ZAX a small axe\n");
        signIn();
        WordListActivity a = open(42, WordListActivity.class);
        a.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The score line fills in only once the server answers, so it is polled rather than read
        // at once.
        until(() -> "Accepted: 0.  Rejected 0,".equals(text(d.getWindow().getDecorView(), R.id.text_score)));
        EditText word = d.findViewById(R.id.et_word), desc = d.findViewById(R.id.et_post);
        word.setText("shit");
        desc.setText("x");
        d.findViewById(R.id.bt_submit).performClick();
        assertEquals("Do not use sewers words.", ShadowToast.getTextOfLatestToast());

        word.setText("zax");
        desc.setText("");
        d.findViewById(R.id.bt_auto).performClick();
        assertEquals("ZAX\n\n1) a small axe\n", desc.getText().toString());
        d.findViewById(R.id.bt_submit).performClick();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        until(() -> !d.isShowing() && list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("ZAX", text(row, R.id.name));
        assertEquals("0 yes  /  0 no", text(row, R.id.votes));
        // Issue 29: a height limit below the width gives a smaller square chart
        View chart = row.findViewById(R.id.chart1);
        // The chart is measured at exactly 100 wide and at most 50 high, so it must shrink to a 50
        // px square.
        chart.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals(50, chart.getMeasuredHeight());

        swipeRight(list, row);
        until(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("Vote accepted", ShadowToast.getTextOfLatestToast());
        // A record's fields are split on "<~>". Field 0 is the word, and field 4 reads 1 after the
        // one yes vote.
        String[] rec = DBUtil.getSuggestedWords(true, WordListActivity.VOTE_ACTION_INSERT).get(0).split("<~>");
        assertEquals("ZAX", rec[0]);
        assertEquals("1", rec[4]);
    }

    // The vote list with real text measures: the fifteen W's take 69% of the width, so the name
    // keeps its 18sp (36 px at density 2); a '%' in the author's name is shown as it is.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void voteListNameSizeAndAuthor() throws Exception {
        server = start("");
        assertEquals("ok", DBUtil.postLocation(new String[]{"action", "login", "pass"},
                new String[]{"register", "Ann 100%", "tok"}, DBUtil.mServerURL, 5000));
        assertEquals("0,The word is sent to vote", DBUtil.suggestWord("ZAP", "a quick hit", "Ann 100%", "tok", 1));
        WordListActivity a = open(42, WordListActivity.class);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        until(() -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("Suggested by Ann 100%.\nWords accepted: 0 rejected: 0.", text(row, R.id.author));
        // 18sp at density 2 is 36 px; the 0.5 tolerance absorbs rounding.
        assertEquals(36f, ((TextView) row.findViewById(R.id.name)).getTextSize(), 0.5f);
    }

    // Remove (signed in): a request needs no description; once its vote has closed it shows in the
    // history under the removed words (rejected: red) and in the user's vote statistics. With no
    // server the send ends in the network error message.
    @Test
    public void closedRemoveRequestInHistory() throws Exception {
        server = start("");
        signIn();
        // With a vote time of 0 the request closes as soon as it is sent, so it goes straight to
        // the history.
        server.voteTime = 0;
        WordListActivity a = open(43, WordListActivity.class);
        a.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_word)).setText("cat");
        d.findViewById(R.id.bt_submit).performClick();
        until(() -> !d.isShowing());

        WordHistoryList h = open(44, WordHistoryList.class);
        RecyclerView list = h.findViewById(R.id.recyclerView);
        // The two items are the removed words' section header and the CAT row.
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(h.getString(R.string.word_history_removed), text(row(list, 0), R.id.title_section));
        TextView name = row(list, 1).findViewById(R.id.name);
        assertEquals("CAT", name.getText().toString());
        assertEquals(h.getResources().getColor(R.color.red_300), name.getCurrentTextColor());

        a.findViewById(R.id.fab).performClick();
        Dialog d2 = ShadowDialog.getLatestDialog();
        // The closed remove request now counts as rejected in the user's statistics.
        until(() -> "Accepted: 0.  Rejected 1,".equals(text(d2.getWindow().getDecorView(), R.id.text_score)));

        server.stop();                      // no reply: a network error, and the dialog closes
        ((EditText) d2.findViewById(R.id.et_word)).setText("dog");
        d2.findViewById(R.id.bt_submit).performClick();
        until(() -> !d2.isShowing());
        assertEquals(a.getString(R.string.inet_err), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content));
    }

    // Personal dictionary: add, exclude, meaning, delete; in a game against the computer the
    // excluded word is refused and the added one accepted; a guest's in-game search costs one
    // search; the game's records, posted once signed in, show in Achievements.
    @Test
    public void personalWordsInGameAndAchievements() throws Exception {
        server = start("CAT a small animal\nCART a wagon\n");
        PersonalDictionaryActivity p = open(45, PersonalDictionaryActivity.class);
        RecyclerView list = p.findViewById(R.id.recyclerView);
        until(() -> list.getAdapter().getItemCount() == 4);
        addWord(list, 1, "qzx");
        addWord(list, 4, "cat");           // the excluded section's field, moved down by QZX
        addWord(list, 1, "qzy");
        // The word added last lands directly under the field, above QZX.
        assertEquals("QZY", text(row(list, 2), R.id.name));
        assertEquals("QZX", text(row(list, 3), R.id.name));
        assertEquals("CAT", text(row(list, 6), R.id.name));
        row(list, 6).findViewById(R.id.lyt_parent_top).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.message).startsWith("CAT - a small animal"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row(list, 3).findViewById(R.id.bt_delete).performClick();    // QZX's row, moved down by QZY
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // After the delete, the words file holds only QZY and the excluded file only CAT.
        assertEquals("QZY\r\nCAT", String.join("\r\n", DBUtil.readCustomFile("en_words.txt").trim(),
                DBUtil.readCustomFile("en_exclude.txt").trim()));

        tap(button(10));                 // Back, Play, vs computer
        tap(button(1));
        tap(button(6));
        loaded();
        EruditLevel lvl = fixture("QZYCATS", "", "");

        press(lvl.btnSearch);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_search) != null);
        AlertDialog s = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) s.findViewById(R.id.et_search)).setText("CA*");
        s.findViewById(R.id.btn_search).performClick();
        until(() -> ((RecyclerView) s.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        // The guest's one search leaves 19.
        assertEquals(19, DBUtil.getNumberOfSearchQueries(null, null));
        s.dismiss();

        word("CAT", 7, 7);
        press(lvl.btnCheck);
        assertEquals("Not in the dictionary: CAT", ShadowToast.getTextOfLatestToast());
        lvl.Chips2Hand(false);
        signIn();
        mainThreadNetworkFails(true);     // signed in, the searches left shown come from the server
        press(lvl.btnSearch);
        until(() -> {
            View v = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            return ShadowAlertDialog.getLatestAlertDialog() != s && v.findViewById(R.id.text_info) != null
                    && text(v, R.id.text_info).endsWith(": 20");
        });
        View search = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        search.findViewById(R.id.btn_search).performClick();     // CA* again
        until(() -> !text(search, R.id.text_info).endsWith(": 20"));
        assertTrue(text(search, R.id.text_info).endsWith(": 19"));
        mainThreadNetworkFails(false);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        word("QZY", 7, 7);
        press(lvl.btnCheck);
        assertTrue(EruditLevel.ended);
        assertEquals(3, EruditLevel.getIntCoded(1));

        back();
        menu();
        until(() -> DBUtil.getWordRecordList().size() == 5);   // posted on their own thread
        tap(button(32));
        RecyclerView ach = AchievList.dialog.findViewById(R.id.main_recycler);
        until(() -> ach.getAdapter().getItemCount() == 5);
        // Clicking a group opens its entries right below it, so the best longest word is at row 4.
        View longest = row(ach, 3);
        assertEquals("LONGEST WORD", text(longest, R.id.item_menu_group_name));
        longest.performClick();
        assertEquals("#1  amy", text(row(ach, 4), R.id.item_menu_sub_group_name));
        assertTrue(text(row(ach, 4), R.id.description).startsWith("QZY"));
        assertEquals("3", text(row(ach, 4), R.id.score_text));
    }
}
