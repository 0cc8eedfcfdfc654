/*
 * Shows a flat list of Word entries as a sectioned RecyclerView. Entries flagged section become
 * header rows, the rest become word rows, and a word row whose word is null becomes an inline text
 * field for typing a new word. Each row's listeners read the row's current adapter position when
 * tapped and pass the matching Word to the single OnItemClickListener, which decides what happens.
 * The adapter changes the list itself only in insertItem. The list is kept by reference, so the
 * caller that passed it in shares the same instance and must notify the adapter after editing it.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.R;

import java.util.ArrayList;
import java.util.List;

public class PersonalDicitionaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * getItemViewType returns one of these two values, and onCreateViewHolder tests only VIEW_ITEM,
   * so any other type gets a section holder.
   */
  private final int VIEW_ITEM = 1;
  private final int VIEW_SECTION = 0;

  private OnItemClickListener mOnItemClickListener;

  /**
   * This empty list is replaced by the constructor's argument.
   */
  private List<Word> items = new ArrayList<>();
  private Context ctx;

  /**
   * The adapter calls onItemClick for a tap on a word row, onDeleteClick for its delete button,
   * and onAddWord when the input row's keyboard action is Done or Search.
   */
  public interface OnItemClickListener {
    void onItemClick(View view, Word obj, int position);

    void onDeleteClick(View view, Word obj, int position);

    void onAddWord(View view, Word obj, String enteredText, int position);
  }

  public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
    this.mOnItemClickListener = mItemClickListener;
  }


  public PersonalDicitionaryAdapter(Context context, List<Word> items) {
    this.items = items;
    ctx = context;
  }

  /**
   * One layout holds both the word display and the input field, and binding shows one of them and
   * hides the other.
   */
  public class OriginalViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView name;
    public View lyt_parent;
    public View lyt_parent_top;
    public ImageButton button;

    public EditText edittext;
    public View lyt_edit_layout;

    public OriginalViewHolder(View v) {
      super(v);
      image = (ImageView) v.findViewById(R.id.image);
      name = (TextView) v.findViewById(R.id.name);
      button = (ImageButton) v.findViewById(R.id.bt_delete);
      edittext = (EditText) v.findViewById(R.id.et_addnew);
      lyt_edit_layout = v.findViewById(R.id.lyt_edit_layout);
      lyt_parent = v.findViewById(R.id.lyt_parent);
      lyt_parent_top = v.findViewById(R.id.lyt_parent_top);
    }
  }

  public static class SectionViewHolder extends RecyclerView.ViewHolder {
    public TextView title_section;

    public SectionViewHolder(View v) {
      super(v);
      title_section = (TextView) v.findViewById(R.id.title_section);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder vh;
    if (viewType == VIEW_ITEM) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_dic, parent, false);
      vh = new OriginalViewHolder(v);
    } else {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section, parent, false);
      vh = new SectionViewHolder(v);
    }
    return vh;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // With no items there is nothing to bind, so nothing is read from the list.
    if (items.size() == 0)
      return;
    final Word item = items.get(position);
    if (holder instanceof OriginalViewHolder) {
      final OriginalViewHolder vItem = (OriginalViewHolder) holder;
      // A null word marks the input row. Both visibilities are set in each branch because a
      // recycled holder may still carry the other row's state.
      if (item.word == null) {
        vItem.lyt_parent.setVisibility(View.GONE);
        vItem.lyt_edit_layout.setVisibility(View.VISIBLE);
        vItem.edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEARCH) {
              if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The entered text is trimmed and upper-cased, so " cat " is passed as "CAT". The
                // position is the row's current one, which inserts above it may have moved; a row
                // being rebound has none.
                mOnItemClickListener.onAddWord(v, items.get(holder.getAdapterPosition()),
                        v.getText().toString().trim().toUpperCase(), holder.getAdapterPosition());
              }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            return false;
          }
        });
      } else {
        vItem.lyt_parent.setVisibility(View.VISIBLE);
        vItem.lyt_edit_layout.setVisibility(View.GONE);
        vItem.name.setText(item.word);
        // A value of -1 means no colour was chosen, so word rows fall back to amber_200 and
        // sections fall back to green_400.
        if(item.color_resource_id != -1)
          vItem.name.setTextColor(ctx.getResources().getColor(item.color_resource_id));
        else
          vItem.name.setTextColor(ctx.getResources().getColor(R.color.amber_200));
        vItem.button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The position is read at click time rather than taken from the bound position,
            // because rows may have shifted since binding. NO_POSITION while the row is being
            // removed or rebound skips the callback.
            if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
              mOnItemClickListener.onDeleteClick(view, items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
            }
          }
        });
        vItem.lyt_parent_top.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
              mOnItemClickListener.onItemClick(view, items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
            }
          }
        });
      }
    } else {
      // A header row shows its word as the section title.
      SectionViewHolder vSection = (SectionViewHolder) holder;
      vSection.title_section.setText(item.word);
      if(item.color_resource_id != -1)
        vSection.title_section.setTextColor(ctx.getResources().getColor(item.color_resource_id));
      else
        vSection.title_section.setTextColor(ctx.getResources().getColor(R.color.green_400));
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public List<Word> getItems() {
    return items;
  }

  @Override
  public int getItemViewType(int position) {
    // The section flag alone picks the row type.
    return !items.get(position).section ? VIEW_ITEM : VIEW_SECTION;
  }

  /**
   * new_position must be between 0 and the list size. Only this one row is notified, so the other
   * rows are not rebound.
   */
  public void insertItem(int new_position, Word word){
    items.add(new_position, word);
    notifyItemInserted(new_position);
  }
}
