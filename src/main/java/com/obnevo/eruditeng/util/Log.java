/*
 * Wraps android.util.Log so that each message is prefixed with the time since the class loaded and
 * the time since the previous log call, then written to logcat. A copy stamped with the date and
 * time is kept in an in-memory list that toStringData joins. The overloads that take a Throwable
 * also report the error through Game.sendErrorTrackEvent. v writes at info level.
 */
package com.obnevo.eruditeng.util;

import android.os.SystemClock;

import com.obnevo.eruditeng.Game;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class Log {

	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	/**
	 * Set once when the class loads. It is the base for the first timer in each prefix and for
	 * millisecondsFromStart.
	 */
	private static long CTM = SystemClock.elapsedRealtime();
	/**
	 * Updated on every logged message, so the second timer shows the gap between consecutive
	 * messages.
	 */
	private static long CTM_LAST = SystemClock.elapsedRealtime();
	public static SimpleDateFormat sdf = new SimpleDateFormat("'['dd-MM-yy HH:mm:ss.SSS']: '", Locale.getDefault());
	public static Vector<String> mLogData = new Vector<>();

	public static void v(String tag, String msg) {
		String mess = addTimeTag(msg);
		android.util.Log.i(tag, mess);
		addLogData(sdf.format(Calendar.getInstance().getTime()) +mess);
	}
	public static void i(String tag, String msg) {
		String mess = addTimeTag(msg);
		android.util.Log.i(tag, mess);
		addLogData(sdf.format(Calendar.getInstance().getTime()) +mess);
	}
	
	public static void d(String tag, String msg) {
		String mess = addTimeTag(msg);
		android.util.Log.d(tag, mess);
		addLogData(sdf.format(Calendar.getInstance().getTime()) +mess);
	}
	
	public static void e(String tag, String msg) {
		String mess = addTimeTag(msg);
		android.util.Log.e(tag, mess);
		addLogData(sdf.format(Calendar.getInstance().getTime())  +mess);
	}
	
	public static void e(String tag, String msg, Throwable e) {
		String mess = addTimeTag(msg);
		android.util.Log.e(tag, mess,e);
		Game.sendErrorTrackEvent(mess,e);
		addLogData(sdf.format(Calendar.getInstance().getTime()) +mess);
	}
	
	public static void w(String tag, String msg, Throwable e) {
		String mess = addTimeTag(msg);
		android.util.Log.w(tag, mess, e);
		Game.sendErrorTrackEvent(mess,e);

		addLogData(sdf.format(Calendar.getInstance().getTime())+mess);
	}
	
	private static void addLogData(String add) {
		// When more than 200 entries are held, the entry at index 199 is removed before appending,
		// so the list never goes above 201 entries.
		if(mLogData.size() > 200) mLogData.remove(199);
		mLogData.add(add);
	}
	
	private static String addTimeTag(String str) {
		long dt = (SystemClock.elapsedRealtime() - CTM);
		int nt = (int) (dt/1000);
		long dtl = (SystemClock.elapsedRealtime() - CTM_LAST);
		int ntl = (int) (dtl/1000);
		CTM_LAST = SystemClock.elapsedRealtime();
		// For example, 65432 ms since start gives nt = 65 and a remainder of 432, which prints as
		// "[0065s:432ms]".
		String fs = String.format(Locale.getDefault(),"[%04ds:%03dms], [%02ds:%03dms]:  ", nt, (int)(dt - nt*1000), ntl, (int)(dtl - ntl*1000));
		return fs+str;
	}
	public static int millisecondsFromStart() {
		return (int) (SystemClock.elapsedRealtime() - CTM);
	}

	/**
	 * Joins every stored line with CRLF endings; the result is an empty string if nothing has been
	 * logged.
	 */
	public static String toStringData() {
		String res = "";
		for (int i = 0; i<mLogData.size(); i++) {
			res+=mLogData.get(i)+"\r\n";
		}
		return res;
	}

}
