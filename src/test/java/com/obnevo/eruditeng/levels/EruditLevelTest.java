package com.obnevo.eruditeng.levels;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.SimpleItemAdapter;
import com.obnevo.eruditeng.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The board game from the menu: moves, rules and scores, the computer, the in-game actions, two players. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EruditLevelTest {
    EruditLevel lvl;
    GameServer server;

    @After
    public void stop() {
        // a computer turn still running stops at its next check
        until(() -> !EruditLevel.AIs);
        if (server != null) server.stop();
    }

    /** Menu -> Play -> vs computer, with game type 1 and no server. */
    EruditLevel start() {
        // Type 1; menu item 1 then 6 starts the game against the computer.
        boot("1", "127.0.0.1:1").itemPressed(1, null);
        menu().itemPressed(6, null);
        return lvl = loaded();
    }

    /** A saved board (x-major, '0' empty) with w across from (x, y). */
    static String desc(String w, int x, int y) {
        char[] d = new char[225];
        java.util.Arrays.fill(d, '0');
        // Cells are x-major: (x, y) is index x*15 + y, so "CAT" at (7, 7) fills 112, 127 and 142.
        // A word running past x = 14 leaves the array and throws.
        for (int i = 0; i < w.length(); i++) d[(x + i) * 15 + y] = w.charAt(i);
        return new String(d);
    }

    void waitComputer() {
        // Both the computer's search and the pending next turn must be over; run(300) lets the
        // posted UI work follow.
        until(() -> !EruditLevel.AIs && !EruditLevel.next);
        run(300);
    }

    LogObject last(int back) {
        // back = 0 is the newest entry, 1 the one before.
        return EruditLevel.FullLog.get(EruditLevel.FullLog.size() - 1 - back);
    }

    // Issue 6: a game against the computer from the menu: a move scored with the premium squares,
    // the computer's answer, leaving and continuing.
    @Test
    public void moveScoredComputerAnswersAndContinue() {
        start();
        assertEquals(7, lvl.mChipsOnHand.size());
        assertEquals(7, lvl.AIchips.size());
        // 7 tiles to each rack out of 100 leaves 86 in the bag.
        assertEquals(100 - 14, lvl.ChipsLeft.size());
        lvl = fixture("CATDOGS", "SEATRON", "EEIILNR");
        word("CAT", 7, 7);
        assertEquals(Game.r.getString(R.string.info_hints_003), lvl.mInfoString.mString);
        press(lvl.btnCheck);
        // C3 A1 T1 with the centre's double word
        assertEquals(10, lvl.UserScore);
        assertFalse(lvl.hasChipsOnField());
        waitComputer();
        LogObject cpu = last(0);
        assertFalse(cpu.Turn);
        assertTrue(cpu.UsedWords.size() > 0);
        for (String w : cpu.UsedWords) assertTrue(w, DBUtil.hasWord(w));
        assertEquals(cpu.turnScore(), lvl.AIScore);
        assertEquals(7, lvl.mChipsOnHand.size());

        // Desc[7..9] are the columns x = 7..9 that hold CAT and any letters crossing it.
        String board = new String(lvl.Desc[7]) + new String(lvl.Desc[8]) + new String(lvl.Desc[9]);
        int ai = lvl.AIScore, log = EruditLevel.FullLog.size();
        // Rebuilding the level from the saved racks stands for continuing the game: the board, the
        // scores and the log must match.
        lvl = fixture(Game.pref.getString("chipsonhand", ""), Game.pref.getString("aichips", ""), null);
        assertEquals(board, new String(lvl.Desc[7]) + new String(lvl.Desc[8]) + new String(lvl.Desc[9]));
        assertEquals(10, lvl.UserScore);
        assertEquals(ai, lvl.AIScore);
        assertEquals(log, EruditLevel.FullLog.size());
        // A chip from a checked move can no longer be moved.
        assertFalse(lvl.mChipGrid[7][7].Movable);
    }

    // Type 0 opens with a random seven-letter word across the centre; after a pass the computer
    // answers through AIturnER at level 4, the check button's watch turning meanwhile.
    @Test
    public void typeZeroOpensWithSevenLetterWord() throws Exception {
        boot("0", "127.0.0.1:1").itemPressed(1, null);
        menu().itemPressed(6, null);
        lvl = loaded();
        String row = "";
        // x = 4..10 are the seven cells centred on (7, 7).
        for (int x = 4; x <= 10; x++) row += lvl.Desc[x][7];
        assertTrue(row, DBUtil.hasWord(row));
        assertFalse(lvl.mChipGrid[7][7].Movable);
        // Set after loading so that it applies to the computer's next turn.
        Settings.GAME_DIFFICULTY = 4;
        // The animator is a private field of ButtonSprite, reached by reflection.
        Field va = ButtonSprite.class.getDeclaredField("va");
        va.setAccessible(true);
        lvl.itemPressed(EruditLevel.BTN_SKIP, lvl.btnSkip);
        // The watch starts as soon as the turn passes, before the computer answers.
        assertTrue(((ValueAnimator) va.get(lvl.btnCheck)).isStarted());
        waitComputer();
        assertFalse(last(0).Turn);
        for (String w : last(0).UsedWords) assertTrue(w, DBUtil.hasWord(w));
        assertEquals(last(0).turnScore(), lvl.AIScore);
    }

    // Refused placements keep the chips on the board, the score and the turn.
    @Test
    public void invalidPlacementsAreRefused() {
        start();
        lvl = fixture("CATDOGS", "SEATRON", "EEIILNR");
        // (0, 0) misses the centre square.
        word("CAT", 0, 0);
        press(lvl.btnCheck);
        assertEquals("The first word must cover the centre square.", ShadowToast.getTextOfLatestToast());
        // Returns the placed chips to the rack between attempts.
        lvl.Chips2Hand(false);
        drag('C', 7, 7);
        drag('A', 8, 7);
        // (9, 7) is left empty, which breaks the word.
        drag('T', 10, 7);
        press(lvl.btnCheck);
        assertEquals("The letters must make one unbroken word.", ShadowToast.getTextOfLatestToast());
        drag('D', 8, 8);
        press(lvl.btnCheck);
        assertEquals("Place all letters in one line.", ShadowToast.getTextOfLatestToast());
        lvl.Chips2Hand(false);
        word("CT", 7, 7);
        press(lvl.btnCheck);
        assertEquals("Not in the dictionary: CT", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lvl.UserScore);
        // A refused move leaves the chips placed and never starts the computer.
        assertTrue(lvl.hasChipsOnField());
        assertFalse(EruditLevel.AIs);

        // type 0: a word next to another makes cross words, and no word may come twice
        lvl = fixture("DOGCATS", "SEATRON", null, "type", 0, "desc", desc("CAT", 7, 7), "usedwords", "CAT");
        // DOG across at y = 8 lies under CAT and makes the columns CD, AO and TG; CD is reported
        // first.
        word("DOG", 7, 8);
        press(lvl.btnCheck);
        assertEquals("Not in the dictionary: CD", ShadowToast.getTextOfLatestToast());
        lvl.Chips2Hand(false);
        // A and T under C spell CAT down, which is already used.
        drag('A', 7, 8);
        drag('T', 7, 9);
        press(lvl.btnCheck);
        assertEquals("Already used: CAT", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lvl.UserScore);
    }

    // Premium squares, the all-tiles bonus, and a blank (chosen in the letter picker) that scores
    // nothing in type 1.
    @Test
    public void scoringPremiumsBonusAndBlank() {
        start();
        // The value from before any move, given to the second fixture together with an empty board
        // and a zero score.
        String fresh = Game.pref.getString("bnss", "");
        lvl = fixture("C*TDOGS", "SEATRON", null);
        drag('C', 7, 7);
        drag('*', 8, 7);
        // Dropping the blank opens the letter picker; A is chosen.
        Game.mEruditUI.mLettersDialog.itemPressed('A', null);
        drag('T', 9, 7);
        press(lvl.btnCheck);
        // the blank stands for A at no price: (3 + 0 + 1) x 2
        assertEquals(8, lvl.UserScore);
        assertTrue(lvl.mChipGrid[8][7].isStar);
        waitComputer();
        lvl = fixture("RETAINS", "SEATRON", null, "desc", desc("", 0, 0), "bnss", fresh, "userscore", 0, "usedwords", "");
        word("RETAINS", 7, 7);
        press(lvl.btnCheck);
        // seven letters of 1, I on a double letter: (7 + 1) x 2 for the centre, + 50 for all seven
        assertEquals(66, lvl.UserScore);
    }

    // The bag and the computer's rack are empty: the player's move ends the game, the computer
    // takes what is left on the player's rack, and the result is counted and recorded.
    @Test
    public void gameEndsAndIsRecorded() {
        start();
        // Empty bag and empty computer rack: the player's move ends the game.
        lvl = fixture("CATDOGS", "", "");
        word("CAT", 7, 7);
        press(lvl.btnCheck);
        assertTrue(EruditLevel.ended);
        // D2 O1 G2 S1 = 6 left on the rack
        assertEquals(4, lvl.UserScore);
        assertEquals(6, lvl.AIScore);
        assertEquals(1, Game.pref.getInt("cpu_lost_1", 0));
        // The finished game is no longer saved, so the menu cannot continue it.
        assertFalse(Game.pref.getBoolean("saved", true));
        assertEquals(3, EruditLevel.getIntCoded(1));
        assertEquals("CAT", EruditLevel.getWordCoded(1));
        assertEquals(4, EruditLevel.getIntCoded(7));
        run(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("The computer wins", ((TextView) d.findViewById(R.id.title)).getText().toString());
        back();
        menu();
        assertFalse(Game.pref.getBoolean("saved", true));
    }

    // Issue 7: exchange (bag button, tap letters, check) and pass hand the turn over; the log shows the turns.
    @Test
    public void exchangePassAndLog() {
        start();
        lvl = fixture("CATDOGS", "SEATRON", null, "desc", desc("CAT", 7, 7), "usedwords", "CAT");
        press(lvl.btnChange);
        assertTrue(lvl.Changing);
        ChipSprite c = chip('C'), d = chip('D');
        // Taps hit the centre of each chip's cell: (x + 0.5) x pixels per row.
        float p = lvl.PixelsPerRowOverlay();
        tap((c.x + 0.5f) * p, (c.y + 0.5f) * p);
        tap((d.x + 0.5f) * p, (d.y + 0.5f) * p);
        assertTrue(c.Changing && d.Changing);
        press(lvl.btnCheck);
        assertFalse(lvl.mChipsOnHand.contains(c) || lvl.mChipsOnHand.contains(d));
        // The two exchanged chips leave the rack and two new ones are drawn.
        assertEquals(7, lvl.mChipsOnHand.size());
        waitComputer();
        // last(0) is the computer's reply and last(1) the player's turn.
        assertTrue(last(1).Turn && last(1).Change);

        press(lvl.btnSkip);
        waitComputer();
        assertTrue(last(1).Turn && last(1).Skip);

        press(lvl.btnLog);
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing());
        // Four entries: exchange, reply, pass, reply.
        assertEquals(4, ((RecyclerView) log.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    // Hint: the best move goes on the board and one of the guest's three hints is spent; with none
    // left the purchase is offered (and stays unpaid).
    @Test
    public void hintPlacesMoveAndCounts() {
        start();
        lvl = fixture("DOGSEAT", "SEATRON", null, "desc", desc("CAT", 7, 7), "usedwords", "CAT");
        assertEquals(3, DBUtil.getNumberOfHints(null, null));
        press(lvl.btnHint);
        // The count drops only when the hint has finished, so the test waits for it.
        until(() -> DBUtil.getNumberOfHints(null, null) == 2);
        assertTrue(lvl.hasChipsOnField());
        press(lvl.btnCheck);
        assertTrue(lvl.UserScore > 0);
        waitComputer();
        Game.pref.edit().putString("nofh", DBUtil.encrypt("00000000")).commit();
        press(lvl.btnHint);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) d.findViewById(R.id.message)).getText().toString().contains("no hints"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertEquals(0, DBUtil.getNumberOfHints(null, null));
        // A refused hint puts nothing on the board.
        assertFalse(lvl.hasChipsOnField());
    }

    // The rack's one chip, a blank, is picked by a touch beside it and dragged to the board, the
    // release counting as handled; the hint then plays the blank as a blank, not as the letter
    // it was given on the board.
    @Test
    public void touchBesideLoneChipAndHintWithBlankOnBoard() {
        start();
        lvl = fixture("*", "SEATRON", null, "desc", desc("CAT", 7, 7), "usedwords", "CAT");
        ChipSprite star = chip('*');
        float p = lvl.PixelsPerRowOverlay();
        // The touch falls 1.8 cells right of the lone chip's corner, and the chip is still picked
        // up.
        touch(MotionEvent.ACTION_DOWN, (star.x + 1.8f) * p, (star.y + 1f) * p);
        touch(MotionEvent.ACTION_MOVE, cellX(7), cellY(8));
        long t = SystemClock.uptimeMillis();
        // true means the release was handled.
        assertTrue(Game.mEruditUI.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cellX(7), cellY(8), 0)));
        assertSame(star, lvl.mChipGrid[7][8]);
        // The blank is given V on the board; the hint must treat it as a blank.
        Game.mEruditUI.mLettersDialog.itemPressed('V', null);
        press(lvl.btnHint);
        // The test waits for either outcome's toast, then requires that a move was found.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Hints left.*|No move.*"));
        assertEquals("Hints left: 2", ShadowToast.getTextOfLatestToast());
        assertTrue(lvl.hasChipsOnField());
    }

    // Star exchange (type 0): a rack letter dropped on the blank that stands for it takes the blank back.
    @Test
    public void starExchange() {
        start();
        char[] stars = desc("", 0, 0).toCharArray();
        // Index 8*15 + 7 = 127 is cell (8, 7), the A of CAT, marked as a blank.
        stars[8 * 15 + 7] = '1';
        lvl = fixture("ADOGSET", "SEATRON", null, "type", 0, "exch", true, "desc", desc("CAT", 7, 7), "stars", new String(stars), "usedwords", "CAT");
        assertTrue(lvl.mChipGrid[8][7].isStar);
        drag('A', 8, 7);
        assertFalse(lvl.mChipGrid[8][7].isStar);
        assertEquals('A', lvl.mChipGrid[8][7].mChar);
        // The blank taken back becomes a rack chip.
        assertEquals('*', lvl.BecomeStars.get(0).mChar);
        assertTrue(lvl.mChipsOnHand.contains(lvl.BecomeStars.get(0)));
    }

    // The tutorial on the first game, the in-game search with the rack's letters, a word's meaning
    // from a tap on the board (server stand-in), and zoom by double tap.
    @Test
    public void tutorialSearchMeaningZoom() throws Exception {
        server = new GameServer(0);
        boot("1", server.host()).itemPressed(1, null);
        menu().itemPressed(6, null);
        lvl = loaded();
        Dialog hints = ShadowDialog.getLatestDialog();
        // The first game opens the tutorial; Next moves to its second text.
        assertEquals(Game.r.getString(R.string.hints_text_1), ((TextView) hints.findViewById(R.id.txt_hint)).getText().toString());
        hints.findViewById(R.id.btn_next).performClick();
        assertEquals(Game.r.getString(R.string.hints_text_2), ((TextView) hints.findViewById(R.id.txt_hint)).getText().toString());
        hints.dismiss();

        lvl = fixture("CATDOGS", "SEATRON", null, "desc", desc("CAT", 7, 7), "usedwords", "CAT");
        press(lvl.btnSearch);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_chips) != null);
        // The rack's letters, each followed by a space.
        assertEquals("C A T D O G S ", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_chips)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A tap on the A of CAT asks for the meaning of the whole word.
        tap(cellX(8), cellY(7));
        until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_chips) == null);
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString().startsWith("CAT - "));

        float scale = lvl.mParent.scale;
        // Two taps on one cell make a double tap; run(1000) lets the zoom finish.
        tap(cellX(3), cellY(3));
        tap(cellX(3), cellY(3));
        run(1000);
        assertTrue(lvl.mParent.scale > scale * 1.5f);
    }

    // Volume keys set to zoom step the board once a press (key down and up); a search result row
    // tapped while the list is being replaced reports nothing.
    @Test
    public void volumeZoomAndReplacedSearchRow() {
        start();
        Settings.ZOOM_BY_VOLUME = true;
        float scale = lvl.mParent.scale;
        // Down and up make one press and one step: scale x 1.1.
        for (int a : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            Game.Instance.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(scale * 1.1f, lvl.mParent.scale, 0.001f);

        ArrayList<SimpleItemAdapter.SimpleItem> rows = new ArrayList<>();
        rows.add(new SimpleItemAdapter.SimpleItem("CAT", "5"));
        SimpleItemAdapter a = new SimpleItemAdapter(R.layout.item_statistic, rows);
        ArrayList<String> tapped = new ArrayList<>();
        a.setOnItemClickListener((v, item, pos) -> tapped.add(item.getName()));
        RecyclerView list = new RecyclerView(Game.Instance);
        list.setLayoutManager(new LinearLayoutManager(Game.Instance));
        list.setAdapter(a);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        View name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        name.performClick();
        // Replacing the rows leaves the old holder without a position until the next layout, so
        // the second tap is ignored.
        a.setItemData(new ArrayList<>(rows));
        name.performClick();    // before the list is laid out again
        assertEquals(List.of("CAT"), tapped);
    }

    // Issue 8: two players on one device: names from the dialog, racks and scores by turn, the
    // result in the head-to-head record.
    @Test
    public void twoPlayers() {
        boot("1", "127.0.0.1:1").itemPressed(1, null);
        menu().itemPressed(7, null);
        run(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.player1)).setText("Ann");
        ((TextView) d.findViewById(R.id.player2)).setText("ann");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertEquals(Game.r.getString(R.string.players_diff_names), ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(Game.mEruditUI.mField.mActualLevel instanceof SplashLevel);

        menu().itemPressed(7, null);
        run(300);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.player1)).setText("Ann");
        ((TextView) d.findViewById(R.id.player2)).setText("Bob");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lvl = loaded();
        assertEquals(1, EruditLevel.multiplayer);
        // Ann's rack CATDOGS, Bob's rack S, empty bag.
        lvl = fixture("CATDOGS", "S", "");
        assertEquals(1, EruditLevel.multiplayer);
        word("CAT", 7, 7);
        press(lvl.btnCheck);
        assertEquals(10, lvl.UserScore);
        // With two players no computer turn starts; the turn passes to Bob.
        assertFalse(EruditLevel.AIs);
        assertFalse(lvl.CurrentTurn.Turn);
        assertEquals(1, lvl.mChipsOnHand.size());
        assertTrue(last(0).toString().contains("Ann"));
        drag('S', 10, 7);
        press(lvl.btnCheck);
        // Bob's CATS (6) ends the game: Ann's D2 O1 G2 S1 go from her score to his
        assertTrue(EruditLevel.ended);
        assertEquals(4, lvl.UserScore);
        assertEquals(12, lvl.AIScore);
        // The record's key uses the lowercased names in player order.
        assertEquals("0,1;4:12,", Game.pref.getString("p2stat_ann_bob", null));
    }

    // Issues 28 and 29, the two-player dialog: the pair's record row tapped while the list is
    // refilled (the second name just confirmed) has no position yet, the tap passes and the record
    // stays; a name ending in a comma is kept in the names list, and the dialog opens again.
    @Test
    public void twoPlayersRecordTapWhileRefilledAndNameEndingInComma() {
        boot("1", "127.0.0.1:1");
        // The last names and an existing record, so that the dialog lists the pair's row.
        Game.pref.edit().putString("2players_p1_last_name", "Ann").putString("2players_p2_last_name", "Bob")
                .putString("p2stat_ann_bob", "0,1;4:12,").commit();
        menu().itemPressed(1, null);
        menu().itemPressed(7, null);
        run(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView list = d.findViewById(R.id.main_recycler);
        // This row is taken before the editor action refills the list.
        View row = list.getChildAt(0);
        ((TextView) d.findViewById(R.id.player2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        row.findViewById(R.id.lyt_parent).performClick();
        run(300);
        // The stale tap changed nothing: Ann's 4 stands.
        assertEquals("4", ((TextView) list.getChildAt(0).findViewById(R.id.p1Score)).getText().toString());

        ((TextView) d.findViewById(R.id.player1)).setText("Eve,");
        ((TextView) d.findViewById(R.id.player2)).setText("Max");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded();
        back();
        menu().itemPressed(1, null);
        menu().itemPressed(7, null);
        run(300);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog opens and remembers the last second name.
        assertTrue(again != d && again.isShowing());
        assertEquals("Max", ((TextView) again.findViewById(R.id.player2)).getText().toString());
    }
}
