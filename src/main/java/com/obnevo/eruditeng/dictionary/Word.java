/*
 * Holds one dictionary entry with its display fields, voting state and author data, all public and
 * set directly by callers or by a constructor. Identity rests only on the word text, compared
 * without regard to case, so sets and maps treat "Cat" and "CAT" as one entry.
 */
package com.obnevo.eruditeng.dictionary;

import android.graphics.drawable.Drawable;

import java.util.Locale;

public class Word {

    public static int VOTED_YES = 1;
    public static int VOTED_NO = 2;

    public Word() {

    }

    public Word(String word, boolean section) {
        this.section = section;
        this.word = word;
    }

    public Word(String word, boolean section, int color_resource_id) {
        this.section = section;
        this.word = word;
        this.color_resource_id = color_resource_id;
    }

    public Word(String word, int userVoteValue, long voteEndTime) {
        this.word = word;
        this.userVoteValue = userVoteValue;
        this.voteEndTime = voteEndTime;
    }

    public String word;
    public boolean section;
    public int image;
    public int action;

    public int positive;
    public int negative;
    public int userVoteValue;
    public long voteEndTime = 0;
    public boolean expanded = false;
    public boolean parent = false;

    public String description;
    public Drawable imageDrw;
    public String author;
    public String author_info;

    /**
     * -1 means no colour resource was given; only the three-argument constructor sets another
     * value.
     */
    public int color_resource_id = -1;
    public int author_accept;
    public int author_reject;
    public boolean swiped = false;

    /**
     * Two words are equal when their text matches ignoring case; a non-Word argument, null, or a
     * null word on either side gives false through the caught exception. hashCode matches it.
     */
    @Override
    public boolean equals(Object o) {
        try {
            Word word = (Word) o;
            return this.word.equalsIgnoreCase(word.word);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Upper-casing with Locale.ROOT keeps the hash independent of the device's language, so
        // "cat" and "CAT" hash alike; a null word hashes to 0.
        return word == null ? 0 : word.toUpperCase(Locale.ROOT).hashCode();
    }
}
