/*
 * Builds and sends the game's link messages, and passes incoming events to a handler. create keeps
 * one shared Connector of the chosen kind and gives it a ConnectHandler. Each write method builds
 * a byte array whose first byte is a message tag, followed by that message's payload, and hands it
 * to write, which subclasses override to do the actual sending. Text payloads are encoded as
 * windows-1251, and integer fields use ByteBuffer's default big-endian layout. Data, connection
 * and disconnection events come back through received, connected and disconnect, which forward
 * them to the handler only when one is set.
 */
package com.obnevo.eruditeng.connect;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.levels.ChipSprite;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.LogObject;
import com.obnevo.eruditeng.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Connector {
    public static final int FAKE = 0;
    public static final int BLUETOOTH = 1;
    public static final int SERVER = 2;
    /**
     * Single shared instance; create disposes whichever connector it holds before building the
     * next one.
     */
    static protected Connector mConnector = null;
    /**
     * Tag values written as the first byte of every outgoing message, so the receiving side can
     * tell which payload layout follows.
     */
    public static final byte BYTE_ARRAY = 1;
    public static final byte STRING = 2;
    public static final byte CHIP_MOVE = 3;
    public static final byte FULL_SAVE = 4;
    public static final byte TURN_LOG = 5;
    public static final byte END_GAME = 6;
    public static final byte EXIT = 7;
    ConnectHandler mHandler;

    /**
     * Replaces the shared connector: the old one is disposed first, then a connector of the
     * requested kind is built and receives the handler before being returned.
     */
    public static Connector create(int type, ConnectHandler handler){
        if (mConnector != null) mConnector.dispose();
        switch (type){
            case FAKE:
                mConnector = new FakeConnect();
                break;
            case BLUETOOTH:
                mConnector = new BluetoothConnect();
                break;
            case SERVER:
                mConnector = new ServerConnect();
                break;
        }
        if (mConnector != null) {
            mConnector.setHandler(handler);
        }
        return mConnector;
    }

    private void setHandler(ConnectHandler handler) {
        mHandler = handler;
    }

    /**
     * The base version does nothing; FakeConnect overrides it to record its role and report the
     * link as up immediately.
     */
    public void init(boolean isServer){

    }


    public void writeString(String s){
        try {
            // windows-1251 uses one byte per character, so the buffer is the text length plus one
            // tag byte; if the encoding is unsupported the error is logged and nothing is sent.
            byte[] data = s.getBytes("windows-1251");
            ByteBuffer bb = ByteBuffer.allocate(data.length + 1);
            bb.put(STRING);
            bb.put(data);
            write(bb.array());
        } catch (UnsupportedEncodingException e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }

    }
    /**
     * Sends the bytes unchanged behind a BYTE_ARRAY tag, making the message length data.length +
     * 1.
     */
    public void writeBytes(byte[] data){
        ByteBuffer bb = ByteBuffer.allocate(data.length + 1);
        bb.put(BYTE_ARRAY);
        bb.put(data);
        write(bb.array());
    }
    /**
     * Fixed nine bytes: tag, action, index and the two coordinates at one byte each, then the
     * score as a four-byte big-endian int, so a score of 300 ends in 00 00 01 2C.
     */
    public void writeMove(byte action, byte i, byte cx, byte cy, int userScore){
        ByteBuffer bb = ByteBuffer.allocate(9);
        bb.put(CHIP_MOVE);
        bb.put(action);
        bb.put(i);
        bb.put(cx);
        bb.put(cy);
        bb.putInt(userScore);
        write(bb.array());
    }
    /**
     * Packs the saved game from prefs into one '@'-separated string, in order: user score, AI
     * score, user passes, AI passes, then settings and the chip, word, board, bonus and log
     * strings.
     */
    public void writeSave(SharedPreferences prefs, LogObject log) {
        boolean turnGone = prefs.getBoolean("next", false);
        String s = "";

        int tmp = 0;
        // When the "next" flag is set, the points from the turn in log are taken back off the sent
        // user score: a stored 150 with two words worth 20 and 15 and no all-chips bonus gives
        // 115.
        if (!turnGone) {
            s += prefs.getInt("userscore",0);
        } else {
            tmp = prefs.getInt("userscore",0);
            if (log.UsedAll)
                tmp -= EruditLevel.bonusAll;
            for (int i = 0; i < log.UsedWords.size(); i++) {
                tmp -= log.WordsScore.get(i);
            }
            s += tmp;
        }
        s += "@" + prefs.getInt("aiscore",0);

        if (!turnGone) {
            tmp = prefs.getInt("userpass",0);
            s += "@" + tmp;
        } else {
            tmp = prefs.getInt("userpass",0);
            // On that same path, a skip or a chip exchange in the logged turn removes one from the
            // user pass count as well.
            if (log.Skip || log.Change) tmp--;
            s += "@" + tmp;
        }
        s += "@" + prefs.getInt("aipass",0);
        // Missing keys fall back to the Settings and Game defaults; the fields carry no names, so
        // their order alone identifies each one.
        s += "@" + prefs.getInt("ttime", Settings.GAME_TIME);
        s += "@" + prefs.getString("lang", Game.lang);
        s += "@" + prefs.getInt("type", Settings.GAME_TYPE);
        s += "@" + prefs.getBoolean("step", Settings.WORDS_BY_STEP);
        s += "@" + prefs.getBoolean("exch", Settings.STAR_EXCHANGE);
        s += "@" + prefs.getBoolean("unbns", Settings.UNRESET_BONUS);
        s += "@" + prefs.getInt("slimit", Settings.GAME_SCORE_LIMIT);
        s += "@" + prefs.getString("chipsonhand","");
        s += "@" + prefs.getString("aichips","");
        s += "@" + prefs.getString("chipsleft","");
        s += "@" + prefs.getString("usedwords","");
        s += "@" + prefs.getString("desc","");
        s += "@" + prefs.getString("bnss","");
        s += "@" + prefs.getString("fulllog","");
        try {
            byte[] data = s.getBytes("windows-1251");
            ByteBuffer bb = ByteBuffer.allocate(data.length + 1);
            bb.put(FULL_SAVE);
            bb.put(data);
            write(bb.array());
        } catch (UnsupportedEncodingException e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }
    public void writeLog(LogObject log, ArrayList<Character> hand, ArrayList<Character> ai,
                         ArrayList<ChipSprite> field, ArrayList<Point> presents){
        String s = "";
        String list = "";
        String scores = "";
        String points = "";
        String dirs = "";
        String colors = "";
        // WordsScore, WordsPoints, WordsDir and WordsColors are read at the same index as
        // UsedWords, so each needs at least as many entries; items in each list are comma-joined,
        // and points are written as x:y.
        for (int i = 0; i < log.UsedWords.size(); i++) {
            if (list.length()>0)
                list += ",";
            if (scores.length()>0)
                scores += ",";
            if (points.length()>0)
                points += ",";
            if (dirs.length()>0)
                dirs += ",";
            if (colors.length()>0)
                colors += ",";
            list += log.UsedWords.get(i);
            scores += String.valueOf(log.WordsScore.get(i));
            points += log.WordsPoints.get(i).x + ":" + log.WordsPoints.get(i).y;
            dirs += String.valueOf(log.WordsDir.get(i));
            colors += String.valueOf(log.WordsColors.get(i));
        }
        s = log.Turn + ";" + log.Change + ";" + log.Skip + ";" +  log.UsedAll;
        // One word "CAT" scoring 5 at (3,4) appends ";CAT;5;3:4;" followed by its direction and
        // its colour.
        if (log.UsedWords.size()>0)
            s += ";" + list + ";" + scores + ";" + points + ";" + dirs + ";" + colors;
        list = "";
        for (int i = 0; i < hand.size(); i++) {
            if (list.length() > 0)
                list += ",";
            list += String.valueOf(hand.get(i));
        }
        s += "@" + list;
        list = "";
        for (int i = 0; i < ai.size(); i++) {
            if (list.length() > 0)
                list += ",";
            list += String.valueOf(ai.get(i));
        }
        s += "@" + list;
        list = "";
        for (int i = 0; i < field.size(); i++) {
            if (list.length()>0)
                list += ",";
            // Each board chip contributes only its mChar.
            list += field.get(i).mChar;
        }

        s += "@" + list;
        list = "";
        // Here points are written as x,y and separated by ';', unlike the comma-joined lists
        // above.
        for (int i = 0; i < presents.size(); i++) {
            if (list.length()>0)
                list += ";";
            list += presents.get(i).x + "," + presents.get(i).y;
        }
        s += "@" + list;
        try {
            byte[] data = s.getBytes("windows-1251");
            ByteBuffer bb = ByteBuffer.allocate(data.length + 1);
            bb.put(TURN_LOG);
            bb.put(data);
            write(bb.array());
        } catch (UnsupportedEncodingException e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }
    /**
     * Six bytes: tag, the byte saying who ended the game, and a four-byte big-endian score.
     */
    public void writeEnd(byte who, int score){
        ByteBuffer bb = ByteBuffer.allocate(6);
        bb.put(END_GAME);
        bb.put(who);
        bb.putInt(score);
        write(bb.array());
    }
    /**
     * A lone tag byte with no payload.
     */
    public void writeExit(){
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put(EXIT);
        write(bb.array());
    }

    /**
     * The base version sends nothing; every write method above relies on a subclass overriding it.
     */
    protected void write(byte[] data){

    }

    /**
     * Passes the bytes and count to the handler; data is silently dropped when no handler is set.
     */
    public void received(byte[] data, int num){
        if (mHandler != null)
            mHandler.receiveBytes(data, num);
    }

    public void disconnect(){
        if (mHandler != null)
            mHandler.disconnect();
    }

    public void connected() {
        if (mHandler != null)
            mHandler.connected();
    }

    /**
     * The base version does nothing; create calls it on the previous connector before replacing
     * it.
     */
    public void dispose() {

    }
}
