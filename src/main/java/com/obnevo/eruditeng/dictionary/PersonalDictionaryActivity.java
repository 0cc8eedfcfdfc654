/*
 * Lists the user's custom dictionary in two sections, added words and excluded words, and lets the
 * user look up, delete or add entries. The list first holds one placeholder Word so the adapter
 * has a row to render. A background thread then reads both word lists from DBUtil, builds a
 * header, an input row and the word rows for each section, and swaps them into the shared list on
 * the UI thread. Rows carry userVoteValue 1 for added and 2 for excluded, and each callback uses
 * that value to pick the DBUtil call. Confirmations and messages go through showAlertDialog.
 */
package com.obnevo.eruditeng.dictionary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.CustomAlertDialogBuilder;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.ToolWait;

import java.util.ArrayList;
import java.util.List;

public class PersonalDictionaryActivity extends AppCompatActivity {

  /**
   * This adapter holds the same list instance as items in initComponent, so edits made through
   * either reference are what the adapter shows.
   */
  private PersonalDicitionaryAdapter mAdapter;
  private View parent_view;
  private RecyclerView recyclerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_sectioned);
    parent_view = findViewById(android.R.id.content);

    initToolbar();
    initComponent();
    ToolWait.hide();
  }

  private void initToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("Personal dictionary");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void initComponent() {
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);

    final List<Word> items = new ArrayList<>();
    items.add(new Word()); // for initial rendering empty

    // The DBUtil reads run off the UI thread, and the results reach the adapter only through the
    // runOnUiThread block below.
    new Thread(new Runnable() {
      @Override
      public void run() {
        ArrayList<String> wordsAdded = DBUtil.getCustomAddWords();
        ArrayList<String> wordsExcluded = DBUtil.getCustomExcludeWords();

        // The list is built here and put in place of the adapter's (the same instance) on the UI
        // thread, with the refresh, so the adapter never reads it while it changes.
        final List<Word> loaded = new ArrayList<>();

        ArrayList<Word> itemsAdded = new ArrayList<>();
        ArrayList<Word> itemsExcluded = new ArrayList<>();
        for(int i = 0; i < wordsAdded.size(); i ++){
          Word w = new Word();
          w.word = wordsAdded.get(i);
          // A userVoteValue of 1 marks an added word and 2 marks an excluded word. Deletion and
          // insertion both branch on these values.
          w.userVoteValue = 1;
          itemsAdded.add(w);
        }
        for(int i = 0; i < wordsExcluded.size(); i ++){
          Word w = new Word();
          w.word = wordsExcluded.get(i);
          w.userVoteValue = 2;
          itemsExcluded.add(w);
        }

        loaded.add(new Word("Added words", true));
        // This null-word row is the input field for the added section. insertIntoItems finds it by
        // its null word and vote value and inserts new words just below it.
        loaded.add(new Word(null, 1, 0L));
        loaded.addAll(itemsAdded);

        loaded.add(new Word("Excluded words", true, R.color.red_200));
        loaded.add(new Word(null, 2, 0L));
        loaded.addAll(itemsExcluded);

        // runOnUiThread from a worker thread posts to the main queue, which runs only after
        // onCreate returns, so mAdapter below is already assigned when this runs.
        PersonalDictionaryActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            items.clear();
            items.addAll(loaded);
            mAdapter.notifyDataSetChanged();
          }
        });
      }
    }).start();

    mAdapter = new PersonalDicitionaryAdapter(this, items);
    recyclerView.setAdapter(mAdapter);

    mAdapter.setOnItemClickListener(new PersonalDicitionaryAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, final Word obj, int position) {
        // Only single words longer than one character are looked up. For example, "A" and "ICE
        // CREAM" are ignored.
        if(obj.word != null && obj.word.length() > 1 && !obj.word.contains(" ")){
          ArrayList<String> selectedWords = new ArrayList<>();
          selectedWords.add(obj.word.toUpperCase());
          new Thread(() -> {
            String msg = DBUtil.getInfo(selectedWords);
            Game.Instance.runOnUiThread(() -> {
              showAlertDialog(msg, "OK", null, null);
            });
          }).start();
        }
      }

      @Override
      public void onDeleteClick(View view, final Word obj, int position) {
        String text = Game.r.getString(R.string.want_delete_from_dict);
        if(obj.userVoteValue == 2){
          text = Game.r.getString(R.string.want_delete_from_dict_exc);
        }
        showAlertDialog(text, "DELETE", "NO", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The NO button routes here as well, but with BUTTON_NEGATIVE, so only DELETE removes
            // the word.
            if(which == Dialog.BUTTON_POSITIVE) {
              if(obj.userVoteValue == 1) {
                DBUtil.DeleteUserWordFromAdd(obj.word);
              // remove drops the first element equal to obj, and the whole list is then refreshed.
              items.remove(obj);
              mAdapter.notifyDataSetChanged();
              } else if(obj.userVoteValue == 2){
                DBUtil.DeleteUserWordFromExcluded(obj.word);
                items.remove(obj);
                mAdapter.notifyDataSetChanged();
              }}
          }
        });
      }

      @Override
      public void onAddWord(View view, Word obj, String text, int position) {
        if(text != null){
          ArrayList<String> words = new ArrayList<>();
          ArrayList<String> errors = new ArrayList<>();
          words.add(text);
          // The boolean is true for the added section and false for the excluded one. If DBUtil
          // reports errors, only the first is shown and the word is not inserted into the list.
          DBUtil.AddUserWord(words, obj.userVoteValue == 1, errors);
          if(errors.size() > 0){
            showAlertDialog(errors.get(0), "OK", null, null);
          } else {
            insertIntoItems(text, obj.userVoteValue);
          }
        }
      }
    });
  }

  /**
   * Inserts the new word right below its section's input row. With [Added header, input(1), A,
   * Excluded header, input(2), B], a word with vote 2 finds the input row at index 4 and goes to
   * index 5. If no input row matches, the word goes to index 0.
   */
  private void insertIntoItems(String text, int vote_value) {
    List<Word> items = mAdapter.getItems();
    int pos = 0;
    for (int i = 0; i < items.size(); i++) {
      Word val = items.get(i);
      if (!val.section
              && val.word == null
              && val.userVoteValue == vote_value
      ) {
        pos = i + 1;
        break;
      }
    }
    items.add(pos, new Word(text, vote_value, 0L));
    mAdapter.notifyItemInserted(pos);
  }

  private void showAlertDialog(String text, String positiveText, String negativeText, DialogInterface.OnClickListener clickListener) {
    AlertDialog.Builder alertDialogBuilder = new CustomAlertDialogBuilder(new ContextThemeWrapper(this, R.style.ThemeDialogCustom))
            .setTitle(Game.r.getString(R.string.info))
            .setMessage(text)
            .setPositiveButton(positiveText, (dialog, which) -> {
              if(clickListener != null)
                clickListener.onClick(dialog, which);
            });
    // The negative button is added only when its text is given. Both buttons share one listener,
    // and the listener tells them apart by which.
    if(negativeText != null)
      alertDialogBuilder.setNegativeButton(negativeText,  (dialog, which) -> {
        if(clickListener != null)
          clickListener.onClick(dialog, which);
      });
    AlertDialog alertDialog = alertDialogBuilder.create();

    // The window is dimmed to 0.7 and given a transparent background, and the dialog is shown only
    // when it has a window.
    if (alertDialog != null && alertDialog.getWindow() != null) {
      alertDialog.getWindow().setDimAmount(0.7f);
      alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      // The buttons are fetched after show because the dialog builds them only when it is shown.
      alertDialog.show();

      Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
      Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
      if (positiveButton != null) {
        ViewGroup buttonLayer = ((ViewGroup) positiveButton.getParent());
        for (int i = 0; i < buttonLayer.getChildCount(); i++) {
          View innerButton = buttonLayer.getChildAt(i);
          if (innerButton.getVisibility() != View.VISIBLE) {
            buttonLayer.getChildAt(1).setVisibility(View.GONE);
          }
        }

        // The same params object, with weight 10 and a 10-pixel left margin, is given to both
        // buttons so they share the row evenly.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        params.weight = 10;
        params.setMargins(10, 0, 0, 0);
        positiveButton.setLayoutParams(params);
        if(negativeButton != null)
          negativeButton.setLayoutParams(params);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow closes this screen, and any other item only shows its title in a
    // toast.
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else {
      Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true without inflating anything gives the toolbar an empty menu.
    return true;
  }

}
