/*
 * Records one game turn for the move log: which side moved, the placed words with their score,
 * start point, direction and color, and flags for skip, exchange and using all chips. turnScore
 * totals the turn, and toString and toChatString render it as a numbered log line or as a chat
 * line.
 */
package com.obnevo.eruditeng.levels;

import android.graphics.Point;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;

import java.util.ArrayList;

public class LogObject {
	/**
	 * Shared by all entries and incremented before use, so the first entry gets id 1.
	 */
	public static int count = 0;
	public int id;
	public boolean Turn, Skip, Change, UsedAll;
	public ArrayList<String> UsedWords = new ArrayList<String>();
	public ArrayList<Integer> WordsScore = new ArrayList<Integer>();
	public ArrayList<Point> WordsPoints = new ArrayList<Point>();
	public ArrayList<Boolean> WordsDir = new ArrayList<Boolean>();
	public ArrayList<Integer> WordsColors = new ArrayList<Integer>();
	public String UsedChipsLog = "";
	/**
	 * Any value above -100 makes both renderers show the end bonus instead of the words.
	 */
	public int EndBonus = -100;
	public long Time = 0;
	public String Message = null;
	
	public LogObject(boolean player) {
		Turn = player;
		id = ++count;
		Time = System.currentTimeMillis();
	}
	
	/**
	 * The given time replaces the clock reading taken by the other constructor.
	 */
	public LogObject(boolean player, String msg, long time) {
		this(player);
		Message = msg;
		Time = time;
	}
	
	/**
	 * Appends to five parallel lists so that they keep equal length and are indexed together by
	 * word position.
	 */
	public void addWord(String word, int score, Point pt, boolean dir, int color) {
		UsedWords.add(word);
		WordsScore.add(score);
		WordsPoints.add(pt);
		WordsDir.add(dir);
		WordsColors.add(color);
	}
	
	public int turnScore() {
		int res = 0;
		for (int i = 0; i < UsedWords.size(); i++)
			res += WordsScore.get(i);
		// The bonus is read from the level at call time, not stored here; words scoring 12 and 7
		// with UsedAll give 19 plus that bonus.
		if (UsedAll) res += EruditLevel.bonusAll;
		return res;
	}

	public String toString() {
		String str = "", label = "";
		if (Turn) {
    		if (EruditLevel.multiplayer == 1) label = EruditLevel.mPlayer1Name;
    		else label = Game.r.getString(R.string.user_turn);
    	} else {
    		if (EruditLevel.multiplayer > 0) {
    			label = (EruditLevel.mOpponentName != null) ? EruditLevel.mOpponentName : EruditLevel.mPlayer2Name;
    		} else label = Game.r.getString(R.string.ai_turn);
    	}
		str = Game.r.getString(R.string.turn_num) + this.id + " " + label + ": ";
		// Only one outcome is printed, in this order of priority: end bonus, skip, exchange, then
		// the words.
		if (EndBonus > -100)
			str += Game.r.getString(R.string.end_bonus) + " " + this.EndBonus;
		else if (Skip) 
			str += Game.r.getString(R.string.skip_turn);
		else if (Change)
			str += Game.r.getString(R.string.change_turn);
		else {
			for (int i = 0; i < this.UsedWords.size(); i++) {
				str += UsedWords.get(i) + " [" + WordsScore.get(i) + "]";
				if (i != this.UsedWords.size()-1)
					str += ", ";
			}
			if (UsedAll) str += ", " + Game.r.getString(R.string.bonus_all) + " " + EruditLevel.bonusAll;
		}
		str += "\n";
		return str;
	}
	
	public String toChatString() {
		String str = "", label = "";
		if (Turn) {
    		if (EruditLevel.multiplayer == 1) label = EruditLevel.mPlayer1Name;
    		else label = Game.r.getString(R.string.user_turn);
    	} else {
    		if (EruditLevel.multiplayer > 0) {
    			label = Game.r.getString(R.string.p2);
    		} else label = Game.r.getString(R.string.ai_turn);
    	}

		// A blank or whitespace-only message is ignored and the turn is described instead, with no
		// turn number, label or trailing newline.
		if (Message != null && Message.trim().length() > 0) str = Message; else
		if (EndBonus > -100)
			str += Game.r.getString(R.string.end_bonus) + " " + this.EndBonus;
		else if (Skip) 
			str += Game.r.getString(R.string.skip_turn);
		else if (Change)
			str += Game.r.getString(R.string.change_turn);
		else {
			for (int i = 0; i < this.UsedWords.size(); i++) {
				str += UsedWords.get(i) + " [+" + WordsScore.get(i) + "]";
				if (i != this.UsedWords.size()-1)
					str += ", ";
			}
			if (UsedAll) str += ", " + Game.r.getString(R.string.bonus_all) + " " + EruditLevel.bonusAll;
		}
		return str;
	}
}
