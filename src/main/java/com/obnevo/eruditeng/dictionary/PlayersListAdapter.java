/*
 * Backs a RecyclerView list of two-player score rows. Each SimpleItem holds two scores and an
 * optional payload, onBindViewHolder writes the scores into the row and colours them by which one
 * is higher, and a click on the row hands the item and its current position to an
 * OnItemClickListener. The adapter keeps its own list, copied from the one given to the
 * constructor, and setItemData refills that list and reports a full removal followed by a full
 * insertion.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;

import java.util.ArrayList;

public class PlayersListAdapter extends RecyclerView.Adapter<PlayersListAdapter.ViewHolder> {

    private final Context _ctx;
    /**
     * The adapter's own list; the caller's list is only copied into it, so later changes to that
     * list are not shown.
     */
    private ArrayList<SimpleItem> itemList;

    private OnItemClickListener mOnItemClickListener;



    /**
     * The outer adapter reads the private scores directly to choose colours; obj is only carried
     * along and returned to the click listener.
     */
    public static class SimpleItem {
        private int p1Score;
        private int p2Score;
        public Object obj;

        /**
         * Returns the score as decimal text, because TextView.setText with a plain int would treat
         * it as a resource id.
         */
        public String p1Score() {
            return "" + p1Score;
        }
        public String p2Score() {
            return  "" + p2Score;
        }

        public SimpleItem(int p1Score, int p2Score) {
            this.p1Score = p1Score;
            this.p2Score = p2Score;
        }

        public SimpleItem(int p1Score, int p2Score, Object obj) {
            this.p1Score = p1Score;
            this.p2Score = p2Score;
            this.obj = obj;
        }
    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }



    /**
     * Caches the two score views and the row layout once per inflated row, so binding does not
     * search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView p1;
        public TextView p2;

        public LinearLayout parent;


        public ViewHolder(View view) {
            super(view);

            p1 = (TextView)view.findViewById(R.id.p1Score);
            p2 = (TextView)view.findViewById(R.id.p2Score);
            parent = (LinearLayout) view.findViewById(R.id.lyt_parent);
        }


        @Override
        public void onClick(View view) {

        }
    }

    public PlayersListAdapter(Context ctx, ArrayList<SimpleItem> itemData, OnItemClickListener itemClickListener){

        this._ctx = ctx;

        itemList = new ArrayList<>(itemData);

        mOnItemClickListener = itemClickListener;

    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
     */
    @Override
    public PlayersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_2players, parent, false);
        PlayersListAdapter.ViewHolder vh = new PlayersListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final PlayersListAdapter.ViewHolder holder, int position) {
        final TextView p1 = holder.p1;
        final TextView p2 = holder.p2;

        SimpleItem item = itemList.get(position);

        p1.setText(item.p1Score());
        p2.setText(item.p2Score());

        // The higher score is green and the lower is red: scores 5 and 3 give green and red, 3 and
        // 5 give red and green, and a tie colours both blue-grey.
        if (item.p1Score > item.p2Score) {
            p1.setTextColor(Game.r.getColor(R.color.green_300));
            p2.setTextColor(Game.r.getColor(R.color.red_300));
        } else if (item.p1Score < item.p2Score) {
            p1.setTextColor(Game.r.getColor(R.color.red_300));
            p2.setTextColor(Game.r.getColor(R.color.green_300));
        } else {
            p1.setTextColor(Game.r.getColor(R.color.blue_grey_200));
            p2.setTextColor(Game.r.getColor(R.color.blue_grey_200));
        }

        // A new listener is set on every bind and replaces the one left by an earlier item on the
        // recycled row.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder being removed or rebound reports NO_POSITION (-1) and is not passed on.
                if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The position is read at click time rather than captured at bind, so the row
                    // stays correct after items move.
                    mOnItemClickListener.onItemClick(v, itemList.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
            }
        });
    }


    public void setItemData(ArrayList<SimpleItem> in) {
        // The old size must be read before clear, or the removal would cover 0 rows; for 4 old
        // items and 6 new ones, rows 0 to 3 are removed and rows 0 to 5 inserted.
        final int oldSize = itemList.size();
        itemList.clear();
        itemList.addAll(in);
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, itemList.size());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, SimpleItem obj, int position);
    }

}
