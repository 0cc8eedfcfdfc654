package com.obnevo.eruditeng.levels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.EruditUI;
import com.obnevo.eruditeng.FieldLayout;
import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.HintsDialog;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.ScoreAnimate;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.ToolWait;
import com.obnevo.eruditeng.billing.Billing;
import com.obnevo.eruditeng.connect.ConnectHandler;
import com.obnevo.eruditeng.connect.Connector;
import com.obnevo.eruditeng.connect.ServerConnect;
import com.obnevo.eruditeng.dictionary.ChatLogList;
import com.obnevo.eruditeng.dictionary.ChoosePlayerDialog;
import com.obnevo.eruditeng.dictionary.TournamentDialog;
import com.obnevo.eruditeng.util.Base64;
import com.obnevo.eruditeng.util.CometListener;
import com.obnevo.eruditeng.util.EruditService;
import com.obnevo.eruditeng.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * The board game level: a 15x15 board on cells 1..15 of a 17x17 level, the rack of seven chips
 * below it (portrait) or to its right (landscape), the buttons, and the turn flow against the
 * computer (mode 0) or between two players on one device (mode 1). In mode 1 the "AI" fields
 * (AIchips, AIScore, AIpass) belong to player 2, and the rack shown is the one of the player
 * whose turn it is. In mode 2 (Bluetooth) the other player is on another device, reached through
 * a connect.Connector (see the link block at the end); online (3) the same link goes through the
 * game server (connect.ServerConnect), and the tournament (4) is one move on the day's task.
 */
public class EruditLevel extends BaseLevel implements IPressSprite, ConnectHandler, EruditService.EruditServiceTimeCall {

    /** 0 vs computer, 1 two players on one device, 2 Bluetooth, 3 online rated, 4 tournament. */
    public static int multiplayer = 0;
    /**
     * This log is static and shared across level instances. resetBoard clears it, and notifyUser
     * reads it when the level closes.
     */
    public static ArrayList<LogObject> FullLog = new ArrayList<LogObject>();
    /** Set while the opponent moves; chips and buttons ignore input. */
    public static boolean AIs;
    public static Random rnd = new Random();
    public static boolean ended;
    /** The user's move is submitted and the computer's answer is pending. */
    public static boolean next;
    /** 4 blocks button input. */
    public static int status;
    public static String mOpponentName, mPlayer1Name, mPlayer2Name;
    public static int mServerOpponentID, mServerUserID, id;
    public static Sprite mLetters, mDigits;

    /** Letters of the English set, rows {char, count, price}; the blank '*' is the last row. */
    public static int[][] charr = {
            {'A', 9, 1}, {'B', 2, 3}, {'C', 2, 3}, {'D', 4, 2}, {'E', 12, 1}, {'F', 2, 4}, {'G', 3, 2},
            {'H', 2, 4}, {'I', 9, 1}, {'J', 1, 8}, {'K', 1, 5}, {'L', 4, 1}, {'M', 2, 3}, {'N', 6, 1},
            {'O', 8, 1}, {'P', 2, 3}, {'Q', 1, 10}, {'R', 6, 1}, {'S', 4, 1}, {'T', 6, 1}, {'U', 4, 1},
            {'V', 2, 4}, {'W', 2, 4}, {'X', 1, 8}, {'Y', 2, 4}, {'Z', 1, 10}, {'*', 2, 0}};
    /** Prices by char code. */
    public static int[] charrPrice = new int[128];
    /** Bonus for placing all seven chips in one turn: 50 in type 1, 15 in type 0. */
    public static int bonusAll = 15;
    /** Premium squares [x][y]: 0 none, then the codes below; a square is cleared once covered. */
    public static int[][] Bonuses = new int[15][15];
    /**
     * These codes are the values of Bonuses and also the board sheet's frame indices. draw uses
     * frame 5 for the centre.
     */
    static final int DL = 1, TL = 2, DW = 3, TW = 4;

    static {
        // Prices are indexed by char code. Every letter and '*' is below 128, and any code not in
        // the table is priced 0.
        for (int[] c : charr) charrPrice[c[0]] = c[2];
        // Runs once per class load, so prices and squares exist before any level is built.
        initBonuses();
    }

    static final int BTN_CHECK = 1, BTN_CHANGE = 2, BTN_SKIP = 3, BTN_HINT = 4, BTN_SEARCH = 5, BTN_LOG = 6, BTN_SCORE = 7, BTN_MENU = 8;

    public LogObject CurrentTurn = new LogObject(true);
    public boolean Changing;
    public ArrayList<ChipSprite> mChipsOnHand = new ArrayList<ChipSprite>();
    public ChipSprite[][] mChipGrid = new ChipSprite[15][15];
    public char[][] Desc = new char[15][15];
    public ButtonSprite btnScore, btnCheck, btnChange, btnSkip, btnHint, btnMenu, btnSearch, btnLog;
    public int UserScore, AIScore;
    public ArrayList<ChipSprite> WasStars = new ArrayList<ChipSprite>(), BecomeStars = new ArrayList<ChipSprite>();
    public AngleString mInfoString;
    public ScoreAnimate mScoreAnimate;
    public float[][] mMoveFlashPath = new float[15][15];
    public ArrayList<Character> AIchips = new ArrayList<Character>();
    public ArrayList<Character> ChipsLeft = new ArrayList<Character>();
    public ArrayList<String> UsedWords = new ArrayList<String>();
    public int AIpass, userPass;
    /** Seconds spent in the current turn. */
    public float tCount;
    /** Why the last CheckWords refused the placement. */
    private String mCheckError;

    Solver mSolver;
    private Sprite mBoardCells;
    private ButtonSprite[] mButtons;
    private boolean mCleared, mExitOnStep, mLayoutPortrait = true;
    private float mDownX, mDownY;
    private static Thread mAIThread;

    public EruditLevel(int id, int seed, FieldLayout parent, Properties props) {
        super(id, seed, parent, props);
    }

    static void initBonuses() {
        // A fresh array replaces the old one, because clearUsedBonuses zeroes squares during a
        // game.
        Bonuses = new int[15][15];
        int[][] tw = {{0, 0}, {0, 7}, {7, 0}};
        int[][] tl = {{1, 5}, {5, 1}, {5, 5}};
        int[][] dl = {{0, 3}, {3, 0}, {2, 6}, {6, 2}, {6, 6}, {3, 7}, {7, 3}};
        // Each square of the top-left quarter is mirrored into the other three quarters.
        for (int m = 0; m < 4; m++) {
            for (int[] c : tw) setBonus(c, m, TW);
            for (int[] c : tl) setBonus(c, m, TL);
            for (int[] c : dl) setBonus(c, m, DL);
            // This is the diagonal: (1,1) through (4,4) and its mirrors, for example (13,13) when
            // m = 3.
            for (int i = 1; i <= 4; i++) setBonus(new int[]{i, i}, m, DW);
        }
        // The centre is set last, outside the quarters. draw shows it with the centre frame while
        // it is still DW.
        Bonuses[7][7] = DW;
    }

    private static void setBonus(int[] c, int m, int code) {
        // Worked example: TW {0, 7} with m = 1 gives x = 14, y = 7, and the transposed square (7,
        // 14).
        int x = (m & 1) == 0 ? c[0] : 14 - c[0], y = (m & 2) == 0 ? c[1] : 14 - c[1];
        Bonuses[x][y] = code;
        Bonuses[y][x] = code;
    }

    /** The letter picker's rows: one button per row but the last (the blank). */
    public static int[][] charInfo() {
        return charr;
    }

    @Override
    public boolean load() {
        super.load();
        // The board is 15 cells on units 1..15 of a 17-unit square; the view keeps to cells 1..16.
        w = h = 17;
        x = y = 0;
        viewLeft = viewTop = 1;
        viewRight = viewBottom = 16;
        SCALE_MODE = 0;
        // A previous level's computer turn is let finish (clearLevel set ended, so it stops soon).
        if (mAIThread != null && mAIThread.isAlive()) {
            try {
                mAIThread.join(10000);
            } catch (InterruptedException e) { }
        }
        ended = false;
        AIs = false;
        next = false;
        status = 0;
        // Sheets from the level's properties: letters (frame n = 'A' + n; from 26 on, so at
        // charr.length (ChipSprite.starIdx) and at numFromChar('*') = 33, the blank), prices (frame
        // p - 1) and board squares (plain, the Bonuses codes, centre, last move, cursor).
        mLetters = getSpriteByName("letters");
        mDigits = getSpriteByName("digits");
        mBoardCells = getSpriteByName("board");
        mScoreAnimate = new ScoreAnimate(this);
        mSolver = new Solver(this);

        btnScore = new ButtonSprite(this, BTN_SCORE, this, new int[]{0, 900, 318, -80}, 1, 1);
        btnChange = new ButtonSprite(this, BTN_CHANGE, this, new int[]{328, 212, 106, -106}, 1, 1);
        btnCheck = new ButtonSprite(this, BTN_CHECK, this, new int[]{752, 212, 212, -106}, 1, 2);
        btnSkip = new ButtonSprite(this, BTN_SKIP, this, new int[]{434, 212, 106, -106}, 1, 1);
        btnHint = new ButtonSprite(this, BTN_HINT, this, new int[]{540, 212, 106, -106}, 1, 1);
        btnMenu = new ButtonSprite(this, BTN_MENU, this, new int[]{646, 212, 106, -106}, 1, 1);
        btnSearch = new ButtonSprite(this, BTN_SEARCH, this, new int[]{600, 1018, 106, -106}, 1, 1);
        btnLog = new ButtonSprite(this, BTN_LOG, this, new int[]{706, 1018, 106, -106}, 1, 1);
        mButtons = new ButtonSprite[]{btnScore, btnChange, btnCheck, btnSkip, btnHint, btnMenu, btnSearch, btnLog};
        for (ButtonSprite b : mButtons) addSprite(b);
        mInfoString = new AngleString(Game.mainFont, "Drag letters from your rack onto the board to make a word, then press the check button.", 0, 0, 0);

        mPlayer1Name = Game.pref.getString("2players_p1_last_name", "Player 1");
        mPlayer2Name = Game.pref.getString("2players_p2_last_name", "Player 2");
        mOpponentName = null;
        relayout();
        // EruditUI loads every level in portrait; the board turns as the settings say.
        Game.Instance.setRequestedOrientation(Settings.SCREEN_ORIENTATION);
        SensorManager sm = (SensorManager) Game.Instance.getSystemService(Context.SENSOR_SERVICE);
        // A listener is registered on every load; clearLevel unregisters it.
        sm.registerListener(mShake, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        if (multiplayer == 2) {
            // The game is dealt once the other device is connected (connected()).
            AIs = true;
            setInfoText("Waiting for the other device...");
            showGame();
            Game.Instance.initBT();
            return true;
        }
        if (multiplayer == 3) {
            // online: the game is dealt once the server pairs the players (connected())
            startOnline();
            return true;
        }
        if (multiplayer == 4) {
            startTournament();
            return true;
        }
        // restore is tried only when a game was saved. If it returns false, a new game is dealt;
        // newGame resets the board again, so the partly read save is dropped.
        boolean restored = Game.pref.getBoolean("saved", false) && restore();
        if (!restored) newGame();
        showGame();
        if (!restored && HintsDialog.doNeedShowHints())
            HintsDialog.show(Game.Instance);
        // A game saved while the computer's answer was pending (next) resumes the computer's turn.
        if (restored && next && multiplayer == 0)
            startAI();
        return true;
    }

    /** The buttons show the game just dealt or restored. */
    private void showGame() {
        btnCheck.setCheckButtonState(ButtonSprite.BUTTON_SANDWATCH);
        btnChange.setChipCount(ChipsLeft.size());
        btnScore.updateScore(UserScore, AIScore, 0);
        mParent.reLayoutLevel();
    }

    /** Deals a new game; type 0 games open with a random seven-letter word across the centre. */
    private void newGame() {
        resetBoard();
        // The all-chips bonus follows the game type that is being dealt.
        bonusAll = Settings.isScrabble() ? 50 : 15;
        initBonuses();
        for (int[] c : charr)
            for (int i = 0; i < c[1]; i++) ChipsLeft.add((char) c[0]);
        if (Settings.isErudit()) {
            // The letters go to level units 5..11 on row 8, which is 0-based x 4..10 and y 7, so
            // the fourth letter covers the centre (7, 7).
            String word = DBUtil.randomSeven();
            for (int i = 0; i < word.length(); i++) {
                // The cast to Character makes this remove one matching letter. remove(int) would
                // remove by index instead.
                ChipsLeft.remove((Character) word.charAt(i));
                Char2Sprite(word.charAt(i)).Put2Board(5 + i, 8);
            }
            UsedWords.add(word);
            clearUsedBonuses();
        }
        fillHand();
        fillAI();
        save();
    }

    private void resetBoard() {
        synchronized (Game.mSync) {
            // The sprite cache is changed under Game.mSync, as everywhere in this class.
            for (int i = 0; i <= mSpriteMaxIndex; i++)
                if (mSpriteCache[i] instanceof ChipSprite) removeSprite(mSpriteCache[i]);
        }
        mChipsOnHand.clear();
        mChipGrid = new ChipSprite[15][15];
        // '0' marks an empty cell in Desc, in the save and in the tournament task.
        for (int i = 0; i < 15; i++) java.util.Arrays.fill(Desc[i], '0');
        AIchips.clear();
        ChipsLeft.clear();
        UsedWords.clear();
        WasStars.clear();
        BecomeStars.clear();
        FullLog.clear();
        LogObject.count = 0;
        CurrentTurn = new LogObject(true);
        UserScore = AIScore = AIpass = userPass = 0;
        Changing = false;
        tCount = 0;
    }

    public ChipSprite Char2Sprite(char c) {
        // A char outside the price table gets price 0.
        ChipSprite s = new ChipSprite(this, c, c < charrPrice.length ? charrPrice[c] : 0, 0, mLetters, mDigits);
        synchronized (Game.mSync) {
            addSprite(s);
        }
        return s;
    }

    public void removeChipFromBag(int i) {
        ChipsLeft.remove(i);
        btnChange.setChipCount(ChipsLeft.size());
    }

    /**
     * Draws a letter from bag (the full letter set when null), taken out of the bag when take is
     * set. A letter equal to prev is drawn once more, and with GOOD_LETTERS a hand without two
     * vowels gets up to three tries for a vowel.
     */
    public char genLett(ArrayList<Character> bag, ArrayList<Character> hand, char prev, boolean take) {
        ArrayList<Character> src = bag;
        if (src == null) {
            src = new ArrayList<Character>();
            for (int[] c : charr)
                for (int i = 0; i < c[1]; i++) src.add((char) c[0]);
        }
        if (src.size() == 0) return 0;
        // A uniform index in 0..size-1.
        int i = (int) (rnd.nextDouble() * src.size());
        // A letter equal to prev is redrawn once only, so the result can still equal prev.
        if (src.get(i) == prev) i = (int) (rnd.nextDouble() * src.size());
        if (Settings.GOOD_LETTERS && hand != null) {
            int vowels = 0;
            for (char c : hand) if ("AEIOU".indexOf(c) >= 0) vowels++;
            // The hand counted is the one before this draw. A blank does not count as a vowel, and
            // after three tries the last index stands.
            for (int t = 0; t < 3 && vowels < 2 && "AEIOU".indexOf(src.get(i)) < 0; t++)
                i = (int) (rnd.nextDouble() * src.size());
        }
        char c = src.get(i);
        if (take) {
            // The bag is drawn from through removeChipFromBag so the bag button's count follows.
            if (src == ChipsLeft) removeChipFromBag(i);
            else src.remove(i);
        }
        return c;
    }

    private float[] slot(int k) {
        // Slots k = 0..6 lie at 2, 4, ... 14 along the rack. For example, k = 3 is (8, 18.5) in
        // portrait and (18.5, 8) in landscape.
        return AngleSurfaceView.portrait ? new float[]{2 * (k + 1), 18.5f} : new float[]{18.5f, 2 * (k + 1)};
    }

    /** A chip of letter c on the rack's slot k. */
    private void addToHand(char c, int k) {
        ChipSprite s = Char2Sprite(c);
        float[] p = slot(k);
        s.setInitialPosition(p[0], p[1], true);
        mChipsOnHand.add(s);
    }

    /** Fills the rack shown from the bag, each new chip flying from the bag to a free slot. */
    private void fillHand() {
        char prev = 0;
        while (mChipsOnHand.size() < 7 && ChipsLeft.size() > 0) {
            boolean[] used = new boolean[7];
            ArrayList<Character> hand = new ArrayList<Character>();
            for (ChipSprite c : mChipsOnHand) {
                // This is the inverse of slot: k = position / 2 - 1, so 8 gives 3. A chip off the
                // slots marks nothing.
                int k = (int) ((AngleSurfaceView.portrait ? c.ix : c.iy) / 2f - 1);
                if (k >= 0 && k < 7) used[k] = true;
                hand.add(c.mChar);
            }
            int k = 0;
            while (used[k]) k++;
            // prev carries the letter just drawn, so the next draw retries on a repeat.
            prev = genLett(ChipsLeft, hand, prev, true);
            ChipSprite s = Char2Sprite(prev);
            float[] p = slot(k);
            s.setInitialPosition(p[0], p[1], true);
            // The chip starts at the bag button and flies to its slot in 0.3 s; its slot stays as
            // its initial position.
            s.setPosition(btnChange.x, btnChange.y);
            s.moveTo(p[0], p[1], 0.3f);
            mChipsOnHand.add(s);
        }
    }

    private void fillAI() {
        char prev = 0;
        while (AIchips.size() < 7 && ChipsLeft.size() > 0)
            AIchips.add(prev = genLett(ChipsLeft, AIchips, prev, true));
    }

    public boolean hasChipsOnField() {
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                if (mChipGrid[i][j] != null && mChipGrid[i][j].Movable) return true;
        return false;
    }

    /**
     * Brings the chips placed this turn back to the rack (moving when animate), blanks back to
     * '*', and undoes a star exchange made this turn.
     */
    public void Chips2Hand(boolean animate) {
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++) {
                ChipSprite c = mChipGrid[i][j];
                if (c == null || !c.Movable) continue;
                mChipGrid[i][j] = null;
                // A blank whose letter was chosen this turn goes back to '*' with price 0.
                if (c.isStar) {
                    c.mCharNum = ChipSprite.starIdx;
                    c.mChar = '*';
                    c.mPrice = 0;
                    c.isStar = false;
                }
                c.scale = 2;
                c.isOverlay = true;
                c.shadow = true;
                c.setFrame(c.mSeed);
                if (animate) c.moveTo(c.ix, c.iy, 0.3f);
                else c.setPosition(c.ix, c.iy);
            }
        // WasStars[i] and BecomeStars[i] are pairs. The board chip becomes a blank again, and
        // BecomeStars[i] gets back its letter and that letter's price.
        for (int i = 0; i < WasStars.size(); i++) {
            ChipSprite was = WasStars.get(i), b = BecomeStars.get(i);
            was.isStar = true;
            b.mChar = was.mChar;
            b.mCharNum = ChipSprite.numFromChar(b.mChar);
            b.mPrice = charrPrice[b.mChar];
        }
        WasStars.clear();
        BecomeStars.clear();
        btnCheck.setCheckButtonState(ButtonSprite.BUTTON_SANDWATCH);
        doDraw = true;
    }

    public boolean doNotReuseBonusTiles() {
        return !Settings.UNRESET_BONUS;
    }

    /** Premium squares under chips count once: type 1 always, type 0 unless UNRESET_BONUS. */
    private void clearUsedBonuses() {
        // Only type 0 with UNRESET_BONUS keeps covered squares' premiums; otherwise they are
        // cleared.
        if (!Settings.isScrabble() && !doNotReuseBonusTiles()) return;
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                if (Desc[i][j] != '0') Bonuses[i][j] = 0;
    }

    public int CalcPoints(int x, int y, int len, boolean vertical, String word) {
        return CalcPoints(x, y, len, vertical, word, false);
    }

    /**
     * Scores word from 0-based (x, y): each letter's price (the chip's own price where the chip on
     * that cell shows it, so a type 1 blank counts 0), letter premiums, then word premiums. With
     * record the word goes into CurrentTurn.
     */
    public int CalcPoints(int x, int y, int len, boolean vertical, String word, boolean record) {
        int sum = 0, mult = 1;
        for (int i = 0; i < len && i < word.length(); i++) {
            int cx = vertical ? x : x + i, cy = vertical ? y + i : y;
            // Cells off the board are skipped without error.
            if (cx < 0 || cy < 0 || cx > 14 || cy > 14) continue;
            char c = word.charAt(i);
            ChipSprite chip = mChipGrid[cx][cy];
            // The chip's own price counts only if the chip shows this very letter. For example, a
            // type 1 blank played as Q (price 0) scores 0, not 10.
            int price = (chip != null && chip.mChar == c) ? chip.mPrice : (c < charrPrice.length ? charrPrice[c] : 0);
            // Covered squares are already cleared where premiums reset, so only new letters get
            // premiums there. Example: C on DL, A plain, T on DW gives (6 + 1 + 1) * 2 = 16.
            switch (Bonuses[cx][cy]) {
                case DL: price *= 2; break;
                case TL: price *= 3; break;
                case DW: mult *= 2; break;
                case TW: mult *= 3; break;
            }
            sum += price;
        }
        int score = sum * mult;
        if (record)
            CurrentTurn.addWord(word, score, new Point(x + 1, y + 1), vertical,
                    CurrentTurn.Turn ? ScoreAnimate.COLOR_GREEN : ScoreAnimate.COLOR_YELLOW);
        return score;
    }

    private int refuse(String reason) {
        mCheckError = reason;
        return -1;
    }

    /**
     * Checks the chips placed this turn: -1 when refused (mCheckError says why), 0 when none is
     * placed, else the score with the all-chips bonus. Type 1 wants one unbroken line; type 0, as
     * its computer turns and hints do, may make several words. Every new letter must join the
     * board (the centre square on an empty board), and every word it forms must be in the
     * dictionary, long enough and, unless repeats are allowed, not used before. Unless check,
     * the words are recorded in CurrentTurn and UsedWords.
     */
    public int CheckWords(boolean check) {
        mCheckError = null;
        // Checks work on a copy, so Desc is unchanged when a placement is refused.
        char[][] board = DBUtil.copyCharArray(Desc);
        ArrayList<Point> placed = new ArrayList<Point>();
        boolean empty = true;
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++) {
                if (Desc[i][j] != '0') empty = false;
                ChipSprite c = mChipGrid[i][j];
                if (c != null && c.Movable) {
                    // placed is filled x-major, then by y. The line check below relies on this
                    // order.
                    placed.add(new Point(i, j));
                    board[i][j] = c.mChar;
                }
            }
        if (placed.size() == 0) return 0;
        for (Point p : placed)
            if (board[p.x][p.y] == '*') return refuse("Choose a letter for the blank tile.");
        Point a = placed.get(0), b = placed.get(placed.size() - 1);
        boolean row = true, col = true;
        for (Point p : placed) {
            row &= p.y == a.y;
            col &= p.x == a.x;
        }
        if (Settings.isScrabble()) {
            if (!row && !col) return refuse("Place all letters in one line.");
            // placed is ordered by x, then y, so a and b are the ends of the line
            for (int i = row ? a.x : a.y; i <= (row ? b.x : b.y); i++)
                if ((row ? board[i][a.y] : board[a.x][i]) == '0') return refuse("The letters must make one unbroken word.");
        }
        boolean[][] seen = new boolean[15][15];
        ArrayDeque<Point> queue = new ArrayDeque<Point>();
        // On an empty board the flood starts at the centre, so the new letters must cover it and
        // connect to it.
        if (empty) {
            if (board[7][7] == '0') return refuse("The first word must cover the centre square.");
            queue.add(new Point(7, 7));
            seen[7][7] = true;
        } else
            for (int i = 0; i < 15; i++)
                for (int j = 0; j < 15; j++)
                    if (Desc[i][j] != '0') {
                        queue.add(new Point(i, j));
                        seen[i][j] = true;
                    }
        while (!queue.isEmpty()) {
            Point p = queue.poll();
            int[][] n = {{p.x - 1, p.y}, {p.x + 1, p.y}, {p.x, p.y - 1}, {p.x, p.y + 1}};
            for (int[] q : n)
                if (q[0] >= 0 && q[1] >= 0 && q[0] < 15 && q[1] < 15 && !seen[q[0]][q[1]] && board[q[0]][q[1]] != '0') {
                    seen[q[0]][q[1]] = true;
                    queue.add(new Point(q[0], q[1]));
                }
        }
        for (Point p : placed)
            if (!seen[p.x][p.y]) return refuse("New letters must join the words on the board.");

        // words as {x, y, length, vertical}: every run of two or more letters through a new letter
        ArrayList<int[]> words = new ArrayList<int[]>();
        ArrayList<String> strs = new ArrayList<String>();
        for (Point p : placed) {
            boolean inWord = false;
            // v = 0 runs along x and v = 1 along y; w[3] == 1 is passed on as vertical.
            for (int v = 0; v < 2; v++) {
                int sx = p.x, sy = p.y, len = 0;
                // Walk back to the first letter of the run.
                while (v == 0 ? sx > 0 && board[sx - 1][sy] != '0' : sy > 0 && board[sx][sy - 1] != '0') {
                    if (v == 0) sx--; else sy--;
                }
                String s = "";
                while (v == 0 ? sx + len < 15 && board[sx + len][sy] != '0' : sy + len < 15 && board[sx][sy + len] != '0') {
                    s += v == 0 ? board[sx + len][sy] : board[sx][sy + len];
                    len++;
                }
                // A single letter is not a word in that direction.
                if (len < 2) continue;
                inWord = true;
                boolean dup = false;
                // A run reached from two new letters is kept once, keyed by its start and
                // direction.
                for (int[] w : words) dup |= w[0] == sx && w[1] == sy && w[3] == v;
                if (dup) continue;
                words.add(new int[]{sx, sy, len, v});
                strs.add(s);
            }
            // A new letter that is part of no run of two or more letters, such as a lone chip on
            // the centre, is refused.
            if (!inWord) return refuse("A word needs at least two letters.");
        }
        for (int i = 0; i < strs.size(); i++) {
            String s = strs.get(i);
            if (s.length() < Settings.getWordMinimumLength())
                return refuse("Words need at least " + Settings.getWordMinimumLength() + " letters: " + s);
            if (!Settings.DISABLE_DIC && !DBUtil.hasWord(s)) return refuse("Not in the dictionary: " + s);
            // indexOf(s) < i also refuses the same word formed twice in one move.
            if (!Settings.canRepeat() && (UsedWords.contains(s) || strs.indexOf(s) < i))
                return refuse("Already used: " + s);
        }
        int score = 0;
        for (int i = 0; i < words.size(); i++) {
            int[] w = words.get(i);
            // Words are recorded only on the committing call (check false), so a check leaves
            // CurrentTurn alone.
            score += CalcPoints(w[0], w[1], w[2], w[3] == 1, strs.get(i), !check);
        }
        // Seven placed chips earn bonusAll in every type.
        if (placed.size() == 7) {
            score += bonusAll;
            if (!check) CurrentTurn.UsedAll = true;
        }
        // Used words are kept only when committing.
        if (!check) UsedWords.addAll(strs);
        return score;
    }

    /** Commits a valid placement of the player whose turn it is, or tells why it is refused. */
    private void commitMove() {
        // This call records the words into CurrentTurn and UsedWords before the chips settle.
        int score = CheckWords(false);
        if (score < 0) {
            Game.toastLong(mCheckError);
            btnScore.updateScore(UserScore, AIScore, -1);
            return;
        }
        ArrayList<ChipSprite> placed = new ArrayList<ChipSprite>();
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++) {
                ChipSprite c = mChipGrid[i][j];
                if (c == null || !c.Movable) continue;
                // The chip settles on level unit (i + 1, j + 1) and leaves the rack.
                c.Put2Board(i + 1, j + 1);
                mChipsOnHand.remove(c);
                placed.add(c);
            }
        // Premiums are cleared after scoring, so this move still counted them.
        clearUsedBonuses();
        if (CurrentTurn.Turn) {
            UserScore += score;
            userPass = 0;
        } else {
            AIScore += score;
            AIpass = 0;
        }
        // Chips are sent before WasStars is cleared, because sendChips reads it.
        if (mConnector != null) sendChips(placed);
        // The star exchanges of this move become permanent.
        WasStars.clear();
        BecomeStars.clear();
        showWords();
        afterUserTurn();
    }

    /** Shows the score of each word of CurrentTurn on the board, with the chip sound. */
    private void showWords() {
        for (int i = 0; i < CurrentTurn.UsedWords.size(); i++) {
            Point p = CurrentTurn.WordsPoints.get(i);
            mScoreAnimate.show(CurrentTurn.WordsScore.get(i), CurrentTurn.WordsColors.get(i), p.x, p.y);
            mScoreAnimate.showWord(p.x, p.y, CurrentTurn.UsedWords.get(i).length(), !CurrentTurn.WordsDir.get(i), CurrentTurn.WordsColors.get(i));
        }
        FieldLayout.play(FieldLayout.chpok, Settings.SOUND_VOLUME);
    }

    private void countPass() {
        if (CurrentTurn.Turn) userPass++;
        else AIpass++;
    }

    /**
     * After a move, pass or exchange by a player at the device (in mode 2 also one received from
     * the other device, CurrentTurn.Turn false): the opponent takes the turn.
     */
    private void afterUserTurn() {
        if (multiplayer == 4) {
            tournamentDone();
            return;
        }
        // Only a local turn is sent; a turn received in mode 2 has Turn false. sendTurn refills
        // the rack before ChangeTurn.
        if (mConnector != null && CurrentTurn.Turn) sendTurn();
        ChangeTurn();
        // At the end the last turn is logged, and ended makes save write "saved" as false.
        if (ended) {
            FullLog.add(CurrentTurn);
            save();
            return;
        }
        if (multiplayer == 1 || multiplayer == 2 || multiplayer == 3) {
            FullLog.add(CurrentTurn);
            // The next turn belongs to the other side.
            CurrentTurn = new LogObject(!CurrentTurn.Turn);
            save();
            // modes 2 and 3: input waits while the other device moves
            if (multiplayer == 2 || multiplayer == 3) AIs = !CurrentTurn.Turn;
            if (AIs) btnCheck.animateWatchSlowWait();
        } else {
            // next is saved before the computer starts, so a game closed now resumes its turn on
            // load.
            next = true;
            save();
            startAI();
        }
    }

    private void startAI() {
        AIs = true;
        ToolWait.show();
        btnCheck.setCheckButtonState(ButtonSprite.BUTTON_SANDWATCH);
        btnCheck.animateWatchSlowWait();
        // The solver runs off the UI thread. Only an exception unlocks input here.
        mAIThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Settings.isScrabble()) mSolver.AIturn();
                    else mSolver.AIturnER();
                } catch (Exception e) {
                    Log.e(Game.TAG, "AI turn error", e);
                    AIs = false;
                    ToolWait.hide();
                }
            }
        }, "AI turn");
        mAIThread.start();
    }

    /**
     * Ends a turn: refills the rack that played, ends the game when the bag and a rack are empty,
     * both sides passed twice, or the score limit is reached; in mode 1 shows the other player's
     * rack. Then input is unlocked and the turn timer restarts.
     */
    public void ChangeTurn() {
        // After the level is left, nothing changes any more.
        if (mCleared) return;
        // In mode 0 a computer turn refills AIchips. Otherwise the rack shown is refilled; in
        // modes 2 and 3 it is already full after sendTurn.
        if (multiplayer == 0 && !CurrentTurn.Turn) fillAI();
        else fillHand();
        btnChange.setChipCount(ChipsLeft.size());
        if ((ChipsLeft.size() == 0 && (mChipsOnHand.size() == 0 || AIchips.size() == 0))
                || (userPass >= 2 && AIpass >= 2)
                || (Settings.GAME_SCORE_LIMIT > 0 && (UserScore >= Settings.GAME_SCORE_LIMIT || AIScore >= Settings.GAME_SCORE_LIMIT)))
            endGame();
        else if (multiplayer == 1)
            swapRacks();
        AIs = false;
        btnCheck.setCheckButtonState(ButtonSprite.BUTTON_SANDWATCH);
        btnCheck.stopAnimation();
        btnScore.updateScore(UserScore, AIScore, 0);
        tCount = 0;
        doDraw = true;
    }

    /** Mode 1: the rack shown goes to AIchips and the other player's letters come on the rack. */
    private void swapRacks() {
        ArrayList<Character> shown = new ArrayList<Character>();
        synchronized (Game.mSync) {
            for (ChipSprite c : mChipsOnHand) {
                shown.add(c.mChar);
                removeSprite(c);
            }
        }
        mChipsOnHand.clear();
        // The other player's letters take slots 0.. in order.
        for (int k = 0; k < AIchips.size(); k++) addToHand(AIchips.get(k), k);
        AIchips = shown;
    }

    private static int rackSum(ArrayList<Character> rack) {
        int s = 0;
        for (char c : rack) s += c < charrPrice.length ? charrPrice[c] : 0;
        return s;
    }

    /**
     * Each side loses the prices left on its rack and a side with an empty rack gains the other's;
     * the result is shown and counted, the records are kept, and the game is no longer saved.
     */
    private void endGame() {
        ended = true;
        ArrayList<Character> shown = new ArrayList<Character>();
        // A blank on the rack counts as '*', price 0.
        for (ChipSprite c : mChipsOnHand) shown.add(c.isStar ? '*' : c.mChar);
        // In mode 1 the rack shown is the one of the player who just played.
        boolean shownIsP1 = multiplayer != 1 || CurrentTurn.Turn;
        ArrayList<Character> r1 = shownIsP1 ? shown : AIchips, r2 = shownIsP1 ? AIchips : shown;
        int left1 = rackSum(r1), left2 = rackSum(r2);
        // Example: r1 empty and r2 holding Q and A (11) give bonus1 = 11 and bonus2 = -11.
        int bonus1 = -left1 + (r1.isEmpty() ? left2 : 0), bonus2 = -left2 + (r2.isEmpty() ? left1 : 0);
        UserScore += bonus1;
        AIScore += bonus2;
        FullLog.add(CurrentTurn);
        // b1 holds player 1's end bonus; CurrentTurn, logged by the caller, holds player 2's.
        LogObject b1 = new LogObject(true);
        b1.EndBonus = bonus1;
        FullLog.add(b1);
        // the caller logs CurrentTurn after ChangeTurn, as after every turn
        CurrentTurn = new LogObject(false);
        CurrentTurn.EndBonus = bonus2;

        String result = UserScore + " : " + AIScore;
        String title;
        if (multiplayer == 1) {
            ChoosePlayerDialog.gameFinishUpdateStat(mPlayer1Name, mPlayer2Name, UserScore, AIScore);
            title = UserScore == AIScore ? "Draw" : (UserScore > AIScore ? mPlayer1Name : mPlayer2Name) + " wins";
        } else if (multiplayer == 0) {
            int diff = Settings.GAME_DIFFICULTY;
            SharedPreferences.Editor e = Game.pref.edit();
            // Wins and losses are counted per difficulty; a draw counts neither.
            if (UserScore > AIScore) e.putInt("cpu_win_" + diff, Game.pref.getInt("cpu_win_" + diff, 0) + 1);
            else if (UserScore < AIScore) e.putInt("cpu_lost_" + diff, Game.pref.getInt("cpu_lost_" + diff, 0) + 1);
            // The computer's level follows the results: one up after a win, one down after a loss.
            int level = Math.max(1, Math.min(4, diff + Integer.signum(UserScore - AIScore)));
            if (Settings.GAME_AUTO_LEVEL && level != diff) {
                Settings.GAME_DIFFICULTY = level;
                e.putString("GAME_DIFFICULTY", Integer.toString(level));
                Game.toastLong(Game.r.getString(R.string.s_ai) + Game.r.getString(R.string.ai_level) + level);
            }
            e.apply();
            title = UserScore == AIScore ? "Draw" : UserScore > AIScore ? "You win" : "The computer wins";
        } else
            title = UserScore == AIScore ? "Draw" : UserScore > AIScore ? "You win" : "The other player wins";
        updateRecords();
        // Only the host in mode 3 reports, so the result is sent once per game.
        if (multiplayer == 3 && mHost) sendResult();
        FieldLayout.play(FieldLayout.sound_gong, Settings.SOUND_VOLUME);
        Game.Instance.showOldDialog(101, title, "Game over. " + result, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Settings.GAME_AUTO_EXIT_AFTER_GAME) exit();
                if (Settings.ASK_REVIEW && UserScore > AIScore) askReview();
            }
        });
    }

    /** After a won game: yes opens the game's page in the store. */
    private void askReview() {
        Game.Instance.showOldDialog(100, Game.r.getString(R.string.app_name), Game.r.getString(R.string.ask_review), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            Game.Instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Game.Instance.getPackageName())));
                    }
                });
    }

    /** The local records of the finished game: the player's turns (both players' in mode 1). */
    private void updateRecords() {
        String longest = "", bestWord = "", bestTurn = "";
        int bestWordScore = 0, bestTurnScore = 0, turns = 0;
        for (LogObject lo : FullLog) {
            // Only player 1's entries count, except in mode 1 where both players' do.
            if (!lo.Turn && multiplayer != 1) continue;
            if (lo.Turn && lo.EndBonus == -100) turns++;
            for (int i = 0; i < lo.UsedWords.size(); i++) {
                String w = lo.UsedWords.get(i);
                if (w.length() > longest.length()) longest = w;
                if (lo.WordsScore.get(i) > bestWordScore) {
                    bestWordScore = lo.WordsScore.get(i);
                    bestWord = w;
                }
            }
            if (lo.EndBonus == -100 && lo.turnScore() > bestTurnScore) {
                bestTurnScore = lo.turnScore();
                bestTurn = TextUtils.join(", ", lo.UsedWords);
            }
        }
        String score = UserScore + ":" + AIScore;
        final ArrayList<String> rec = new ArrayList<String>();
        setRecord(rec, 1, longest.length(), longest, true);
        // Record 1002 is kept locally but not listed in rec, so it is not submitted. Mode 1 keeps
        // the higher of the two scores.
        setRecord(null, 1002, multiplayer == 1 ? Math.max(UserScore, AIScore) : UserScore, null, true);
        if (multiplayer == 0) {
            setRecord(rec, 7, UserScore, score, true);
            // Fewest turns is a lower-is-better record and is kept only for a win.
            if (UserScore > AIScore) setRecord(rec, 3, turns, score, false);
        }
        setRecord(rec, 4, bestWordScore, bestWord, true);
        setRecord(rec, 5, bestTurnScore, bestTurn, true);
        // New records also go to the server (it keeps them for signed-in users only).
        if (rec.size() > 0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DBUtil.submitRecords(TextUtils.join("<|>", rec));
                }
            }, "Submit records").start();
    }

    /** Keeps value as record rid when it beats the kept one (higher or lower) and lists it in rec. */
    private void setRecord(ArrayList<String> rec, int rid, int value, String word, boolean higher) {
        int old = getIntCoded(rid);
        // Zero or negative values never count, and an old value of 0 means no record is kept. A
        // tie does not replace, so higher with old 30 and value 30 keeps 30.
        if (value <= 0 || (old != 0 && (higher ? value <= old : value >= old))) return;
        DBUtil.putLongCoded("record_" + rid, value);
        if (word != null) Game.pref.edit().putString("record_word_" + rid, DBUtil.encrypt(word)).apply();
        // Each entry is "rid<~>value<~>word"; updateRecords joins the entries with "<|>".
        if (rec != null) rec.add(rid + "<~>" + value + "<~>" + (word == null ? "" : word));
    }

    /** The player's local record number id (1 longest word, 1002 best game score, 7 best score vs
     * the computer, 3 fastest win in turns, 4 best word, 5 best turn), 0 when none. */
    public static int getIntCoded(int rid) {
        return (int) DBUtil.getLongCoded("record_" + rid, 0);
    }

    /** The text kept with record id, null when none. */
    public static String getWordCoded(int rid) {
        String s = Game.pref.getString("record_word_" + rid, null);
        return s == null ? null : DBUtil.decrypt(s);
    }

    private void toggleExchange() {
        if (Changing) {
            cancelExchange();
            return;
        }
        // An exchange needs at least 7 letters in the bag.
        if (ChipsLeft.size() < 7) {
            Game.toastLong("Fewer than 7 letters are left in the bag: no exchange.");
            return;
        }
        // Chips already on the board return to the rack before letters are picked.
        Chips2Hand(false);
        Changing = true;
        btnCheck.setCheckButtonState(ButtonSprite.BUTTON_CHECK);
        Game.toastLong("Tap the letters to exchange, then press the check button.");
    }

    private void cancelExchange() {
        for (ChipSprite c : mChipsOnHand)
            if (c.Changing) {
                c.Changing = false;
                c.setSeed(0);
                c.setFrame(c.mSeed);
                c.moveTo(c.ix, c.iy, 0.1f);
            }
        Changing = false;
        btnCheck.setCheckButtonState(ButtonSprite.BUTTON_SANDWATCH);
    }

    /** The selected chips go to the bag after new ones are drawn, and the turn passes. */
    private void exchangeSelected() {
        ArrayList<ChipSprite> sel = new ArrayList<ChipSprite>();
        for (ChipSprite c : mChipsOnHand) if (c.Changing) sel.add(c);
        if (sel.isEmpty()) {
            cancelExchange();
            return;
        }
        Changing = false;
        for (ChipSprite c : sel) {
            mChipsOnHand.remove(c);
            c.moveToBag();
        }
        // New chips are drawn before the old ones go back, so a returned letter cannot be drawn
        // again at once.
        fillHand();
        for (ChipSprite c : sel) ChipsLeft.add(c.mChar);
        CurrentTurn.Change = true;
        // An exchange counts as a pass for the two-pass end rule.
        countPass();
        afterUserTurn();
    }

    private void pass() {
        if (Changing) cancelExchange();
        // Chips on the board go back, so a pass commits nothing.
        Chips2Hand(false);
        CurrentTurn.Skip = true;
        countPass();
        afterUserTurn();
    }

    /** Hint: spends one (guests have 3 kept locally), or offers to buy more when none is left. */
    private void hint() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String user = Game.pref.getString("user", null), pass = Game.pref.getString("pass", "");
                int n = DBUtil.getNumberOfHints(user, pass);
                // n is -1 when the count cannot be fetched; a hint is spent only when a move is
                // found.
                if (n > 0) {
                    if (mSolver.calcUserMoves())
                        Game.toastLong("Hints left: " + DBUtil.consumeHints(user, pass));
                    else
                        Game.toastLong("No move found for these letters.");
                } else if (n == 0) {
                    Game.Instance.showOldDialog(100, Game.r.getString(R.string.info), "You have no hints left. Buy more hints?", null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) Game.bill.purchase(Billing.SKU_10_HINTS);
                                }
                            });
                } else
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.inet_err), null);
            }
        }, "Hint").start();
    }

    @Override
    public void itemPressed(int bid, Sprite sprite) {
        // Log, score, menu and search still work after the game has ended; the other buttons do
        // not.
        if (bid == BTN_LOG || bid == BTN_SCORE) {
            Game.mEruditUI.showLogDialog();
            return;
        }
        if (bid == BTN_MENU) {
            exit();
            return;
        }
        if (bid == BTN_SEARCH) {
            DialogHelpers.showSearchDialog(mChipsOnHand);
            return;
        }
        if (ended) return;
        switch (bid) {
            case BTN_CHECK:
                if (Changing) exchangeSelected();
                else if (hasChipsOnField()) commitMove();
                else Game.toastLong("Drag letters onto the board first.");
                break;
            case BTN_CHANGE:
                toggleExchange();
                break;
            case BTN_SKIP:
                pass();
                break;
            case BTN_HINT:
                // No hint is given while letters are being picked for exchange.
                if (!Changing) hint();
                break;
        }
    }

    public void setInfoText(String text) {
        mInfoString.set(text);
        doDraw = true;
    }

    @Override
    public void draw(GL10 gl) {
        G.bindTexture(Game.mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                G.draw(gl, this, mBoardCells.frame_crops[i == 7 && j == 7 && Bonuses[i][j] == DW ? 5 : Bonuses[i][j]], i + 1, j + 1, 1, 1);
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                if (mMoveFlashPath[i][j] > 0) {
                    gl.glColor4f(1, 1, 1, mMoveFlashPath[i][j]);
                    // The last move's cells flash with fading alpha.
                    G.draw(gl, this, mBoardCells.frame_crops[7], i + 1, j + 1, 1, 1);
                }
        for (int i = 0; i <= mSpriteMaxIndex; i++)
            if (mSpriteCache[i] instanceof ChipSprite) ((ChipSprite) mSpriteCache[i]).drawShadow(gl);
        super.draw(gl);
        mScoreAnimate.draw(gl);
        // The help text shows only until the first turn is logged.
        if (FullLog.size() == 0 && mInfoString != null) {
            float ppr = PixelsPerRowOverlay();
            mInfoString.mDisplayWidth = (int) (AngleSurfaceView.portrait ? 16 * ppr : 9 * ppr);
            mInfoString.mPosition.set((AngleSurfaceView.portrait ? 0.5f : 20.6f) * ppr, (AngleSurfaceView.portrait ? 25.5f : 14f) * ppr);
            mInfoString.draw(gl);
        }
    }

    @Override
    public void step(float dt) {
        // ScoreAnimate sets doDraw outright, so it goes before the steps that only raise it.
        mScoreAnimate.step(dt);
        super.step(dt);
        if (mExitOnStep) {
            mExitOnStep = false;
            exit();
            return;
        }
        if (multiplayer == 3) bindService();
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                if (mMoveFlashPath[i][j] > 0) {
                    // A flash fades from 1 to 0 in about a third of a second.
                    mMoveFlashPath[i][j] -= dt * 3;
                    doDraw = true;
                }
        // This timer is for modes 0 and 1 only; tick times mode 3. Time does not run while the
        // opponent moves.
        if (Settings.GAME_TIME > 0 && !ended && !AIs && multiplayer < 2) {
            float before = Settings.GAME_TIME - tCount;
            tCount += dt;
            float left = Settings.GAME_TIME - tCount;
            if (Settings.NEXT_TURN_WARNING) {
                // Each warning plays once, when the time left crosses its mark.
                if (before > 15 && left <= 15) FieldLayout.play(FieldLayout.sound_15, Settings.SOUND_VOLUME);
                if (before > 10 && left <= 10) FieldLayout.play(FieldLayout.sound_10, Settings.SOUND_VOLUME);
                if (before > 5 && left <= 5) FieldLayout.play(FieldLayout.sound_5, Settings.SOUND_VOLUME);
            }
            if (left <= 0) {
                // Time is up: the turn passes with the chips back on the rack.
                if (Settings.END_TURN_SOUND) FieldLayout.play(FieldLayout.sound_gong, Settings.SOUND_VOLUME);
                if (Settings.END_TURN_VIBRO) FieldLayout.vibrate(200);
                Game.toastLong("Time is over");
                // The pass leads to ChangeTurn, which restarts tCount.
                pass();
            }
        }
    }

    /** A shake of the device (SHAKE_TO_DROP) brings the chips placed this turn back to the rack. */
    private final SensorEventListener mShake = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent ev) {
            float[] v = ev.values;
            // The threshold is a total acceleration above 2.5 g, about 24.5 m/s².
            if (Settings.SHAKE_TO_DROP && !AIs && !ended && hasChipsOnField()
                    && Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) > 2.5f * SensorManager.GRAVITY_EARTH)
                Chips2Hand(true);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    @Override
    public void mouseDown(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
    }

    /** A tap on a settled board chip shows the meaning of its words. */
    @Override
    public void mouseUp(MotionEvent event) {
        // It counts as a tap only if the finger moved at most 20 px between down and up.
        if (!Settings.SHOW_DSC || Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > 20) return;
        float s = PixelsPerRow();
        // Cell from pixels, less the border unit. Example: s = 40 and an offset of 100 px give 2,
        // which is board x 1.
        int cx = (int) ((event.getX() - mParent.x) / s) - 1, cy = (int) ((event.getY() - mParent.y) / s) - 1;
        if (cx < 0 || cy < 0 || cx > 14 || cy > 14) return;
        ChipSprite c = mChipGrid[cx][cy];
        if (c != null && !c.Movable) c.ShowDescr();
    }

    @Override
    public void relayout() {
        // Nothing to lay out before load has made the buttons.
        if (btnScore == null) return;
        boolean pt = AngleSurfaceView.portrait;
        // Portrait: score, bag and check under the rack, then a row of five buttons; landscape:
        // the same in a column right of the rack.
        btnScore.setBounds(pt ? 0.3f : 20.6f, pt ? 20.6f : 0.3f, 5.4f, 1.4f);
        btnChange.setBounds(pt ? 7f : 20.6f, pt ? 20.3f : 2.4f, 2, 2);
        btnCheck.setBounds(pt ? 14f : 23.6f, pt ? 20.2f : 2.2f, 2.4f, 2.4f);
        ButtonSprite[] row = {btnSkip, btnHint, btnSearch, btnLog, btnMenu};
        for (int i = 0; i < row.length; i++)
            row[i].setBounds(pt ? 0.7f + i * 3.3f : 20.6f + (i % 2) * 3, pt ? 23f : 5.5f + (i / 2) * 3, 2, 2);
        // Rack chips keep their slot across a turn of the screen.
        for (ChipSprite c : mChipsOnHand) {
            // The slot is read on the previous orientation's axis. For example, portrait ix 8
            // gives k = 3, which becomes (18.5, 8) in landscape.
            int k = (int) ((mLayoutPortrait ? c.ix : c.iy) / 2f - 1);
            float[] p = slot(k);
            c.setInitialPosition(p[0], p[1], false);
        }
        // The orientation is updated after the chips, so the next turn of the screen reads the
        // right axis.
        mLayoutPortrait = pt;
        doDraw = true;
    }

    @Override
    public void reloadTextures() {
        doDraw = true;
    }

    /** Every pause: the sand-watch sprites go and the game is saved; the game goes on. */
    @Override
    public void release() {
        // Saving on every pause keeps the last state if the process is killed.
        save();
        if (mButtons != null)
            for (ButtonSprite b : mButtons) b.release();
    }

    /** Leaving the level: the computer's turn stops at its next check and nothing is saved after. */
    @Override
    public void clearLevel() {
        mCleared = true;
        // ended also blocks the game buttons and stops endLink and the timers.
        ended = true;
        closeLink();
        ((SensorManager) Game.Instance.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mShake);
    }

    @Override
    public void exit() {
        save();
        Game.mEruditUI.showWait = true;
        Game.mEruditUI.setAction(EruditUI.GameAction.CloseLevel);
    }

    // ---- save and resume (keys as Connector.writeSave reads them, plus stars and curturn) ----

    private static String chars(ArrayList<Character> l) {
        StringBuilder sb = new StringBuilder();
        for (char c : l) sb.append(c);
        return sb.toString();
    }

    private static ArrayList<Character> charList(String s) {
        ArrayList<Character> l = new ArrayList<Character>();
        for (char c : s.toCharArray()) l.add(c);
        return l;
    }

    static String logToString(LogObject lo) {
        StringBuilder w = new StringBuilder(), s = new StringBuilder(), p = new StringBuilder(), d = new StringBuilder(), c = new StringBuilder();
        for (int i = 0; i < lo.UsedWords.size(); i++) {
            // Fields are joined by ';' and list items by ','; save joins log entries with '|'.
            // Words and numbers therefore must not hold these characters.
            String sep = i > 0 ? "," : "";
            w.append(sep).append(lo.UsedWords.get(i));
            s.append(sep).append(lo.WordsScore.get(i));
            p.append(sep).append(lo.WordsPoints.get(i).x).append(':').append(lo.WordsPoints.get(i).y);
            d.append(sep).append(lo.WordsDir.get(i));
            c.append(sep).append(lo.WordsColors.get(i));
        }
        return lo.Turn + ";" + lo.Skip + ";" + lo.Change + ";" + lo.UsedAll + ";" + lo.EndBonus + ";" + lo.Time + ";"
                + w + ";" + s + ";" + p + ";" + d + ";" + c + ";"
                + (lo.Message == null ? "" : Base64.encode(lo.Message.getBytes(StandardCharsets.UTF_8)));
    }

    static LogObject logFromString(String str) {
        // Limit -1 keeps trailing empty fields, so f[11] exists even without a message.
        String[] f = str.split(";", -1);
        LogObject lo = new LogObject(Boolean.parseBoolean(f[0]));
        lo.Skip = Boolean.parseBoolean(f[1]);
        lo.Change = Boolean.parseBoolean(f[2]);
        lo.UsedAll = Boolean.parseBoolean(f[3]);
        lo.EndBonus = Integer.parseInt(f[4]);
        lo.Time = Long.parseLong(f[5]);
        // An entry without words has empty list fields and adds no word.
        if (f[6].length() > 0) {
            String[] w = f[6].split(","), s = f[7].split(","), p = f[8].split(","), d = f[9].split(","), c = f[10].split(",");
            for (int i = 0; i < w.length; i++) {
                String[] pt = p[i].split(":");
                lo.addWord(w[i], Integer.parseInt(s[i]), new Point(Integer.parseInt(pt[0]), Integer.parseInt(pt[1])),
                        Boolean.parseBoolean(d[i]), Integer.parseInt(c[i]));
            }
        }
        if (f[11].length() > 0) lo.Message = new String(Base64.decode(f[11]), StandardCharsets.UTF_8);
        return lo;
    }

    @Override
    public void save() {
        // Not while the opponent moves (the last save is whole) nor after the level was left.
        if (mCleared || AIs || btnScore == null || multiplayer > 3) return;
        StringBuilder desc = new StringBuilder(), stars = new StringBuilder(), bnss = new StringBuilder(), hand = new StringBuilder(), log = new StringBuilder();
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++) {
                desc.append(Desc[i][j]);
                // A blank is marked '1' only on settled cells.
                stars.append(Desc[i][j] != '0' && mChipGrid[i][j] != null && mChipGrid[i][j].isStar ? '1' : '0');
                // One digit per square, since the codes are 0..4.
                bnss.append(Bonuses[i][j]);
            }
        // Rack blanks are written as '*'.
        for (ChipSprite c : mChipsOnHand) hand.append(c.isStar ? '*' : c.mChar);
        for (LogObject lo : FullLog) log.append(log.length() > 0 ? "|" : "").append(logToString(lo));
        SharedPreferences.Editor e = Game.pref.edit();
        // a link game (2, 3) cannot be continued without its link
        e.putBoolean("saved", !ended && multiplayer < 2);
        e.putInt("multiplayer", multiplayer);
        e.putInt("diff", Settings.GAME_DIFFICULTY);
        e.putInt("userscore", UserScore);
        e.putInt("aiscore", AIScore);
        e.putBoolean("next", next);
        e.putInt("userpass", userPass);
        e.putInt("aipass", AIpass);
        e.putInt("ttime", Settings.GAME_TIME);
        e.putString("lang", Game.lang);
        e.putInt("type", Settings.GAME_TYPE);
        e.putBoolean("step", Settings.WORDS_BY_STEP);
        e.putBoolean("exch", Settings.STAR_EXCHANGE);
        e.putBoolean("unbns", Settings.UNRESET_BONUS);
        e.putInt("slimit", Settings.GAME_SCORE_LIMIT);
        e.putString("chipsonhand", hand.toString());
        e.putString("aichips", chars(AIchips));
        e.putString("chipsleft", chars(ChipsLeft));
        e.putString("usedwords", TextUtils.join(",", UsedWords));
        e.putString("desc", desc.toString());
        e.putString("stars", stars.toString());
        e.putString("bnss", bnss.toString());
        e.putString("fulllog", log.toString());
        e.putString("curturn", logToString(CurrentTurn));
        e.apply();
    }

    /** Restores the saved game with the rules it was started with; false if it cannot be read. */
    private boolean restore() {
        resetBoard();
        try {
            SharedPreferences p = Game.pref;
            multiplayer = p.getInt("multiplayer", 0);
            Settings.GAME_DIFFICULTY = p.getInt("diff", Settings.GAME_DIFFICULTY);
            Settings.GAME_TIME = p.getInt("ttime", Settings.GAME_TIME);
            Settings.GAME_TYPE = p.getInt("type", Settings.GAME_TYPE);
            Settings.WORDS_BY_STEP = p.getBoolean("step", Settings.WORDS_BY_STEP);
            Settings.STAR_EXCHANGE = p.getBoolean("exch", Settings.STAR_EXCHANGE);
            Settings.UNRESET_BONUS = p.getBoolean("unbns", Settings.UNRESET_BONUS);
            Settings.GAME_SCORE_LIMIT = p.getInt("slimit", Settings.GAME_SCORE_LIMIT);
            bonusAll = Settings.isScrabble() ? 50 : 15;
            UserScore = p.getInt("userscore", 0);
            AIScore = p.getInt("aiscore", 0);
            next = p.getBoolean("next", false);
            userPass = p.getInt("userpass", 0);
            AIpass = p.getInt("aipass", 0);
            String desc = p.getString("desc", ""), stars = p.getString("stars", ""), bnss = p.getString("bnss", "");
            // 225 cells, x-major: i / 15 is x and i % 15 is y, so i = 16 is (1, 1). A string that
            // is too short throws, and restore returns false.
            for (int i = 0; i < 225; i++) {
                int cx = i / 15, cy = i % 15;
                Bonuses[cx][cy] = bnss.charAt(i) - '0';
                if (desc.charAt(i) == '0') continue;
                ChipSprite c = Char2Sprite(desc.charAt(i));
                c.Put2Board(cx + 1, cy + 1);
                // Settled chips use seed 1, as in applyChip and the tournament.
                c.setSeed(1);
                // The stars string may be empty (applySave writes it so), and then no board chip
                // is a blank.
                if (stars.length() == 225 && stars.charAt(i) == '1') {
                    c.isStar = true;
                    // A type 1 blank on the board scores 0.
                    if (Settings.isScrabble()) c.mPrice = 0;
                }
            }
            for (String w : p.getString("usedwords", "").split(","))
                if (w.length() > 0) UsedWords.add(w);
            ChipsLeft.addAll(charList(p.getString("chipsleft", "")));
            AIchips.addAll(charList(p.getString("aichips", "")));
            String log = p.getString("fulllog", "");
            LogObject.count = 0;
            if (log.length() > 0)
                for (String l : log.split("\\|")) FullLog.add(logFromString(l));
            CurrentTurn = logFromString(p.getString("curturn", ""));
            String hand = p.getString("chipsonhand", "");
            // Rack letters take slots 0.. in order.
            for (int k = 0; k < hand.length(); k++) addToHand(hand.charAt(k), k);
            return true;
        } catch (Exception e) {
            Log.e(Game.TAG, "Saved game cannot be read", e);
            return false;
        }
    }

    // ---- link games: mode 2 (Bluetooth) through a connect.Connector; the level sends and applies
    // only Connector messages, so any transport can carry them ----

    /** The link to the other device; null when the whole game is on this device. */
    public Connector mConnector;
    /** This side deals the game and moves first (the Bluetooth server). */
    public boolean mHost;
    /** writeMove actions: a chip showing its letter, a blank standing for the letter, a board blank
     * given back for the letter (star exchange). */
    static final byte MOVE_PUT = 1, MOVE_STAR = 2, MOVE_UNSTAR = 3;

    /** The host deals and sends the whole game; the guest waits for it. */
    @Override
    public void connected() {
        if (mCleared) return;
        // Online, the server decides who deals. Otherwise mHost is kept as it was set for the
        // link.
        if (mConnector instanceof ServerConnect) mHost = ((ServerConnect) mConnector).isServer;
        if (!mHost) {
            setInfoText("Connected: the other player deals the game.");
            return;
        }
        AIs = false;
        newGame();
        showGame();
        setInfoText("Connected: your turn.");
        // The whole game is sent once, right after the host deals it.
        mConnector.writeSave(Game.pref, CurrentTurn);
    }

    /** Called on the link's thread: the message is applied on the UI thread. */
    @Override
    public void receiveBytes(final byte[] bytes, final int bytes_cnt) {
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty message, or one arriving after the level is left, is dropped.
                if (!mCleared && bytes_cnt > 0) receive(bytes, bytes_cnt);
            }
        });
    }

    private void receive(byte[] b, int n) {
        // Byte 0 is the message type. The rest is text in windows-1251, and CHIP_MOVE reads the
        // same bytes as binary.
        String text = new String(b, 1, n - 1, Charset.forName("windows-1251"));
        switch (b[0]) {
            case Connector.FULL_SAVE:
                // Only the guest takes a full game; the host ignores one.
                if (!mHost) applySave(text);
                break;
            case Connector.CHIP_MOVE:
                applyChip(ByteBuffer.wrap(b, 1, n - 1));
                break;
            case Connector.TURN_LOG:
                applyTurn(text);
                break;
            case Connector.EXIT:
                endLink("The other player has left the game.");
                break;
        }
    }

    /** Chat is not part of a Bluetooth game; online (mode 3) it comes through the server. */
    @Override
    public void receiveString(String msg) {
        if (multiplayer == 3) receiveChat(msg);
    }

    /** Called on the link's thread when the link is lost. */
    @Override
    public void disconnect() {
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                endLink("The connection with the other device is lost.");
            }
        });
    }

    /** The game ends with msg, unless it is over or left already. */
    private void endLink(String msg) {
        // The game ends only once, whichever side or event comes first.
        if (ended || mCleared) return;
        ended = true;
        AIs = false;
        Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), msg, null);
    }

    /** Leaving the level: the other device is told, and the link is closed. */
    private void closeLink() {
        if (mConnector == null) return;
        // The other device is told before the link is closed.
        mConnector.writeExit();
        mConnector.dispose();
        mConnector = null;
    }

    /**
     * The guest takes the game the host sent (Connector.writeSave, sent at the start, when the
     * host is to move) as its own: racks, scores and passes change sides, and so do the turns of
     * the log. Then the guest waits for the host's move.
     */
    private void applySave(String s) {
        // The "@" fields are the host's view of the game, so the paired fields (scores 0/1, passes
        // 2/3, racks 11/12) are read crosswise. Limit -1 keeps empty fields.
        String[] f = s.split("@", -1);
        StringBuilder log = new StringBuilder();
        if (f[17].length() > 0)
            for (String l : f[17].split("\\|")) {
                LogObject lo = logFromString(l);
                // The host's turns become the other side's here, and the other side's become the
                // guest's.
                lo.Turn = !lo.Turn;
                log.append(log.length() > 0 ? "|" : "").append(logToString(lo));
            }
        Game.pref.edit().putInt("multiplayer", multiplayer).putBoolean("next", false)
                .putInt("userscore", Integer.parseInt(f[1])).putInt("aiscore", Integer.parseInt(f[0]))
                .putInt("userpass", Integer.parseInt(f[3])).putInt("aipass", Integer.parseInt(f[2]))
                .putInt("ttime", Integer.parseInt(f[4])).putString("lang", f[5]).putInt("type", Integer.parseInt(f[6]))
                .putBoolean("step", Boolean.parseBoolean(f[7])).putBoolean("exch", Boolean.parseBoolean(f[8]))
                .putBoolean("unbns", Boolean.parseBoolean(f[9])).putInt("slimit", Integer.parseInt(f[10]))
                .putString("chipsonhand", f[12]).putString("aichips", f[11]).putString("chipsleft", f[13])
                .putString("usedwords", f[14]).putString("desc", f[15]).putString("stars", "").putString("bnss", f[16])
                .putString("fulllog", log.toString()).putString("curturn", logToString(new LogObject(false))).commit();
        restore();
        showGame();
        setInfoText("Connected: the other player moves first.");
    }

    /** A chip of the other device's move; the score is the mover's total after the move. */
    private void applyChip(ByteBuffer bb) {
        // Layout: action byte, letter byte, x and y as 0-based bytes, then the mover's score as an
        // int. The letter fits in one byte because every letter is below 128.
        byte action = bb.get();
        char letter = (char) bb.get();
        int cx = bb.get(), cy = bb.get();
        // The mover's total replaces AIScore, so the last chip of a move carries the final score.
        AIScore = bb.getInt();
        if (action == MOVE_UNSTAR) {
            // The board blank now counts as its letter, at that letter's price.
            mChipGrid[cx][cy].isStar = false;
            mChipGrid[cx][cy].mPrice = charrPrice[letter];
            return;
        }
        ChipSprite c = Char2Sprite(letter);
        c.Put2Board(cx + 1, cy + 1);
        c.setSeed(1);
        if (action == MOVE_STAR) {
            c.isStar = true;
            if (Settings.isScrabble()) c.mPrice = 0;
        }
        // The new chip flashes from 1 down to 0 (see step).
        mMoveFlashPath[cx][cy] = 1;
    }

    /**
     * The other device's turn (Connector.writeLog, after its chips): words, flags and its rack
     * after the turn; the bag is counted again and the turn comes here, or the game ends, as the
     * other side found too.
     */
    private void applyTurn(String s) {
        // parts[0] is the turn's fields and parts[1] the other side's rack. Words come only when
        // there are more than four fields.
        String[] parts = s.split("@", -1), f = parts[0].split(";", -1);
        CurrentTurn.Change = Boolean.parseBoolean(f[1]);
        CurrentTurn.Skip = Boolean.parseBoolean(f[2]);
        CurrentTurn.UsedAll = Boolean.parseBoolean(f[3]);
        if (f.length > 4) {
            String[] w = f[4].split(","), sc = f[5].split(","), pt = f[6].split(","), d = f[7].split(",");
            for (int i = 0; i < w.length; i++) {
                String[] p = pt[i].split(":");
                CurrentTurn.addWord(w[i], Integer.parseInt(sc[i]), new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1])),
                        Boolean.parseBoolean(d[i]), ScoreAnimate.COLOR_YELLOW);
            }
            UsedWords.addAll(CurrentTurn.UsedWords);
            showWords();
        }
        AIchips = charList(parts[1].replace(",", ""));
        // The other side's passes are counted here as they were there.
        if (CurrentTurn.Skip || CurrentTurn.Change) AIpass++;
        else AIpass = 0;
        // The bag is never sent: both sides rebuild it from the letter set.
        recountBag();
        clearUsedBonuses();
        afterUserTurn();
    }

    /** The bag is what the letter set leaves after the board and both racks. */
    private void recountBag() {
        ChipsLeft.clear();
        for (int[] c : charr)
            for (int i = 0; i < c[1]; i++) ChipsLeft.add((char) c[0]);
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                if (Desc[i][j] != '0') ChipsLeft.remove((Character) (mChipGrid[i][j].isStar ? '*' : Desc[i][j]));
        for (ChipSprite c : mChipsOnHand) ChipsLeft.remove((Character) c.mChar);
        for (char c : AIchips) ChipsLeft.remove((Character) c);
    }

    /** The chips of the local move, each with the mover's score after the move. */
    private void sendChips(ArrayList<ChipSprite> placed) {
        for (ChipSprite c : WasStars)
            mConnector.writeMove(MOVE_UNSTAR, (byte) c.mChar, (byte) (c.x - 1), (byte) (c.y - 1), UserScore);
        for (ChipSprite c : placed)
            mConnector.writeMove(c.isStar ? MOVE_STAR : MOVE_PUT, (byte) c.mChar, (byte) (c.x - 1), (byte) (c.y - 1), UserScore);
    }

    /** The log of the local turn and the rack refilled after it (ChangeTurn's refill then finds it full). */
    private void sendTurn() {
        // The rack is refilled first, so the other side gets the full rack and its bag count
        // matches.
        fillHand();
        ArrayList<Character> hand = new ArrayList<Character>();
        for (ChipSprite c : mChipsOnHand) hand.add(c.mChar);
        mConnector.writeLog(CurrentTurn, hand, AIchips, new ArrayList<ChipSprite>(), new ArrayList<Point>());
    }

    // ---- online games: mode 3 through the game server (the link above over connect.ServerConnect,
    // chat, EruditService), mode 4 the tournament ----

    /** The running EruditService the level ticks with (mode 3), and the text it shows. */
    private EruditService mService;
    private String mNotifyText;
    /** Mode 4: the computer's best score for the day's task. */
    private int mTournamentCpu;

    /**
     * Mode 3 (rated queue or a user game, mServerUserID set): the link through the game server
     * waits for the pairing, then plays as mode 2 (connected(): ServerConnect.isServer deals).
     * EruditService runs meanwhile.
     */
    private void startOnline() {
        AIs = true;
        mServerOpponentID = 0;
        setInfoText("Waiting for an opponent...");
        showGame();
        Game.Instance.startService(new Intent(Game.Instance, EruditService.class));
        mConnector = Connector.create(Connector.SERVER, this);
        mConnector.init(false);
    }

    /** Each frame in mode 3: the level takes the service's ticks once the service runs. */
    private void bindService() {
        // The listener is set again only when the service instance changes; mService is assigned
        // inside the test.
        if (EruditService.Instance != mService && (mService = EruditService.Instance) != null)
            mService.setTickListener(this);
    }

    /**
     * Each second from EruditService (also while the activity is paused): the notification tells
     * the score and whose turn it is, and the turn timer runs (step's timer is for modes 0 and 1).
     */
    @Override
    public void tick(float dt) {
        // Nothing is shown until the opponent's name is known.
        if (multiplayer != 3 || mOpponentName == null || mService == null) return;
        String text = ended ? "Game over " + UserScore + " : " + AIScore
                : "You " + UserScore + " : " + AIScore + " " + mOpponentName + (AIs ? "" : ". Your turn");
        // Only a changed text is sent to the notification.
        if (!text.equals(mNotifyText)) mService.setNotifyText(mNotifyText = text);
        if (Settings.GAME_TIME <= 0 || ended || AIs) return;
        tCount += dt;
        // The timer restarts here. The pass runs on the UI thread, where the state is checked
        // again because it may have changed meanwhile.
        if (tCount >= Settings.GAME_TIME) {
            tCount = 0;
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ended || AIs) return;
                    Game.toastLong("Time is over");
                    pass();
                }
            });
        }
    }

    /** Mode 3: a chat message of the opponent, from the server's long poll. */
    private void receiveChat(final String msg) {
        // An opponent's message is logged on the opponent's side (Turn false).
        final LogObject lo = new LogObject(false, msg, System.currentTimeMillis());
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FullLog.add(lo);
                ChatLogList.addListItem(lo);
                ToolWait.chat(mOpponentName + ": " + msg, R.drawable.toast_purple_round);
                if (EruditService.Instance != null) EruditService.Instance.setNotifyText(mOpponentName + ": " + msg);
            }
        });
    }

    /**
     * Mode 4, the tournament: the day's task from the server, a board of 225 chars (x-major, '0'
     * empty) and a hand of 7 letters as Solver.generateTournamentMatches writes them, under the
     * rules it was made with. One move (or a pass, 0) is the day's result.
     */
    private void startTournament() {
        String res = DBUtil.postLocation(new String[]{"action", "login", "pass"},
                new String[]{"tournament_task", Game.pref.getString("user", ""), Game.pref.getString("pass", "")}, DBUtil.mServerURL, 10000);
        String[] f = res == null ? new String[0] : res.split(",");
        // A reply with fewer than three fields, or a board that is not 225 chars, is an error. The
        // exit waits for the next step, after load returns.
        if (f.length < 3 || f[0].length() != 225) {
            Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.connection_problem), null);
            mExitOnStep = true;
            return;
        }
        // The tournament's rules are fixed: type 0, no time limit, no score limit.
        Settings.GAME_TYPE = 0;
        Settings.WORDS_BY_STEP = false;
        Settings.STAR_EXCHANGE = true;
        Settings.UNRESET_BONUS = false;
        Settings.GAME_SCORE_LIMIT = 0;
        Settings.GAME_TIME = 0;
        resetBoard();
        bonusAll = 15;
        initBonuses();
        for (int i = 0; i < 225; i++) {
            if (f[0].charAt(i) == '0') continue;
            ChipSprite c = Char2Sprite(f[0].charAt(i));
            c.Put2Board(i / 15 + 1, i % 15 + 1);
            c.setSeed(1);
        }
        // The task's letters lose their premiums, since UNRESET_BONUS is off.
        clearUsedBonuses();
        for (int k = 0; k < f[1].length(); k++) addToHand(f[1].charAt(k), k);
        mTournamentCpu = Integer.parseInt(f[2]);
        showGame();
        setInfoText("Tournament: make your best move with these letters. The computer's best is " + mTournamentCpu + ".");
    }

    /** Mode 4: the move is made; its score goes to the server, then the tournament's table shows it. */
    private void tournamentDone() {
        // One move or a pass ends the tournament; a pass scores 0.
        ended = true;
        final int score = UserScore;
        // The computer's best stands in the opponent's score.
        btnScore.updateScore(UserScore, mTournamentCpu, 0);
        Game.toastLong("Your score: " + score + ", the computer's: " + mTournamentCpu);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = DBUtil.postLocation(new String[]{"action", "login", "pass", "score"},
                        new String[]{"tournament_result", Game.pref.getString("user", ""), Game.pref.getString("pass", ""), Integer.toString(score)},
                        DBUtil.mServerURL, 10000);
                if (res == null || res.length() == 0)
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.inet_err), null);
                else
                    TournamentDialog.show(Game.Instance, false);
            }
        }, "Tournament result").start();
    }

    /** Mode 3, the host: the result goes to the server, which counts it in both players' rating. */
    private void sendResult() {
        final String[] values = {"gameresult", Game.pref.getString("user", ""), Game.pref.getString("pass", ""),
                Integer.toString(Settings.GAME_TYPE), Integer.toString(UserScore), Integer.toString(AIScore)};
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBUtil.postLocation(new String[]{"action", "login", "pass", "rules", "score", "opscore"}, values, DBUtil.mServerURL, 10000);
            }
        }, "Game result").start();
    }

    /**
     * At every CloseLevel: after an online game its chat is kept (DBUtil.saveChatLog, per
     * opponent) and the service no longer ticks the level.
     */
    public static void notifyUser() {
        // A nonzero opponent id marks an online game. It is reset, so the chat is saved only once.
        if (mServerOpponentID != 0) {
            DBUtil.saveChatLog(FullLog, mOpponentName);
            mServerOpponentID = 0;
        }
        if (EruditService.Instance != null) EruditService.Instance.setTickListener(null);
    }

    /** Ends the chat long-poll of an online game. */
    public static void stopChatThread() {
        CometListener.disconnect();
    }

    /** Stops the service that keeps an online game alive. */
    public static void stopGameService() {
        if (EruditService.Instance != null)
            Game.Instance.stopService(new Intent(Game.Instance, EruditService.class));
    }
}
