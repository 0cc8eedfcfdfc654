/*
 * Shows search results in a RecyclerView as expandable word cards, all built from the item_swipe
 * layout. Each card shows the word and its HTML description. The author, votes and swipe-info
 * views are hidden once, when the holder is created. Binding first sizes the word text against the
 * screen's shorter side, then fills the card and sets three click listeners: the whole card
 * reports to the listener from setOnItemClickListener, and both the word area and the arrow button
 * toggle the expanded panel and store the new state on the Word.
 */
package com.obnevo.eruditeng.dictionary;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdapterListSearch extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeItemTouchHelper.SwipeHelperAdapter{

    /**
     * Used for its resources, from which binding reads the display metrics that size the word
     * text.
     */
    private WordSearchActivity ctx;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Replaced by the constructor with the caller's list, so the adapter sees that list's later
     * changes but does not announce them.
     */
    private List<Word> items = new ArrayList<>();

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterListSearch(WordSearchActivity ctx, List<Word> items) {
        this.items = items;
        this.ctx = ctx;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder implements SwipeItemTouchHelper.TouchViewHolder {
        public ImageView image;
        public TextView name;
        public TextView votes;
        public TextView description;
        public View lyt_parent;
        public TextView author;
        public View lyt_expand;
        public View lyt_word;
        public ImageButton bt_expand;
        public View lyt_undo;
        public TextView swipeInfo;
        public Button bt_undo;

        public OriginalViewHolder(View v) {
            super(v);
            long time = System.currentTimeMillis();
            name = (TextView) v.findViewById(R.id.name);
            author = (TextView) v.findViewById(R.id.author);
            // These three views are hidden here once and never shown again by this adapter, so
            // binding does not need to reset them on reused holders.
            author.setVisibility(View.GONE);
            votes = (TextView) v.findViewById(R.id.votes);
            votes.setVisibility(View.GONE);
            swipeInfo = (TextView) v.findViewById(R.id.swipe_info);
            swipeInfo.setVisibility(View.GONE);
            description = (TextView) v.findViewById(R.id.description);
            bt_expand = (ImageButton) v.findViewById(R.id.bt_expand);
            bt_undo = (Button) v.findViewById(R.id.bt_undo);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            lyt_undo = v.findViewById(R.id.lyt_undo);
            lyt_expand = v.findViewById(R.id.lyt_expand);
            lyt_word = v.findViewById(R.id.lyt_word);
            Log.i(Game.TAG, "Create holder took: " + (System.currentTimeMillis() - time));
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {
            // Clears any background color the row was given by setting it back to transparent.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_swipe, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        long time = System.currentTimeMillis();
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder vItem = (OriginalViewHolder) holder;

            // Fifteen W characters, a wide glyph, are set and measured with measure(0, 0), whose
            // zero specs mean UNSPECIFIED, to get an unconstrained width for a long word before
            // the real word replaces it.
            vItem.name.setText("WWWWWWWWWWWWWWW");
            vItem.name.measure(0, 0);
            int width = vItem.name.getMeasuredWidth();
            android.util.DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            // Using the shorter screen side gives the same base in portrait and landscape.
            int widthCoef = Math.min(metrics.widthPixels, metrics.heightPixels);
            float widthShare = ((float)width/(float)widthCoef);
            // The share is pushed into the 50%–70% range. For example, a width of 900 against a
            // 1080 px side gives a share of 0.83, so the size is scaled by 0.7 / 0.83 ≈ 0.84.
            // getTextSize returns pixels, so dividing by density gives the sp value that
            // setTextSize expects. A share already in the range leaves the size as it is.
            if (widthShare > .7f){
                vItem.name.setTextSize(vItem.name.getTextSize() * (.7f / widthShare) / metrics.density);
            } else if (widthShare < .5f){
                vItem.name.setTextSize(vItem.name.getTextSize() * (.5f / widthShare) / metrics.density);
            }


            // The Word is fetched after the sizing step because the measuring text is overwritten
            // here by the real word.
            final Word item = items.get(position);

            vItem.name.setText(item.word);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                vItem.description.setText(Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                vItem.description.setText(Html.fromHtml(item.description));
            }
            // The position is read when the click happens, not when the row is bound, so the
            // listener follows a row that has moved since it was bound.
            vItem.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(view, items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                }
            });

            //  expand card
            vItem.lyt_word.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new expand state comes from the Word captured at bind time, then is
                    // saved to the item at the current position, when the row has one, so it
                    // lasts after the row is rebound.
                    boolean show = toggleLayoutExpand(!item.expanded, vItem.bt_expand, vItem.lyt_expand);
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) items.get(holder.getAdapterPosition()).expanded = show;
                }
            });
            vItem.bt_expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arrow button does the same toggle as the word area, so either one opens
                    // or closes the panel.
                    boolean show = toggleLayoutExpand(!item.expanded, vItem.bt_expand, vItem.lyt_expand);
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) items.get(holder.getAdapterPosition()).expanded = show;
                }
            });
        }
        // Logs how long binding took, in milliseconds, measured from the start of the method.
        Log.i(Game.TAG, "Bind holder took: " + (System.currentTimeMillis() - time));

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position, int direction) {

    }

    // for item click event
    public interface OnItemClickListener {
        void onItemClick(View view, Word obj, int position);
    }

    /**
     * Turns the arrow and animates the panel open or closed, then returns show unchanged so that
     * callers can store it as the Word's expanded state.
     */
    private boolean toggleLayoutExpand(boolean show, View view, View lyt_expand) {
        Tools.toggleArrow(show, view);
        if (show) {
            ViewAnimation.expand(lyt_expand);
        } else {
            ViewAnimation.collapse(lyt_expand);
        }
        return show;
    }

}
