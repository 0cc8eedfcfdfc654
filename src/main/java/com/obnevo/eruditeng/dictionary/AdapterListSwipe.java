/*
 * Shows words up for vote as swipeable cards in a RecyclerView, all built from item_swipe. Binding
 * fills each card with the word, its HTML description, the author's stats, colored vote counts and
 * a swipe hint. Depending on the Word's swiped flag, binding then shows either the card or its
 * undo layout. A swipe reaches onItemDismiss, which casts a yes or no vote through the activity
 * and removes the row at once. Words held in items_swiped are removed from items at the next
 * scroll state change, and the undo button takes a word back out of that list first.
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdapterListSwipe extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeItemTouchHelper.SwipeHelperAdapter{

    /**
     * The activity supplies resources, mVoteAction for the swipe hint, and vote for dismissed
     * rows.
     */
    private WordListActivity ctx;
    private OnItemClickListener mOnItemClickListener;
    private List<Word> items = new ArrayList<>();
    /**
     * Words waiting to be taken out of items at the next scroll state change; bt_undo removes a
     * word from here so that it stays.
     */
    private List<Word> items_swiped = new ArrayList<>();
    /**
     * Static, so the size is worked out on the first bind and then shared by every later bind and
     * every adapter instance; 0 means it has not been computed yet.
     */
    private static float textSize;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterListSwipe(WordListActivity ctx, List<Word> items) {
        this.items = items;
        this.ctx = ctx;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder implements SwipeItemTouchHelper.TouchViewHolder {
        public ImageView image;
        public TextView name;
        public TextView votes;
        public TextView description;
        public PieChart chart;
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
            chart  = (PieChart) v.findViewById(R.id.chart1);
            name = (TextView) v.findViewById(R.id.name);
            author = (TextView) v.findViewById(R.id.author);
            votes = (TextView) v.findViewById(R.id.votes);
            swipeInfo = (TextView) v.findViewById(R.id.swipe_info);
            description = (TextView) v.findViewById(R.id.description);
            bt_expand = (ImageButton) v.findViewById(R.id.bt_expand);
            bt_undo = (Button) v.findViewById(R.id.bt_undo);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            lyt_undo = v.findViewById(R.id.lyt_undo);
            lyt_expand = v.findViewById(R.id.lyt_expand);
            lyt_word = v.findViewById(R.id.lyt_word);
            // Random counts go on the chart when the holder is built; onBindViewHolder replaces
            // them with the word's own counts.
            chart.setProgress((int) (Math.random() * 100), (int) (Math.random() * 100));
            Log.i(Game.TAG, "Create holder took: " + (System.currentTimeMillis() - time));
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {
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

            // Measurement runs only while textSize is 0. For example, a width of 400 against a
            // 1080 px side gives a share of 0.37, below 0.5, so the size scales by 0.5 / 0.37 ≈
            // 1.35: a 42 px size at density 3 becomes about 18.9 sp.
            if (textSize == 0){
                vItem.name.setText("WWWWWWWWWWWWWWW");
                vItem.name.measure(0, 0);
                int width = vItem.name.getMeasuredWidth();
                android.util.DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                int widthCoef = Math.min(metrics.widthPixels, metrics.heightPixels);
                float widthShare = ((float)width/(float)widthCoef);
                // Keeps the measured size when the share is already between 50% and 70%, turned
                // from pixels into the sp that setTextSize takes.
                textSize = vItem.name.getTextSize() / metrics.density;
                if (widthShare > .7f){
                    textSize = vItem.name.getTextSize() * (.7f / widthShare) / metrics.density;
                } else if (widthShare < .5f){
                    textSize = vItem.name.getTextSize() * (.5f / widthShare) / metrics.density;
                }
            }
            // Applied on every bind, so a reused holder always gets the shared size.
            vItem.name.setTextSize(textSize);

            final Word item = items.get(position);

            vItem.name.setText(item.word);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                vItem.description.setText(Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                vItem.description.setText(Html.fromHtml(item.description));
            }
            // The author name is a format argument, so a '%' in the name is shown as it is.
            vItem.author.setText(String.format(ctx.getString(R.string.author)
                    + " %3$s.\nWords accepted: %1$s rejected: %2$s.", item.author_accept, item.author_reject, item.author));
            // Green shows when yes votes lead, red_300 when no votes lead, and blue_grey_200 on a
            // tie such as 4 yes / 4 no.
            vItem.votes.setText("" + item.positive + " yes  /  " + item.negative + " no");
            if (item.positive > item.negative) {
                vItem.votes.setTextColor(ctx.getResources().getColor(R.color.pie_color_yes));
            } else if (item.positive < item.negative){
                vItem.votes.setTextColor(ctx.getResources().getColor(R.color.red_300));
            } else {
                vItem.votes.setTextColor(ctx.getResources().getColor(R.color.blue_grey_200));
            }
            // The chart gets the real counts but stays hidden on this card.
            vItem.chart.setProgress(item.positive, item.negative);
            vItem.chart.setVisibility(View.GONE);
            // An mVoteAction of 2 selects the swipe_info_del text; any other value uses
            // swipe_info. Both are followed by the vote end date.
            if (ctx.mVoteAction == 2){
                vItem.swipeInfo.setText(ctx.getString(R.string.swipe_info_del)+ " Vote ends " + Tools.getFormattedDateSimple(item.voteEndTime));
            } else {
                vItem.swipeInfo.setText(ctx.getString(R.string.swipe_info)+ " Vote ends " + Tools.getFormattedDateSimple(item.voteEndTime));
            }

            vItem.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is dropped when the row has no position, which happens while it is
                    // being removed.
                    if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(view, items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                }
            });

            //  expand card
            vItem.lyt_word.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean show = toggleLayoutExpand(!item.expanded, vItem.bt_expand, vItem.lyt_expand);
                    int position = holder.getAdapterPosition();
                    // Here the position is also range-checked against items, so a stale position
                    // past the end of the list is skipped.
                    if (position >= 0 && position < items.size())items.get(holder.getAdapterPosition()).expanded = show;
                }
            });
            vItem.bt_expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean show = toggleLayoutExpand(!item.expanded, vItem.bt_expand, vItem.lyt_expand);
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) items.get(holder.getAdapterPosition()).expanded = show;
                }
            });
            vItem.bt_undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo clears the flag and drops the word from items_swiped, so the scroll
                    // pass will not remove it. It then rebinds the row so the card shows again.
                    items.get(holder.getAdapterPosition()).swiped = false;
                    items_swiped.remove(items.get(holder.getAdapterPosition()));
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });

            // Both layouts are set on every bind because holders are reused between swiped and
            // unswiped words.
            if (item.swiped){
                vItem.lyt_parent.setVisibility(View.GONE);
                vItem.lyt_undo.setVisibility(View.VISIBLE);
            } else {
                vItem.lyt_parent.setVisibility(View.VISIBLE);
                vItem.lyt_undo.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // A new scroll listener is added each time the adapter is attached to a RecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Each pending word is found with indexOf, which matches by equals, then removed
                // and announced by its own index, so indexes stay correct after earlier removals.
                // Words already gone are skipped, and the pending list is emptied afterwards.
                for (Word word: items_swiped){
                    int ind = items.indexOf(word);
                    if (ind != -1){
                        items.remove(ind);
                        notifyItemRemoved(ind);
                    }
                }
                items_swiped.clear();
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
        // ItemTouchHelper.END counts as a yes vote and any other direction as no. The vote is sent
        // to the activity before the word leaves the list, and the row is removed right away
        // rather than through items_swiped.
        Word word = items.get(position);
        ctx.vote(word, direction == ItemTouchHelper.END ? Word.VOTED_YES : Word.VOTED_NO);
        items.remove(position);
        notifyItemRemoved(position);
    }

    // for item click event
    public interface OnItemClickListener {
        void onItemClick(View view, Word obj, int position);
    }

    /**
     * Turns the arrow and animates the panel, returning show unchanged so that callers can store
     * it as the Word's expanded state.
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
