/*
 * Shows a list of Word entries in a RecyclerView that mixes header rows and entry rows.
 * getItemViewType picks the row kind from each Word's section flag, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder then fills the row: a header gets the word as its
 * title, an entry whose word is null shows a progress bar, and any other entry shows the word,
 * author, vote counts and vote end date. The adapter keeps a reference to the caller's list, and
 * insertItem is the shown path that both changes that list and tells the view. Clicks on filled
 * entries go to the listener set through setOnItemClickListener.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterHistoryList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than VIEW_ITEM gets the section layout.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_SECTION = 0;
    private Context ctx;
    /**
     * Replaced by the constructor with the caller's own list, so a change made to that list
     * outside insertItem is not announced to the RecyclerView.
     */
    private List<Word> items = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterHistoryList(Context ctx, List<Word> items) {
        this.items = items;
        this.ctx = ctx;
    }

    /**
     * Holds the views of one entry row, looked up once when the row is created so that binding
     * does not search the view tree again.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView description;
        public View lyt_parent;
        public View lyt_parent_top;
        public TextView time;
        private final ProgressBar progress;
        public PieChart chart;

        public OriginalViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            name = (TextView) v.findViewById(R.id.name);
            description = (TextView) v.findViewById(R.id.description);
            time = (TextView) v.findViewById(R.id.time);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            lyt_parent_top = v.findViewById(R.id.lyt_parent_top);
            progress = (ProgressBar) v.findViewById(R.id.progress_bar);
            chart = (PieChart) v.findViewById(R.id.chart1);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title_section;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title_section = (TextView) itemView.findViewById(R.id.title_section);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            vh = new OriginalViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section, parent, false);
            vh = new SectionViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // With an empty list the row is left as it was and nothing is read from items.
        if (items.size() == 0) {
            return;
        }

        final Word item = items.get(position);
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder vItem = (OriginalViewHolder) holder;

            // A null word shows the progress bar in place of the row content, and no click
            // listener is set on that row.
            if (item.word == null){
                vItem.progress.setVisibility(View.VISIBLE);
                vItem.lyt_parent.setVisibility(View.GONE);
            } else {
                vItem.chart.setProgress(item.positive, item.negative);
                vItem.progress.setVisibility(View.GONE);
                vItem.lyt_parent.setVisibility(View.VISIBLE);
                vItem.name.setText(item.word);
                // A color_resource_id of -1 means the Word has no color of its own, so entries
                // fall back to amber_200; header rows use green_400 for the same case.
                if (item.color_resource_id != -1){
                    vItem.name.setTextColor(ctx.getResources().getColor(item.color_resource_id));
                } else {
                    vItem.name.setTextColor(ctx.getResources().getColor(R.color.amber_200));
                }
                // When neither count is above zero, the chart is hidden and only the author and
                // end date show. Otherwise the counts are written as HTML: for example, author X
                // with 3 yes and 1 no gives "X.  3/1", with 3 in green and 1 in pink.
                if (item.positive <= 0 && item.negative <= 0) {
                    vItem.chart.setVisibility(View.GONE);
                    vItem.description.setText("Author: " + item.author);
                    vItem.time.setText("[" + Tools.getFormattedDateSimple(item.voteEndTime)+ "]");
                } else {
                    vItem.chart.setVisibility(View.VISIBLE);
                    String s = item.author + ". " + " <font color='green'>" + item.positive + "</font>/" + "<font color='#EF9A9A'>" + item.negative + "</font>";
                    // From Android N, fromHtml takes a mode flag, and FROM_HTML_MODE_LEGACY
                    // matches the behavior of the one-argument call used on older versions.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        vItem.description.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                    } else {
                        vItem.description.setText(Html.fromHtml(s), TextView.BufferType.SPANNABLE);
                    }
                    vItem.time.setText("[" + Tools.getFormattedDateSimple(item.voteEndTime)+ "]");
                }

                // The listener reads the row's current position, which an insert above this row
                // moves; a row being removed has none.
                vItem.lyt_parent_top.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            mOnItemClickListener.onItemClick(view, items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        }
                    }
                });
            }
        }else {
            // Any holder that is not an entry row is a SectionViewHolder, because
            // onCreateViewHolder builds only these two kinds.
            SectionViewHolder vHeader = (SectionViewHolder) holder;
            vHeader.title_section.setText(item.word);
            if (item.color_resource_id != -1) {
                vHeader.title_section.setTextColor(ctx.getResources().getColor(item.color_resource_id));
            } else {
                vHeader.title_section.setTextColor(ctx.getResources().getColor(R.color.green_400));
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind depends only on the Word's section flag, so a header keeps its layout
        // however it is colored or named.
        Word item = items.get(position);
        if (!item.section) {
            return VIEW_ITEM;
        } else {
            return VIEW_SECTION;
        }
    }

    // for item click event
    public interface OnItemClickListener {
        void onItemClick(View pView, Word obj, int position);
    }

    /**
     * Adds the word and notifies only that slot, so the rows after it shift without a full rebind.
     * The position must be from 0 to the list size, or List.add throws.
     */
    public void insertItem(int position, Word word) {
        items.add(position, word);
        notifyItemInserted(position);
    }


}
