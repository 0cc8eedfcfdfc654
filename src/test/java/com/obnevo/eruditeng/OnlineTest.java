package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.connect.Connector;
import com.obnevo.eruditeng.dictionary.TournamentDialog;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.LogObject;
import com.obnevo.eruditeng.levels.SplashLevel;
import com.obnevo.eruditeng.server.GameServer;
import com.obnevo.eruditeng.util.EruditService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Online play: the game under Robolectric is one player ("amy"); the test plays the other ("bob")
 * through the server stand-in's HTTP interface, with the Connector message formats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineTest {
    static final Charset CP1251 = Charset.forName("windows-1251");
    GameServer server;
    EruditLevel lvl;
    int amyId, bobId;
    char[][] bobBoard = new char[15][15];
    int amyTotal;                                   // amy's score as her CHIP_MOVEs tell it
    final ArrayDeque<byte[]> bobInbox = new ArrayDeque<>();
    final List<String> bobChat = new ArrayList<>();

    @After
    public void stop() throws Exception {
        Connector.create(Connector.FAKE, null);             // a link left open is closed
        mainThreadNetworkFails(false);
        if (server != null) server.stop();
    }

    String http(String path) throws Exception {
        try (InputStream in = new URL("http://" + server.host() + path).openStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return new String(b.toByteArray(), CP1251);
        }
    }

    /** The game started on the stand-in, logged in as amy (registered through HTTP), at the menu. */
    SplashLevel boot() throws Exception {
        server = new GameServer(0);
        http("/erudit.aspx?action=register&login=amy&pass=ap");
        http("/erudit.aspx?action=register&login=bob&pass=bp");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", "amy").putString("pass", "ap").putInt("tournament_intro", 1).commit();
        return GameTest.boot("0", server.host());
    }

    // ---- a move on a board: a 2 or 3 letter word crossing one board letter, touching nothing else ----

    static class Move {
        String word; int x, y; boolean vertical; int at; // at: index of the board letter
        int cx(int i) { return vertical ? x : x + i; }
        int cy(int i) { return vertical ? y + i : y; }
    }

    static boolean free(char[][] b, int x, int y) {
        return x < 0 || y < 0 || x > 14 || y > 14 || b[x][y] == '0';
    }

    /** A move of rack letters on board b making a word not used before. */
    Move find(char[][] b, List<Character> rack) {
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 15; y++) {
                if (b[x][y] == '0') continue;
                for (int v = 0; v < 2; v++)
                    for (int len = 2; len <= 3; len++)
                        for (int at = 0; at < len; at++) {
                            Move m = new Move();
                            m.vertical = v == 1; m.at = at;
                            m.x = m.vertical ? x : x - at; m.y = m.vertical ? y - at : y;
                            if (!fits(b, m, len)) continue;
                            for (int i = 0; i < rack.size(); i++)
                                for (int j = 0; j < rack.size(); j++) {
                                    if (i == j && len == 3) continue;
                                    if (rack.get(i) == '*' || rack.get(j) == '*') continue;
                                    char[] w = new char[len];
                                    for (int k = 0, r = 0; k < len; k++) w[k] = k == at ? b[x][y] : (r++ == 0 ? rack.get(i) : rack.get(j));
                                    m.word = new String(w);
                                    if (DBUtil.hasWord(m.word) && !lvl.UsedWords.contains(m.word)) return m;
                                }
                        }
            }
        throw new AssertionError("no move found");
    }

    static boolean fits(char[][] b, Move m, int len) {
        if (m.cx(len - 1) > 14 || m.cy(len - 1) > 14 || m.x < 0 || m.y < 0) return false;
        if (!free(b, m.cx(-1), m.cy(-1)) || !free(b, m.cx(len), m.cy(len))) return false;
        for (int i = 0; i < len; i++) {
            if (i == m.at) continue;
            int cx = m.cx(i), cy = m.cy(i);
            if (!free(b, cx, cy)) return false;
            if (m.vertical ? !free(b, cx - 1, cy) || !free(b, cx + 1, cy) : !free(b, cx, cy - 1) || !free(b, cx, cy + 1)) return false;
        }
        return true;
    }

    /** The word's score: letter prices with the premium squares still on the board. */
    static int score(Move m) {
        int sum = 0, mult = 1;
        for (int i = 0; i < m.word.length(); i++) {
            int p = EruditLevel.charrPrice[m.word.charAt(i)];
            switch (EruditLevel.Bonuses[m.cx(i)][m.cy(i)]) {
                case 1: p *= 2; break;
                case 2: p *= 3; break;
                case 3: mult *= 2; break;
                case 4: mult *= 3; break;
            }
            sum += p;
        }
        return sum * mult;
    }

    // ---- bob: the other client, through HTTP ----

    /** One long poll of bob's inbox: Connector messages and "start," notices queued, chat text kept. */
    void bobPoll() throws Exception {
        for (String line : http("/mcomet.ashx?cmd=l&id=" + bobId).split("\n")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("start,")) bobInbox.add(line.getBytes(CP1251));
            else {
                byte[] b = Base64.getDecoder().decode(line);
                if (b[0] > Connector.EXIT) bobChat.add(new String(b, CP1251));
                else bobInbox.add(b);
            }
        }
    }

    /** Bob's next message of the type; amy's chips on the way are put on bob's board. */
    byte[] bobAwait(int type) throws Exception {
        for (int n = 0; n < 5; n++) {
            while (!bobInbox.isEmpty()) {
                byte[] b = bobInbox.poll();
                if (b[0] == Connector.CHIP_MOVE) {
                    ByteBuffer bb = ByteBuffer.wrap(b, 1, b.length - 1);
                    bb.get();
                    char c = (char) bb.get();
                    int x = bb.get(), y = bb.get();
                    bobBoard[x][y] = c;
                    amyTotal = bb.getInt();
                }
                if (b[0] == type) return b;
            }
            bobPoll();
        }
        throw new AssertionError("no message " + type + " for bob");
    }

    /** Bob plays a move or passes (m null): his chips, then his turn's log with his rack refilled from the bag. */
    List<Character> bobTurn(Connector link, Move m, List<Character> rack, int total) {
        LogObject log = new LogObject(true);
        if (m == null) log.Skip = true;
        else {
            for (int i = 0; i < m.word.length(); i++) {
                if (i == m.at) continue;
                rack.remove((Character) m.word.charAt(i));
                bobBoard[m.cx(i)][m.cy(i)] = m.word.charAt(i);
                link.writeMove((byte) 1, (byte) m.word.charAt(i), (byte) m.cx(i), (byte) m.cy(i), total);
            }
            log.addWord(m.word, score(m), new Point(m.x + 1, m.y + 1), m.vertical, 0);
            for (int i = 0; rack.size() < 7; i++) rack.add(lvl.ChipsLeft.get(i));
        }
        link.writeLog(log, new ArrayList<>(rack), rack(), new ArrayList<>(), new ArrayList<>());
        return rack;
    }

    static String sorted(List<Character> l) {
        char[] c = string(l).toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    // Issue 12: a rated game: both queue, the server pairs them, amy deals; two moves each way with
    // the boards and scores checked on both sides, chat both ways, four passes end it; the service
    // runs meanwhile and stops with the level, the chat is kept.
    @Test
    public void ratedGameThroughTheServer() throws Exception {
        SplashLevel menu = boot();
        mainThreadNetworkFails(true);
        menu.itemPressed(16, null);                           // Internet -> Rated: queue2
        lvl = loaded();
        run(5000);                                            // queueinfo
        assertEquals("[]", mainThreadRequests.toString());    // both off the main thread
        mainThreadNetworkFails(false);
        assertEquals(3, EruditLevel.multiplayer);
        amyId = EruditLevel.mServerUserID;
        assertTrue(EruditLevel.AIs);                          // waiting for an opponent
        assertEquals(EruditService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ServiceController<EruditService> service = Robolectric.buildService(EruditService.class).create();   // as the system does

        bobId = Integer.parseInt(http("/erudit.aspx?action=queue2&login=bob&pass=bp&rules=0&vers=1").split(",")[1]);
        until(() -> "bob".equals(EruditLevel.mOpponentName) && !EruditLevel.AIs);   // amy deals and moves first
        run(500);                                                                   // the dealt chips fly to the rack
        // the game as dealt: bob's rack is amy's "aichips", the board amy's
        String[] save = new String(bobAwait(Connector.FULL_SAVE), CP1251).substring(1).split("@", -1);
        for (int i = 0; i < 225; i++) bobBoard[i / 15][i % 15] = save[15].charAt(i);
        assertTrue(Arrays.deepEquals(lvl.Desc, bobBoard));
        List<Character> bobRack = list(save[12]);
        assertEquals(sorted(bobRack), sorted(lvl.AIchips));
        Connector link = new Connector() {
            @Override
            protected void write(byte[] data) {
                try {
                    http("/mcomet.ashx?cmd=c&to=" + amyId + "&message=" + Base64.getEncoder().encodeToString(data));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        int bobTotal = 0;
        for (int turn = 0; turn < 2; turn++) {
            // amy's move on the screen
            char[][] b = new char[15][];
            for (int i = 0; i < 15; i++) b[i] = lvl.Desc[i].clone();
            Move m = find(b, rack());
            int expected = lvl.UserScore + score(m);
            for (int i = 0; i < m.word.length(); i++)
                if (i != m.at) drag(m.word.charAt(i), m.cx(i), m.cy(i));
            press(lvl.btnCheck);
            assertEquals(expected, lvl.UserScore);
            assertTrue(EruditLevel.AIs);
            String[] f = new String(bobAwait(Connector.TURN_LOG), CP1251).substring(1).split("@", -1);
            assertEquals(expected, amyTotal);
            assertEquals(sorted(rack()), sorted(list(f[1].replace(",", ""))));
            assertTrue(f[0].contains(m.word));
            assertTrue(Arrays.deepEquals(lvl.Desc, bobBoard));

            // bob's answer through the server
            Move bm = find(bobBoard, bobRack);
            bobTotal += score(bm);
            bobRack = bobTurn(link, bm, bobRack, bobTotal);
            final int t = bobTotal;
            until(() -> lvl.AIScore == t && !EruditLevel.AIs);
            assertTrue(Arrays.deepEquals(lvl.Desc, bobBoard));
            assertEquals(sorted(bobRack), sorted(lvl.AIchips));
            assertTrue(lvl.UsedWords.contains(bm.word));
        }

        // chat: bob -> amy by the long poll, amy -> bob from the log dialog's send
        http("/mcomet.ashx?cmd=c&to=" + amyId + "&message=" + Base64.getEncoder().encodeToString("hello amy".getBytes(CP1251)));
        until(() -> EruditLevel.FullLog.stream().anyMatch(l -> "hello amy".equals(l.Message) && !l.Turn));
        press(lvl.btnLog);
        Dialog chat = ShadowDialog.getLatestDialog();
        ((EditText) chat.findViewById(R.id.et_post_message)).setText("hi bob");
        chat.findViewById(R.id.bt_send).performClick();
        run(100);
        // Issue 29: Chat turned on (Log off) lists the chat alone; a tap shows the tapped line's info
        chat.findViewById(R.id.chkChat).performClick();
        row(chat.findViewById(R.id.recyclerView), "hi bob").findViewById(R.id.lyt_parent).performClick();
        until(() -> "No Info".equals(shownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        chat.dismiss();
        for (int n = 0; n < 3 && !bobChat.contains("hi bob"); n++) bobPoll();
        assertTrue(bobChat.contains("hi bob"));

        // two passes each end the game: each side loses what is left on its rack
        int amyLeft = 0, bobLeft = 0;
        for (char c : rack()) amyLeft += EruditLevel.charrPrice[c];
        for (char c : bobRack) bobLeft += EruditLevel.charrPrice[c];
        int amyEnd = lvl.UserScore - amyLeft, bobEnd = lvl.AIScore - bobLeft;
        for (int i = 0; i < 2; i++) {
            press(lvl.btnSkip);
            assertTrue(new String(bobAwait(Connector.TURN_LOG), CP1251).startsWith("\u0005true;false;true"));
            bobTurn(link, null, bobRack, bobTotal);
            until(() -> !EruditLevel.AIs);
        }
        assertTrue(EruditLevel.ended);
        assertEquals(amyEnd, lvl.UserScore);
        assertEquals(bobEnd, lvl.AIScore);
        NotificationManager nm = (NotificationManager) Game.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text"))
                .equals("Game over " + amyEnd + " : " + bobEnd));

        // leaving: bob is told, the service stops, the chat is kept for the next game with bob
        back();
        until(() -> Game.mEruditUI.mField.mActualLevel instanceof SplashLevel);
        bobAwait(Connector.EXIT);
        assertEquals(EruditService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        until(() -> DBUtil.loadChatLog("bob").size() == 2);

        // Issue 18: a new game at once pairs (the left game's poll, left waiting after the chat's send, takes nothing)
        menu().itemPressed(16, null);
        loaded();
        http("/erudit.aspx?action=queue2&login=bob&pass=bp&rules=0&vers=1");
        until(() -> "bob".equals(EruditLevel.mOpponentName) && !EruditLevel.AIs);
        back();

        // Issue 18: amy (the host) sent the result: both players' rating and counts, in My profile and the Top list
        int r = Integer.compare(amyEnd, bobEnd), amyRating = 1200 + 16 * r;
        String bobStats = "bob;" + (2400 - amyRating) + ";" + (r < 0 ? 1 : 2) + ";" + (r < 0 ? 1 : 0) + ";" + (r > 0 ? 1 : 0) + ";" + (r == 0 ? 1 : 0);
        assertTrue(http("/erudit.aspx?action=rating&login=bob&pass=bp").startsWith(bobStats + ";"));
        menu().itemPressed(27, null);                         // My profile
        until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerView) != null);
        RecyclerView rv = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerView);
        String[] label = {"Rating", "Won", "Lost", "Draw"}, value = {"" + amyRating, r > 0 ? "1" : "0", r < 0 ? "1" : "0", r == 0 ? "1" : "0"};
        for (int i = 0; i < 4; i++)
            assertEquals(value[i], ((TextView) row(rv, label[i]).findViewById(R.id.value)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        menu().itemPressed(30, null);                         // Top: the better rating first
        String leader = (r < 0 ? "bob" : "amy") + " " + Math.max(amyRating, 2400 - amyRating);
        until(() -> {
            ListView l = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.top_list);
            View first = l == null ? null : l.getAdapter().getView(0, null, l);
            return first != null && leader.equals(((TextView) first.findViewById(R.id.name)).getText() + " "
                    + ((TextView) first.findViewById(R.id.rank)).getText());
        });
        service.destroy();
    }

    /** The recycler laid out tall enough for every row; the first row holding a TextView with the text. */
    static View row(RecyclerView rv, String text) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rv.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return rv.getChildAt(i);
        }
        return null;
    }

    // Issue 12: a tournament day: the task from the server (the board and hand as
    // Solver.generateTournamentMatches writes them), one move, its score back to the server and
    // shown in the tournament's table.
    @Test
    public void tournamentDay() throws Exception {
        SplashLevel menu = boot();
        char[] desk = new char[225];
        Arrays.fill(desk, '0');
        for (int i = 0; i < 5; i++) desk[(5 + i) * 15 + 7] = "HOUSE".charAt(i);
        server.addTournamentTasks(String.format("INSERT INTO tournament_task  ([play_day],[desk],[hand],[cpu_score]) VALUES (%1$d,'%2$s','%3$s',%4$d);\r\n",
                20260101, new String(desk), "TEARSNL", 30));
        Game.pref.edit().putInt("tournament_intro", 0).commit();
        mainThreadNetworkFails(true);
        AlertDialog none = TournamentDialog.dialog;
        menu.itemPressed(33, null);                           // Tournament: the intro once, tournament_check -> Play
        run(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> TournamentDialog.dialog != none && TournamentDialog.dialog.isShowing());
        AlertDialog play = TournamentDialog.dialog;
        assertEquals(Game.r.getString(R.string.play_tournament), play.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        mainThreadNetworkFails(false);
        play.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lvl = loaded();
        assertEquals(4, EruditLevel.multiplayer);
        StringBuilder shown = new StringBuilder();
        for (char[] col : lvl.Desc) shown.append(col);
        assertEquals(new String(desk), shown.toString());
        assertEquals("AELNRST", sorted(rack()));

        char[][] b = new char[15][];
        for (int i = 0; i < 15; i++) b[i] = lvl.Desc[i].clone();
        Move m = find(b, rack());
        int expected = score(m);
        for (int i = 0; i < m.word.length(); i++)
            if (i != m.at) drag(m.word.charAt(i), m.cx(i), m.cy(i));
        press(lvl.btnCheck);
        assertEquals(expected, lvl.UserScore);
        assertTrue(EruditLevel.ended);

        // the table again, now with today's result and no Play
        until(() -> TournamentDialog.dialog != play && TournamentDialog.dialog.isShowing()
                && ((RecyclerView) TournamentDialog.dialog.findViewById(R.id.main_recycler)).getAdapter().getItemCount() > 0);
        RecyclerView rv = TournamentDialog.dialog.findViewById(R.id.main_recycler);
        row(rv, "Your result").performClick();
        TextView today = row(rv, "amy").findViewById(R.id.today_score);
        assertEquals("" + expected, today.getText().toString());
    }

    // Issue 29: the tournament table from a short reply (a server answering only the table): with
    // fewer than four sections the connection problem is told and the table closes; with the
    // user's statistics short the tables show without the user's own block.
    @Test
    public void tournamentTableFromShortReply() throws Exception {
        String[] reply = {""};
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = String.valueOf(ex.getRequestURI().getQuery()).contains("tournament_stat_z1") ? reply[0].getBytes() : new byte[0];
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", "amy").putString("pass", "ap").putInt("tournament_intro", 1).commit();
        SplashLevel menu = GameTest.boot("0", "127.0.0.1:" + s.getAddress().getPort());
        reply[0] = com.obnevo.eruditeng.util.Base64.encode(DBUtil.compressZip("amy,,0,5;~"));
        menu.itemPressed(33, null);
        until(() -> Game.r.getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast())
                && !TournamentDialog.dialog.isShowing());
        reply[0] = com.obnevo.eruditeng.util.Base64.encode(DBUtil.compressZip("amy,,0,5;~~~1,2"));
        menu.itemPressed(33, null);
        until(() -> TournamentDialog.dialog.isShowing()
                && ((RecyclerView) TournamentDialog.dialog.findViewById(R.id.main_recycler)).getAdapter().getItemCount() > 0);
        RecyclerView rv = TournamentDialog.dialog.findViewById(R.id.main_recycler);
        assertNotNull(row(rv, "MONTHLY RANK"));
        assertNull(row(rv, "Your result"));
        s.stop(0);
    }

    /** Menu button's dialog 110 with the game name typed and OK pressed. */
    void userGame(SplashLevel menu, int button, String name) {
        menu.itemPressed(button, null);
        run(300);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = new ArrayList<>();
        fields(d.getWindow().getDecorView(), f);
        f.get(0).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Issue 12: user games: joining a name nobody created is refused; a game created by name
    // (dialog 110) starts when the other player joins it, its creator dealing.
    @Test
    public void userGameByName() throws Exception {
        SplashLevel menu = boot();
        userGame(menu, 20, "");                               // Issue 18: New with no name
        until(() -> Game.r.getString(R.string.game_name_needed).equals(shownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        userGame(menu, 21, "friday");                         // Join: no such game
        String none = "No game with this name is waiting.";
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && none.equals(shownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        userGame(menu, 20, "friday");                         // New
        loaded();
        assertEquals(3, EruditLevel.multiplayer);
        http("/erudit.aspx?action=joingame&login=bob&pass=bp&name=friday");
        until(() -> "bob".equals(EruditLevel.mOpponentName) && !EruditLevel.AIs);   // amy deals and moves first
    }
}
