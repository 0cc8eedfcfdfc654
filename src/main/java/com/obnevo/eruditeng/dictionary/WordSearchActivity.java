/*
 * Builds the dictionary search screen and runs each search off the UI thread. The IME search
 * action and the search button both call search(). search() reads the user's remaining searches on
 * a worker thread. A count of -1 gives a toast, and 0 opens the purchase offer. Otherwise it
 * fetches the matches, turns them into Word rows and hands them to the UI thread. There they
 * replace the contents of items, which the adapter shares, and the remaining-searches text is then
 * refreshed.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.ToolWait;
import com.obnevo.eruditeng.billing.Billing;

import java.util.ArrayList;

/**
 * Dictionary search: the server finds the words matching the query and the list shows them with
 * their meanings. A search spends one of the user's searches (a signed-in user's only when words
 * are found); with none left the purchase of more is offered.
 */
public class WordSearchActivity extends AppCompatActivity {

    /**
     * The adapter gets this same list instance, so results are swapped in place with clear/addAll
     * and then notifyDataSetChanged; it is only changed on the UI thread.
     */
    private ArrayList<Word> items = new ArrayList<>();
    private AdapterListSearch mAdapter;
    private EditText et_search;
    private TextView text_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.word_search_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AdapterListSearch(this, items);
        recyclerView.setAdapter(mAdapter);

        text_info = findViewById(R.id.text_info);
        et_search = findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false for any other
                // action leaves the EditText's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        showSearchesLeft();

        ToolWait.hide();
    }

    /**
     * A guest is asked with a null user and an empty password. Callers read -1 as a connection
     * error and 0 as no searches left.
     */
    private int searchesLeft() {
        return DBUtil.getNumberOfSearchQueries(Game.pref.getString("user", null), Game.pref.getString("pass", ""));
    }

    /**
     * The DBUtil call runs on its own thread, and text_info may only be set back on the UI thread.
     */
    private void showSearchesLeft() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int left = searchesLeft();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count is formatted into the enter_query string as returned, so a
                        // failed fetch shows -1.
                        text_info.setText(String.format(getString(R.string.enter_query), left));
                    }
                });
            }
        }, "Search quota").start();
    }

    private void search() {
        final String query = et_search.getText().toString().trim();
        // An empty or all-blank query starts no thread and spends nothing.
        if (query.length() == 0) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The quota is read again for every search rather than taken from the shown text,
                // so a stale count cannot let a search through.
                int left = searchesLeft();
                if (left == -1) {
                    Game.toastShort(getString(R.string.inet_err));
                    return;
                }
                if (left == 0) {
                    offerSearches();
                    return;
                }
                // A guest's search is spent inside getDictionarySearchResult; a signed-in user's
                // is spent here once words were found, as the in-game search does.
                ArrayList<String> result = DBUtil.getDictionarySearchResult(query, false);
                String user = Game.pref.getString("user", null);
                // A size above 1 means at least one word came back. For example, a result holding
                // only element 0 spends nothing for a signed-in user.
                if (result.size() > 1 && user != null && user.length() > 0)
                    DBUtil.doSearchPurchase(-1, "remove");

                // Element 0 of the result is not a word; each other one is "word<~>meaning".
                final ArrayList<Word> words = new ArrayList<>();
                for (int i = 1; i < result.size(); i++) {
                    String[] fields = result.get(i).split("<~>");
                    // For example, "cat<~>a small animal" becomes the row CAT with that meaning,
                    // and a record without "<~>" gets an empty meaning.
                    Word word = new Word(fields[0].toUpperCase().trim(), false);
                    word.description = fields.length > 1 ? fields[1] : "";
                    words.add(word);
                }
                if (words.size() == 0) Game.toastShort(getString(R.string.no_words_found));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(words);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // Called from this worker thread after the list update is posted, so the shown
                // count includes the search just spent.
                showSearchesLeft();
            }
        }, "Search words Thread").start();
    }

    /** No searches left: the offer to buy more, which goes through the billing library. */
    private void offerSearches() {
        // offerSearches is reached from the search thread, and the dialog has to be built on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(WordSearchActivity.this)
                        .setTitle(R.string.info)
                        .setMessage(R.string.nosearchqueries_2)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The remaining count shown is not refreshed after this purchase
                                // call; it updates on the next search.
                                Game.bill.purchase(Billing.SKU_50_SEARCHES);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
