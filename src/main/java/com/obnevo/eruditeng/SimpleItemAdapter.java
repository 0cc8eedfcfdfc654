/*
 * A RecyclerView adapter that shows name/value text pairs in rows inflated from a layout chosen by
 * the caller. It reports clicks on a row's name text to an optional listener. The adapter works on
 * its own copy of the list, and setItemData replaces that copy's contents in place. The row layout
 * must contain R.id.name and R.id.value, which ViewHolder looks up once per view.
 */
package com.obnevo.eruditeng;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SimpleItemAdapter extends RecyclerView.Adapter<SimpleItemAdapter.ViewHolder> {
    private int listItemLayout;
    private ArrayList<SimpleItem> itemList;
    // Interface for the onItemClick
    private OnItemClickListener mOnItemClickListener;

    public SimpleItemAdapter(int listItemLayout, ArrayList<SimpleItem> itemList) {
        this.listItemLayout = listItemLayout;
        // Copies the list, so later changes to the caller's list do not reach the adapter.
        this.itemList = new ArrayList<SimpleItem>(itemList);
    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        TextView name = holder.name;
        final TextView value = holder.value;
        name.setText(itemList.get(position).getName());
        value.setText(itemList.get(position).getValue());
        // The listener is attached only to the name view. It reads getAdapterPosition at click
        // time rather than the bound position, so the item it reports still matches after inserts
        // or removals; a row being removed or rebound (NO_POSITION) reports nothing.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION){
                    mOnItemClickListener.onItemClick(view , itemList.get(holder.getAdapterPosition()) , holder.getAdapterPosition());
                }
            }
        });
    }

    public static interface OnItemClickListener{
        public void onItemClick(View view , SimpleItem item , int pos);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView name;
        public TextView value;
        public LinearLayout parent;
        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.name);
            value = (TextView)itemView.findViewById(R.id.value);
            parent = (LinearLayout)itemView.findViewById(R.id.lyt_parent);
        }

        @Override
        public void onClick(View view) {

        }
    }

    public static class SimpleItem{
        private String name;
        private String value;
        /**
         * Public and set only by the three-argument constructor; the adapter itself never reads
         * it.
         */
        public Object obj;
        public SimpleItem(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public SimpleItem(String name, String value, Object obj) {
            this.name = name;
            this.value = value;
            this.obj = obj;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /**
         * A new name shows only once the row is bound again.
         */
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The old size is taken before clearing so the removal notice covers every old row. For
     * example, with 5 old items and 3 new ones, rows 0–4 are reported removed and rows 0–2
     * inserted.
     */
    public void setItemData(ArrayList<SimpleItem> data){
        int count = itemList.size();
        itemList.clear();
        itemList.addAll(data);
        notifyItemRangeRemoved(0, count);
        notifyItemRangeInserted(0, itemList.size());
    }
}
