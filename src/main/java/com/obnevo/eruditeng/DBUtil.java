/*
 * Loads word lists from assets, external storage or the game server into an in-memory index
 * (mIndexHash) and into newline-joined word strings grouped by length and first letter
 * (mPatternsExt). Regular-expression searches scan those strings to find playable words, and
 * findWordsASCII caches its results in mFoundWords. The same class wraps the HTTP calls to the
 * game server through postLocation, the gzip-with-length-prefix framing, AES encryption of locally
 * stored counters, user word-list files, level property files, chat logs and a small linear
 * congruential random generator. prepareDictionary (or prepareMainDictionarySilent) must run
 * before hasWord or the find methods give useful answers. open() must succeed before a DBUtil is
 * constructed, because the constructor queries myDB at once.
 */
package com.obnevo.eruditeng;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obnevo.eruditeng.billing.Billing;
import com.obnevo.eruditeng.dictionary.Word;
import com.obnevo.eruditeng.levels.DialogHelpers;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.LogObject;
import com.obnevo.eruditeng.util.Base64;
import com.obnevo.eruditeng.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DBUtil {
	/**
	 * Cache statistics for findWordsASCII: hit counts lookups answered from mFoundWords, miss
	 * counts those that ran a fresh regex scan.
	 */
	public static int hit;
	public static int miss;
    private static final String WORD_FILE_NAME = "wdata.txt";
    /**
     * Width of the second dimension of mPatternsExt: one slot per charToIndex value, where 0 is
     * left free so it can end the index lists built in findWordsASCII.
     */
    private static final int TOTAL_LETTERS = 35;
	public static String mBasePath = "/Android/data/com.obnevo.eruditeng/"; 
	public static String mBinPath = "/Android/data/com.obnevo.eruditeng/levels/"; 
	public static String mMainURL = "game-main.example"; 
	public static String mReserveURL = "game-reserve.example";
	/**
	 * Both request URLs are built from mMainURL when the class loads. setURLGame rebuilds them,
	 * and the unknown-host branch of postLocation rewrites them to the reserve host, so the
	 * current value is the one read at call time.
	 */
	public static String mDownloadURL = "http://"+mMainURL+"/eruditsupport.aspx?";
	public static String mServerURL = "http://"+mMainURL+"/erudit.aspx?";
	public int dbVersion;
	public static String mLastErrInfo = "";
	/**
	 * Up to 2000 seven-letter words collected while a dictionary is prepared; slots past the last
	 * word found stay null, which randomSeven skips by drawing again.
	 */
	public static String[] randomSevens;
	/**
	 * Ё-spelled words re-indexed under their Е spelling are listed here, and hasWord rejects them
	 * in Scrabble mode.
	 */
	public static HashSet<String> scrExc = new HashSet<String>();
	/**
	 * Words from en_words.txt (scrAdd) and en_exclude.txt (scrCustomExclude), uppercased; hasWord
	 * lets them override the main index outside multiplayer modes 3 and up.
	 */
	public static ArrayList<String> scrAdd = new ArrayList<String>(); 
	public static HashSet<String> scrCustomExclude = new HashSet<String>();
	private static int mMinWordLevel = 15000, mMidWordLevel = 30000, mMaxWordLevel = 1000000;
	/**
	 * Rows are indexed by word length 0..15 and columns by charToIndex of the first letter, so a
	 * regex that starts and ends with a newline picks out whole words from one cell.
	 */
	public static String [][]mPatternsExt;//words as '\nKOLOBOK\nPAPASHA\n' grouped by length and first letter
	/**
	 * Maps each dictionary word to a WordsStruct whose index is its insertion order. The find
	 * methods keep only words whose index is at or below a cap, and WordsComparer uses it as a
	 * tie-breaker.
	 */
	public static HashMap<String,WordsStruct> mIndexHash = new HashMap<String, DBUtil.WordsStruct>();
	public static WordsComparer myWordComparator = new WordsComparer();
	public static int findWordsCallCount = 0;
	/**
	 * Cache of findWordsASCII results keyed by pattern, rack and length range; it is emptied only
	 * by clearFindWordsCache.
	 */
	public static ConcurrentHashMap<String, ArrayList<String>> mFoundWords = new ConcurrentHashMap<String, ArrayList<String>>();
	static String[]hexMap = new String[2048];
	private Context mContext;
    public static boolean isDictionaryDone = false;
    public static SQLiteDatabase myDB = null;
	protected static String mDbPath;
	/**
	 * One OkHttpClient is shared by every postLocation request.
	 */
	private static OkHttpClient client = new OkHttpClient();
    /**
     * Running count of characters or bytes received by postLocation and the download methods;
     * traffic() formats it.
     */
    public static long totalDownloaded = 0;
	/**
	 * Cipher objects cached per key string, so a key is initialised only on its first use for each
	 * direction.
	 */
	static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
	static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();

    /**
     * Reads levels.txt from the assets line by line and keeps only the non-empty lines. The result
     * is an array of level lines, or null when the asset cannot be opened.
     */
    public static String[] getLevels() {
		String line;
		String levels = "";
    	try {
    	    AssetManager assetManager = Game.Instance.getAssets();
      
    	    BufferedReader reader = new BufferedReader( new InputStreamReader( 
    	    		assetManager.open("levels.txt") ) );
    	    
    	    while( ( line = reader.readLine() ) != null ) {
    	    	if(line.length()>0)
    	    	  levels += line+"\n";
    	    }
    	    return levels.split("\n");
    	  } catch (IOException e) {
    	    System.err.println("Failed to open asset txt file");
    	    e.printStackTrace();
    	    return null;
    	  }
    }
    
    public static void open() {
		// Opens words.sqlite under mBasePath; myDB stays null if the directory cannot be created
		// or the open fails.
		myDB = open("words.sqlite");
	}
	
	
	/**
	 * checkUpdates runs at once and queries myDB, so open() must have set myDB first.
	 */
	public DBUtil(Context _context) {
        this.mContext = _context;
        checkUpdates();
    }	

	public static void close() {
		if(myDB != null)
			myDB.close();
	}
	
	/**
	 * Synchronized so concurrent callers do not race on creating the directory and on mDbPath,
	 * which always holds the path of the last database opened.
	 */
	protected static synchronized SQLiteDatabase open(String dbName) {
		SQLiteDatabase db = null;
		try {
			// The directory sits under the external storage root; if it cannot be created, the
			// failure is reported through postError and null is returned instead of an open
			// database.
			File directory = new File(android.os.Environment.getExternalStorageDirectory()+
					File.separator+DBUtil.mBasePath);
			if(!directory.exists()) {
				if(!directory.mkdirs()) {
					postError(null, "No directory: "+directory.getAbsolutePath()+"\r\n"+
	                 android.os.Environment.getExternalStorageDirectory());
					return null;
				}
			}
				
			mDbPath = directory.getAbsolutePath() + File.separator + dbName;
	    	db = SQLiteDatabase.openOrCreateDatabase(mDbPath, null);
		}
		catch(Exception e){
			Log.e(Game.TAG, "failed to open, "+e, e);
			postError(e);
		}
		return db;
	}

	/**
	 * Reads a user file under mBasePath in 32 KB chunks and decodes each chunk as windows-1251.
	 * That single-byte charset means a chunk boundary never splits a character. Returns null when
	 * the file is missing, unreadable or only whitespace.
	 */
	public static String readCustomFile(String fileName) {
		String str = null;
		try {
			long end, start = System.currentTimeMillis();
			String path=Environment.getExternalStorageDirectory().getAbsolutePath()+mBasePath+fileName;
			File f = new File(path);
			if(!f.exists()) return null;
			FileInputStream textFileStream = new FileInputStream(path);

			String finalString = "";
			byte[]buf = new byte[32768];
			int count = buf.length;
			while (count > 0) {
				count = textFileStream.read(buf);
				if (count < 0) break;
				finalString += new String(buf, 0, count, "windows-1251");
			}

			end = System.currentTimeMillis();
			Log.d(Game.TAG, (end - start) + " read");
			str = finalString;
			// A file holding only blanks or newlines is treated like a missing one, so callers
			// fall back to their defaults.
			if(str!=null&&str.trim().length()==0)
				str=null;
		} catch (Exception e) {
			System.err.println("Failed to open user dictionary");
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Prefers the first entry of the external files directories and falls back to
	 * getExternalFilesDir when that entry is null.
	 */
	public static File appFolder(Context ctx) {
		File f = ContextCompat.getExternalFilesDirs(ctx, null)[0];
		if (f == null) {
			f = ctx.getExternalFilesDir(null);
		}
		return f;
	}

	// Reads the cached word list, refreshing it from the server when it is older than a day;
	// falls back to the bundled asset
	private static String[] readMainWordsFile() {
		File wordsFile = null;
		try {
			wordsFile = new File(appFolder(Game.Instance).getAbsolutePath() + File.separator + WORD_FILE_NAME);
			if (wordsFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(wordsFile));
				String[] result = new String[165000];
				String line;
				int i = 0;
				while ((line = br.readLine()) != null) {
					result[i++] = line;
				}
				br.close();
				// The file's age is judged by day-of-year in GMT+3, so a file last written on day
				// 40 counts as stale from day 41 on.
				Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT+3:00"));
				int nowDay = c.get(Calendar.DAY_OF_YEAR);
				c.setTimeInMillis(wordsFile.lastModified());
				if (nowDay - c.get(Calendar.DAY_OF_YEAR) > 0) {
					// The refresh runs on a background thread; the cached lines just read are
					// returned at once and the rebuilt dictionary replaces them later.
					updateWordListFromServer(wordsFile);
				}
				return result;
			} else {
				// With no cached file, a download is started and the bundled words.txt serves
				// until it finishes.
				updateWordListFromServer(wordsFile);
				return readWordsFile("words.txt").split("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return  readWordsFile("words.txt").split("\n");
		}
	}

	/**
	 * On a background thread it downloads the word list as Base64 text, then decodes it and
	 * unpacks it with decompressZip. The text is written over the cache file, read back line by
	 * line and handed to prepareMainDictionarySilent, which rebuilds the indexes. Any failure is
	 * only logged, and the current dictionary stays in place.
	 */
	private static void updateWordListFromServer(final File wordListFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long clk = System.currentTimeMillis();
					long end;
					// downloadFileString returns null when offline or on any error, and then
					// nothing is written.
					String ret = downloadFileString(mDownloadURL + "e=wordlist");
					if(ret != null) {
						String wordlist = decompressZip(Base64.decode(ret));
						BufferedWriter bw = new BufferedWriter(new FileWriter(wordListFile));
						bw.write(wordlist);
						bw.close();
						BufferedReader br = new BufferedReader(new FileReader(wordListFile));
						String[] result = new String[65000];
						String line;
						int i = 0;
						while ((line = br.readLine()) != null) {
							result[i++] = line;
						}
						prepareMainDictionarySilent(result);
						Log.d(Game.TAG, "Load dictionary from server done");
						end = System.currentTimeMillis();
						Log.d(Game.TAG, "Prepare silent dictonaries took: " + (end - clk));
					}
				} catch (Exception e) {
					Log.e(Game.TAG, e.getLocalizedMessage(), e);
				}
			}
		}, "Download word list").start();
    }

	/**
	 * Reads a whole asset with the same chunked windows-1251 decoding as readCustomFile; returns
	 * null on an IOException.
	 */
	public static String readWordsFile(String filename) {
		String str = null;
		try {
			long end, start = System.currentTimeMillis();
			AssetManager assetManager = Game.Instance.getAssets();

			InputStream tmp = assetManager.open(filename);

			String finalString = "";
			byte[]buf = new byte[32768];
			int count = buf.length;
			while (count > 0) {
				count = tmp.read(buf);
				if (count < 0) break;
				finalString += new String(buf, 0, count, "windows-1251");
			}

			end = System.currentTimeMillis();
			Log.d(Game.TAG, (end - start) + " read");
			str = finalString;
		} catch (IOException e) {
			System.err.println("Failed to open asset txt file");
			e.printStackTrace();
		}
		return str;
    }

    /**
     * Only acts on a dialog that is already showing, because getButton returns the buttons only
     * after the dialog has been created. It makes the button bar transparent, colours the text
     * amber, gives the buttons a common weight and margin and sets the stroke background. If the
     * colour resources fail, the defaults are left.
     */
    public static void layoutDialogButtons(AlertDialog dialog) {
		if(dialog != null && dialog.isShowing()) {
	        Button positiveButton = dialog .getButton(DialogInterface.BUTTON_POSITIVE);
	        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
	        if(positiveButton != null) {
	        	ViewGroup l = (ViewGroup) positiveButton.getParent();
	        	try {
	        		l.setBackgroundColor(Game.r.getColor(R.color.transparent));
	        		((LinearLayout)l.getParent()).setBackgroundColor(Game.r.getColor(R.color.transparent));
		        	positiveButton.setTextColor(Game.r.getColor(R.color.amber_100));
		        	if(negativeButton != null)
		        		negativeButton.setTextColor(Game.r.getColor(R.color.amber_100));
		        	if(neutralButton != null)
		        		neutralButton.setTextColor(Game.r.getColor(R.color.amber_100));
	        	}
	        	catch(Exception e){}//leave default if no resources
	        	for(int i=0; i<l.getChildCount(); i++)
	        	{
	        		if(l.getChildAt(i).getVisibility() != View.VISIBLE)
	        		{
	        			l.getChildAt(1).setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	// One LayoutParams object, weight 10 and a 10 px left margin, is applied to all
	        	// three buttons, so they share the bar equally.
	        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
	        	lp.weight = 10.0f;
		        lp.setMargins(10, 0, 0, 0);
		        
		        positiveButton.setLayoutParams(lp);
		        if(negativeButton != null)
		        	negativeButton.setLayoutParams(lp);
		        if(neutralButton != null)
		        	neutralButton.setLayoutParams(lp);
		        
		        positiveButton.setBackgroundResource(R.drawable.button_amber_stroke);
		        if(negativeButton != null)
		             negativeButton.setBackgroundResource(R.drawable.button_amber_stroke);
		        if(neutralButton != null)
		             neutralButton.setBackgroundResource(R.drawable.button_amber_stroke);
	        }
		}
    }
 
    /**
     * Rebuilds both request URLs from the new main host; requests already under way keep the URL
     * they started with.
     */
    public static void setURLGame(String mainURL, String reserveURL) {
    	mReserveURL = reserveURL;
    	mMainURL = mainURL;
		mDownloadURL = "http://"+mMainURL+"/eruditsupport.aspx?";
		mServerURL = "http://"+mMainURL+"/erudit.aspx?";
    }

	/**
	 * Returns a copy, so callers can change the list without touching the shared set.
	 */
	public static ArrayList<String> getCustomAddWords() {
		return new ArrayList<String>(scrAdd);
	}

	public static ArrayList<String> getCustomExcludeWords() {
		return new ArrayList<String>(scrCustomExclude);
	}

	/**
	 * Chooses the word list by Game.lang and Settings.GAME_DICTIONARY, reloads the user add and
	 * exclude files, then rebuilds mIndexHash, mPatternsExt and randomSevens. It sets
	 * isDictionaryDone only at the very end. For example, "en" with GAME_DICTIONARY 2 but no
	 * ad-free purchase falls through to engwords.txt.
	 */
	public static void prepareDictionary(Context ctx) {
		Log.d(Game.TAG, "Start preparing dictionary");
		long clk = System.currentTimeMillis();
		long end;
		String[] strArray = null;
		DBUtil.scrExc.clear();
		DBUtil.scrAdd.clear();
		DBUtil.scrCustomExclude.clear();


		// The custom sets are cleared above before this reload, so words deleted from the files do
		// not linger in memory.
		if ("ru".equalsIgnoreCase(Game.lang)) {
			if (Settings.GAME_DICTIONARY == 0) {
				strArray = readWordsFile("engwords.txt").split("\n");
				mMinWordLevel = 15000;
				mMidWordLevel = 30000;
			} else if (Settings.GAME_DICTIONARY == 1) {
				strArray = readWordsFile("sowpods.txt").split("\n");
				mMidWordLevel = mMinWordLevel = strArray.length;
			} else if (Settings.GAME_DICTIONARY == 3) {
				String str = readCustomFile("user_dict.txt");
				if (str == null) str = readWordsFile("engwords.txt");// no user dictionary: the main one, as for "en"
				if (str.contains("\r"))
					str = str.replace("\r", "");
				strArray = str.split("\n");
				mMidWordLevel = mMinWordLevel = strArray.length;
			}

			{
				String str = readCustomFile("en_exclude.txt");
				if (str != null) {
					if (str.contains("\r"))
						str = str.replace("\r", "");
					String[] excludedWords = str.split("\n");
					for (int i = 0; i < excludedWords.length; i++) {
						// Entries are uppercased and trimmed to match the uppercase dictionary
						// words and to drop the stray spaces left by the '\r' stripping.
						String excludedWord = excludedWords[i].toUpperCase().trim();
						DBUtil.scrCustomExclude.add(excludedWord);
					}
				}
			}
			{//custom additional words
				String str = readCustomFile("en_words.txt");
				if (str != null) {
					if (str.contains("\r"))
						str = str.replace("\r", "");
					String[] addedWords = str.split("\n");
					for (int i = 0; i < addedWords.length; i++) {
						String addedWord = addedWords[i].toUpperCase().trim();
						DBUtil.scrAdd.add(addedWord);
					}
				}
			}
		} else if ("en".equalsIgnoreCase(Game.lang)) {
			if (Settings.GAME_DICTIONARY == 0) {
				strArray = readWordsFile("engwords.txt").split("\n");
			} else if (Settings.GAME_DICTIONARY == 1) {
				strArray = readWordsFile("sowpods.txt").split("\n");
			} else if (Settings.GAME_DICTIONARY == 2 && Billing.isAdRemoved()) {
				strArray = readWordsFile("twl06.txt").split("\n");
			} else if (Settings.GAME_DICTIONARY == 3 && Billing.isAdRemoved()) {
				strArray = readWordsFile("nouns.txt").split("\n");
			} else strArray = readWordsFile("engwords.txt").split("\n");

			{
				String str = readCustomFile("en_exclude.txt");
				if (str != null) {
					if (str.contains("\r"))
						str = str.replace("\r", "");
					String[] excludedWords = str.split("\n");
					for (int i = 0; i < excludedWords.length; i++) {
						String excludedWord = excludedWords[i].toUpperCase().trim();
						DBUtil.scrCustomExclude.add(excludedWord);
					}
				}
			}
			{//custom additional words
				String str = readCustomFile("en_words.txt");
				if (str != null) {
					if (str.contains("\r"))
						str = str.replace("\r", "");
					String[] addedWords = str.split("\n");
					for (int i = 0; i < addedWords.length; i++) {
						String addedWord = addedWords[i].toUpperCase().trim();
						DBUtil.scrAdd.add(addedWord);
					}
				}
			}
		}
		end = System.currentTimeMillis();
		Log.d(Game.TAG, "Read dictonaries took: " + (end - clk));
		clk = System.currentTimeMillis();

		String line;
		// A fresh array each time, so sevens from a previous dictionary are not mixed in.
		randomSevens = new String[2000];
		mIndexHash.clear();
		// Builders collect each cell's words cheaply; they are turned into the immutable strings
		// of mPatternsExt after the scan.
		StringBuffer[][] sb = new StringBuffer[16][];
		mPatternsExt = new String[16][];

		for (int i = 0; i < 16; i++) {
			mPatternsExt[i] = new String[35];
			sb[i] = new StringBuffer[35];
			for (int j = 0; j < 35; j++) {
				mPatternsExt[i][j] = "";
				sb[i][j] = new StringBuffer();
			}
		}

		// For "ru", words are only indexed here; each put takes the next index, so a repeated word
		// ends up with its later index.
		if ("ru".equalsIgnoreCase(Game.lang)) {
			int ind = 0;
			int rs = 0;
			for (int index = 0, countLetters; index < strArray.length; index++) {
				line = strArray[index];
				// A null entry ends the scan, since later slots of an array filled from a file
				// stay null.
				if (line == null) break;
				countLetters = line.length();
				// Only lengths 2..15 are kept, matching the rows that the find methods scan.
				if (countLetters <= 1 || countLetters > 15)
					continue;
				if (countLetters == 7 && rs < randomSevens.length && !line.contains("Ё"))
					randomSevens[rs++] = line;
				// A Ё word is also indexed under its Е spelling and marked in scrExc. For example,
				// a word spelled with Ё is stored once as written and once with Е, and the Е form
				// is rejected in Scrabble mode.
				if (line.contains("Ё")) {
					String str = line.replace('Ё', 'Е');
					if (!mIndexHash.containsKey(str)) {
						scrExc.add(str);
						mIndexHash.put(str, new WordsStruct(ind++));
					}
				}
				// If the list itself contains an Е-spelled word, it is a genuine entry, so its
				// earlier Scrabble exclusion is lifted.
				if (line.contains("Е")) {
					scrExc.remove(line);
				}
				try {
					mIndexHash.put(line, (new WordsStruct(ind++)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			int ind = 0;
			int rs = 0;
			// For other languages each new word is indexed once, keeping its first index, and
			// appended to the cell for its length and first letter. For example, "CAT" goes to
			// sb[3][charToIndex('C')] = sb[3][3].
			for (String s : strArray) {
				int countLetters = s.length();
				if (countLetters == 7 && rs < randomSevens.length)
					randomSevens[rs++] = s;

				if (mIndexHash != null && !mIndexHash.containsKey(s)) {

					mIndexHash.put(s, (new WordsStruct(ind++)));
					int index = charToIndex(s.charAt(0));
					sb[countLetters][index].append(s).append("\n");
				}
			}
		}

		// Row 0 is never filled. A non-empty cell becomes "\n" plus its builder text, so every
		// word is wrapped in newlines, as in "\nCAT\nCOT\n".
		for (int i = 1; i <= 15; i++)
			for (int j = 0; j < TOTAL_LETTERS; j++) {
				if (sb[i][j].length() > 1) {
					mPatternsExt[i][j] = "\n" + String.valueOf(sb[i][j]);
				}
				sb[i][j] = null;
			}

		end = System.currentTimeMillis();
		Log.d(Game.TAG, "Prepare dictonaries took: " + (end - clk));
		isDictionaryDone = true;
		ToolWait.hide();
	}


	/**
	 * Appends a word to its mPatternsExt cell and creates a missing row first. A first letter
	 * mapping to 35 or more is logged and recorded as a crash-report key instead of being stored.
	 * For example, 'Z' maps to 26 and is stored.
	 */
	private static void addWordToPatterns(String word, int countLetters) {
		int index = charToIndex(word.charAt(0));
		if (mPatternsExt[countLetters] == null) {
			mPatternsExt[countLetters] = new String[DBUtil.TOTAL_LETTERS];
			for(int i=0; i<TOTAL_LETTERS; i++)
				mPatternsExt[countLetters][i] = "";
		}
		// Indexes up to 33 ('Ё') are valid, and the TOTAL_LETTERS bound guards the array for any
		// other character.
		if (index < DBUtil.TOTAL_LETTERS) {
			mPatternsExt[countLetters][index] += "\n" + word;
		} else {
			FirebaseCrashlytics.getInstance().setCustomKey("invalid_word", word);
			Log.e(Game.TAG, "Invalid word: " + word);
		}
	}

	/**
	 * Rebuilds the main dictionary from a downloaded list, but only while dictionary 0 is
	 * selected. It replaces mIndexHash with a new map and compares it against the old one. The
	 * words gained and lost are passed to DialogHelpers.showAddRemoveWords.
	 */
	public static void prepareMainDictionarySilent(String[] wordsArray) {
		if (Settings.GAME_DICTIONARY != 0) return;
		long clk = System.currentTimeMillis();
		String line;

		mPatternsExt = new String[16][];
		for (int i = 0; i < 16; i++) {
			mPatternsExt[i] = new String[TOTAL_LETTERS];
			for (int j = 0; j < TOTAL_LETTERS; j++) {
				mPatternsExt[i][j] = "";
			}
		}
		mMinWordLevel = 15000;
		mMidWordLevel = 35000;

		int rs = 0;
		randomSevens = new String[2000];
		// The old index is kept only for the comparison; mIndexHash then points to a new map, so
		// readers of the old reference still see the old set.
		HashMap<String, WordsStruct> previousIndexes = mIndexHash;
		ArrayList<String> excludeWords = new ArrayList<>();
		ArrayList<String> newWords = new ArrayList<>();
		mIndexHash = new HashMap<>();
		int ind = 0;
		for (int index = 0, countLetters; index < wordsArray.length; index++) {
			line = wordsArray[index];
			// The download array is sized generously, so its null tail is skipped rather than
			// ending the loop.
			if (line == null) continue;
			countLetters = line.length();
			if (countLetters <= 1 || countLetters > 15)
				continue;
			// A word is reported as new when the previous dictionary did not index it.
			if (previousIndexes.get(line) == null) {
				newWords.add(line);
			}
			// Ё words are indexed and stored under their Е spelling as well; seven-letter Ё words
			// never become random sevens.
			if (line.contains("Ё")) {
				String str = line.replace('Ё', 'Е');
				if (!mIndexHash.containsKey(str)) {
					mIndexHash.put(str, new WordsStruct(ind++));
					addWordToPatterns(str, countLetters);

				}
			} else {
				if (countLetters == 7 && rs < randomSevens.length && Math.random() > 0.5) //roughly every second word
					randomSevens[rs++] = line;
			}
			try {
				mIndexHash.put(line, (new WordsStruct(ind++)));
				addWordToPatterns(line, countLetters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Every previous key missing from the new index, including Е forms of Ё words, is reported
		// as removed.
		for (String key : previousIndexes.keySet()) {//check for removed words
			if (mIndexHash.get(key) == null) {//word was removed form dictionary
				excludeWords.add(key);
			}
		}
		DialogHelpers.showAddRemoveWords(newWords, excludeWords);
	}

	/**
	 * Draws random slots until it lands on a filled one, so at least one seven-letter word must
	 * have been collected.
	 */
	public static String randomSeven() {
		String currWord = null;
		while (currWord == null)
			currWord = randomSevens[(int) (Math.random() * randomSevens.length)];
		return currWord;
	}

    /**
     * Checks the raw index only, ignoring the Scrabble exclusions and both user lists.
     */
    public static boolean hasGenuineWord(String word) {
		return mIndexHash.containsKey(word);
	}

	public static boolean hasWord(String word) {
		return hasWord(word, false);
	}



	/**
	 * The checks run in order: a Scrabble exclusion rejects first; outside multiplayer modes 3 and
	 * up the user exclude list beats the user add list; then the index decides. A word in both
	 * user lists is therefore rejected.
	 */
	public static boolean hasWord(String word, boolean rus) {
		if (Settings.isScrabble() && scrExc.contains(word))
			return false;
		// In multiplayer modes 3 and up the user lists are ignored, so every player is checked
		// against the same index.
		if (EruditLevel.multiplayer < 3) {
			if (scrCustomExclude.contains(word))
				return false;
			if (scrAdd.contains(word))
				return true;
		}
		try {
			return mIndexHash.containsKey(word);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the first word after sorting with myWordComparator, or "" when none match; nothing
	 * random is drawn here. The sort works in place, so on a cache hit it reorders the list held
	 * in mFoundWords.
	 */
	public static String findRandomWord(String pattern, ArrayList<Character> tmpChList, int minL, int maxL) {
		ArrayList<String> lst = findWordsArray(pattern, tmpChList, minL, maxL);
		if (lst.size() == 0) return "";
		Collections.sort(lst, myWordComparator);
		return lst.get(0);
	}

	/**
	 * Sets the index cap and result limit from Settings.GAME_DIFFICULTY. For example, with 100000
	 * indexed words, difficulty 1 allows indexes up to 10000 and 10 results, and difficulty 2
	 * allows 30000 and 20. Difficulty 3 keeps the whole index but returns 200, and any other value
	 * returns up to 10000.
	 */
	public static ArrayList<String> findWordsArray(String pattern, ArrayList<Character> tmpChList, int minL, int maxL) {
		int uniqLevel = mIndexHash.size();
		int maxWordsSearch = 10000;
		switch (Settings.GAME_DIFFICULTY) {
			case 1:
				// The compound assignment casts the product back to int, so the cap is truncated.
				uniqLevel *= 0.1f;
				maxWordsSearch = 10;
				break;
			case 2:
				uniqLevel *= 0.3f;
				maxWordsSearch = 20;
				break;
			case 3:
				maxWordsSearch = 200;
				break;
		}
		return findWordsASCII(pattern, tmpChList, minL, maxL, uniqLevel, maxWordsSearch);
	}


	public static ArrayList<String> findWords(String wordNew, ArrayList<Character> myChars, int minLength, int maxLength, int maxIndex, int maxCount) {
		StringBuilder buf = new StringBuilder();
		buf.append("\n");
		StringBuilder bufChars = new StringBuilder();
		byte[] pat = new byte[33], chs = new byte[33];

		bufChars.append("[");
		// Blanks are counted rather than added to the class; hasEnoughLetters lets each one cover
		// one missing letter.
		int asterisks = 0;
		if (myChars != null) {

			for (int i = 0; i < myChars.size(); i++) {
				if (myChars.get(i) == '*') {
					asterisks++;
					continue;
				}

				bufChars.append(getHexString(myChars.get(i)));

				if (i != myChars.size() - 1)
					bufChars.append("|");
				else bufChars.append("]");
				chs[charIdx(myChars.get(i))]++;
			}
			// Any blank replaces the rack class with the whole Cyrillic range, since a blank can
			// stand for any letter.
			if (asterisks > 0) {
				bufChars.setLength(0);
				bufChars.append("[Ё-Я]");
			}
		}

		// Literal letters are counted in pat, so hasEnoughLetters treats board letters as
		// available alongside the rack.
		for (int i = 0; i < wordNew.length(); i++) {
			char ch = wordNew.charAt(i);
			if (ch == '_') {
				buf.append(bufChars);
			} else if (ch == '%') {
				buf.append(bufChars).append("{0,7}");
			} else {
				buf.append("[").append(getHexString(ch)).append("]");
				pat[charIdx(ch)]++;
			}
		}

		buf.append("\n");
		Pattern p = Pattern.compile(buf.toString(), Pattern.UNICODE_CASE);
		int counter = 0;
		ArrayList<String> result = new ArrayList<String>();
		// Each length in the range is scanned in turn; lengths outside 2..15 have no row and are
		// skipped.
		for (int tmin_len = minLength; tmin_len <= maxLength; tmin_len++) {
			if (tmin_len < 2 || tmin_len > 15) continue;
			Matcher m = p.matcher(mPatternsExt[tmin_len][0]);
			while (m.find()) {
				String wd = m.group().trim();
				byte[] wdChars = new byte[33];
				WordsStruct.calcCount(wdChars, wd);

				WordsStruct wds = DBUtil.mIndexHash.get(wd);
				int curUniqInd = 0;
				if (wds != null) curUniqInd = wds.index;


				// A kept word must be strictly longer than minLength, at most maxLength, at or
				// below maxIndex, and allowed by the Scrabble and user exclusions.
				if (hasEnoughLetters(chs, pat, asterisks, wdChars)
						&& wd.length() > minLength && wd.length() <= maxLength
						&& curUniqInd <= maxIndex && (!Settings.isScrabble() || !scrExc.contains(wd)) &&
						!DBUtil.scrCustomExclude.contains(wd)) {
					counter++;
					result.add(wd);
					if (counter >= maxCount)
						break;
				}
			}
		}
		return result;
	}

    public static void clearFindWordsCache()
    {
    	mFoundWords.clear();
    }

	/**
	 * Same search as findWords for Latin letters, but it scans only the first-letter cells the
	 * pattern can start with and caches the result. For example, pattern "_A%", rack [A, B] and
	 * lengths 2..7 give the key "_A%[A, B]2,7".
	 */
	public static ArrayList<String> findWordsASCII(String wordNew, ArrayList<Character>myChars, int minLength, int maxLength, int maxIndex, int maxCount) {
		// The key is built from myChars.toString(), so myChars must be non-null here.
		String key = wordNew.concat(myChars.toString())+minLength+","+maxLength;
		if(mFoundWords.containsKey(key))
		{hit++;
			ArrayList<String>a = mFoundWords.get(key);
			if(a != null)return a;
		}
		miss++;
		// List of mPatternsExt columns to scan. The scan stops at the first 0, which is why
		// charToIndex numbers letters from 1.
		int indexesN[] = new int[35];
		findWordsCallCount++;
		String buf = "\n";
		String bufChars = "[";
		byte[] pat = new byte[33], chs = new byte[33];


		int asterisks = 0;
		if (myChars != null) {

			for (int i = 0; i < myChars.size(); i++) {
				if (myChars.get(i) == '*') {
					asterisks++;
					continue;
				}

				// Rack letters are joined without separators, so a rack of A, B, C gives the class
				// "[ABC]".
				bufChars = bufChars.concat(myChars.get(i).toString());
				if (i == myChars.size() - 1)
					bufChars = bufChars.concat("]");
				chs[charIdx(myChars.get(i))]++;
			}
			// With a blank on the rack, any Latin letter may fill a wildcard.
			if (asterisks > 0) {
				bufChars = "";
				bufChars = bufChars.concat("[A-Z]");
			}
		}

		// A pattern that starts with a wildcard may begin with any rack letter: with a blank every
		// column 1..34 is scanned, otherwise one column per rack letter. A leading '%' may also
		// match nothing, so the column of the next literal is added. For example, "%AT" with rack
		// [C, B] scans columns 3, 2 and 1.
		if (wordNew.charAt(0) == '%' || wordNew.charAt(0) == '_') {
			if (asterisks > 0) {
				for (int i = 0; i < 34; i++)
					indexesN[i] = i + 1;
			} else {
				for (int i = 0; i < myChars.size(); i++)
					indexesN[i] = charToIndexC(myChars.get(i));
				if (wordNew.charAt(0) == '%' && wordNew.length() > 1) {
					int find0 = charToIndex(wordNew.charAt(1));
					for (int i = 0; i < TOTAL_LETTERS; i++) {
						if (indexesN[i] == find0) break;
						if (indexesN[i] == 0) {
							indexesN[i] = find0;
							break;
						}
					}
				}
			}

		} else indexesN[0] = charToIndex(wordNew.charAt(0));

		// Literals go into the regex in brackets and are counted in pat; '%' allows zero to seven
		// rack letters.
		for (int i = 0; i < wordNew.length(); i++) {
			char ch = wordNew.charAt(i);
			if (ch == '_') {
				buf = buf.concat(bufChars);
			} else if (ch == '%') {
				buf = buf.concat(bufChars).concat("{0,7}");
			} else {
				buf = buf.concat("[").concat(""+ch).concat("]");
				pat[charIdx(ch)]++;
			}
		}

		buf = buf.concat("\n");
		// Case-insensitive, so lowercase letters in the pattern still match the uppercase word
		// lists.
		Pattern p = Pattern.compile(buf, Pattern.CASE_INSENSITIVE);
		int counter = 0;
		ArrayList<String> result = new ArrayList<String>();
		for (int tmin_len = minLength; tmin_len <= maxLength; tmin_len++) {
			if (tmin_len < 2 || tmin_len > 15) continue;
			for (int i = 0; i < 35; i++)
			{
				if (indexesN[i] == 0) break;
				// Empty cells are skipped so no matcher is built for them.
				if (mPatternsExt[tmin_len][indexesN[i]].length() > 0) {
					Matcher m = p.matcher(mPatternsExt[tmin_len][indexesN[i]]);
					while (m.find()) {
						String wd = m.group().trim();
						byte[] wdChars = new byte[33];
						WordsStruct.calcCount(wdChars, wd);

						WordsStruct ind0 = mIndexHash.get(wd);
						int curUniqInd = 0;
						if (ind0 != null) curUniqInd = ind0.index;


						if (hasEnoughLetters(chs, pat, asterisks, wdChars)
								&& wd.length() > minLength && wd.length() <= maxLength
								&& curUniqInd <= maxIndex && (!Settings.isScrabble() || !scrExc.contains(wd)) &&
								!DBUtil.scrCustomExclude.contains(wd)) {
							counter++;
							result.add(wd);
							if (counter >= maxCount)
								break;
						}
					}
				}
			}
		}
		// Empty results are cached too, so a search with no answers is not repeated.
		mFoundWords.put(key, result);
		return result;
	}
	
	private static String getHexString(char ch) {
		if(hexMap[ch]!=null)
			return hexMap[ch];
		String hs = Integer.toHexString(ch);
		String result = "";
		if(hs.length()==2) {
			result = "\\u00"+hs;
		} else if(hs.length()==3) {
			result = "\\u0"+hs;
		} else if(hs.length()==4) {
			result = "\\u"+hs;
		} else {
			result = "\\u";
		}
		hexMap[ch] = result;
		return result;
	}	
	
	/**
	 * Sums, over the 33 letter slots, how many copies of each letter the word needs beyond what
	 * the rack and pattern supply, and accepts the word when blanks cover that sum. For example,
	 * "ABBA" with rack A, B and pattern literal A is short one B: it passes with one blank and
	 * fails with none.
	 */
	private  static boolean hasEnoughLetters(byte[] chs, byte[] pat, int asterisks, byte[] wdChars) {
		int min1 = 0;
		for(int i=0;i<chs.length;i++) {
			if(wdChars[i] > (chs[i] + pat[i])) {
				min1+=(wdChars[i] - (chs[i] + pat[i]));
			}
		}
		if((min1 - asterisks)<=0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a letter to its slot in the 33-entry count arrays: Latin 'A'..'Z' to 0..25 and Cyrillic
	 * 'А'..'Я' (1040..1071) to 0..31. 'Ё' (1025) is above 1000 but below 1040, so it gets slot 32.
	 */
	private static int charIdx(char c) {
		if (c > 1000)
			return c - 1040 < 0 ? 32 : c - 1040;// 'А' is 1040
		else return c - 65;//'A' is 65
	}

    /**
     * Column index for mPatternsExt: Latin 'A' is 1 and 'Z' is 26, Cyrillic 'А' is 1 and 'Я' is
     * 32, and 'Ё' is 33. 0 is left free.
     */
    private static int charToIndex(char currentChar) {
        if (currentChar == 'Ё') return TOTAL_LETTERS - 2;
		else if (currentChar > 'Ё') return currentChar - 1039;
		else return currentChar - 64;// Latin 'A' is 1, like the Cyrillic letters: 0 ends findWordsASCII's index list
    }
    
    /**
     * Same mapping as charToIndex for a boxed Character, as used for rack letters.
     */
    private static int charToIndexC(Character currentChar) {
    	int c = currentChar;
    	if(c == 'Ё')
    		return TOTAL_LETTERS-2;
    	else if(c > 'Ё')
    		return c - 1039;
    	else return c - 'A' + 1;// from 1, as in charToIndex
    }

    /**
     * Reverses the byte order of an int: 0x01020304 becomes 0x04030201. Each byte is masked to 8
     * bits before shifting; the top byte needs no mask because the shift by 24 drops its sign
     * bits.
     */
    private static int flipInt(int value) {
    	return ((byte) value << 24)
    			+ (((byte) (value >>> 8) & 0xff) << 16)
    			+ (((byte) (value >>> 16) & 0xff) << 8)
    			+ ((byte) (value >>> 24) & 0xff);
    }

    private static boolean match() {
    	return false;
    }
    
	/**
	 * Sums EruditLevel.charrPrice over the word's char codes, the same sum WordsStruct.updatePrice
	 * caches.
	 */
	public static int wordPrice(String word) {
		char []arr=word.toCharArray();
		int k=0;
		for(int i=0;i<arr.length;i++)
			k+=EruditLevel.charrPrice[arr[i]];
		return k;
	}	
	
    /**
     * Copies every file under the levels asset folder into matching folders under mBinPath. An
     * existing copy is kept only when it is over 10000 bytes and its length equals the asset
     * stream's available() count. For example, a 12000-byte asset over a 12000-byte copy is
     * skipped, while an 8000-byte copy is always rewritten.
     */
    public static void copyBins(Context context) throws IOException {
    	File levels = new File(Environment.getExternalStorageDirectory()+File.separator+mBinPath);
    	if(!levels.exists())
    		levels.mkdirs();
        AssetManager assetManager = context.getAssets();
        String[] files = assetManager.list("levels");
        for(String file : files)
        {
        	String[] listFiles = assetManager.list("levels/"+file);
        	for(String childFile : listFiles)
        	{
            	File f = new File(Environment.getExternalStorageDirectory()+
            			File.separator+mBinPath+file);
            	if(!f.exists())
            		f.mkdirs();
            	f = new File(Environment.getExternalStorageDirectory()+mBinPath+file+File.separator+childFile);
    			boolean exist = f.exists();
    			
            	InputStream myInput = assetManager.open("levels/"+file+File.separator+childFile);
    			// The asset stream is opened first so that available() can be compared with the
    			// size of the existing file.
    			if(!exist || f.length() <= 10000 || myInput.available() != f.length()) 
    			{
    				OutputStream myOutput = new FileOutputStream(f);
	    			
	    			  byte[] buffer = new byte[1024];
			          
		              int len = 0;
			          while ((len = myInput.read(buffer)) > 0) {
			            myOutput.write(buffer, 0, len);
			          }
		              myOutput.flush();
		              myOutput.close();
		              myInput.close();
    			}
        	}
        }
    }
	
	/**
	 * Joins the words with commas, turning Ё into Е, and asks the server for their definitions. An
	 * empty list returns "No Info" without a request. A null reply becomes the localized
	 * network-error text; offline, postLocation returns "" and that is passed through.
	 */
	public static String getInfo(ArrayList<String>words) {
		String wordList="";
		Iterator<String>it=words.iterator();
		while(it.hasNext()) {
			String word = it.next();
			word = word.replace('Ё', 'Е');
			wordList+=word+",";
		}
		if(TextUtils.isEmpty(wordList))
			return "No Info";
		wordList=wordList.substring(0, wordList.length()-1);
		String info=DBUtil.postLocation(new String[]{
				"e", "w"},new String[]{"exp", wordList}, mDownloadURL, 5000);
		if(info==null) {
			info = Game.r.getString(R.string.inet_err);
			Log.d(Game.TAG, "Ошибка сети, не получили определение слов");
		}
		return info;
	}
	
	public static String getSendChatMessage(String userName, String message, int seed) {
		try {
			return DBUtil.postLocation(new String[]{
						"e", "u", "m", "id"
						},
					new String[]{"chat", userName, message==null?"":message, seed+""}, 
					mDownloadURL, 5000);
		}
		catch(Exception e) {
			DBUtil.postError(e, "User: "+userName);
		}
		return null;
	}
	
	/**
	 * Ad-free users get 999. A guest reads an encrypted counter from preferences key "nofs1",
	 * which is seeded with 20 on first use; a signed-in user asks the server. Any failure gives
	 * -1.
	 */
	public static int getNumberOfSearchQueries(String userName, String pass) {
		try {
			if(Billing.isAdRemoved()) return 999;//unlimited for ad-free users
			 if(userName==null || userName.length()==0) {
				 // The counter is stored as an encrypted digit string, so the eight-digit seed
				 // "00000020" decrypts and parses to 20.
				 String res = Game.pref.getString("nofs1", null);
				 if(res == null){
					 SharedPreferences.Editor ed = Game.pref.edit();
					 ed.putString("nofs1", DBUtil.encrypt("00000020"));
					 ed.apply();
					 res = Game.pref.getString("nofs1", null);
				 }
				 if(res != null)
					 return Integer.parseInt(DBUtil.decrypt(res));
				 return 0;
			 }
			 String res = DBUtil.postLocation(new String[]{
						"e", "u", "p"
						},
					new String[]{"getnumbersearches", userName, pass}, 
					mDownloadURL, 5000);
			if(res!=null) {
				return Integer.parseInt(res);
			}
		}
		catch (Exception e) {
		}
		return -1;
	}
	
	/**
	 * A guest's counter is changed locally by numSolves and clamped at 0; a signed-in user's
	 * purchase is sent to the server, and only a reply of "1" counts as success. For an ad-free
	 * guest the base read is 999, so the stored value becomes 999 plus numSolves.
	 */
	public static boolean doSearchPurchase(int numSolves, String description) {
		try {
			if(Game.pref.getString("user", null)==null
					|| Game.pref.getString("user", null).length() == 0){//offline mode
				int num = getNumberOfSearchQueries(null,null)+numSolves;
				SharedPreferences.Editor ed = Game.pref.edit();
				if(num<0)num=0;
				// Zero padding keeps the plaintext at eight or more characters; parseInt drops the
				// leading zeros, so 19 is stored as "000000019" and read back as 19.
				ed.putString("nofs1", DBUtil.encrypt("0000000"+num));
				ed.apply();
				return true;
			}
			
			String t = DBUtil.postLocation(new String[]{
					"e", "u", "t", "c"
					},
				new String[]{"buysearch", Game.pref.getString("user", ""), description, numSolves+""}, 
				mDownloadURL, 5000);
			int pr = Integer.parseInt(t);
			return pr == 1;
		}
		catch(Exception e) {
			DBUtil.postError(e, "Error in purchase searches: "+description);
		}
		return false;
	}
	
	/**
	 * A guest with searches left spends one locally before the request and then searches as
	 * "guest_user"; with none left an empty list is returned. A long reply is a Base64 gzip list
	 * split on "<|>", and a reply of up to five characters is a numeric error code shown as a
	 * toast.
	 */
	public static ArrayList<String> getDictionarySearchResult(String pattern, boolean hasLetters) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			String userName = Game.pref.getString("user", "");
			if(userName==null || userName.length()==0) {
				if(getNumberOfSearchQueries(null, null)>0)
				{//just decrement number of useges if exceed not zero
					doSearchPurchase(-1,"remove");
					userName = "guest_user";
				}
				else return result;
			}
			String answer;
			if(!hasLetters)
			  answer = DBUtil.postLocation(new String[]{
					"e", "q", "u", "t"
					},
				new String[]{"dictsearch", pattern, userName, Game.pref.getString("last_token", "")}, 
				mDownloadURL, 5000);
			else answer = DBUtil.postLocation(new String[]{
						"e", "q", "u", "t", "s"
						},
					new String[]{"dictsearch", pattern, userName, Game.pref.getString("last_token", ""), "1"}, 
					mDownloadURL, 5000);
			if(answer==null) {
				return result;
			}
			// An empty reply also goes down the decode path; it decodes to no bytes, decompressZip
			// returns null, and the result stays empty.
			if(answer.length()>5||answer.length()<=0) {
				byte[] rrr = Base64.decode(answer);
				String  dr = DBUtil.decompressZip(rrr);

				if(dr != null) {
					for(String item : dr.split("<\\|>")) {
						result.add(item);
					}
				}
			}
			else {
		    	switch(Integer.parseInt(answer)) {
		    	case -1:Game.toastShort("Error in requested data");break;
		    	case -2:Game.toastShort("User have not enough searches.");
		    			break;
		    	case -3:Game.toastShort("Not enough searches.");
		    	default:;
		    	}
			}
		    	
		}
		catch (Exception e) {
			DBUtil.postError(e, "Patern: "+pattern);
		}
		return result;
	}
	
	/**
	 * A guest's hint count comes from encrypted preferences key "nofh", seeded with 3 on first
	 * use; a signed-in user's comes from the numsolves action on mServerURL. Errors are reported
	 * and give -1.
	 */
	public static int getNumberOfHints(String userName, String pass) {
		try {
			if(userName==null || userName.length()==0) {
				 String res=Game.pref.getString("nofh", null);
				 if(res == null){
					 SharedPreferences.Editor ed = Game.pref.edit();
					 ed.putString("nofh", DBUtil.encrypt("00000003"));
					 ed.apply();
					 res = Game.pref.getString("nofh", null);
				 }
				 if(res != null) {
					 res = DBUtil.decrypt(res);
					 if(res != null)
						 return Integer.parseInt(res);
				 }
				 return 0;
			}
			String res = DBUtil.postLocation(new String[]{
					"action", "login", "pass"
					},
				new String[]{"numsolves", userName, pass}, 
				mServerURL, 3000);
			return Integer.parseInt(res);
		}
		catch (Exception e) {
			DBUtil.postError(e, "User: "+userName);
		}
		return -1;
	}
	
	/**
	 * A guest loses one hint locally, never going below 0, and gets the new count back. A
	 * signed-in user's server reply is parsed, with a longer 10-second timeout.
	 */
	public static int consumeHints(String userName, String pass) {
		try {
			if(userName==null || userName.length()==0) {
				int dec = getNumberOfHints(null, null)-1;
				if(dec < 0) dec=0;
				SharedPreferences.Editor ed = Game.pref.edit();
				ed.putString("nofh", DBUtil.encrypt("0000000"+dec));
				ed.apply();
				return dec;
			}
			return Integer.parseInt(DBUtil.postLocation(new String[]{
					"action", "login", "pass"
					},
				new String[]{"consumehint", userName, pass}, 
				mServerURL, 10000));
		}
		catch (Exception e) {
			DBUtil.postError(e, "User: "+userName);
		}
		return -1;
	}
	
	/**
	 * A guest's hint count is raised locally, never below 0. A signed-in user's count is sent
	 * encrypted together with a random number, so no two request payloads are the same.
	 */
	public static void doSolversPurchase(int numSolves, String description) {
		try {
			if(Game.pref.getString("user", null)==null
					|| Game.pref.getString("user", null).length() == 0){//offline mode
				int num = getNumberOfHints(null,null)+numSolves;
				SharedPreferences.Editor ed = Game.pref.edit();
				if(num<0)num=0;
				ed.putString("nofh", DBUtil.encrypt("0000000"+num));
				ed.apply();
				return;
			}
			
			String b = DBUtil.encrypt(numSolves+","+Math.random());
			String t = DBUtil.postLocation(new String[]{
					"e", "u", "t", "c"
					},
				new String[]{"buyhints", Game.pref.getString("user", ""), description, b}, 
				mDownloadURL, 3000);
			int pr = Integer.parseInt(t);
		}
		catch(Exception e) {
			DBUtil.postError(e, "Error in purchase searches: "+description);
		}
	}
	
	/**
	 * all selects the full or the short list action. The reply is Base64 gzip text split on "<|>";
	 * any failure reports the reply length and includes the reply text only when it is shorter
	 * than 10 characters.
	 */
	public static ArrayList<String> getSuggestedWords(boolean all, int limit) {
		ArrayList<String> result = new ArrayList<String>();
		String mRest = null;
		try {
			mRest = DBUtil.postLocation(new String[]{
						"e", "a"}, 
					new String[]{(all)?"votelist":"votelistshort", limit + ""}, 
					mDownloadURL, 5000);
		    
		    String dec = DBUtil.decompressZip(Base64.decode(mRest));
			
			if(dec!=null) {
				for(String item : dec.split("<\\|>")) {
					result.add(item);
				}
			}
			Game.sendTrackEvent("Словарь","Запрос списка слов",1,"Словарь");
		}
		catch (Exception e) {
			postError(e, "Rest length: "+(mRest != null ? mRest.length() : -1)
						+", res: "+((mRest==null || mRest.length() >= 10) ? "x" : mRest));
		}
		return result;
	}	
	
	public static String getVoteHistoryList() {
		String result ="No data in archive.";
		try {
	    
		    String dec = DBUtil.postLocation(new String[]{
					"e"
					},
				new String[]{"votehistorylist"}, 
				mDownloadURL, 5000);
		    byte[] rrr = Base64.decode(dec);
		    Game.sendTrackEvent("Словарь","Запрос истории словаря",1,"Словарь");
		    result = DBUtil.decompressZip(rrr);
			return result;
		}
		catch (Exception e) {
			postError(e);
		}
		return null;
	}
	
	/**
	 * The five fields are joined with "<~>" and Base64-encoded into one parameter, as in
	 * "WORD<~>desc<~>user<~>contact<~>3".
	 */
	public static String suggestWord(String word, String description, String userName, String contact, int lev) {
		try {
			Game.sendTrackEvent("Словарь","Предложили слово",1,"Словарь");
			String b = Base64.encode(String.format("%1$s<~>%2$s<~>%3$s<~>%4$s<~>%5$s", word, description, userName, contact, lev).getBytes());
			return DBUtil.postLocation(new String[]{
					"e", "r"
					},
				new String[]{"suggestword", b}, 
				mDownloadURL, 5000);
		}
		catch(Exception e) {
			DBUtil.postError(e, "User: "+userName+", word: "+word+", descr: "+description);
		}
		return "";
	}

	public static String getUserVoteStats(String userName) {
		try {
			return DBUtil.postLocation(new String[]{
					"e", "u"
					},
				new String[]{"uservotestat", userName}, 
				mDownloadURL, 5000);
		}
		catch (Exception e) {
			postError(e, "User: "+userName);
		}
		return "0,0";
	}	
	
	public static boolean doVoteWord(Word w, int voteIn) {
		try {
			Game.sendTrackEvent("Словарь","Голосование "+((voteIn==Word.VOTED_NO)?"ПРОТИВ":"ЗА"),1,"Словарь");
			String t = DBUtil.postLocation(new String[]{
					"e", "w", "v", "u"
					},
				new String[]{"vote", w.word, voteIn+"", Game.pref.getString("user", "")}, 
				mDownloadURL, 5000);
						
			return Integer.parseInt(t) == 1;
		}
		catch(Exception e) {
			DBUtil.postError(e, "Word: "+w+", value: "+voteIn);
		}
		return false;
	}
	
	/**
	 * Needs a signed-in user and a non-empty argument; the argument is sent encrypted. A reply
	 * like "3,10,2" becomes {3, 10, 2}, and a reply without a comma gives null.
	 */
	public static int [] submitRecords(String user) {
		try {
			String u = Game.pref.getString("user", "");
			if(u==null || u.trim().length()==0
					|| user==null || user.length()<=0) return null;
			String s = DBUtil.postLocation(new String[]{
					"e", "w", "u", "v"
					},
				new String[]{"wordrecord1", DBUtil.encrypt(user), u, Game.mVersion+""},
				mDownloadURL, 5000);
			// A bare number without a comma is not parsed, so a one-value reply also returns null.
			if(s != null && s.contains(",")) {
				String rec[] = s.split(",");
				int []res = new int[rec.length];
				for(int i=0; i<rec.length;i++)
					res[i] = Integer.parseInt(rec[i]);
				return res;
			}
		}
		catch(Exception e) {
			DBUtil.postError(e);
		}
		return null;
	}

	public static ArrayList<String> getWordRecordList() {
		ArrayList<String>words = new ArrayList<String>();
		String s = null;
		try {
			s = DBUtil.postLocation(new String[]{
					"e"
					},
				new String[]{"wordrecordlist1"},
				mDownloadURL, 5000);
			if(s == null) return words;
			String dec = DBUtil.decompressZip(Base64.decode(s));
			if(dec!=null) {
				for(String item : dec.split("<\\|>")) {
					words.add(item);
				}
			}
		}
		catch(Exception e) {
			DBUtil.postError(e, s);
		}
		return words;
	}	
	
	/**
	 * A reply shorter than three characters means no entry and gives null. Otherwise the unpacked
	 * text "header<~>m1<br>m2" becomes "header", a blank line, "1) m1" and "2) m2", one per line;
	 * an empty header is left out.
	 */
	public static String findWordDescription(String word) {
		String descr = "";
		try {
			String reply = DBUtil.postLocation(new String[]{
					"e", "w"
					},
				new String[]{"getdescription", word},
				mDownloadURL, 5000);
			if(reply == null || reply.length() < 3) return null;

			reply = DBUtil.decompressZip(Base64.decode(reply));
		    // parts[1] must exist, so a reply without "<~>" throws and ends up reported, leaving
		    // descr as built so far.
		    String[]  parts = reply.split("<~>");
		    if(parts[0].trim().length()!=0)
		    	descr += parts[0]+"\n\n";
		    String[] meanings = parts[1].split("<br>");
		    for(int i=0, k=1; i<meanings.length; i++,k++) {
		    	descr += (k)+") "+meanings[i]+"\n"; 
		    }
		}
		catch (Exception e) {
			DBUtil.postError(e);
		}
		return descr;
	}
	
	public static String getUseWebView()
	{
		String ret = DBUtil.postLocation(new String[]{"e", "v", "g"},
				new String[]{"w", Game.mVersion+"", "6"});
		try{
			if(ret != null && ret.length() > 0)
			{
				return ret;
			}
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * The server's number is returned when it parses, and 2 otherwise, including when offline.
	 */
	public static int getAdType()
	{
		String ret = DBUtil.postLocation(new String[]{"e", "v", "g"},
				new String[]{"a", Game.mVersion+"", "8"});
		try{
			if(ret != null && ret.length() > 0)
			{
				return Integer.parseInt(ret);
			}
		}
		catch(Exception e){}
		return 2;
	}

	public static String getAdTypeString() {
		return Game.mFirebaseRemoteConfig.getString("erudit_advertise_queue");
	}
	
	/**
	 * Uses its own host with a 10-second timeout; returns the trimmed reply, or "" when there is
	 * no reply.
	 */
	public static String getInfoString()
	{
		String ret = postLocation(new String[]{"e", "v", "g", "l"},
				new String[]{"i", Game.mVersion+"", "8", Game.lang},
				"http://puzzle-info.example/wpuzzle.aspx?", 10000);
		try{
			if(ret != null && ret.length() > 0)
			{
				return ret.trim();
			}
		}
		catch(Exception e){}
		return "";
	}
	
	/**
	 * A read-only mount counts only when write access is not required.
	 */
	public static  boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}    

	private void copyDataBase(String name, String dbName) throws IOException {
        InputStream myInput = mContext.getAssets().open(name);
        OutputStream myOutput = new FileOutputStream(dbName);
        int length;
 
        byte[] buffer = new byte[1024];
          
          while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
          }
          myOutput.flush();
          myOutput.close();
          myInput.close();
    }

    public static void fileCopy(String s, String app) throws IOException {

        InputStream myInput = new FileInputStream(s);
        OutputStream myOutput = new FileOutputStream(app);
        int length;
        
        byte[] buffer = new byte[1024];
          
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
    
    /**
     * Deletes every entry directly inside mBinPath; File.delete does not remove a directory that
     * still holds files.
     */
    public void cleanBin() {
        File dir = new File(Environment.getExternalStorageDirectory()+File.separator+mBinPath);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return true;
            }
        };
        for (File path : dir.listFiles(filter)) {
            path.delete();
        }
    }
    
    /**
     * dbVersion comes from the 'version' row of the parameters table. It stays 0 when the table is
     * missing, and a missing row is inserted with version 0.
     */
    public void checkUpdates() {
    	dbVersion = 0;
    	Cursor c = myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='parameters';", null);
    	if(c != null && c.moveToNext())
    	{
    		Cursor cv = myDB.rawQuery("select value_int from parameters where name like 'version'",null);
    		// LIKE without wildcards matches 'version' case-insensitively for ASCII.
    		if(cv != null && cv.moveToNext()) {
    			dbVersion = cv.getInt(0);
    		}
    		else myDB.execSQL("insert into parameters (`name`,`value_int`) values ('version',0)");
    		
    		cv.close();
    		c.close();
    	}
    	else if(c != null) c.close();
    }
    
    /**
     * The name is matched with LIKE, so '%' or '_' inside it act as wildcards; the value of the
     * first row found is returned, or null when none matches.
     */
    public String getParameter(String name) {
    	Cursor c = myDB.rawQuery("select value_string from parameters where name like ?", new String[] {name});
		String value = null;
		if(c != null && c.moveToNext()) {
			value = c.getString(0);
		}
		c.close();
		return value;
    }
    
    /**
     * Always inserts, even when the name already exists; setParameter updates an existing row
     * instead.
     */
    public void insertParameter(String name, String value) {
    	myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", 
    			new Object[] {name, value});
    }
    
    /**
     * Updates every row whose name matches, or inserts one row when none matches.
     */
    public void setParameter(String name, String value) {
    	Cursor c = myDB.rawQuery("select value_string from parameters where name like ?", new String[] {name});
		if(c != null && c.moveToNext()) {
			myDB.execSQL("update parameters set value_string = ? where name like ?", 
	    			new Object[] {value, name});
		}
		else
		{
			myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", 
	    			new Object[] {name, value});
		}
		if(c != null)c.close();
    }
    
	public static void postError(Exception error) {
		postError(error, null);
	}

	/**
	 * Builds a report from mLastErrInfo, the message, the exception text and its stack frames,
	 * each line ending in CRLF. The report is logged and, while Game.Instance exists, passed to
	 * Game.sendErrorTrackEvent on the UI thread. A null error still logs and sends the message
	 * alone.
	 */
	public static void postError(final Throwable error, final String message) {
    	String report=mLastErrInfo + "\r\n";
		if( message != null) report += message+"\r\n";
		if(error != null) {
	    	String s = error.getMessage();
	    	if(s != null)
	    		report += error.getMessage()+"\r\n";
	    	else 
				report+=error.toString()+"\r\n";
    		StackTraceElement []arr = error.getStackTrace();
    		report += error.getMessage()+"\r\n";
    		for(StackTraceElement elt : arr) {
    			String str =elt.toString()+"\r\n";
    			report+=str;
    		}
    		Log.e(Game.TAG, message, error);
		}
    	if (error != null) {
			Log.e(Game.TAG, report, error);
		} else {
			Log.e(Game.TAG, report);
		}
    	// The final copy lets the anonymous Runnable capture the report.
    	if(Game.Instance != null) {
    		final String report1=report;
    		Game.Instance.runOnUiThread(new Runnable() {
				public void run() {
					Game.sendErrorTrackEvent(report1, error);
				}
    		});
    	}
    }

	/**
	 * Sends a complaint as "message#id#device" in Base64. '#' in the message becomes a space so
	 * the separators stay unambiguous. For two fixed words the method returns without sending
	 * anything.
	 */
	public static void postAbuse(final String abmsg0, final int id_msg) {
		if("хуй".equals(abmsg0.toLowerCase())||"пизда".equals(abmsg0.toLowerCase())) {
        	Game.Instance.runOnUiThread(new Runnable() {
				public void run() {
				}
    		});
			return;
		}
			
		postLocation(new String[]{"a", "t"}, new String[]{"m", 
				Base64.encode((abmsg0.replace('#', ' ')+"#"+id_msg+"#"+Game.DeviceID()).getBytes())});		
	}

	/**
	 * On a background thread it joins the entries as "key#value^", removing '^' from values so the
	 * separator stays unique. For example, {5: "AB^C"} gives "5#ABC^". Send failures are ignored.
	 */
	public static void postWrong(final HashMap<Integer, String> send) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = "";
				Object[] res = send.keySet().toArray();
				for(int i=0;i<res.length; i++){
					// The values are read through the key array taken above, so each value is
					// paired with its own key.
					msg += res[i]+"#"+send.get(res[i]).replace("^","")+"^";
				}
				try{
					postLocation(new String[]{"a", "t"}, new String[]{"w", Base64.encode(msg.getBytes())});
				}
				catch(Exception e){}
			}
		}).start();
	}
	
	/**
	 * Asks the server for the current version on a background thread and compares the reply with
	 * Game.mVersion; errors are ignored.
	 */
	public static void checkVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text;
				try{
					text = postLocation(new String[]{"g"},
							new String[]{"v"});
					if(text != null && text.length() > 0 && !(Game.mVersion+"").equals(text))
					{
						Game.Instance.runOnUiThread(new Runnable() {
							@Override
				        	public void run() {
				        	}
				    	});
					}
				}
				catch(Exception e){}
			}
		}).start();
	}
	//**** INTERNET RESS*********//
	public static String postLocation(String[] what, String[] value, String site, int timeout) {
		// Starts the retry count at 0, allowing up to three attempts for server errors and socket
		// errors.
		return postLocation(what, value, site, timeout, 0);
	}

	/**
	 * Builds a GET URL from parallel name and value arrays and returns the body of a successful
	 * response. A non-success code is retried up to two more times and then reported, with null
	 * returned. For example, three replies of 500 at counts 0, 1 and 2 end in one report and null.
	 */
	public static String postLocation(String[] what, String[] value, String site, int timeout, int retryCount) {
		// Offline returns "" rather than null, so callers that only check for null treat offline
		// as an empty reply.
		if(!Game.Instance.isOnline()) return "";

		HttpUrl.Builder urlBuilder = HttpUrl.parse(site).newBuilder();
		String logParams = "";
		for(int i=0; i<what.length; i++)
		{
			urlBuilder.addQueryParameter(what[i],value[i]);
			if(!"pass".equalsIgnoreCase(what[i]))
				logParams = logParams + what[i] + "=" + value[i] + ", ";
		}
		String url = urlBuilder.build().toString();
		// Requests to the erudit.aspx endpoint always carry lang=en.
		if(url.contains("erudit.aspx")) {
			if(url.endsWith("&")||url.endsWith("?"))
				url = url.concat("lang=en");
			else url = url.concat("&lang=en");
		}
		Request.Builder b = new Request.Builder();
		b.url(url);
		Request r = b.build();
		// Parameters are logged only for "action" requests; the pass value is left out of the log.
		// A "check" action is logged only when its reply is longer than two characters.
		if("action".equalsIgnoreCase(what[0]) && !"check".equalsIgnoreCase(value[0]))
			Log.d(Game.TAG, logParams);
		try {
			Response resp = client.newCall(r).execute();
			if(resp.isSuccessful()) {
				String res = resp.body().string();
				if(res != null)
					totalDownloaded += res.length();
				if("action".equalsIgnoreCase(what[0]) && "check".equalsIgnoreCase(value[0]) && res.length() > 2)
					Log.d(Game.TAG, logParams);
				return res;
			}
			// The retry calls this method again with retryCount + 1 and returns that result.
			if (retryCount < 2) {
				return postLocation(what, value, site, timeout, retryCount + 1);
			} else {
				postError(new Throwable("wrong server responce code "+resp.code()), "Code="+resp.code()+", URL: "+url);
				return null;
			}
		} catch (final UnknownHostException e2) {
			// The rewrite persists in the static URLs, so later calls go to the reserve host. The
			// retry goes through the four-argument overload, which resets the retry count. If the
			// reserve host fails to resolve too, the site no longer names the main host and null
			// is returned without a report.
			if(site.contains(mMainURL)) {//switch to the reserve host
				mDownloadURL = mDownloadURL.replace(mMainURL, mReserveURL);
				mServerURL = mServerURL.replace(mMainURL, mReserveURL);
				return postLocation(what, value, site.replace(mMainURL, mReserveURL), timeout);
			}
        } catch (final Exception e) {
			// Socket errors and timeouts are retried like bad response codes; any other exception
			// is reported with the URL.
			if ((e instanceof SocketException || e instanceof SocketTimeoutException) && retryCount < 2) {
				return postLocation(what, value, site, timeout, retryCount + 1);
			}
        	postError(e, url);
        }
		return null;
	}
	
	/**
	 * Default target is mDownloadURL with a 15-second timeout.
	 */
	public static String postLocation(String[] what, String[] value) {
		return postLocation(what, value, DBUtil.mDownloadURL, 15000);
    }

	/**
	 * GETs a URL with a 10-second connect timeout and decodes the body as windows-1251. Returns
	 * null when offline or on any exception.
	 */
	public static String downloadFileString(String location) {
		try {
			if(!Game.Instance.isOnline()) return null;
		    URL url = new URL(location);
		    HttpURLConnection c = (HttpURLConnection) url.openConnection();
		    c.setConnectTimeout(10000);
		    c.setRequestMethod("GET");
		    c.setDoOutput(true);
		    c.connect();
		    InputStream is = c.getInputStream();
		    byte []buf0 = new byte[1024];
	    	int len=0;
	    	int offset = 0;
		    // The whole body is collected into one array sized from the Content-Length header,
		    // with each 1024-byte read copied at the running offset.
		    byte []buffer = new byte[c.getContentLength()];
	    	while((len = is.read(buf0))>0) {
	    		System.arraycopy(buf0, 0, buffer, offset, len);
	    		offset += len;
	    	}
			totalDownloaded += offset;
			return new String(buffer,"windows-1251");
		} catch (Exception e) {
			Log.e(Game.TAG, e.getMessage(), e);
			e.printStackTrace();
			return null;
		} 
	}

	/**
	 * Streams a URL into mBinPath/fileName. Returns true only when at least one byte was written,
	 * and false when offline or on any exception.
	 */
	public static boolean downloadFile(String location, String fileName) {
		try {
			if(!Game.Instance.isOnline()) return false;
			int filesize = 0;
		    String filePath=Environment.getExternalStorageDirectory()+File.separator+mBinPath+fileName;
		    URL url = new URL(location);
		    HttpURLConnection c = (HttpURLConnection) url.openConnection();
		    c.setConnectTimeout(10000);
		    c.setRequestMethod("GET");
		    c.setDoOutput(true);
		    c.connect();
		    FileOutputStream fos = new FileOutputStream(filePath);
		    InputStream is = c.getInputStream();
		    byte []buffer = new byte[1024];
	    	int len=0;
	    	int size = c.getContentLength();
	    	while((len = is.read(buffer))>0) {
	    		fos.write(buffer, 0, len);
	    		filesize+=len;
	    	}
			totalDownloaded += filesize;
	    	fos.close();
	    	return filesize>0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
	}

	/**
	 * Reads every entry of the archive once without writing, so a corrupt archive fails before
	 * anything is extracted. A second pass then unpacks it into mBinPath, skipping entries that
	 * resolve outside that folder.
	 */
	public static boolean processZip(String filename) {

	    try {
	      String targetzip=Environment.getExternalStorageDirectory()+File.separator+mBinPath+filename;
	      String _targetUnpackLocation=Environment.getExternalStorageDirectory()+File.separator+mBinPath;
	      FileInputStream fin = new FileInputStream(targetzip);
	      BufferedInputStream bis = new BufferedInputStream(fin);
	      ZipInputStream zis = new ZipInputStream(bis);
	      while(zis.getNextEntry()!=null);
	      zis.close();
	      fin = new FileInputStream(targetzip);
		  zis = new ZipInputStream(fin);
	      ZipEntry ze = null;
	      int count;
	      byte[] buffer = new byte[2048];
	      while ((ze = zis.getNextEntry()) != null) {
	        Log.v("Decompress", "Unzipping " + ze.getName());
	        // Entries whose paths resolve outside the target, such as "../x", are logged and
	        // skipped.
	        if(!isInsideFolder(_targetUnpackLocation, ze.getName())) {
	          Log.e("Decompress", "Entry outside target folder: " + ze.getName());
	          continue;
	        }

	        if(ze.isDirectory()) {
	          _dirChecker(_targetUnpackLocation, ze.getName());
	        } 
	        else {
	          FileOutputStream fout = new FileOutputStream(_targetUnpackLocation+ze.getName());
	          BufferedOutputStream out = new BufferedOutputStream(fout);
	          while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
	        	  out.write(buffer, 0, count);
	          }
	          zis.closeEntry();
	          out.close();
	        }
	      }
	      zis.close();
	    } 
	    catch(Exception e) {
	      Log.e("Decompress", "unzip", e);
	      return false;
	    }

	    return true;            
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. For example,
	 * folder "/s/levels/" with entry "../a" resolves to "/s/a", which is not under "/s/levels", so
	 * the check fails.
	 */
	private static boolean isInsideFolder(String folder, String entryName) throws IOException {
	    String base = new File(folder).getCanonicalPath();
	    String target = new File(folder + entryName).getCanonicalPath();
	    return target.equals(base) || target.startsWith(base + File.separator);
	}
	
	/**
	 * Skips the 4-byte length prefix written by compressZip, gunzips the rest, decodes it as
	 * windows-1251 and trims it. A buffer of four bytes or fewer has no gzip payload and gives
	 * null.
	 */
	public static String decompressZip(byte[]buffer) throws Exception {
	    byte[]b0=null;
	    if (buffer.length > 4) {
	    	GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(
	    			buffer, 4, buffer.length - 4));
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	int count = 0;
	    	while (count != -1) {
	    		byte[] data = new byte[2048];
	    		count = gis.read(data);
	    		if (count != -1) {
	    			bos.write(data, 0, count);
	    		}
	    	}
	    	gis.close();
	    	bos.close();
	    	b0 = bos.toByteArray();
	    	String rr = new String(b0, "windows-1251");	
	    	return rr.trim();
	    }
	    return null;
	}
	
	public static byte[] compressZip(String content) throws IOException {
   		// The prefix is content.length() in little-endian order, so "abc" gives the bytes 03 00 00
   		// 00; decompressZip skips it without reading it.
   		byte[] by = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
   		          .putInt(content.length()).array();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length());
   		GZIPOutputStream gos = new GZIPOutputStream(bos);
   		
		gos.write(content.getBytes());        
		gos.close();
		bos.close();
   		byte[] b0 = new byte[bos.toByteArray().length+4];
   		System.arraycopy(by, 0, b0, 0, 4);
   		System.arraycopy(bos.toByteArray(), 0, b0, 4, bos.toByteArray().length);

	    return b0;            
	}
	
	/**
	 * Extracts a zip stream into mBasePath with the same outside-folder check as processZip. There
	 * is no validation pass first, and closing the zip stream also closes the stream passed in.
	 */
	public static boolean unzipAsset(InputStream zipedFile) {

	    try {
	      String _targetUnpackLocation=Environment.getExternalStorageDirectory()+File.separator+mBasePath;
	      BufferedInputStream bis = new BufferedInputStream(zipedFile);
	      ZipInputStream zis = new ZipInputStream(bis);
	      ZipEntry ze = null;
	      int count;
	      byte[] buffer = new byte[2048];
	      while ((ze = zis.getNextEntry()) != null) {
	        Log.v("Decompress", "Unzipping " + ze.getName());
	        if(!isInsideFolder(_targetUnpackLocation, ze.getName())) {
	          Log.e("Decompress", "Entry outside target folder: " + ze.getName());
	          continue;
	        }

	        if(ze.isDirectory()) {
	          _dirChecker(_targetUnpackLocation, ze.getName());
	        } 
	        else {
	          FileOutputStream fout = new FileOutputStream(_targetUnpackLocation+ze.getName());
	          BufferedOutputStream out = new BufferedOutputStream(fout);
	          while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
	        	  out.write(buffer, 0, count);
	          }
	          zis.closeEntry();
	          out.close();
	        }
	      }
	      zis.close();
	    } 
	    catch(Exception e) {
	      Log.e("Decompress", "unzip", e);
	      return false;
	    }

	    return true;            
	}

	public static String encrypt(String raw) {
		return encrypt(raw, "PLACEHOLDER_KEY_0123456789ABCDEF");
	}

	/**
	 * The cipher for each key is built once and cached: AES in CBC mode with PKCS7 padding, the
	 * provider named "BC" and the IV from Game.IV. The output is Base64, and any failure gives
	 * null.
	 */
	public static String encrypt(String raw, String key) {
		try {
			// Reuse depends on doFinal returning the cipher to its initialised state, so each call
			// starts from the same IV.
			Cipher cp = htEncryptKeys.get(key);
			if(cp==null) {
				cp = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				cp.init(Cipher.ENCRYPT_MODE, 
						new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding"), 
						new IvParameterSpec(Game.IV));
				htEncryptKeys.put(key, cp);
			}
			byte[] a = cp.doFinal(raw.getBytes());
			return Base64.encode(a);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decrypt(String raw) {
		return decrypt(raw, "PLACEHOLDER_KEY_0123456789ABCDEF");
	}

	/**
	 * Undoes encrypt: Base64-decode, decrypt with the cached per-key cipher, and build a string in
	 * the platform charset. null input or any failure gives null.
	 */
	public static String decrypt(String raw, String key) {
		if(raw == null) return null;
		try {
			Cipher cp = htDecryptKeys.get(key);
			if(cp==null) {
				cp = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				cp.init(Cipher.DECRYPT_MODE, 
						new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding"), 
						new IvParameterSpec(Game.IV));
				htDecryptKeys.put(key, cp);
			}
			byte[] d=Base64.decode(raw);
			d=cp.doFinal(d);
			return new String(d);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each value is followed by ';' before encrypting, so {"a", "b"} encrypts "a;b;".
	 */
	public static String getKey(String[] values) {
		int len = values.length;
		String result = "";
		for(int i = 0; i < len; i++)
			result += values[i]+";";
		return encrypt(result);
	}

	public static String getKey(Object [] values) {
		int len = values.length;
		String result = "";
		for(int i = 0; i < len; i++)
			result += values[i]+";";
		return encrypt(result);
	}

	/**
	 * Creates the given location if it is not an existing directory
	 */
	public static void _dirChecker(String as_LocationPath, String as_ZipFileLocation) {
	  // mkdirs creates missing parent folders too, and its result is ignored.
	  File f = new File(as_LocationPath + as_ZipFileLocation);
	  if(!f.isDirectory()) {
		     f.mkdirs();
		  }
		}
    
	/**
	 * Uses decimal units with strict thresholds and integer division: 2500000 gives "2 MB", and
	 * exactly 1000 gives "1000 bytes".
	 */
	public static String traffic() {
	   return totalDownloaded > 1000000000 ?
	    Long.toString(totalDownloaded / 1000000000) + " GB" :
		(totalDownloaded>1000000 ? (Long.toString(totalDownloaded / 1000000)+" MB") :
		(totalDownloaded>1000 ? (Long.toString(totalDownloaded / 1000)+" KB") :
			(Long.toString(totalDownloaded)+" bytes")));
	}    
	
	/**
	 * Accepts a comma as the decimal mark, so "3,5" gives 3.5; text that does not parse gives 0.
	 */
	public static double parseDouble(String arg) {
		try {
			return Double.parseDouble(arg.replace(",", "."));	
		}
		catch(NumberFormatException nfe) {
		}
		return 0;
	}
	
	/**
	 * Writes the properties as XML to mBinPath/levelId/num.properties, creating the level folder
	 * first. Returns false if the folder cannot be made or the write fails.
	 */
	public static boolean saveProperties(Properties prop, int levelId, int num) {
		File level = new File(android.os.Environment.getExternalStorageDirectory()+File.separator+DBUtil.mBinPath+File.separator+levelId);
		if(!level.exists())
		{
			if(!level.mkdirs())
				return false;
		}
		File f = new File(level.getAbsolutePath()+File.separator+num+".properties");
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(f);
			prop.storeToXML(os, "Level:"+levelId);
		}
		catch(IOException ioe)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Loads level properties from the assets only. A missing asset, an XML error or an empty
	 * property set is reported and gives false.
	 */
	public static boolean loadProperties(Properties prop, int levelId, int num) {
        InputStream is = null;
		String path = "levels/" + levelId + "/" + num + ".properties";
		String sr = "";
		try {
			is = Game.Instance.getAssets().open(path);
		} catch (IOException ioe) {
			sr += ioe.getMessage();
		}
        if(is == null)
        {
        	DBUtil.postError(null, "Error load property: "+path+" , "+sr);
        	return false;
        }
        try {
			prop.loadFromXML(is);
		} catch (Exception e) {
        	DBUtil.postError(e, "Error load property: "+path+" , "+e.getMessage());
        	return false;
		}
        // A file that parses but holds no keys counts as a failure, so callers never work with an
        // empty level.
        if(prop.keySet().size() == 0) {
            DBUtil.postError(null, "Error load property, zero count: "+path);
            return false;
        }
        return true;
	}
	
	/**
	 * Prefers a copy under mBinPath and opens the asset only when that copy is missing; an XML
	 * load error gives false.
	 */
	public static boolean loadPropertiesOld(Properties prop, int levelId, int num) {
		InputStream is = null;
		File level = new File(android.os.Environment.getExternalStorageDirectory()+File.separator+DBUtil.mBinPath);
		if(!level.exists())
		{
			if(!level.mkdirs())
				return false;
		}
		File f = new File(level.getAbsolutePath()+File.separator+levelId+File.separator+num+".properties");
		// The asset stream is opened only when the external file does not exist, so is stays null
		// whenever the file is present.
		if(!f.exists())
			try {
				is = Game.Instance.getAssets().open("levels/"+levelId+"/"+num+".properties");
			} catch (IOException e) {
				e.printStackTrace();
			}
		if(f.exists() || is!=null)
			try{
				if(is != null)
					prop.loadFromXML(is); 
				else prop.loadFromXML(new FileInputStream(f));
				return true;
			}
			catch(IOException ioe){}
		return false;
	}

	/**
	 * Rewrites en_words.txt from what is left; writeFullDictToFile deletes the file once the list
	 * is empty.
	 */
	public static void DeleteUserWordFromAdd(String word) {
		scrAdd.remove(word);
		writeFullDictToFile(scrAdd, "en_words.txt");
	}

	public static void DeleteUserWordFromExcluded(String word) {
		scrCustomExclude.remove(word);
		writeFullDictToFile(new ArrayList<String>(scrCustomExclude), "en_exclude.txt");
	}

	/**
	 * First checks every word and stops at the first one too short or already in the wanted state,
	 * changing nothing. It then takes the words out of the opposite user set, rewrites that set's
	 * file if it shrank and appends the new words to the target file. Only after those writes
	 * succeed are the words added to the in-memory set, uppercased.
	 */
	public static boolean AddUserWord(ArrayList<String> words, boolean isAddingWords, ArrayList<String> errors) {
		String eErrMsg = Game.r.getString(R.string.alr_ex);
		String fileName = "en_words.txt";
		if (!isAddingWords) {
			eErrMsg = Game.r.getString(R.string.alr_nex);
			fileName = "en_exclude.txt";
		}

		// The size of the opposite set before removal; comparing it afterwards shows whether that
		// set's file must be rewritten.
		int prev_size = isAddingWords ? scrCustomExclude.size() : scrAdd.size();
		for (String word : words) {
			if (word.length() < 2) {
				if (errors != null) {
					errors.add(Game.r.getString(R.string.shrt_wrd));
				} else {
					Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.shrt_wrd), null);
				}
				return false;
			}
			// Adding fails for a word hasWord already accepts, and excluding fails for one it
			// already rejects.
			if (DBUtil.hasWord(word.toUpperCase()) == isAddingWords) {
				if (errors != null) {
					errors.add(eErrMsg);
				} else {
					Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), eErrMsg, null);
				}
				return false;
			}
		}
		boolean result = true;
		String full_dict = "";
		String text = "";
		for (String word : words) {
			if (isAddingWords) {
				scrCustomExclude.remove(word);
			} else {
				scrAdd.remove(word);
			}
			// Words already in the target set are not appended again, so the file gains no
			// duplicate lines.
			if (isAddingWords && !scrAdd.contains(word)) {
				text += word.toUpperCase() + "\r\n";
			}
			if (!isAddingWords && !scrCustomExclude.contains(word)) {
				text += word.toUpperCase() + "\r\n";
			}
		}
		// Rewrites the whole exclude file, without append, so the removed words disappear from it.
		if (isAddingWords && prev_size > DBUtil.scrCustomExclude.size()) {//update file if removed
			Iterator<String> it = DBUtil.scrCustomExclude.iterator();
			while (it.hasNext()) {
				full_dict += it.next().toUpperCase() + "\r\n";
			}
			result = DBUtil.writeToFile(full_dict, "en_exclude.txt", false);
		}
		if (!isAddingWords && prev_size > DBUtil.scrAdd.size()) {//update file if removed
			Iterator<String> it = DBUtil.scrAdd.iterator();
			while (it.hasNext()) {
				full_dict += it.next().toUpperCase() + "\r\n";
			}
			result = DBUtil.writeToFile(full_dict, "en_words.txt", false);
		}
		// The in-memory sets change only when both file writes succeed; after a failed write,
		// memory still matches disk.
		if (result && DBUtil.writeToFile(text, fileName, true)) {
			for (String word : words) {
				if (isAddingWords) {
					DBUtil.scrAdd.add(word.toUpperCase());
				} else {
					DBUtil.scrCustomExclude.add(word.toUpperCase());
				}
			}
			if (errors == null) {
				Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(isAddingWords ? R.string.word_added : R.string.word_excluded), null);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the text as windows-1251 to a file under mBasePath, appending or overwriting. The
	 * folder and file are created as needed, and an IOException gives false.
	 */
	public static boolean writeToFile(String text, String fileName, boolean isAppending) {
        try {
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DBUtil.mBasePath);
            if (!root.exists()) {
                root.mkdirs();
            }
            File file = new File(root, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fout = new FileOutputStream(file, isAppending);
            fout.write((text).getBytes("windows-1251"));
            fout.flush();
            fout.close();
            return true;
        } catch (IOException e) {

        }
        return false;
    }

	/**
	 * Overwrites an existing file with one word per CRLF line, or deletes it when the list is
	 * empty; any IOException gives false.
	 */
	public static boolean writeFullDictToFile(ArrayList<String> dict, String fileName) {
		try {
			File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DBUtil.mBasePath);
			if (!root.exists()) {
				root.mkdirs();
			}
			File file = new File(root, fileName);
			if (!file.exists()) {
				file.createNewFile();
			} else if (dict.size() == 0) {
				file.delete();
			} else {
				FileOutputStream fout = new FileOutputStream(file, false);
				for (String word : dict) {
					fout.write((word + "\r\n").getBytes("windows-1251"));
				}
				fout.flush();
				fout.close();
			}
			return true;
		} catch (IOException e) {

		}
		return false;
	}

	/**
	 * Works on a copy of the list, so the caller may keep changing its own. A background thread
	 * appends one "turn,time,message" line per entry to <team>.log, with newlines in a message
	 * turned into <br>. For example, a turn entry at time 12 with "hi\nyo" becomes
	 * "1,12,hi<br>yo".
	 */
	public static void saveChatLog(ArrayList<LogObject> logItems, final String team) {
		if (team == null || team.length() == 0 || logItems==null || logItems.size() == 0) return;
		final ArrayList<LogObject> logCopy = new ArrayList<LogObject>(logItems);
    	new Thread(new Runnable() {
    		@Override
    	 	public void run() {
    			try {
    				String ret = "";
					for (LogObject lobj : logCopy) {
						// Entries without a message are skipped; the <br> swap keeps each entry on
						// one line.
						if (lobj.Message != null)
							ret+=(lobj.Turn?1:0)+","+lobj.Time+","+lobj.Message.replace("\n", "<br>")+"\r\n";
					}
					if(ret.length() > 0){
						File f = new File(DBUtil.appFolder(Game.Instance).getAbsolutePath()+File.separator+team+".log");
						BufferedWriter bw = new BufferedWriter(new FileWriter(f, true));
						bw.write(ret);
						bw.close();
					}
    			} catch (Exception e) {
					Log.e(Game.TAG, e.getLocalizedMessage(), e);
				}
    		}
    	}, "Save chat log").start();
	}
	
	/**
	 * Returns the raw log lines in order with <br> turned back into newlines; the turn and time
	 * fields are left unparsed.
	 */
	public static ArrayList<String> loadChatLog(String team) {
		ArrayList<String>res = new ArrayList<String>();
		try {
			if(team == null ||team.length() == 0) return res;
			File f = new File(appFolder(Game.Instance).getAbsolutePath()+File.separator+team+".log");
			if(f.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line;
				while ((line = br.readLine()) != null) {
					// trim removes the CR left by the CRLF line endings that saveChatLog writes.
					res.add(line.trim().replace("<br>", "\n"));
				}
				br.close();
			}
		} catch (Exception e) {
			postError(e);
		}
		return res;
	}
	
	/**
	 * Seeded once from wall-clock time plus uptime.
	 */
	private static long holdrand = System.currentTimeMillis() + SystemClock.uptimeMillis(); 
	private static int rand()
	{
	    // Linear congruential step with multiplier 214013 and increment 2531011; bits 16..30 of
	    // the state give a value from 0 to 32767.
	    return (int)((holdrand = holdrand * 214013L + 2531011L) >> 16 & 0x7fff);
	}

    public static int Random()
    {
        return rand();
    }

    /**
     * Divides by 32767, so both 0.0 and 1.0 can occur.
     */
    public static double RandomDouble()
    {
        return rand() / (double)0x7FFF;
    }

    /**
     * Works in either argument order, and rounding gives the two end values half the weight of the
     * inner ones. For example, Random(5, 1) and Random(1, 5) both give 1..5.
     */
    public static int Random(int minValue, int maxValue)
    {
        return minValue > maxValue ?
        	(int)Math.round(RandomDouble() * (minValue - maxValue) + maxValue):
        	(int)Math.round(RandomDouble() * (maxValue - minValue) + minValue);
    }

    /**
     * Gives 0..maxValue inclusive; 0 and maxValue come up about half as often as the values
     * between them.
     */
    public static int Random(int maxValue)
    {
        return (int)Math.round(RandomDouble() * maxValue);
    }
	
	/**
	 * Each row gets its own copy, so changes to the copy leave the source rows untouched.
	 */
	public static char[][] copyCharArray(char [][] ch) {
	    char[][] rt = new char[ch.length][];
	    for (int i = 0; i < ch.length; i++) {
	        rt[i] = Arrays.copyOf(ch[i], ch[i].length);
	    }
	    return rt;
	}
	
	/**
	 * Opens an email chooser whose subject carries the stored user name and whose body is the
	 * in-app log text.
	 */
	public static void sendLogData() {
		String userName = "";
		try{
			userName = Game.pref.getString("user", "No Name");	
		}
		catch(Exception e){
			userName = "";
		}
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")); 
        i.putExtra(Intent.EXTRA_SUBJECT, "Words With AI: from " + userName); 
        i.putExtra(Intent.EXTRA_TEXT, Log.toStringData()); 
        Game.Instance.startActivity(Intent.createChooser(i, "Words With AI: from " + userName));
	}
	
	/**
	 * Decrypts the stored value and parses the number before the first ';'. A missing key or any
	 * decrypt or parse failure gives defaultValue.
	 */
	public static long getLongCoded(String key, long defaultValue){
		try{
			String l = Game.pref.getString(key, null);
			if(l != null)
			{
				l = decrypt(l);
				if(l!=null)
					return Long.parseLong(l.split(";")[0]);
			}
		}
		catch(Exception e){}
		return defaultValue;
	}
	
	/**
	 * Stores the value followed by ';' and a random number before encrypting, so the same number
	 * gives a different stored string each time, for example "42;0.73...".
	 */
	public static void putLongCoded(String key, long value){
		SharedPreferences.Editor ed = Game.pref.edit();
		ed.putString(key, encrypt(value + ";" + Math.random()));
		ed.apply();
	}
	
	/**
	 * Orders words best first, negative meaning first comes before second. Words missing from
	 * mIndexHash go after indexed ones in the default case; a missing price is computed when first
	 * needed and cached in the entry.
	 */
	static class WordsComparer implements Comparator<String> {
		public int compare(String first, String second)
		{
			if(mIndexHash == null) return 0;
			WordsStruct secondEntry = mIndexHash.get(second);
			WordsStruct firstEntry = mIndexHash.get(first);
			// At difficulty 1, words whose indexes are within 100 of each other and whose lengths
			// differ are ordered longest first; all other pairs go by lower index.
			if(Settings.GAME_DIFFICULTY == 1 && firstEntry != null && secondEntry != null)
			{//order for AI difficulty
				if(second.length() != first.length() && Math.abs(firstEntry.index-secondEntry.index) < 100)
					return second.length() - first.length();
				return firstEntry.index-secondEntry.index;
			}

            // A price of 0 means not yet computed, so a word whose letters all cost 0 is priced
            // again on each comparison.
            if(firstEntry!=null && firstEntry.price == 0)
                firstEntry.updatePrice(first);
            if(secondEntry!=null && secondEntry.price == 0)
                secondEntry.updatePrice(second);

			// At difficulty 2 the longer word comes first, then the higher price, then the lower
			// index. For example, comparing "CAT" with "CART" returns 1, which puts "CART" first.
			if(Settings.GAME_DIFFICULTY == 2 && firstEntry!=null && secondEntry!=null)
			{
				if(first.length() != second.length()) return second.length() - first.length();
				if(secondEntry.price != firstEntry.price)
					return secondEntry.price - firstEntry.price;
				else return firstEntry.index-secondEntry.index;
			}
			// Default order: higher price first.
			if(firstEntry != null && secondEntry != null)
				return secondEntry.price - firstEntry.price;
			else if(firstEntry == null && secondEntry != null)
				return 1;
			else if(firstEntry != null)
				return -1;
			return 0;
		}	    
	}
	
	/**
	 * One entry per indexed word: index is the insertion order from dictionary preparation, and
	 * price is filled in lazily by updatePrice.
	 */
	static class WordsStruct {
		int index;
		int price;
		
		public WordsStruct(int ind){
			index = ind;
		}
		
		/**
		 * Recomputes from zero each time, summing charrPrice for every char code, as wordPrice
		 * does.
		 */
		public void updatePrice(String w) {
			price = 0;
			char []arr=w.toCharArray();
			for(int i=0;i<arr.length;i++)
				price+=EruditLevel.charrPrice[arr[i]];
		}
		
		/**
		 * Adds this word's letter counts into buf using charIdx slots; buf needs 33 entries, and
		 * callers pass a new array for each word.
		 */
		public static void calcCount(byte[] buf, String word) {
			char ch;
			for(int i=0;i<word.length();i++) {
				ch = word.charAt(i);
				buf[DBUtil.charIdx(ch)]++;
			}
		}
	}

}
