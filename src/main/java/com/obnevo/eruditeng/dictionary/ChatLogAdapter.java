/*
 * Shows a chat-style log of LogObject entries, using one layout for entries whose Turn flag is set
 * and another layout for the rest. Each row shows the entry's chat string, capped in width, and
 * reports clicks to the listener from setOnItemClickListener. setData swaps in a whole new list
 * and redraws every row, while addItem appends one entry and announces only that slot.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.angle.AngleSurfaceView;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.levels.LogObject;

import java.util.ArrayList;
import java.util.List;

public class ChatLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private List<LogObject> items = new ArrayList<>();

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public ChatLogAdapter(Context ctx, List<LogObject> items) {
        this.items = items;
        this.ctx = ctx;
    }

    /**
     * Replaces the list reference and notifies a full change, since the rows of the old and new
     * lists are not matched up.
     */
    public void setData(List<LogObject> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(LogObject item){
        items.add(item);
        // The new entry is always the last one, so its slot is size minus one.
        notifyItemInserted(items.size()-1);
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_user, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_opponent, parent, false);
        }
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder vItem = (OriginalViewHolder) holder;

            final LogObject item = items.get(position);
            // Caps the text at 60% of AngleSurfaceView.roWidth; for example, 1000 gives a maximum
            // of 600.
            vItem.name.setMaxWidth((int)(AngleSurfaceView.roWidth * 0.6f));
            vItem.name.setText(item.toChatString());

            vItem.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time and checks it against the current
                    // size, so a list shrunk by setData does not make the click read past its end.
                    if (mOnItemClickListener != null && position < items.size()) {
                        mOnItemClickListener.onItemClick(view, items.get(position), position);
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Turn true maps to type 0, the item_chat_user layout; false maps to type 1, the
        // item_chat_opponent layout.
        return items.get(position).Turn ? 0 : 1;
    }

    // for item click event
    public interface OnItemClickListener {
        void onItemClick(View pView, LogObject obj, int position);
    }

}
