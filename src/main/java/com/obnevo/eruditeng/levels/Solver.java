/*
 * Computes computer moves and user hints for a 15x15 word board where '0' marks an empty cell.
 * bestWords walks every run of letters along both axes, and GetWordByMask turns each run and the
 * free cells around it into a pattern, fetches matching words through DBUtil, checks cross words
 * and rack letters, and prices them with e.CalcPoints. findBestMove and recursiveReadResult chain
 * such candidates into a tree of successive words on board copies, running each first-level branch
 * in its own thread while the caller polls thread_done_semaphore. findBestScrabbleMoves instead
 * weighs one word against the best reply to it. AIturn, AIturnER and calcUserMoves turn the chosen
 * candidates into chips placed on the shared EruditLevel board.
 */
package com.obnevo.eruditeng.levels;

import android.graphics.Point;

import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.ToolWait;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Trial moves are applied only to copies of the board, rack and word list; AIturn, AIturnER and
 * calcUserMoves are the members that change the live level state.
 */
class Solver {
	/**
	 * Length of each WordCalcResult.indexes array; recursiveReadResult stops recursing at level 6,
	 * so only slots 0 to 6 are ever written.
	 */
	private static final int MAX_WORDS_DEEP_CALC = 10;
	/**
	 * Direction code in which the second board index grows: applyWordCalcResult and the AI turns
	 * step y when the direction is above zero.
	 */
	private static final int VERTICAL = 1;
	/**
	 * Direction code in which the first board index grows.
	 */
	private static final int HORIZONTAL = 0;
	/**
	 * Number of top-priced candidates recursiveReadResult expands at each level, one row per
	 * calcComplexity and one column per level. Row 4, used by AIturn, branches into 10 first words
	 * and 5 at each of levels 1 to 4 before narrowing to 3. Column 0 is at most 10, matching the
	 * 10 thread_done_semaphore slots, since each first-level candidate gets its own thread.
	 */
	int mCPUCalculationDiff[][] = new int[][] {
            { 5, 3, 3, 3, 3, 3, 3, 3 } // 0
            , { 2, 3, 3, 3, 3, 3, 3, 3 }// 1
            , { 2, 3, 3, 3, 3, 3, 3, 3 }// 2
            , { 5, 3, 3, 3, 3, 3, 3, 3 }// 3
            , { 10, 5, 5, 5, 5, 3, 3, 3 }// 4
	};
	/**
	 * Level state the solver reads and updates: board letters in Desc, chip sprites in mChipGrid,
	 * racks, used words, scores and the turn log.
	 */
	private EruditLevel e;
	/**
	 * Shared comparator ordering candidates by descending price; it holds no state, so the search
	 * threads can all use it.
	 */
	private WordCalcComparator mWordCalcComparator = new WordCalcComparator();
	
	
	Solver(EruditLevel e){
		this.e=e;
	}

	/**
	 * Collects one chosen candidate per pattern by walking every maximal run of letters along both
	 * board axes. For each run it works out how many free cells lie before and after it, and also
	 * builds longer patterns that bridge the gap to the next run with '_' placeholders, handing
	 * each pattern to addWordToInfo. The returned list is unsorted and may hold several entries
	 * from one run; an empty board yields an empty list.
	 */
	private ArrayList<WordCalcInfo> bestWords(ArrayList<Character> mENGChips, char[][] desc, ArrayList<String> usedWords, int calcComplexity) {
		// find free cells and build masks with free cells
		ArrayList<WordCalcInfo> ret = new ArrayList<WordCalcInfo>();
		// Marks cells already absorbed into a run along the second index, so each run starts a
		// pattern only once, from its first letter.
		boolean[][] horizontal = new boolean[15][15];
		// Same marker for runs along the first index.
		boolean[][] vertical = new boolean[15][15];
        
		Vector<WordMaskFind> vmaskFound = new Vector<WordMaskFind>();
		// The outer variable y is the first array index; runs along the second index are reported
		// as VERTICAL because that code means the second index grows elsewhere.
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 15; x++) {
				char c = desc[y][x];
				// Since the scan goes from index 0 upward, the first unmarked letter met is always
				// the start of its run.
				if (c != '0' && !horizontal[y][x]) {
					horizontal[y][x] = true;
					// now collect word along the row
					String found = Character.toString(c);
					// Extends the run through adjacent letters and marks them so they do not start
					// a pattern of their own.
					for (int tx = x + 1; tx < 15; tx++) {
						if (desc[y][tx] != '0')
							found += desc[y][tx];
						else
							break;
						horizontal[y][tx] = true;
					}
					// Counts free cells before the run toward index 0. If another letter is
					// reached, one cell is given back as a spacer so a word grown backward cannot
					// touch it: for '00A0BC', the run 'BC' sees one free cell and then 'A', so
					// beforeWord ends at 0.
					int beforeWord = 0;
					for (int tx = x - 1; tx >= 0; tx--)
						if (desc[y][tx] == '0')
							beforeWord++;
						else {
							beforeWord--;
							break;
						}
					// afterEmptyBlock counts free cells since the last letter; remember records
					// whether a later run was joined in with '_' placeholders.
					int afterEmptyBlock=0;
					int remember=0;
					// Walks past the run. Each later letter ends a gap: the gap becomes '_'
					// placeholders and the letter is appended, so the pattern keeps growing into a
					// bridged one that can fill the gap.
					for (int tx = x + found.length(); tx < 15; tx++) {
						if (desc[y][tx] == '0')
							afterEmptyBlock++;
						else {
							// When the gap is longer than one cell, the pattern so far is first
							// offered with one cell held back as spacer. For '0AB00C' followed by
							// empties, reaching 'C' offers 'AB' with one free cell before and one
							// after.
							if (afterEmptyBlock > 1) {
								addWordToInfo(found, y, x, beforeWord, afterEmptyBlock - 1, VERTICAL, mENGChips, usedWords, calcComplexity, desc, vmaskFound, ret);
							}
							// Resets the counter to zero while turning each gap cell into a
							// placeholder, so letters directly after this one are appended without
							// '_'.
							while(afterEmptyBlock>0){
								afterEmptyBlock--;
								found+="_";
								remember=1;
							}
							found += desc[y][tx];
						}
					}
					// After a bridge, the bare run is also offered with no free cells after it;
					// split('_') returns it as the first piece because the run holds no
					// placeholder. In the example this adds 'AB' with after 0, and the call below
					// adds 'AB__C' with the 9 trailing free cells.
					if(remember>0){
						String[] afterempty= found.split("_");
						if(x>0)
							addWordToInfo(afterempty[0], y, x, beforeWord, 0, VERTICAL, mENGChips, usedWords, calcComplexity, desc, vmaskFound, ret);
					}
					// Offers the full pattern, bridged or not, with every trailing free cell; with
					// no later letters this is the plain run.
					addWordToInfo(found, y, x, beforeWord, afterEmptyBlock, VERTICAL, mENGChips, usedWords, calcComplexity, desc, vmaskFound, ret);

				}
				// Mirror of the pass above for runs along the first index, reported as HORIZONTAL,
				// with the same spacer and bridging rules.
				if (desc[y][x] != '0' && !vertical[y][x]) {
					vertical[y][x] = true;
					// now collect word along the column
					String found = Character.toString(desc[y][x]);
					for (int ty = y + 1; ty < 15; ty++) {
						if (desc[ty][x] != '0')
							found += desc[ty][x];
						else
							break;
						vertical[ty][x] = true;
					}
					int beforeWord = 0;
					for (int ty = y - 1; ty >= 0; ty--)
						if (desc[ty][x] == '0')
							beforeWord++;
						else {
							beforeWord--;
							break;
						}
					int afterEmptyBlock=0;
					int remember=0;
					for (int ty = y + found.length(); ty < 15; ty++) {
						if (desc[ty][x] == '0')
							afterEmptyBlock++;
						else {
							if (afterEmptyBlock > 1)
								addWordToInfo(found, y, x, beforeWord, afterEmptyBlock - 1, HORIZONTAL, mENGChips, usedWords, calcComplexity, desc, vmaskFound, ret);
							while(afterEmptyBlock>0){
								afterEmptyBlock--;
								found+="_";
								remember=1;
							}
							found+=desc[ty][x];
						}
					}
					if(remember>0){
						String[] afterempty= found.split("_");
						if(y>0)
							addWordToInfo(afterempty[0], y, x, beforeWord, 0, HORIZONTAL, mENGChips, usedWords, calcComplexity, desc, vmaskFound, ret);
					}
					addWordToInfo(found, y, x, beforeWord, afterEmptyBlock, HORIZONTAL, mENGChips, usedWords, calcComplexity, desc, vmaskFound, ret);
				}
			}
		return ret;
	}
	
	/**
	 * Resolves one pattern to its chosen candidate and appends it to ret; patterns that produce no
	 * word add nothing.
	 */
	private void addWordToInfo(String found, int y, int x, int beforeWord, int afterEmptyBlock, int dir,
			ArrayList<Character> mENGChips, ArrayList<String> usedWords, int calcComplexity, char[][] desc,
			Vector<WordMaskFind> vmaskFound, ArrayList<WordCalcInfo> ret) {
		WordCalcInfo f = GetWordByMask(found, y, x, beforeWord, afterEmptyBlock, dir, mENGChips, usedWords, calcComplexity, desc, vmaskFound);
		if (f != null) {
			ret.add(f);
		}
	}
	
    /**
     * Searches chains of successive words on private copies of the rack, used words and board,
     * where a null usedWords or desk means the level's own. It starts recursiveReadResult, which
     * spawns one thread per first-level candidate, then polls the thread states every 100 ms with
     * progress toasts until none is running or the game time limit passes. Returns every tree node
     * found, sorted by cumulative score, so element 0 ends the best chain and its parent links
     * lead back to the first word; the list is empty when no word fits.
     */
    private Vector<WordCalcResult> findBestMove(ArrayList<Character> mCopyENGChips, ArrayList<String> usedWords, char[][] desk,
            int startLen, int calcComplexity) {
	    Log.v(Game.TAG, "Start ai threads: ");
        long startTime = System.currentTimeMillis();

        ArrayList<Character> mENGChips = new ArrayList<Character>(mCopyENGChips);
        if (usedWords == null) usedWords = e.UsedWords;
        ArrayList<String> used = new ArrayList<String>(usedWords);
        if (desk == null) desk = e.Desc;
        desk = DBUtil.copyCharArray(desk);

        Point pointStarChip = null;

        // Star exchange on the rack copy only: when the rack holds no blank, the first board chip
        // still marked isStar whose letter is on the rack lets that letter count as a '*'. The
        // board itself is not changed here.
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                if (e.mChipGrid[x][y] != null && Settings.GAME_DIFFICULTY > 2 && Settings.STAR_EXCHANGE) {
                    if (e.mChipGrid[x][y].isStar && !mENGChips.contains('*')) {
                        if (mENGChips.contains(e.mChipGrid[x][y].mChar) && pointStarChip == null) {
                            pointStarChip = new Point(x, y);

                            mENGChips.remove((Character) e.mChipGrid[x][y].mChar);
                            mENGChips.add('*');
                        }
                    }
                }
            }
        }

        // Running totals passed down the tree: [0] cumulative score, [1] cumulative chips placed.
        int[] price = new int[2];
        // -1 marks a slot with no thread, so states left by a previous search count as neither
        // running nor done.
        for (int i=0; i<10; i++) thread_done_semaphore[i] = -1;
        mStartThinkAI = System.currentTimeMillis();
        mLastThinkToast = System.currentTimeMillis();
        WordCalcResult root = new WordCalcResult();
        Vector<WordCalcResult> result = new Vector<WordCalcResult>();
        // Returns once the first-level threads are launched; the deeper levels run inside those
        // threads.
        recursiveReadResult(mENGChips, desk, used, root, result, price, 0, startLen, mCPUCalculationDiff[calcComplexity]);
        // The search ends when no slot is 0. Once the time limit has passed, the loop waits one
        // more second and stops without waiting for the threads; an interrupted sleep just repeats
        // the check.
        while (true) {
            try {
                boolean theEnd = true;
                for (int i=0; i<10; i++) {
                    if (thread_done_semaphore[i] == 0) {
                        theEnd = false;
                        break;
                    }
                }
                if (!theEnd) {
                    if (Settings.GAME_TIME > 0 && (System.currentTimeMillis() - mStartThinkAI > Settings.GAME_TIME * 1000)) {
                        Thread.sleep(1000);
                    } else {
                        toastProgress();
                        Thread.sleep(100);
                        continue;
                    }
                }
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // Orders nodes by descending cumulative score; a failure while sorting is only logged.
            Collections.sort(result, new WordCalcResultComparator());
        } catch (Exception e1) {
            Log.e(Game.TAG, e1.getLocalizedMessage(), e1);
        }

        // Tells the player when the search was cut short by the time limit.
        if (Settings.GAME_TIME > 0 && (System.currentTimeMillis() - mStartThinkAI > Settings.GAME_TIME * 1000)) {
            Game.toastIcon("Time is over", R.color.white);
        }

        Log.v(Game.TAG, "Finish AI threads, time took: " + (System.currentTimeMillis() - startTime));
        return result;
    }
	
    /**
     * Picks one word for the given rack. Without calcDeepAfterTurn it returns the top-priced
     * candidate, or null. With it, each of the 10 best candidates is played on a board copy and
     * the best reply from the letters in e.mChipsOnHand is found; the candidate with the largest
     * price minus that reply's price wins. Example: a 30-point word allowing a 25-point reply nets
     * 5, a 20-point word allowing 8 nets 12, so the 20-point word is chosen.
     */
    public WordCalcInfo findBestScrabbleMoves(ArrayList<Character> mENGChips0, boolean calcDeepAfterTurn) {
        ArrayList<Character> mENGChips = new ArrayList<Character>(mENGChips0);
        // Rack used for the reply: the letters of the chips in e.mChipsOnHand.
        ArrayList<Character> mENGChipsAfterMove = new ArrayList<Character>();
        for (ChipSprite ch : e.mChipsOnHand) {
            mENGChipsAfterMove.add(ch.mChar);
        }
        ArrayList<String> used = new ArrayList<String>(e.UsedWords);
        char[][] desk = DBUtil.copyCharArray(e.Desc);

        WordCalcInfo wordbest = null;

        Point pointStarChip = null;

        // Same star exchange as in findBestMove, applied to the local rack copy only.
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                if (e.mChipGrid[x][y] != null && Settings.GAME_DIFFICULTY > 2 && Settings.STAR_EXCHANGE) {
                    if (e.mChipGrid[x][y].isStar && !mENGChips.contains('*')) {
                        if (mENGChips.contains(e.mChipGrid[x][y].mChar) && pointStarChip == null) {
                            pointStarChip = new Point(x, y);

                            mENGChips.remove((Character) e.mChipGrid[x][y].mChar);
                            mENGChips.add('*');
                        }
                    }
                }
            }
        }

        // Candidates are found with the blank-adjusted rack; the deeper pass below replays them
        // with the unadjusted mENGChips0.
        ArrayList<WordCalcInfo> twords = bestWords(mENGChips, desk, used, Settings.GAME_DIFFICULTY);
        Collections.sort(twords, mWordCalcComparator);

        if (!calcDeepAfterTurn) {
            if (twords != null && twords.size() > 0)
                wordbest = twords.get(0);
            return wordbest;


        } else {
            long startCalculateTime = System.currentTimeMillis();
            WordCalcInfo bestWord =  null;
            int bestWordCount = -1000;
            int second_step_maximum_calculation = 10;

            // A candidate whose reply search finds no word is never chosen here. If none is
            // chosen, null is returned, unless the 10-second budget ran out, in which case the top
            // candidate is the fallback.
            for (int i=0; i < twords.size() && i < second_step_maximum_calculation; i++) {
                int price2 = twords.get(i).price;

                char[][] deskCopy = DBUtil.copyCharArray(e.Desc);
                ArrayList<Character> mENGChipsCopy = new ArrayList<Character>(mENGChips0);
                ArrayList<String> usedCopy = new ArrayList<String>(e.UsedWords);
                int[] result = new int[2];
                applyWordCalcResult(twords.get(i), deskCopy, mENGChipsCopy, usedCopy, result);
                boolean aisOld = EruditLevel.AIs;

                // Reply searches run only within 10 seconds of the start of this loop; later
                // candidates are not evaluated.
                if (System.currentTimeMillis() - startCalculateTime < 10000) {
                    // AIs is lowered only while the reply is searched and restored right after.
                    EruditLevel.AIs = false;
                    // Complexity 4 makes GetWordByMask return the top-priced word per pattern, so
                    // the reply measured is the strongest single word found.
                    ArrayList<WordCalcInfo> twords2 = bestWords(mENGChipsAfterMove, deskCopy, usedCopy, 4);
                    EruditLevel.AIs = aisOld;
                    if (twords2.size() > 0) {
                        Collections.sort(twords2, mWordCalcComparator);
                        int price22 = price2 - twords2.get(0).price;
                        if (bestWordCount < price22) {
                            bestWordCount = price22;
                            bestWord = twords.get(i);
                        }
                    }
                } else {
                    if (bestWord == null) {
                        if (twords.size() > 0)
                            bestWord = twords.get(0);
                    }
                }
            }

            return bestWord;
        }

    }
	
	/**
	 * Time the current search began; the waiting loop, the search threads and toastProgress all
	 * compare against Settings.GAME_TIME seconds from here.
	 */
	private long mStartThinkAI;
    /**
     * Time of the last progress toast, so toastProgress shows at most one per second.
     */
    private long mLastThinkToast;
    /**
     * Shuffled lines from R.array.thinking_text, loaded on the first progress toast.
     */
    private String[] thinks_array;
    /**
     * Advances on every toast shown and wraps to 0 at the end of thinks_array.
     */
    private int next_think_idx;
    /**
     * State of each first-level search thread by candidate index: -1 unused, 0 running, 1
     * finished.
     */
    private int[] thread_done_semaphore = new int[10];

	/**
	 * Builds one level of the search tree under root. It finds candidates for the current board
	 * and rack, expands the top calcWordsCount[i] of them on fresh copies, and records each
	 * successful one as a child whose score and chipsUsed include every ancestor's. Every child is
	 * also appended to the shared result, so a chain can end at any depth. At level 0 each child
	 * continues in its own thread; deeper levels recurse in the calling thread.
	 */
	private void recursiveReadResult(ArrayList<Character> mENGChips0, char[][] desk1Recursive, ArrayList<String> used, WordCalcResult root,
			Vector<WordCalcResult> result, int[] priceArr, int i, int startLen, int[] calcWordsCount) {
		// Depth is bounded by startLen. The recursion at the end also stops at level 6, so the search
		// never goes below level 7.
		if(i>startLen) return;
		
		ArrayList<Character> mENGChips = mENGChips0;

        // Complexity 99 takes the full word list for each pattern and keeps its top-priced word.
        ArrayList<WordCalcInfo> twords = bestWords(mENGChips, desk1Recursive, used, 99);

        Collections.sort(twords, mWordCalcComparator);
    	// Stops without adding children when the game has ended or the time limit has passed;
    	// nodes already recorded still count.
    	if(EruditLevel.ended)return;// Game finished;
    	if (Settings.GAME_TIME > 0 && (System.currentTimeMillis() - mStartThinkAI > Settings.GAME_TIME * 1000))
            return;// Time is over, found enough variants;

        if (twords.size() == 0) return;

        // Sized for all candidates, but only the first calcWordsCount[i] slots can be filled, and
        // slots whose move fails stay null.
        root.childs = new WordCalcResult[twords.size()];

        for (int t = 0; t < twords.size() && t < calcWordsCount[i]; t++) {
            WordCalcInfo twt = twords.get(t);
            // Each candidate gets its own copies, so siblings do not see each other's trial move.
            int[] priceArrCopy = new int[] { priceArr[0], priceArr[1] };
            char[][] desk1RecursiveCopy = DBUtil.copyCharArray(desk1Recursive);
            ArrayList<Character> mENGcharsCopy = new ArrayList<Character>(mENGChips0);
            ArrayList<String> usedCopy = new ArrayList<String>(used);
            // Candidates that leave an invalid fragment on the board or repeat a used word are
            // dropped before becoming nodes.
            if (!applyWordCalcResult(twt, desk1RecursiveCopy, mENGcharsCopy, usedCopy, priceArrCopy))
                continue;
            root.childs[t] = new WordCalcResult();
            root.childs[t].parent = root;

            // Records which candidate index this node took at its own level; AIturn and AIturnER
            // read it back to replay the chain.
            root.childs[t].indexes[i] = t;
            root.childs[t].level = i;
            root.childs[t].item = twt;
            // priceArrCopy started from the parent's totals, so this score is cumulative along the
            // chain.
            root.childs[t].score += priceArrCopy[0];
            root.childs[t].chipsUsed = priceArrCopy[1];
            result.add(root.childs[t]);
            // The thread reads rootCopy.childs[threadIdx], which is assigned above before the
            // thread starts; threadIdx stays below 10 because column 0 of mCPUCalculationDiff is
            // at most 10.
            if (i == 0) {
                final int threadIdx = t;
                final int finalPriceScore0 = priceArrCopy[0];
                final int finalPriceScore1 = priceArrCopy[1];
                final int finalI = i;
                final WordCalcResult rootCopy = root;
                final char[][] desk1RecursiveFinal = desk1RecursiveCopy;
                final ArrayList<Character> mENGcharsFinal = mENGcharsCopy;
                final ArrayList<String> usedFinal = usedCopy;
                // All threads append to this one Vector, whose methods are synchronized.
                final Vector<WordCalcResult> resultCopy = result;
                final int[] priceArrCopy_value = new int[]{finalPriceScore0, finalPriceScore1};
                Thread tr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        thread_done_semaphore[threadIdx] = 0;
                        recursiveReadResult(mENGcharsFinal, desk1RecursiveFinal, usedFinal, rootCopy.childs[threadIdx], resultCopy, priceArrCopy_value, finalI + 1, startLen, calcWordsCount);
                        thread_done_semaphore[threadIdx] = 1;
                    }
                }, "AI Turn Word: " + t);
                // mark as running before start so the waiting loop cannot finish too early
                thread_done_semaphore[threadIdx] = 0;
                tr.start();
            } else {
                // Deeper levels continue in this thread until level startLen or level 6 is
                // reached.
                if (!(i >= startLen || i >= 6))
                    recursiveReadResult(mENGcharsCopy, desk1RecursiveCopy, usedCopy, root.childs[t], result, priceArrCopy, i + 1, startLen, calcWordsCount);
            }
        }
    }

    /**
     * Plays a candidate on the given board, taking the letter for each empty cell from mENGchars
     * or, when that letter is missing, a blank '*'. The move is rejected when, outside Scrabble,
     * the word was already used; when any board fragment stops being a dictionary word; or when a
     * cross word repeats outside Scrabble. On success the word and new cross words go into used
     * and priceArr gains the price. The board and rack stay changed even when false is returned.
     */
    private boolean applyWordCalcResult(WordCalcInfo wt, char[][] desk, ArrayList<Character> mENGchars, ArrayList<String> used, int[] priceArr) {
        String word = wt.word;
        // addWords is a comma-joined list; an empty one splits into a single blank entry that the
        // loop below skips.
        String[] innerWords = wt.addWords.split(",");
        int x = wt.x, y = wt.y;
        int dir = wt.direction;

        for (int i = 0; i < word.length(); i++) {
            if (x < 15 && y < 15 && x >= 0 && y >= 0) {
                if (desk[x][y] == '0') {
                    char cc = word.charAt(i);
                    if (mENGchars.contains(cc))
                        mENGchars.remove((Character) cc);
                    else
                        mENGchars.remove((Character) '*');
                    // Counts placed chips, not letters of the word; cells already holding a letter
                    // cost nothing.
                    priceArr[1]++;
                    desk[x][y] = cc;
                }
                if (dir > 0)
                    y++;
                else
                    x++;
            } else {
                System.out.println();
            }
        }
        if (!Settings.isScrabble()) {
            if (used.contains(wt.word)) {
                return false;
            }
        }
        // The whole board is validated, so a move fails if any fragment anywhere is not a word.
        if (allWordsValid(desk)) {
            used.add(wt.word);
        } else {
            return false;
        }

        for(String inW : innerWords) {
            if (inW == null || inW.trim().length() <= 0 ) continue;
            if (!used.contains(inW)) {
                used.add(inW);
            } else {
                if (!Settings.isScrabble())
                    return false;
            }
        }
        // priceArr[1] is the total of chips placed along the chain, so the all-chips bonus goes to
        // the move that brings it to exactly 7: a 4-chip word followed by a 3-chip word earns it
        // on the second.
        priceArr[0]+= wt.price;
        if(priceArr[1]==7)
            priceArr[0]+= EruditLevel.bonusAll;
        return true;
    }

    /**
     * Turns one pattern into a playable word. mask0 holds board letters with '_' for free cells
     * between them; i and j are its first and second board indexes, and beforeMask and afterMask
     * give how many free cells a word may use on each side. Each dictionary match is placed on the
     * board, every cross word it forms must be a new dictionary word, and the rack must cover all
     * new cells, with '*' standing in for a missing letter. Prices include cross words and the
     * all-chips bonus; null means nothing fits.
     */
    private WordCalcInfo GetWordByMask(String mask0, int i, int j, int beforeMask, int afterMask, int direction, ArrayList<Character> mENGChars, ArrayList<String> usedWords, int calcComplexity, char[][] desc, Vector<WordMaskFind> vmaskFound) {
        String mask = mask0;
        // When WORDS_BY_STEP is off, a pattern already listed among the current turn's words
        // yields nothing.
        if (!Settings.WORDS_BY_STEP && e.CurrentTurn != null &&
                e.CurrentTurn.UsedWords != null && e.CurrentTurn.UsedWords.contains(mask0)) {
            return null;
        }
        // masks keeps only the board letters; its length is the minimum word length requested.
        String masks = mask.replace("_", "");
        // regular expression form of the mask, used to locate it inside a found word
        String regexMask = mask.replace("_", ".?");
        // Chips left after filling the placeholders: with 7 chips and 'AB__C', 2 go into the gaps
        // and 5 remain for extending the word.
        int hasSymb = mENGChars.size() - (mask.length() - masks.length());
        // One free cell adds '_' and more add '%', on each side, giving the pattern sent to
        // DBUtil.
        if (beforeMask == 1)
            mask = "_" + mask;
        else
        if (beforeMask > 1)
            mask = "%" + mask;
        if (afterMask == 1)
            mask = mask + "_";
        else if (afterMask > 1)
            mask = mask + "%";

        // More placeholders than chips cannot be filled.
        if (hasSymb < 0)
            return null;
        // With no chips left the word cannot grow past the pattern, so the bare pattern is used.
        if (hasSymb == 0 ) {
            mask = mask0;
        }
        // maskLength counts every cell the word may cover; maskMaxLength caps it by board letters
        // plus chips. For 'AB' with 1 free cell before, 9 after and 7 chips: maskLength 12,
        // maskMaxLength 9.
        int maskLength = mask0.length() + beforeMask + afterMask;
        int maskMaxLength = masks.length() + hasSymb;
        if (maskMaxLength > maskLength) maskMaxLength = maskLength;
        ArrayList<String> foundWords;
        // Complexities below 3 ask for a single random match; higher ones get the full list.
        if (calcComplexity < 3) {
            foundWords = new ArrayList<String>();
            String randomWord = DBUtil.findRandomWord(mask, mENGChars, masks.length(), maskMaxLength);
            if (randomWord.length() > 0)
                foundWords.add(randomWord);
        } else
            foundWords = DBUtil.findWordsArray(mask, mENGChars, masks.length(), maskMaxLength);


        if (foundWords.size() == 0) return null;
        ArrayList<WordCalcInfo> wordsAvailible = new ArrayList<WordCalcInfo>();
        ArrayList<String> additionalWords = new ArrayList<String>();

        //Possibility random sequencing words
        Collections.shuffle(foundWords);
        //Try in all droppped words with symbols available

        for (String word : foundWords) {
            //Continue if word already exist and no possibilities to repeat it
            if (usedWords.contains(word) && !Settings.canRepeat()) continue;
            // Finds maskPos, the offset of the pattern inside the word, which must fit the free
            // cells on both sides.
            char[] wchars = word.toCharArray();
            int maskPos = 0;
            // Example: pattern 'AB' with one free cell before and word 'CAB' gives maskPos 1, so
            // the word starts one cell earlier.
            if (word.endsWith(mask0) && wchars.length - mask0.length() <= beforeMask) {
                maskPos = wchars.length - mask0.length();
            } else
            if (word.startsWith(mask0) && wchars.length - mask0.length() <= afterMask) {
                maskPos = 0;
            } else {
                // Otherwise the text before the first regex match gives the offset. String.split
                // drops trailing empty pieces, so a word that is exactly one match yields an empty
                // array and offset 0.
                String[] wsar2 = word.split(regexMask);
                if (wsar2.length == 0)
                    maskPos = 0;
                else
                    maskPos = wsar2[0].length();
                // Words whose prefix or suffix needs more free cells than the pattern allows are
                // skipped.
                if (maskPos > beforeMask) {
                    continue;
                }
                if (wchars.length - maskPos - mask0.length() > afterMask) {
                    continue;
                }
            }
            int sumPoints = 0;
            additionalWords.clear();
            // The word start moves back along its own axis by maskPos.
            int x = i, y = j;
            if (direction == HORIZONTAL)
                x = i - maskPos;
            else{
                y = j - maskPos;
            }

            boolean ret = true;
            // Checks each letter that lands on a free cell; letters on occupied cells belong to
            // the pattern and form no new cross word.
            for (int mleters = 0; mleters < wchars.length; mleters++) {
                String acc = String.valueOf(wchars[mleters]);
                int beforeword=0;
                if (direction == HORIZONTAL){
                    int tx = x + mleters;
                    // Cells off the board are skipped without rejecting the word.
                    if (tx >= 15 || y >= 15 || tx < 0 || y < 0) {
                        System.out.println();
                        continue;
                    }
                    if (desc[tx][y] != '0')
                        continue;

                    // Builds the cross word through the new cell along the second index, counting
                    // the letters before it so its start cell is known.
                    for (int mm = y - 1; mm >= 0; mm--) {
                        if (desc[tx][mm] != '0') {
                            acc = desc[tx][mm] + acc;
                            beforeword++;
                        } else
                            break;
                    }

                    for (int mm = y + 1; mm < 15; mm++) {
                        if (desc[tx][mm] != '0') {
                            acc += desc[tx][mm];
                        } else
                            break;
                    }
                } else {
                    if (x >= 15) {
                        System.out.println();
                        continue;
                    }

                    int ty = y + mleters;
                    if (ty >= 15 || x < 0 || ty < 0) {
                        System.out.println();
                        continue;
                    }
                    if (desc[x][ty] != '0')
                        continue;

                    // Same cross-word build along the first index, for a word running along the
                    // second.
                    for (int mm = x - 1; mm >= 0; mm--) {
                        if (desc[mm][ty] != '0') {
                            beforeword++;
                            acc = desc[mm][ty] + acc;
                        } else
                            break;
                    }

                    for (int mm = x + 1; mm < 15; mm++) {
                        if (desc[mm][ty] != '0') {
                            acc += desc[mm][ty];
                        } else
                            break;
                    }
                }
                // A single letter forms no cross word.
                if (acc.length() <= 1)
                    continue;
                // A cross word is accepted only if it differs from the main word, is in the
                // dictionary and, unless repeats are allowed, is neither used before nor already
                // counted for this word; anything else rejects the whole word.
                if (!acc.equals(word)
                        && (Settings.canRepeat() || !usedWords.contains(acc) && !additionalWords.contains(acc))
                        && DBUtil.hasWord(acc, true)) {
                    additionalWords.add(acc);
                    int priceScore;
                    // Scores the cross word from its first cell; the orientation flag is true when
                    // a word runs along the second index, matching the main-word call below.
                    if (direction == HORIZONTAL)
                        priceScore = e.CalcPoints(x + mleters, y - beforeword, acc.length(), true, acc);
                    else
                        priceScore = e.CalcPoints(x - beforeword, y + mleters, acc.length(), false, acc);
                    sumPoints += priceScore;
                } else {
                    ret = false;
                    break;
                }
            }
            if (!ret) continue;
            // Joins accepted cross words with commas; applyWordCalcResult and the AI turns split
            // them back.
            String additionalNotCheckedWords = "";
            if (additionalWords.size() > 0) {
                for (int m = 0; m < additionalWords.size(); m++) {
                    if (m > 0)
                        additionalNotCheckedWords += ",";
                    additionalNotCheckedWords += additionalWords.get(m);
                }
            }

            //Count price and check new word if all correct
            int countWordPrice = e.CalcPoints(x, y, word.length(), direction == VERTICAL, word) + sumPoints;

            // Consumes rack letters on a copy for each free cell, falling back to '*', to confirm
            // the rack covers the word.
            ArrayList<Character> mENGCharsCopy = new ArrayList<Character>(mENGChars);
            int beginX = x, beginY = y;

            for (int q = 0; q < word.length(); q++) {
                if (desc[beginX][beginY] == '0')
                    if (mENGCharsCopy.contains(word.charAt(q)))
                        mENGCharsCopy.remove((Character) word.charAt(q));
                    else if (mENGCharsCopy.contains('*'))
                        mENGCharsCopy.remove((Character) '*');
                    else {
                        System.out.println("Some shit with stars check mask and letters");
                        ret = false;
                        break;
                    }
                if (direction == VERTICAL)
                    beginY++;
                else
                    beginX++;
            }
            if (ret) {
                // An emptied rack earns the all-chips bonus, whatever size the rack had.
                if (mENGCharsCopy.size() == 0)
                    countWordPrice += EruditLevel.bonusAll;
                // Below complexity 2 the first fitting word is returned; the shuffle above makes
                // that choice random.
                if (calcComplexity < 2)
                    return new WordCalcInfo(word, additionalNotCheckedWords, x, y, countWordPrice, direction);
                wordsAvailible.add(new WordCalcInfo(word, additionalNotCheckedWords, x, y, countWordPrice, direction));
            }
        }

        // Otherwise candidates are sorted by price: complexity 3 with at least 4 picks randomly
        // among the top 4, and every other case takes the top one.
        if (calcComplexity >= 2 && wordsAvailible.size() != 0) {
            Collections.sort(wordsAvailible, mWordCalcComparator);
            if (calcComplexity == 3 && wordsAvailible.size() >= 4) {
                int randomMax = 4;
                int rndChoise = (int) (randomMax * EruditLevel.rnd.nextDouble());
                return wordsAvailible.get(rndChoise);
            } else {
                if (wordsAvailible.size() > 0)
                    return wordsAvailible.get(0);
            }
        }
        return null;
    }

	/**
	 * Shows search progress at most once a second while the search is neither out of time nor
	 * ended. The percentage is finished threads over started ones: 3 of 8 finished shows 37. With
	 * no thread started, 0/0 gives NaN, which the int cast turns into 0.
	 */
	private void toastProgress() {
        if (Settings.GAME_TIME > 0 && (System.currentTimeMillis() - mStartThinkAI > Settings.GAME_TIME * 1000))
            return;// Time is over, found enough variants;
        if(EruditLevel.ended)return;// Game finished;
        if (System.currentTimeMillis() - mLastThinkToast > 1000) {
            int done = 0, all = 0;

            for (int i : thread_done_semaphore) {
                if (i == 0 || i == 1) all++;
                if (i == 1) done++;
            }

            int percent = (int) ((float) done / (float) all * 100);
            if (thinks_array == null) {
                thinks_array = Game.r.getStringArray(R.array.thinking_text);
                mixArray(thinks_array);
            }

            Game.toastIcon("Calculating... " + percent + "%", R.color.white);
            next_think_idx++;
            if (next_think_idx >= thinks_array.length)
                next_think_idx = 0;

            mLastThinkToast = System.currentTimeMillis();
        }
    }

    /**
     * Set while calcUserMoves runs, so a second request returns false instead of starting another
     * search.
     */
    private boolean userCalcStart;
    boolean userCalcInProgress() {
        return userCalcStart;
    }

    /**
     * Lays out a hint on the real board from the chips in e.mChipsOnHand and returns whether one
     * was found. Erudit mode takes the best chain from findBestMove with complexity 0; other modes
     * take one word from findBestScrabbleMoves. The chosen words' letters are moved from the hand
     * to their cells, blanks taking the needed letter, and the board is then scored through
     * e.CheckWords.
     */
    boolean calcUserMoves() {
        if (userCalcStart)
            return false;
        userCalcStart = true;
        // Tiles the user has already put on the field go back to the hand first, so the hand
        // is read with their letters (blanks as '*') and the hint places onto the committed board.
        if (e.hasChipsOnField()) {
            e.Chips2Hand(true);
            e.btnScore.updateScore(e.UserScore, e.AIScore, 0);
            try {
                Thread.sleep(400);
            } catch (InterruptedException e1) { }
        }

        ArrayList<Character> mENGMainChips = new ArrayList<Character>();
        for (ChipSprite s : e.mChipsOnHand)
            mENGMainChips.add(s.mChar);

        // Turning WORDS_BY_STEP off makes GetWordByMask skip patterns already among the current
        // turn's words during the search; the old value is restored right after.
        boolean old_words_by_step = Settings.WORDS_BY_STEP;
        Settings.WORDS_BY_STEP = false;

        Vector<WordCalcResult> res = null;
        WordCalcInfo word = null;
        if (Settings.isErudit())
            res = findBestMove(mENGMainChips, null, null, 7, 0);
        else
            word = findBestScrabbleMoves(mENGMainChips, false);
        Settings.WORDS_BY_STEP = old_words_by_step;

        // No chain and no word means no hint: the guard flag is cleared and false returned.
        if ((res == null || res.size() <= 0) && word == null) {
            userCalcStart = false;
            return false;
        }


        Point pointStarChip = null;
        Vector<WordCalcInfo> rez = new Vector<WordCalcInfo>();
        if (res != null) {
            // Walks from the best node to the root, so the list holds the chain's last word first;
            // the root carries no item. The order does not change which cells get filled, because
            // a cell filled by one word is skipped when a later word reaches it.
            WordCalcResult t = res.get(0);
            while (t != null) {
                if (t.item != null)
                    rez.add(t.item);
                t = t.parent;
            }
        }
        if (word != null)
            rez.add(word);

        // On the real board, the first star chip whose letter is in the hand gives up that letter:
        // the matching hand chip is turned into a blank marked isOverlay, which the placement
        // below can use.
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 15; y++) {
                if (e.mChipGrid[x][y] != null && Settings.STAR_EXCHANGE) {
                    if (e.mChipGrid[x][y].isStar && !mENGMainChips.contains('*')) {
                        if (mENGMainChips.contains(e.mChipGrid[x][y].mChar) && pointStarChip == null) {
                            pointStarChip = new Point(x, y);

                            e.mChipGrid[x][y].isStar = false;
                            mENGMainChips.remove((Character)e.mChipGrid[x][y].mChar);
                            mENGMainChips.add('*');
                            ChipSprite sp = null;
                            for (int i = 0; i < e.mChipsOnHand.size(); i++) {
                                if (e.mChipsOnHand.get(i).mChar == e.mChipGrid[x][y].mChar) {
                                    sp = e.mChipsOnHand.get(i);
                                    break;
                                }
                            }
                            if (sp != null) {
                                e.mChipGrid[x][y].mCharNum = ChipSprite.numFromChar(sp.mChar);
                                e.mChipGrid[x][y].mChar = '*';
                                e.mChipGrid[x][y].isStar = false;

                                sp.mCharNum = ChipSprite.starIdx;
                                sp.mChar = '*';
                                sp.mPrice = 0;
                                sp.isStar = false;
                                sp.scale = 2f;
                                sp.isOverlay = true;
                            }
                        }
                    }
                }
            }

        // For each free cell of each word, picks a hand chip with isOverlay set and the same
        // letter, else one holding '*'; a cell with no suitable chip stays empty. Clearing
        // isOverlay keeps one chip from being used twice.
        for (WordCalcInfo i : rez) {
            char[] chars = i.word.toCharArray();
            for (int ch = 0; ch < chars.length; ch++) {
                if ( (i.direction == HORIZONTAL && e.mChipGrid[i.x + ch][i.y] != null) ||
                        (i.direction == VERTICAL && e.mChipGrid[i.x][i.y + ch] != null))
                    continue;
                ChipSprite r = null;
                for (ChipSprite p : e.mChipsOnHand) {
                    if (p.mChar == chars[ch] && p.isOverlay) {
                        r = p;
                        break;
                    }
                }
                if (r == null) {
                    for (ChipSprite p : e.mChipsOnHand) {
                        if (p.mChar == '*' && p.isOverlay) {
                            r = p;
                            break;
                        }
                    }
                }
                if (r == null)
                    continue;
                r.setFrame(1);
                r.shadow = false;
                r.scale = 1f;
                r.isOverlay = false;
                r.isMoving = false;
                // A blank takes the letter it stands for and is marked isStar; in Erudit mode it
                // also takes that letter's price from charrPrice.
                if (r.mChar == '*') {
                    r.mCharNum = ChipSprite.numFromChar(chars[ch]);
                    r.mChar = chars[ch];
                    r.isStar = true;
                    if (Settings.isErudit()) {
                        r.mPrice = EruditLevel.charrPrice[r.mChar];
                    }
                }

                // moveTo is given cell coordinates one higher than the mChipGrid indexes.
                if (i.direction == HORIZONTAL) {
                    r.moveTo(i.x + ch + 1, i.y + 1, 0.3f);
                    e.mChipGrid[i.x + ch][i.y] = r;
                } else {
                    r.moveTo(i.x + 1, i.y + ch + 1, 0.3f);
                    e.mChipGrid[i.x][i.y + ch] = r;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) { }
        }
        try {
            try {
                // After the placements, the check button is set to BUTTON_CHECK and the score line
                // shows what e.CheckWords(true) returns; any error here is only logged.
                Thread.sleep(1000);
            } catch (InterruptedException e1) { }
            e.btnCheck.setCheckButtonState(ButtonSprite.BUTTON_CHECK);
            e.btnScore.updateScore(e.UserScore, e.AIScore, e.CheckWords(true));
        } catch(Exception e) {
            android.util.Log.e(Game.TAG, "Check Words error: ", e);
        }
        userCalcStart = false;
        return true;
    }

	/**
	 * Orders candidates by descending price.
	 */
	public static class WordCalcComparator implements Comparator<WordCalcInfo> {
		@Override
		public int compare(WordCalcInfo object1, WordCalcInfo object2) {
			return object2.price - object1.price;
		}
	}
	/**
	 * Orders candidates longest word first; used when filling tournament boards.
	 */
	public static class WordCalcLengthComparator implements Comparator<WordCalcInfo> {
		@Override
		public int compare(WordCalcInfo object1, WordCalcInfo object2) {
			return object2.word.length() - object1.word.length();
		}
	}

	/**
	 * A placed-word candidate: start cell (x is the first board index, y the second), direction
	 * code, the word, its comma-joined cross words in addWords, and a price that already includes
	 * cross words and any all-chips bonus.
	 */
	static class WordCalcInfo {
		int x;
		int y;
		int price;
		int direction;
		String word;
		String addWords;
		
		WordCalcInfo(String wword,String addword, int x2, int y2, int price2, int direction2) {
			x = x2;
			y = y2;
			price = price2;
			direction = direction2;
			word=wword;
			addWords = addword;
		}
	}
	/**
	 * Pattern key holding a mask, a position, a direction flag and two offsets.
	 */
	class WordMaskFind{
		String mask;
		boolean direction;
		int x,y,offset1,offset2;
		
		public WordMaskFind(String maskP, int xP, int yP, boolean dirP, int o1P, int o2P){
			mask = maskP;
			x = xP;
			y = yP;
			direction = dirP;
			offset1 = o1P;
			offset2 = o2P;
		}

		/**
		 * Equal only to another WordMaskFind with the same position, direction and offsets and a
		 * mask equal ignoring case.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof WordMaskFind) {
				WordMaskFind w = (WordMaskFind) o;
				if (w.x == x && w.y == y && w.direction == direction && w.offset1 == offset1 && w.offset2 == offset2 && w.mask.equalsIgnoreCase(mask))
					return true;
			}
			return false;
		}
		
	}

    /**
     * Node of the search tree built by recursiveReadResult. The root has no item and no parent;
     * each child holds the word played at its level, the candidate index it took in
     * indexes[level], and score and chipsUsed summed over the chain from the first word.
     */
    static class WordCalcResult{
        WordCalcInfo item;
        int[] indexes = new int[MAX_WORDS_DEEP_CALC];
        int level;
        int score;
        int chipsUsed;
        WordCalcResult parent;
        WordCalcResult[] childs;
    }
    /**
     * Orders nodes by descending cumulative score; a null on either side compares as -1.
     */
    class WordCalcResultComparator implements Comparator<WordCalcResult>{
        @Override
        public int compare(WordCalcResult object1, WordCalcResult object2) {
            if( object1 == null || object2 == null)
                return -1;

            return object2.score-object1.score;
        }
    }

    /**
     * Plays the computer turn at Scrabble difficulty or older rules. At Erudit difficulty 3 and
     * up, it first finds the best sequence and records the candidate index chosen at each level.
     * It then places up to wordsToPlace words, one bestWords pass each.
     */
    public void AIturn() {
        EruditLevel.AIs=true;
        e.tCount=0;
        DBUtil.clearFindWordsCache();

        // Planned candidate index for each placement step, filled from the best search chain; -1
        // leaves that step to the difficulty rules below.
        int[] calcWordsInDepth = new int[7];
        for (int i=0; i<7; i++)
            calcWordsInDepth[i] = -1;

        if (Settings.isErudit() && Settings.GAME_DIFFICULTY > 2) {

            Vector<WordCalcResult> res = findBestMove(e.AIchips, null, null, 7, 4);
            if (res != null && res.size() > 0) {
                // Takes the first non-null node in sorted order and walks to the root, copying
                // each node's chosen index into the slot for its level.
                WordCalcResult t = res.get(0);
                int index = 1;
                while (t == null) {
                    if (index < res.size())
                        t = res.get(index++);
                    else
                        break;
                }
                if (t != null) {
                    while (t.parent != null) {
                        calcWordsInDepth[t.level] = t.indexes[t.level];
                        t = t.parent;
                    }
                }
            }
        }

        WordCalcInfo word = null;
        // At Scrabble difficulty above 3 the word comes from the deeper search that weighs the
        // best reply.
        if (Settings.isScrabble()) {
            if (Settings.GAME_DIFFICULTY > 3)
                word =  findBestScrabbleMoves(e.AIchips, true);
        }
        if(EruditLevel.ended)return;





        // The finished turn goes into FullLog and a new computer turn record starts.
        EruditLevel.FullLog.add(e.CurrentTurn);
        e.CurrentTurn = new LogObject(false);
        Point pointStarChip = null;
        // Resets each board chip's highlight, then does the star exchange on the real rack: the
        // first star chip whose letter the rack holds loses isStar, and that rack letter is
        // replaced by '*'. The end of the turn reverses this if the blank was not used.
        for(int x=0;x<15;x++){
            for(int y=0;y<15;y++){
                if(e.mChipGrid[x][y]!=null){
                    e.mChipGrid[x][y].setSeed(1);
                    e.mChipGrid[x][y].color(1, 1, 1, 1);
                    if (Settings.GAME_DIFFICULTY > 2 && Settings.STAR_EXCHANGE) {
                        if (e.mChipGrid[x][y].isStar && !e.AIchips.contains('*')) {
                            if (e.AIchips.contains(e.mChipGrid[x][y].mChar) && pointStarChip == null) {
                                pointStarChip = new Point(x, y);

                                e.mChipGrid[x][y].isStar = false;
                                e.AIchips.remove((Character)e.mChipGrid[x][y].mChar);
                                e.AIchips.add('*');
                            }
                        }
                    }
                }
            }
        }

        // Difficulty above 2 allows up to 7 words in a turn; difficulty 1 or 2 allows that many
        // words.
        int wordsToPlace = Settings.GAME_DIFFICULTY > 2 ? 7 : Settings.GAME_DIFFICULTY;

        for (int k = 0; k < wordsToPlace; k++) {
            // A precomputed Scrabble word is used once, on the first step; other steps search the
            // live board.
            ArrayList<WordCalcInfo> twords = word == null ? bestWords(e.AIchips, e.Desc, e.UsedWords, Settings.GAME_DIFFICULTY) : new ArrayList<Solver.WordCalcInfo>();
            if (word != null) {
                twords.add(word);
                word = null;
            } else if (Settings.isScrabble() && twords.size() == 0 && EruditLevel.FullLog.size() == 1 && EruditLevel.FullLog.get(0).UsedWords.size() == 0) {
                String fword = DBUtil.findRandomWord("%__%", e.AIchips, 1, 7);
                if (fword.length() > 1)
                    twords.add(new WordCalcInfo(fword, "", 7,  7,  1, HORIZONTAL));
            }
            // No word on the first step spends the turn: with more than 6 chips in the bag the
            // whole rack goes back and 7 new chips are drawn at random, otherwise the turn is a
            // skip, and AIpass counts one more pass either way. No word on a later step just ends
            // the turn.
            if (twords.size() == 0) {
                if (k == 0) {
                    if (e.ChipsLeft.size() > 6) {
                        e.ChipsLeft.addAll(e.AIchips);
                        e.btnChange.setChipCount(e.ChipsLeft.size());
                        e.AIchips.clear();
                        for (int ih = 0; ih < 7; ih++) {
                            if (e.ChipsLeft.size() == 0)
                                break;
                            int i = (int) (EruditLevel.rnd.nextDouble() * e.ChipsLeft.size());
                            char newlett = e.ChipsLeft.get(i);
                            e.AIchips.add(newlett);
                            e.removeChipFromBag(i);
                        }
                        e.CurrentTurn.Change = true;
                    }else
                        e.CurrentTurn.Skip=true;
                    e.AIpass++;
                }
                break;
            }

            // Choice by difficulty: 1 picks any candidate at random; 2 with more than 4 picks from
            // the top half, so 10 candidates give index 0 to 4; 3 with more than 2 picks one of
            // the top 2. A planned index from the search overrides these when it is in range.
            Collections.sort(twords, mWordCalcComparator);

            WordCalcInfo wt = twords.get(0);
            if(Settings.GAME_DIFFICULTY == 1){
                wt = twords.get((int) (twords.size() * EruditLevel.rnd.nextDouble()));
            }
            if(Settings.GAME_DIFFICULTY == 2 && twords.size()>4){
                wt = twords.get((int) ((twords.size()/2) * EruditLevel.rnd.nextDouble()));
            } else if(Settings.GAME_DIFFICULTY == 3 && twords.size()>2){
                wt = twords.get((int) (2 * EruditLevel.rnd.nextDouble()));
            }
            if (calcWordsInDepth[k] != -1 && calcWordsInDepth[k] < twords.size() ) {
                wt = twords.get(calcWordsInDepth[k]);
            }

            String word_word = wt.word;
            if (!e.UsedWords.contains(word_word))
                e.UsedWords.add(word_word);

            String[] innerWords = wt.addWords.split(",");
            int x = wt.x, y = wt.y;
            int dir = wt.direction;
            int countPutInThisMove = 0;
            ArrayList<String> moveWords = new ArrayList<String>();
            // Start cell, length and direction of each word to score, in the same order as
            // moveWords.
            ArrayList<int[]> evristicCoordinates = new ArrayList<int[]>();
            moveWords.add(word_word);
            evristicCoordinates.add(new int[] { x, y, word_word.length(), dir });
            for (int q = 0; q < word_word.length(); q++) {

                // Only free cells receive a new chip; its letter comes off the rack, or else a
                // blank is used, priced 0 in Scrabble and marked isStar.
                if (e.Desc[x][y] == '0') {
                    ChipSprite ch = e.Char2Sprite(word_word.charAt(q));
                    if (ch == null)
                        continue;
                    if (e.AIchips.contains(ch.mChar))
                        e.AIchips.remove((Character)ch.mChar);
                    else {
                        e.AIchips.remove((Character)'*');
                        if (Settings.isScrabble()) ch.mPrice = 0;
                        ch.isStar = true;
                    }

                    // Put2Board is given coordinates one higher than the Desc indexes; the code
                    // below reads the chip back from mChipGrid[x][y].
                    ch.Put2Board(x + 1, y + 1);
                    ch.setSeed(2);
                    ch.color(1, 1, 0, 0.99f);
                    countPutInThisMove++;
                    // When the candidate formed cross words, the one through this new chip is
                    // rebuilt from the board along the other axis, its letters highlighted, and
                    // queued for scoring; xIn or yIn ends on its start cell.
                    if (innerWords[0].length() > 0) {
                        String innerword;
                        int xIn = x, yIn = y;
                        if (dir <= 0) {
                            innerword = String.valueOf(e.mChipGrid[x][y].mChar);
                            for (int m = y - 1; m >= 0; m--) {
                                if (m < 0) break;
                                if (m > 14) break;
                                if (e.Desc[x][m] != '0') {
                                    e.mChipGrid[x][m].setSeed(2);
                                    yIn--;
                                    innerword = e.mChipGrid[x][m].mChar + innerword;
                                } else {
                                    break;
                                }
                            }
                            for (int m = y + 1; m < 15; m++) {
                                if (m < 0) break;
                                if (m > 14) break;
                                if (e.Desc[x][m] != '0') {
                                    e.mChipGrid[x][m].setSeed(2);
                                    innerword += e.mChipGrid[x][m].mChar;
                                } else {
                                    break;
                                }
                            }
                            if (innerword.length() > 1) {
                                moveWords.add(innerword);
                                evristicCoordinates.add(new int[] { x, yIn, innerword.length(), VERTICAL });
                            }
                        } else {
                            innerword = String.valueOf(e.mChipGrid[x][y].mChar);
                            for (int m = x - 1; m >= 0; m--) {
                                if (m < 0) break;
                                if (m > 14) break;
                                if (e.Desc[m][y] != '0') {
                                    e.mChipGrid[m][y].setSeed(2);
                                    xIn--;
                                    innerword = e.mChipGrid[m][y].mChar + innerword;
                                } else {
                                    break;
                                }
                            }
                            for (int m = x + 1; m < 15; m++) {
                                if (m < 0) break;
                                if (m > 14)
                                    break;
                                if (e.Desc[m][y] != '0') {
                                    e.mChipGrid[m][y].setSeed(2);
                                    innerword += e.mChipGrid[m][y].mChar;
                                } else {
                                    break;
                                }
                            }
                            if (innerword.length() > 1) {
                                moveWords.add(innerword);
                                evristicCoordinates.add(new int[] { xIn, y, innerword.length(), HORIZONTAL });
                            }
                        }
                    }
                } else {
                    // Existing letters the word runs through are highlighted too.
                    e.mChipGrid[x][y].setSeed(2);
                }

                if (dir > 0) {
                    y++;
                } else
                    x++;
            }

            // A placed word clears the count of consecutive passes.
            e.AIpass=0;

            // Each word of the move, main and cross, is scored through CalcPoints and added to
            // AIScore, with each word added to UsedWords at most once.
            for (int i = 0; i<moveWords.size(); i++) {
                String wordwl = moveWords.get(i);
                if (!e.UsedWords.contains(wordwl))
                    e.UsedWords.add(wordwl);
                int[] value = evristicCoordinates.get(i);
                int countScore = e.CalcPoints(value[0], value[1], value[2], value[3] > 0, wordwl, true);
                e.AIScore += countScore;
                e.btnScore.updateScore(e.UserScore, e.AIScore, 0);

            }

            // Placing all 7 chips in one word earns bonusAll and ends the turn.
            if (countPutInThisMove == 7) {
                e.AIScore += EruditLevel.bonusAll;
                e.CurrentTurn.UsedAll = true;
                e.btnScore.updateScore(e.UserScore, e.AIScore, 0);
                break;
            }

            // Scrabble turns place one word only; Erudit turns may go on to the next step.
            if( Settings.isScrabble() )
                break;
        }
        // Returns an unused borrowed blank: '*' leaves the rack, the star chip's letter comes back
        // and the board chip is marked isStar again.
        if (pointStarChip != null && e.AIchips.contains('*')) {
            e.AIchips.remove((Character)'*');
            e.AIchips.add(e.mChipGrid[pointStarChip.x][pointStarChip.y].mChar);
            e.mChipGrid[pointStarChip.x][pointStarChip.y].isStar = true;
        }
        ToolWait.hide();
        // After ChangeTurn, score and word animations run for every word listed in CurrentTurn.
        e.ChangeTurn();
        for (int i=0;i<e.CurrentTurn.UsedWords.size();i++) {
            e.mScoreAnimate.show(e.CurrentTurn.WordsScore.get(i), e.CurrentTurn.WordsColors.get(i), e.CurrentTurn.WordsPoints.get(i).x, e.CurrentTurn.WordsPoints.get(i).y);
            e.mScoreAnimate.showWord(e.CurrentTurn.WordsPoints.get(i).x, e.CurrentTurn.WordsPoints.get(i).y, e.CurrentTurn.UsedWords.get(i).length(), !e.CurrentTurn.WordsDir.get(i), e.CurrentTurn.WordsColors.get(i));
        }
        // Bonus values under occupied cells are cleared, except in Erudit mode with UNRESET_BONUS
        // set.
        for(int x=0;x<15;x++){
            for(int y=0;y<15;y++){
                if (e.mChipGrid[x][y] == null) continue;

                if (!Settings.isScrabble() && Settings.UNRESET_BONUS) continue;

                EruditLevel.Bonuses[x][y]=0;
            }
        }
            
            // The summary is shown only for a positive score; the turn is then logged and a new
            // turn record started before saving.
            if(e.CurrentTurn.turnScore() >0)
                ToolWait.chat(Game.r.getString(R.string.cpu_turn_done)+e.CurrentTurn.turnScore(), R.drawable.toast_purple_round);
            EruditLevel.FullLog.add(e.CurrentTurn);
            e.CurrentTurn = new LogObject(true);
            EruditLevel.next=false;
            e.save();
        }

        /**
         * Erudit variant of the computer turn, placing and scoring like AIturn with these
         * differences: the search uses complexity GAME_DIFFICULTY with WORDS_BY_STEP off, there is
         * no deep Scrabble pre-search, difficulty 1, 2 and higher allow 2, 3 and 7 words, a rack
         * exchange is announced in chat, a Desc letter with no chip sprite is reported through
         * DBUtil.postError, and bonus clearing follows e.doNotReuseBonusTiles.
         */
        void AIturnER(){
            DBUtil.clearFindWordsCache();
            int wordsToPlace;
            EruditLevel.AIs=true;
            e.tCount=0;
            int[] calcWordsInDepth = new int[7];
            for (int i=0; i<7; i++)
                calcWordsInDepth[i] = -1;
            if (Settings.isErudit() && Settings.GAME_DIFFICULTY > 2) {
                // As in calcUserMoves, WORDS_BY_STEP is off during the search so patterns already
                // among this turn's words are skipped, then restored.
                boolean oldWordsByStep = Settings.WORDS_BY_STEP;
                Settings.WORDS_BY_STEP = false;
                Vector<WordCalcResult> res = findBestMove(e.AIchips, null, null, 7, Settings.GAME_DIFFICULTY);
                Settings.WORDS_BY_STEP = oldWordsByStep;
                if (res != null && res.size() > 0) {
                    WordCalcResult t = res.get(0);
                    int index = 1;
                    while (t == null) {
                        if (index < res.size())
                            t = res.get(index++);
                        else
                            break;
                    }
                    if (t != null) {
                        while (t.parent != null) {
                            calcWordsInDepth[t.level] = t.indexes[t.level];
                            t = t.parent;
                        }
                    }
                }
            }

            if(EruditLevel.ended)return;

            EruditLevel.FullLog.add(e.CurrentTurn);
            e.CurrentTurn = new LogObject(false);

            Point pointStarChip = null;
            for(int x=0;x<15;x++){
                for(int y=0;y<15;y++){
                    if(e.mChipGrid[x][y]!=null){
                        e.mChipGrid[x][y].setSeed(1);
                        e.mChipGrid[x][y].color(1, 1, 1, 1);
                        if (Settings.GAME_DIFFICULTY > 2 && Settings.STAR_EXCHANGE) {
                            if (e.mChipGrid[x][y].isStar && !e.AIchips.contains('*')) {
                                if (e.AIchips.contains(e.mChipGrid[x][y].mChar) && pointStarChip == null) {
                                    pointStarChip = new Point(x, y);

                                    e.mChipGrid[x][y].isStar = false;
                                    e.AIchips.remove((Character)e.mChipGrid[x][y].mChar);
                                    e.AIchips.add('*');
                                }
                            }
                        }
                    }
                }
            }

            if (Settings.GAME_DIFFICULTY == 1)
                wordsToPlace = 2;
            else if (Settings.GAME_DIFFICULTY == 2)
                wordsToPlace = 3;
            else
                wordsToPlace = 7;

            // Each step searches the live board; a planned index from the search, when in range,
            // overrides the difficulty pick.
            for(int k=0;k<wordsToPlace;k++){
                ArrayList<WordCalcInfo> twords = bestWords(e.AIchips, e.Desc, e.UsedWords, Settings.GAME_DIFFICULTY);

                if (Settings.isScrabble() && twords.size() == 0 && EruditLevel.FullLog.size() == 1 && EruditLevel.FullLog.get(0).UsedWords.size() == 0) {
                    String fword = DBUtil.findRandomWord("%__%", e.AIchips, 1, 7);
                    if (fword.length() > 1)
                        twords.add(new WordCalcInfo(fword, "", 7, 7,  1, HORIZONTAL));
                }
                if (twords.size() == 0) {
                    if (k == 0) {
                        if (e.ChipsLeft.size() > 6) {
                            e.ChipsLeft.addAll(e.AIchips);
                            e.btnChange.setChipCount(e.ChipsLeft.size());
                            e.AIchips.clear();
                            for (int ih = 0; ih < 7; ih++) {
                                if (e.ChipsLeft.size() == 0)
                                    break;
                                int i = (int) (EruditLevel.rnd.nextDouble() * e.ChipsLeft.size());
                                char newlett = e.ChipsLeft.get(i);
                                e.AIchips.add(newlett);
                                e.removeChipFromBag(i);
                            }
                            e.CurrentTurn.Change = true;
                            ToolWait.chat(e.CurrentTurn.toChatString(), R.drawable.toast_purple_round);
                        } else
                            e.CurrentTurn.Skip=true;
                        e.AIpass++;
                    }
                    break;
                }


                Collections.sort(twords, mWordCalcComparator);

                WordCalcInfo wt = twords.get(0);
                // Difficulty 1 picks any candidate; difficulty 2 with more than 2 picks from the
                // top-priced half, so 6 candidates give index 0, 1 or 2.
                if(Settings.GAME_DIFFICULTY == 1){
                    wt = twords.get((int) (EruditLevel.rnd.nextDouble() * twords.size()));
                } else if(Settings.GAME_DIFFICULTY == 2 && twords.size()>2){
                    wt = twords.get((int) (EruditLevel.rnd.nextDouble() * twords.size() / 2.0));
                }

                if (calcWordsInDepth[k] != -1 && calcWordsInDepth[k] < twords.size() ) {
                    wt = twords.get(calcWordsInDepth[k]);
                }

                String word_word = wt.word;
                if(!e.UsedWords.contains(word_word)) e.UsedWords.add(word_word);

                String[] innerWords = wt.addWords.split(",");
                int x = wt.x, y = wt.y;
                int dir = wt.direction;
                int countPutInThisMove = 0;
                ArrayList<String> moveWords = new ArrayList<String>();
                ArrayList<int[]> evristicCoordinates = new ArrayList<int[]>();
                moveWords.add(word_word);
                evristicCoordinates.add(new int[] { x, y, word_word.length(), dir });
                for (int q = 0; q < word_word.length(); q++) {

                    if (e.Desc[x][y] == '0') {
                        ChipSprite ch = e.Char2Sprite(word_word.charAt(q));
                        if (ch == null) continue;
                        if (e.AIchips.contains(ch.mChar))
                            e.AIchips.remove((Character)ch.mChar);
                        else {
                            e.AIchips.remove((Character)'*');
                            if (Settings.isScrabble()) ch.mPrice = 0;
                            ch.isStar = true;
                        }

                        ch.Put2Board(x + 1, y + 1);
                        ch.setSeed(2);
                        ch.color(1, 1, 0, 0.99f);
                        countPutInThisMove++;
                        if (innerWords[0].length() > 0) {
                            String innerword;
                            int xIn = x, yIn = y;
                            if (dir <= 0) {
                                innerword = String.valueOf(e.mChipGrid[x][y].mChar);
                                for (int m = y - 1; m >= 0; m--) {
                                    if (e.Desc[x][m] != '0') {
                                        e.mChipGrid[x][m].setSeed(2);
                                        yIn--;
                                        innerword = e.mChipGrid[x][m].mChar + innerword;
                                    } else {
                                        break;
                                    }
                                }
                                for (int m = y + 1; m < 15; m++) {
                                    if (e.Desc[x][m] != '0') {
                                        e.mChipGrid[x][m].setSeed(2);
                                        innerword += e.mChipGrid[x][m].mChar;
                                    } else {
                                        break;
                                    }
                                }
                                if (innerword.length() > 1) {
                                    moveWords.add(innerword);
                                    evristicCoordinates.add(new int[] { x, yIn, innerword.length(), VERTICAL });
                                }
                            } else {
                                innerword = String.valueOf(e.mChipGrid[x][y].mChar);
                                for (int m = x - 1; m >= 0; m--) {
                                    if (e.Desc[m][y] != '0') {
                                        e.mChipGrid[m][y].setSeed(2);
                                        xIn--;
                                        innerword = e.mChipGrid[m][y].mChar + innerword;
                                    } else {
                                        break;
                                    }
                                }
                                for (int m = x + 1; m < 15; m++) {
                                    if (e.Desc[m][y] != '0') {
                                        e.mChipGrid[m][y].setSeed(2);
                                        innerword += e.mChipGrid[m][y].mChar;
                                    } else {
                                        break;
                                    }
                                }
                                if (innerword.length() > 1) {
                                    moveWords.add(innerword);
                                    evristicCoordinates.add(new int[] { xIn, y, innerword.length(), HORIZONTAL });
                                }
                            }
                        }
                    } else {
                        if (e.mChipGrid[x][y] != null)
                            e.mChipGrid[x][y].setSeed(2);
                        else {
                            // A Desc letter with no chip sprite is reported together with both
                            // grids from printDeskState.
                            DBUtil.postError(new Exception("Error in solver"), printDeskState(wt));
                        }
                    }

                    if (dir > 0) {
                        y++;
                    } else
                        x++;
                }


                e.AIpass=0;
                for (int i = 0; i<moveWords.size(); i++) {
                    String wordwl = moveWords.get(i);
                    if (!e.UsedWords.contains(wordwl))
                        e.UsedWords.add(wordwl);
                    int[] value = evristicCoordinates.get(i);
                    int countScore = e.CalcPoints(value[0], value[1], value[2], value[3] > 0, wordwl, true);
                    e.AIScore += countScore;
                    e.btnScore.updateScore(e.UserScore, e.AIScore, 0);

                }

                if (countPutInThisMove == 7) {
                    e.AIScore += EruditLevel.bonusAll;
                    e.CurrentTurn.UsedAll = true;
                    e.btnScore.updateScore(e.UserScore, e.AIScore, 0);
                    break;
                }

                if( Settings.isScrabble() )
                    break;
            }
            if (pointStarChip != null && e.AIchips.contains('*')) {
                e.AIchips.remove((Character)'*');
                e.AIchips.add(e.mChipGrid[pointStarChip.x][pointStarChip.y].mChar);
                e.mChipGrid[pointStarChip.x][pointStarChip.y].isStar = true;
            }
            ToolWait.hide();
            e.ChangeTurn();
            // Animation errors are ignored so the turn still finishes.
            try {
                for (int i = 0; i < e.CurrentTurn.UsedWords.size(); i++) {
                    e.mScoreAnimate.show(e.CurrentTurn.WordsScore.get(i), e.CurrentTurn.WordsColors.get(i), e.CurrentTurn.WordsPoints.get(i).x, e.CurrentTurn.WordsPoints.get(i).y);
                    e.mScoreAnimate.showWord(e.CurrentTurn.WordsPoints.get(i).x, e.CurrentTurn.WordsPoints.get(i).y, e.CurrentTurn.UsedWords.get(i).length(), !e.CurrentTurn.WordsDir.get(i), e.CurrentTurn.WordsColors.get(i));
                }
            } catch (Exception e) { }
            for(int x=0;x<15;x++){
                for(int y=0;y<15;y++){
                    if (e.mChipGrid[x][y] == null) continue;

                    // Bonus values under occupied cells are cleared in Scrabble, and in Erudit
                    // only when doNotReuseBonusTiles returns true.
                    if (!Settings.isScrabble() && !e.doNotReuseBonusTiles()) continue;

                    EruditLevel.Bonuses[x][y]=0;
                }
            }

            if(e.CurrentTurn.turnScore() >0)
                ToolWait.chat(Game.r.getString(R.string.cpu_turn_done)+e.CurrentTurn.turnScore(), R.drawable.toast_purple_round);
            EruditLevel.FullLog.add(e.CurrentTurn);
            e.CurrentTurn = new LogObject(true);
            EruditLevel.next=false;
            e.save();
        }

        /**
         * Error report text: 225 characters of chip letters from mChipGrid with '-' where no
         * sprite is, then the 225 Desc characters, both first-index major, then the word, start
         * cell and direction.
         */
        private String printDeskState(WordCalcInfo wt) {
            String log = "";
            String desc = "";
            for (int i=0; i<15; i++) {
                for (int j=0; j<15; j++) {
                    desc += e.Desc[i][j];
                    log += (e.mChipGrid[i][j] != null ? e.mChipGrid[i][j].mChar : "-");
                }
            }
            return log + "\r\n" + desc + "\r\n" + wt.word + ", " + wt.x + "," + wt.y + ", " + wt.direction;
        }

    /**
     * Checks every letter run on the board against the dictionary. Both axes are written into one
     * string with a space for each empty cell and after each line, and the string is split on
     * spaces; only fragments longer than 2 letters are looked up. Example: a line '0CAT0A' yields
     * fragments 'CAT' and 'A', and only 'CAT' is checked. The first failing fragment is logged and
     * makes the result false.
     */
    public boolean allWordsValid(char[][] desk) {
        long start_time = System.currentTimeMillis();
        ArrayList<String> words = new ArrayList<String>();
        StringBuffer deskString = new StringBuffer();
        for (int x=0; x<desk.length; x++) {
            for (int y=0; y<desk[0].length; y++) {
                switch (desk[y][x]) {
                    case '0':
                        deskString.append(' ');
                        break;
                    default:
                        deskString.append(desk[y][x]);
                        break;
                }
            }
            deskString.append(' ');
        }
        for (int x=0; x<desk[0].length; x++) {
            for (int y=0; y<desk.length; y++) {
                switch (desk[x][y]) {
                    case '0':
                        deskString.append(' ');
                        break;
                    default:
                        deskString.append(desk[x][y]);
                        break;
                }
            }
            deskString.append(' ');
        }
        String[] fragments = deskString.toString().split(" ");
        for (String w : fragments) {
            if (w.trim().length() > 2)
                if (!DBUtil.hasWord(w.trim())) {
                    Log.d(Game.TAG, "Invalid word at desk: " + w);
                    return false;
                }
        }
        return true;
    }

    /**
     * Writes tournament tasks, one per day for up to 1000 consecutive days, as SQL INSERT lines
     * appended to tournament.sql. It first fixes the game settings, then for each day builds a
     * board from a copy of e.Desc by playing 10 to 24 moves from random racks, draws a final rack,
     * searches it with findBestMove at complexity 2 and stores the board, rack and the best
     * chain's summed word prices.
     */
    void generateTournamentMatches() {
        Calendar c = Calendar.getInstance();

        Settings.GAME_TYPE = 0;
        Settings.WORDS_BY_STEP = false;
        Settings.STAR_EXCHANGE = true;
        Settings.UNRESET_BONUS = false;

        Settings.GAME_SCORE_LIMIT = 0;
        Settings.GAME_TIME = 0;

        // Day counting starts from a fixed month and day of the current year.
        c.set(Calendar.MONTH, Calendar.NOVEMBER);
        c.set(Calendar.DAY_OF_MONTH, 5);


        int ml = 1000;
        while(ml-->0){

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // runDay packs the date into yyyymmdd digits; Calendar months are 0-based, hence the
            // +1.
            int runDay = year * 10000 + (month + 1) * 100 + day;

            int cco = 10;
            int ccoMax = 15;
            // Number of filler moves: 15 times a value in [0,1), plus 10, truncated, giving 10 to
            // 24.
            int rez = (int)(ccoMax * Math.random() + cco);
            char charP = ' ';

            ArrayList<String> dUsedWords = new ArrayList<String>();
            char[][] dDesk =  DBUtil.copyCharArray(e.Desc);
            ArrayList<Character> dAIchips = new ArrayList<Character>();

            String dDeskString = "";
            String dAIChipsString = "";

            while (rez -- > 0) {
                dAIchips.clear();
                e.mChipsOnHand.clear();
                for (int i=0; i<7; i++){
                    // Each letter is generated from the previous one through genLett, and the
                    // sprites in e.mChipsOnHand are rebuilt to match the rack.
                    charP = e.genLett(null, null, charP, false);
                    dAIchips.add(charP);
                    e.mChipsOnHand.add(e.Char2Sprite(charP));
                }
                try {
                    // A failing filler move is ignored and the next one is tried.
                    nextTournamentGenerateTurn(dDesk, dUsedWords, dAIchips);
                    System.gc();
                } catch (Exception e) {}
            }
            dAIchips.clear();
            e.mChipsOnHand.clear();
            for (int i=0; i<7; i++){
                charP = e.genLett(null, null, charP, false);
                dAIchips.add(charP);
                dAIChipsString += charP;
                e.mChipsOnHand.add(e.Char2Sprite(charP));
            }

            Vector<WordCalcResult> res = findBestMove(dAIchips, dUsedWords, dDesk, 7, 2);
            // A day whose final rack finds no move is skipped: no line is written and the date
            // does not advance, though the loop counter still drops.
            if (res.size() == 0) continue;
            WordCalcResult t = res.get(0);
            int cpuScore = 0;

            Vector<WordCalcInfo> rez1 = new Vector<WordCalcInfo>();
            // Sums the word prices along the best chain, from its last word back to the first.
            while (t != null) {
                if (t.item != null) {
                    rez1.add(t.item);
                    cpuScore += t.item.price;
                }
                t = t.parent;
            }

            // The board is serialized as 225 characters, first index major.
            for (int x=0; x<15; x++)
                for (int y=0; y<15; y++)
                    dDeskString += dDesk[x][y];

            String log = String.format("INSERT INTO tournament_task  ([play_day],[desk],[hand],[cpu_score]) VALUES (%1$d,'%2$s','%3$s',%4$d);\r\n", runDay, dDeskString, dAIChipsString, cpuScore);
            DBUtil.writeToFile(log, "tournament.sql", true);

            Log.v(Game.TAG, "Write tournament task " + runDay + ", line = " + log);

            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Plays one filler move on dDesk, choosing a random word per pattern and then the longest of
     * them.
     */
    private void nextTournamentGenerateTurn(char[][] dDesk, ArrayList<String> dUsedWords, ArrayList<Character> dAIchips) {
        DBUtil.clearFindWordsCache();
        ArrayList<WordCalcInfo> twords = bestWords(dAIchips, dDesk, dUsedWords, 1);
        if (twords.size() == 0) return;
        Collections.sort(twords, new WordCalcLengthComparator());
        WordCalcInfo wt = twords.get(0);
        int[] price = new int[2];
        // The move is tried on a copy and kept only when the board stays valid with no word
        // repeated; applyWordCalcResult adds the word to dUsedWords then.
        char[][] tDesk = DBUtil.copyCharArray(dDesk);
        // dDesk takes over tDesk's row arrays rather than copying them; tDesk goes out of scope
        // right after.
        if (applyWordCalcResult(wt, tDesk, dAIchips, dUsedWords, price))
            for (int x = 0; x < 15; x++) dDesk[x] = tDesk[x];
    }

      /**
       * Shuffles the array in place with 1000 swaps of two random positions, which may coincide.
       */
      private void mixArray(String[] array) {
            for (int i=0; i<1000; i++) {
                int position1 = (int)(EruditLevel.rnd.nextDouble() * array.length);
                int position2 = (int)(EruditLevel.rnd.nextDouble() * array.length);
                String t = array[position1];
                array[position1] = array[position2];
                array[position2] = t;
            }
        }
}
