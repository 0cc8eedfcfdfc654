/*
 * Keeps two lists: allItems as given to setItems, and visibleItems, the rows actually bound.
 * setItems clears every expanded flag, so a new list starts with all sections closed. A header
 * click calls toggle, which flips one flag and has updateVisible rebuild visibleItems from scratch
 * and refresh the whole list. Adapter positions index visibleItems while expanded is indexed by
 * allItems, so each lookup between them goes through allItems.indexOf.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections: an item of the header type (1002) starts a section and the items after it,
 * up to the next header, are its children, shown only while the header is expanded. Items before
 * the first header are always shown. In mode 1 (accordion) opening a header closes the others.
 */
public abstract class ExpandableRecyclerAdapter<T extends ExpandableRecyclerAdapter.ListItem>
        extends RecyclerView.Adapter<ExpandableRecyclerAdapter.ViewHolder> {

    public static final int TYPE_HEADER = 1002;
    public static final int MODE_ACCORDION = 1;

    protected Context mContext;
    protected List<T> allItems = new ArrayList<>();
    protected List<T> visibleItems = new ArrayList<>();
    // expanded state per index of allItems (read for headers only)
    private boolean[] expanded = new boolean[0];
    /**
     * Zero by default, so sections open independently until setMode(MODE_ACCORDION) is called.
     */
    private int mode;

    public ExpandableRecyclerAdapter(Context context) {
        mContext = context;
    }

    public static class ListItem {
        public int ItemType;

        public ListItem(int itemType) {
            ItemType = itemType;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public static class PlainViewHolder extends ViewHolder {
        public PlainViewHolder(View view) {
            super(view);
        }
    }

    public class HeaderViewHolder extends ViewHolder {
        ImageView arrow;

        public HeaderViewHolder(View view, ImageView arrow) {
            super(view);
            this.arrow = arrow;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while the row is being removed or rebound,
                    // and toggle ignores that case.
                    toggle(getAdapterPosition());
                }
            });
        }

        public void bind(int position) {
            // The arrow points down (180) for an open section, the same turn Tools.toggleArrow
            // animates.
            arrow.setRotation(expanded[allItems.indexOf(visibleItems.get(position))] ? 180 : 0);
        }
    }

    protected View inflate(int resourceID, ViewGroup viewGroup) {
        return LayoutInflater.from(mContext).inflate(resourceID, viewGroup, false);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).ItemType;
    }

    public void setItems(List<T> items) {
        allItems = items;
        expanded = new boolean[items.size()];
        updateVisible();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void toggle(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        // indexOf compares with equals, so an item listed twice maps to its first place in
        // allItems.
        int index = allItems.indexOf(visibleItems.get(position));
        boolean open = !expanded[index];
        // Accordion mode: opening a section clears every other flag by starting a fresh array,
        // while closing one leaves the rest as they are.
        if (open && mode == MODE_ACCORDION) expanded = new boolean[allItems.size()];
        expanded[index] = open;
        updateVisible();
    }

    private void updateVisible() {
        List<T> visible = new ArrayList<>();
        boolean show = true;
        for (int i = 0; i < allItems.size(); i++) {
            T item = allItems.get(i);
            if (item.ItemType == TYPE_HEADER) {
                visible.add(item);
                // Children follow the flag of the last header seen, so for [A, H1, c1, H2, c2]
                // with only H1 open the visible rows are A, H1, c1, H2.
                show = expanded[i];
            } else if (show) {
                visible.add(item);
            }
        }
        visibleItems = visible;
        notifyDataSetChanged();
    }
}
