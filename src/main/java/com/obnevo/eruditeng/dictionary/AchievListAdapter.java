/*
 * Adapter for the records dialog. It turns a flat list of ListItem entries, each carrying its own
 * view type, into plain rows, group headers, record rows (type 1003) and dividers on top of
 * ExpandableRecyclerAdapter, which supplies visibleItems and the header base class.
 * onCreateViewHolder and onBindViewHolder choose holders by the same view-type tests, because
 * binding casts the holder it receives. Row taps report the item's Id, not its position, to the
 * OnItemClickListener given at construction.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnevo.eruditeng.R;

public class AchievListAdapter extends ExpandableRecyclerAdapter<AchievListAdapter.ListItem> {

    private OnItemClickListener onItemClickListener;
    private Context context;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public AchievListAdapter(Context context, OnItemClickListener onItemClickListener) {
        super(context);

        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        view.setBackgroundColor(context.getResources().getColor(R.color.grey_60));

        // 1001 plain, 1002 header, 1003 sub header, 1004 divider
        if (viewType == 1001) {
            return new PlainViewHolder(inflate(R.layout.item_menu_plain, parent));
        } else if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflate(R.layout.item_menu_group, parent));
        } else if (viewType == 1003) {
            return new SubHeaderViewHolder(inflate(R.layout.item_menu_sub_group, parent));
        } else if (viewType == 1004) {
            return new DividerViewHolder(inflate(R.layout.item_menu_divider, parent));
        } else {
            return new PlainViewHolder(inflate(R.layout.item_menu_group, parent));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each cast depends on onCreateViewHolder having built the matching holder for the same
        // view type.
        int viewType = getItemViewType(position);
        if (viewType == 1001) {
            (((PlainViewHolder) holder)).bind(position);
        } else if (viewType == TYPE_HEADER) {
            (((HeaderViewHolder) holder)).bind(position);
        } else if (viewType == 1003) {
            (((SubHeaderViewHolder) holder)).bind(position);
        } else if (viewType == 1004) {
            (((DividerViewHolder) holder)).bind(position);
        } else {
            (((SubHeaderViewHolder) holder)).bind(position);
        }
    }

    /**
     * Interface for handling {@link ExpandableRecyclerAdapter.ListItem} click events.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The type passed to super becomes the row's view type; Value, Type, Time, Word and Rank are
     * filled only for record rows, by AchievList.
     */
    public static class ListItem extends ExpandableRecyclerAdapter.ListItem {
        public String Text;
        public int Icon;
        public int Id;
        public String Description;
        public int Value;
        public int Type;
        public long Time;
        public String Word;
        public int Rank;

        public ListItem(int id, String text, String description, int icon, int type) {
            super(type);
            Text = text;
            Id = id;
            Icon = icon;
            Description = description;
        }
    }

    /**
     * Default {@link ExpandableRecyclerAdapter.PlainViewHolder}
     */
    public class PlainViewHolder extends ExpandableRecyclerAdapter.PlainViewHolder {

        View view;
        TextView name;
        ImageView icon;

        public PlainViewHolder(View view) {
            super(view);
            this.view = view;
            name = view.findViewById(R.id.item_menu_group_name);
            icon = view.findViewById(R.id.item_menu_group_image);
        }

        /**
         * Shows the text and icon of the item at this position in visibleItems.
         */
        public void bind(final int position) {
            name.setText(visibleItems.get(position).Text);
            icon.setImageResource(visibleItems.get(position).Icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the item's Id, so listeners see values such as 200 rather than list
                    // positions.
                    onItemClickListener.onItemClick(view, visibleItems.get(position).Id);
                }

            });

        }
    }

    public class HeaderViewHolder extends ExpandableRecyclerAdapter.HeaderViewHolder {

        TextView name;
        TextView description;
        ImageView icon;

        public HeaderViewHolder(View view) {
            // The arrow image view is handed to the base header holder together with the row view.
            super(view, (ImageView) view.findViewById(R.id.item_arrow));
            name = view.findViewById(R.id.item_menu_group_name);
            description = view.findViewById(R.id.item_menu_group_description);
            icon = view.findViewById(R.id.item_menu_group_image);
        }

        public void bind(final int position) {
            // The base header bind runs before the texts and icon are set.
            super.bind(position);
            name.setText(visibleItems.get(position).Text);
            String descr = visibleItems.get(position).Description;
            // A null or empty description is hidden with GONE, so it leaves no blank gap in the
            // header.
            if (descr != null && descr.length()>0) {
                description.setText(descr);
                description.setVisibility(View.VISIBLE);
            }
            else {
                description.setVisibility(View.GONE);
            }
            icon.setImageResource(visibleItems.get(position).Icon);
        }
    }

    public class SubHeaderViewHolder extends ExpandableRecyclerAdapter.ViewHolder {

        View view;
        TextView name;
        TextView description;
        TextView rank;
        int maxLines;

        public SubHeaderViewHolder(View view) {
            super(view);
            this.view = view;
            name = view.findViewById(R.id.item_menu_sub_group_name);
            description = view.findViewById(R.id.description);
            rank = view.findViewById(R.id.score_text);
            // The line limit comes from the layout and is saved here, so that bind can undo the
            // extra lines added by taps when the holder is reused for another row.
            maxLines = description.getMaxLines();
        }

        public void bind(final int position) {
            // Produces text such as "#2  " followed by the record's name, using the rank
            // AchievList counted.
            name.setText("#" + visibleItems.get(position).Rank + "  " + visibleItems.get(position).Text);
            String descr = visibleItems.get(position).Description;
            if (descr != null && descr.length()>0) {
                description.setText(descr);
                // Tooltips exist only from Android 8.0 (API 26), so older devices show just the
                // text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    description.setTooltipText(descr);
                }
                description.setVisibility(View.VISIBLE);
            }
            else {
                description.setVisibility(View.GONE);
            }
            // The right-hand text shows the record's Value, not its Rank.
            rank.setText(""+visibleItems.get(position).Value);
            description.setMaxLines(maxLines);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap allows one more line of the description, letting the user reveal
                    // long text step by step, up to no limit; bind sets the layout's limit again.
                    if (description.getMaxLines() < Integer.MAX_VALUE) description.setMaxLines(description.getMaxLines()+1);
                    // Asks for a new layout pass so the row is remeasured to fit the added line.
                    view.requestLayout();
                    onItemClickListener.onItemClick(view, visibleItems.get(position).Id);
                }

            });

        }
    }

    public class DividerViewHolder extends ExpandableRecyclerAdapter.ViewHolder {

        TextView name;

        public DividerViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.item_menu_divider_name);
        }

        /**
         * A divider with null Text shows no label at all.
         */
        public void bind(final int position) {
            if (visibleItems.get(position).Text==null) name.setVisibility(View.GONE);
            else {
                name.setVisibility(View.VISIBLE);
                name.setText(visibleItems.get(position).Text);
            }
        }
    }
}
