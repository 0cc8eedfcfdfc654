/*
 * Receives a list of Word objects through done.
 */
package com.obnevo.eruditeng.dictionary;

import java.util.ArrayList;

public interface SuggestedListCallback {
    void done(ArrayList<Word> data);
}
