package com.obnevo.eruditeng.dictionary;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.ToolWait;

import java.util.ArrayList;

/**
 * The history of finished votes, in two sections: words suggested for the dictionary and words
 * asked to be removed. A word is green when more voted yes than no, red otherwise.
 */
public class WordHistoryList extends AppCompatActivity {

    /**
     * The adapter holds this same list, so it is only ever cleared and refilled in place, on the
     * UI thread.
     */
    private ArrayList<Word> items = new ArrayList<>();
    private AdapterHistoryList mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_sectioned);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.word_history_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A Word with no text is the adapter's loading row, shown until the history arrives.
        items.add(new Word());
        mAdapter = new AdapterHistoryList(this, items);
        recyclerView.setAdapter(mAdapter);

        ToolWait.hide();
        loadHistory();
    }

    private void loadHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This network call runs off the UI thread. A null result means the history could
                // not be fetched.
                String history = DBUtil.getVoteHistoryList();
                // A null history still goes on to parseHistory. That gives an empty list, so the
                // loading row is replaced by nothing.
                if (history == null) Game.toastShort(getString(R.string.connection_problem));
                final ArrayList<Word> list = parseHistory(history);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is swapped on the UI thread because the adapter reads it there.
                        items.clear();
                        items.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, "Vote history").start();
    }

    /**
     * The history holds the records of the vote list, "word<~>description<~>action<~>author<~>yes
     * <~>no<~>endTime", joined by "<|>"; action 1 is a suggestion to add, 2 a request to remove.
     * Shorter records are skipped; a malformed one is reported through DBUtil.postError and skipped.
     */
    private ArrayList<Word> parseHistory(String history) {
        ArrayList<Word> added = new ArrayList<>();
        ArrayList<Word> removed = new ArrayList<>();
        if (history != null) {
            // The separator is a regular expression, so '|' is escaped. An empty history string
            // gives one record, and the length check below skips it.
            for (String record : history.split("<\\|>")) {
                String[] fields = record.split("<~>");
                // Fields after the seventh are ignored.
                if (fields.length < 7) continue;
                try {
                    Word word = new Word();
                    word.word = fields[0].toUpperCase();
                    word.description = fields[1];
                    word.action = Integer.parseInt(fields[2].trim());
                    word.author = fields[3];
                    word.positive = Integer.parseInt(fields[4].trim());
                    word.negative = Integer.parseInt(fields[5].trim());
                    word.voteEndTime = Long.parseLong(fields[6].trim());
                    // A tie counts as red: green needs strictly more yes votes than no votes.
                    word.color_resource_id = word.positive > word.negative ? R.color.green_400 : R.color.red_300;
                    (word.action == WordListActivity.VOTE_ACTION_REMOVE ? removed : added).add(word);
                } catch (Exception e) {
                    DBUtil.postError(e);
                }
            }
        }
        ArrayList<Word> list = new ArrayList<>();
        // A section's header row is added only when the section has words, so an empty history
        // gives an empty list.
        if (added.size() > 0) {
            list.add(new Word(getString(R.string.word_history_added), true));
            list.addAll(added);
        }
        if (removed.size() > 0) {
            list.add(new Word(getString(R.string.word_history_removed), true));
            list.addAll(removed);
        }
        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home closes the activity; the item still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
