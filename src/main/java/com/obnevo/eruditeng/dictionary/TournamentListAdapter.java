/*
 * Shows a grouped list of menu and tournament rows in a RecyclerView through the expandable base
 * adapter, whose visibleItems list holds the ListItem for each shown position. onCreateViewHolder
 * picks a holder class and layout from the view type, and onBindViewHolder reads the type again
 * for the same position and casts to the matching holder before calling its bind. Each bind reads
 * visibleItems.get(position) and fills the row's views. Most holders also set a click handler that
 * passes the item's Id, not its position, to the shared onItemClickListener. Because rows are
 * recycled, each bind resets every view it touches rather than only those the item has values for.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obnevo.eruditeng.R;

public class TournamentListAdapter extends ExpandableRecyclerAdapter<TournamentListAdapter.ListItem> {

    /**
     * Replaces the listener for all rows at once, including rows already bound, because each click
     * handler reads this field when the click happens rather than keeping its own copy.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Shared by every click handler below and called without a null check, so it must be set
     * before any row that sets a handler is clicked.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Used to look up colours and to inflate the reward badges in SubHeaderTopViewHolder.
     */
    private Context context;

    public TournamentListAdapter(Context context, OnItemClickListener onItemClickListener) {
        super(context);
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    // View types: 1001 plain, 1002 header, 1003 sub header, 1005 sub header 2, 1006 sub header top, 1004 divider
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View mDivider = new View(context);
        mDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        mDivider.setBackgroundColor(context.getResources().getColor(R.color.grey_60));
        if (viewType == 1001) {
            return new PlainViewHolder(inflate(R.layout.item_menu_plain, parent));
        } else if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflate(R.layout.item_menu_group, parent));
        } else if (viewType == 1003) {
            return new SubHeaderViewHolder(inflate(R.layout.item_menu_sub_group, parent));
        } else if (viewType == 1005) {
            return new SubHeader2ViewHolder(inflate(R.layout.item_menu_sub_group_2, parent));
        } else if (viewType == 1006) {
            return new SubHeaderTopViewHolder(inflate(R.layout.item_menu_sub_group_top, parent));
        } else if (viewType == 1004) {
            return new DividerViewHolder(inflate(R.layout.item_menu_divider, parent));
        }
        // Any other view type falls back to a PlainViewHolder built on the group layout.
        return new PlainViewHolder(inflate(R.layout.item_menu_group, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reading the type for the same position that onCreateViewHolder saw keeps each cast below
        // in step with the holder created for that type.
        int itemViewType = getItemViewType(position);
        if (itemViewType == 1001)
            ((PlainViewHolder) holder).bind(position);
        else if (itemViewType == TYPE_HEADER)
            ((HeaderViewHolder) holder).bind(position);
        else if (itemViewType == 1003)
            ((SubHeaderViewHolder) holder).bind(position);
        else if (itemViewType == 1005)
            ((SubHeader2ViewHolder) holder).bind(position);
        else if (itemViewType == 1006)
           ((SubHeaderTopViewHolder) holder).bind(position);
        else if (itemViewType == 1004)
            ((DividerViewHolder) holder).bind(position);
        else
            ((SubHeaderViewHolder) holder).bind(position);
    }

    /**
     * One row's data. The constructor sets only the id, texts and icon, and passes the type to the
     * base item; callers fill the remaining public fields directly. Which fields are read depends
     * on the holder chosen for the type, and an int left at zero mostly means no value.
     */
    public static class ListItem extends ExpandableRecyclerAdapter.ListItem {
        public String Text;
        public String Description;
        public long Time;
        public int Icon;
        public int Id;
        public int Type;
        public int Value;
        /**
         * When above zero, SubHeaderViewHolder prefixes the text with it and shows Value beside
         * it; zero or less shows the text alone with a blank score.
         */
        public int Rank;

        /**
         * A rank or score of zero or less is shown as "--" by SubHeader2ViewHolder.
         */
        public int yesterday_rank;
        public int yesterday_score;

        /**
         * today_score is shown only when today_rank is above zero; otherwise both read "--".
         */
        public int today_rank;
        public int today_score;

        public int month_rank;
        /**
         * -1 marks missing monthly data and turns month rank, month score and total score into
         * "--"; any other value, zero included, is printed as it is.
         */
        public int month_score;
        public int last_month_score;

        public int total_score;
        public int total_scores;
        public int total_games;
        public int games ;
        public String Word;

        /**
         * Counts above zero become badges in the top sub-header row and numbers in the second one;
         * zero or less shows nothing.
         */
        public int wins_1_place;//gold
        public int wins_2_place;//silver
        public int wins_3_place;//bronze
        public int days_1_place;//gold
        public int days_2_place;//silver
        public int days_3_place;//bronze

        /**
         * An ARGB colour value rather than a resource id, since it is passed straight to
         * setTextColor.
         */
        public int description_color;

        public ListItem(int id, String text, String description, int icon, int type) {
            super(type);
            Id = id;
            Text = text;
            Icon = icon;
            Description = description;
        }
    }

    public class DividerViewHolder extends ExpandableRecyclerAdapter.ViewHolder {
        TextView name;

        public DividerViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.item_menu_divider_name);
        }

        /**
         * A null Text hides the label so the divider stands alone; an empty string still leaves
         * the label visible but blank.
         */
        public void bind(int position) {
            if (visibleItems.get(position).Text == null) {
                name.setVisibility(View.GONE);
            } else {
                name.setVisibility(View.VISIBLE);
                name.setText(visibleItems.get(position).Text);
            }
        }
    }

    public class HeaderViewHolder extends ExpandableRecyclerAdapter.HeaderViewHolder {

        TextView name;
        TextView description;
        ImageView icon;

        public HeaderViewHolder(View itemView) {
            // The arrow view is handed to the base header holder together with the row.
            super(itemView, (ImageView) itemView.findViewById(R.id.item_arrow));

            name = (TextView) itemView.findViewById(R.id.item_menu_group_name);
            description = (TextView) itemView.findViewById(R.id.item_menu_group_description);
            icon = (ImageView) itemView.findViewById(R.id.item_menu_group_image);

        }

        public void bind(int position) {
            super.bind(position);
            name.setText(visibleItems.get(position).Text);

            String descr = visibleItems.get(position).Description;
            // A null or empty description hides its view, so a recycled row does not keep showing
            // the previous item's text.
            if (descr != null && descr.length() > 0) {
                description.setText(descr);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // Icon is a drawable resource id, and it is set on every bind so a recycled header
            // changes its picture.
            icon.setImageResource(visibleItems.get(position).Icon);
        }
    }

    public class PlainViewHolder extends ExpandableRecyclerAdapter.PlainViewHolder {
        TextView name;
        ImageView  icon;
        View view;

        public PlainViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            name = (TextView) itemView.findViewById(R.id.item_menu_group_name);
            icon = (ImageView) itemView.findViewById(R.id.item_menu_group_image);
        }

        public void bind(final int position) {
            name.setText(visibleItems.get(position).Text);
            icon.setImageResource(visibleItems.get(position).Icon);
            // SRC_IN recolours the icon's visible pixels cyan and leaves its transparent ones
            // clear, so any icon resource comes out in the same tint.
            icon.setColorFilter(ContextCompat.getColor(context, R.color.cyan_A400), PorterDuff.Mode.SRC_IN);

            // A new handler replaces the old one on each bind and captures this position; a click
            // reports the item's Id looked up from visibleItems.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, visibleItems.get(position).Id);
                }
            });
        }

    }

    public class SubHeaderViewHolder extends ExpandableRecyclerAdapter.ViewHolder {

        TextView name;
        TextView description;
        TextView rank;
        View view;
        /**
         * The layout's own line limit, read once before any click can raise it, so that bind can
         * put it back for each new item.
         */
        int maxLines;

        public SubHeaderViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            name = (TextView) itemView.findViewById(R.id.item_menu_sub_group_name);
            description = (TextView) itemView.findViewById(R.id.description);
            rank = (TextView) itemView.findViewById(R.id.score_text);
            maxLines = description.getMaxLines();

        }

        public void bind(final int position) {
            // Example: Rank 3, Text "Cup" and Value 120 give the name "#3  Cup", with two spaces,
            // and the score "120".
            if (visibleItems.get(position).Rank > 0) {
                name.setText("#" + visibleItems.get(position).Rank + "  " + visibleItems.get(position).Text);
                rank.setText("" + visibleItems.get(position).Value);
            } else {
                name.setText(visibleItems.get(position).Text);
                rank.setText("");
            }
            String descr = visibleItems.get(position).Description;
            if (descr != null && descr.length() > 0) {
                description.setText(descr);
                // setTooltipText exists only from API 26 (Android O), so older devices show the
                // text without a tooltip.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    description.setTooltipText(descr);
                }
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // Zero means no colour was set, so the text gets the layout's default colour rather
            // than keep one a recycled view was given.
            if (visibleItems.get(position).description_color != 0)
                description.setTextColor(visibleItems.get(position).description_color);
            else
                description.setTextColor(context.getResources().getColor(R.color.blue_grey_200));
            description.setMaxLines(maxLines);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click allows the description one more line, so repeated taps reveal it
                    // gradually, up to no limit; bind sets the layout's limit again.
                    if (description.getMaxLines() < Integer.MAX_VALUE)
                        description.setMaxLines(description.getMaxLines() + 1);
                    // Asks for a new layout so the row's height follows the extra description
                    // line.
                    view.requestLayout();
                    onItemClickListener.onItemClick(view, visibleItems.get(position).Id);
                }
            });
        }
    }

    public class SubHeaderTopViewHolder extends ExpandableRecyclerAdapter.ViewHolder {

        TextView name;
        TextView description;
        LinearLayout lyt_win_place;
        LinearLayout lyt_day_place;

        View view;

        public SubHeaderTopViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            name = (TextView) itemView.findViewById(R.id.item_menu_sub_group_name);
            description = (TextView) itemView.findViewById(R.id.description);

            lyt_win_place = (LinearLayout) itemView.findViewById(R.id.lyt_win_place);
            lyt_day_place = (LinearLayout) itemView.findViewById(R.id.lyt_day_place);


        }

        public void bind(final int position) {
            // Unlike the other sub-header, this row sets the description directly, so a null
            // Description clears the text but leaves the view visible.
            ListItem itemData = visibleItems.get(position);
            name.setText(itemData.Text);

            description.setText(itemData.Description);

            // addReward only appends, so both badge rows are emptied first; otherwise a recycled
            // row would keep the previous item's badges and add more.
            lyt_win_place.removeAllViews();
            lyt_day_place.removeAllViews();

            // Badges are added gold, silver, bronze in that order, wins first and then days, and a
            // count of zero or less adds no badge.
            if (itemData.wins_1_place > 0)
                addReward(lyt_win_place, itemData.wins_1_place, R.drawable.tr_tile_gold, false);
            if (itemData.wins_2_place > 0)
                addReward(lyt_win_place, itemData.wins_2_place, R.drawable.tr_tile_silver, false);
            if (itemData.wins_3_place > 0)
                addReward(lyt_win_place, itemData.wins_3_place, R.drawable.tr_tile_bronze, false);

            if (itemData.days_1_place > 0)
                addReward(lyt_day_place, itemData.days_1_place, R.drawable.tr_day_gold, true);
            if (itemData.days_2_place > 0)
                addReward(lyt_day_place, itemData.days_2_place, R.drawable.tr_day_silver, true);
            if (itemData.days_3_place > 0)
                addReward(lyt_day_place, itemData.days_3_place, R.drawable.tr_day_bronze, true);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, visibleItems.get(position).Id);
                }
            });
        }

        /**
         * Inflated with no parent, so the badge root's layout_ attributes are not applied, and
         * addView gives it the parent LinearLayout's default layout params.
         */
        private void addReward(LinearLayout lyt_parent, int winCount, int id, boolean isDay){
            FrameLayout badge_layout = (FrameLayout) View.inflate(context, isDay ? R.layout.nagrad_layout_day : R.layout.nagrad_layout, null);
            AppCompatImageView picImage = (AppCompatImageView) badge_layout.findViewById(R.id.icon_reward);
            picImage.setImageResource(id);

            // The count text is set only for two or more, so a single win shows the picture with
            // whatever count text the badge layout holds; for example, 3 gold wins give one gold
            // badge labelled "3".
            if (winCount > 1) {
                TextView txt_count = (TextView) badge_layout.findViewById(R.id.txt_count);
                txt_count.setText("" + winCount);
            }
            lyt_parent.addView(badge_layout);
        }
    }

    public class SubHeader2ViewHolder extends ExpandableRecyclerAdapter.ViewHolder {

        TextView name;
        TextView today_rank;
        TextView month_rank;
        TextView today_score;
        TextView month_score;
        TextView total_score;
        TextView win_1_place;
        TextView win_2_place;
        TextView win_3_place;
        TextView day_1_place;
        TextView day_2_place;
        TextView day_3_place;

        TextView yesterday_rank;
        TextView yesterday_score;

        View view;

        public SubHeader2ViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            name = (TextView) itemView.findViewById(R.id.item_menu_sub_group_name);

            today_rank = (TextView) itemView.findViewById(R.id.today_rank);
            month_rank = (TextView) itemView.findViewById(R.id.month_rank);

            today_score = (TextView) itemView.findViewById(R.id.today_score);
            month_score = (TextView) itemView.findViewById(R.id.month_score);
            total_score = (TextView) itemView.findViewById(R.id.total_score);

            yesterday_rank = (TextView) itemView.findViewById(R.id.yesterday_rank);
            yesterday_score = (TextView) itemView.findViewById(R.id.yesterday_score);

            win_1_place = (TextView) itemView.findViewById(R.id.win_1_place);
            win_2_place = (TextView) itemView.findViewById(R.id.win_2_place);
            win_3_place = (TextView) itemView.findViewById(R.id.win_3_place);

            day_1_place = (TextView) itemView.findViewById(R.id.day_1_place);
            day_2_place = (TextView) itemView.findViewById(R.id.day_2_place);
            day_3_place = (TextView) itemView.findViewById(R.id.day_3_place);
        }

        public void bind(final int position) {
            ListItem itemData = visibleItems.get(position);
            name.setText(itemData.Text);

            if (itemData.yesterday_rank > 0)
                yesterday_rank.setText("" + itemData.yesterday_rank);
            else
                yesterday_rank.setText("--");

            if (itemData.yesterday_score > 0)
                yesterday_score.setText("" + itemData.yesterday_score);
            else
                yesterday_score.setText("--");

            // Example: today_rank 0 with today_score 50 shows "--" for both, because the score
            // follows the rank's test.
            if (itemData.today_rank > 0) {
                today_rank.setText("" + itemData.today_rank);
                today_score.setText("" + itemData.today_score);
            }
            else {
                today_rank.setText("--");
                today_score.setText("--");
            }

            if (itemData.month_score == -1) {
                month_rank.setText("--");
                month_score.setText("--");
                total_score.setText("--");
            } else {
                month_rank.setText("" + itemData.month_rank);
                month_score.setText("" + itemData.month_score);
                total_score.setText("" + itemData.total_score);
            }

            // Counts of zero are shown blank, as a new row shows them, so a recycled row does not
            // keep an older item's count.
            if (itemData.wins_1_place > 0)
                win_1_place.setText("" + itemData.wins_1_place);
            else
                win_1_place.setText("");
            if (itemData.wins_2_place > 0)
                win_2_place.setText("" + itemData.wins_2_place);
            else
                win_2_place.setText("");
            if (itemData.wins_3_place > 0)
                win_3_place.setText("" + itemData.wins_3_place);
            else
                win_3_place.setText("");

            if (itemData.days_1_place > 0)
                day_1_place.setText("" + itemData.days_1_place);
            else
                day_1_place.setText("");
            if (itemData.days_2_place > 0)
                day_2_place.setText("" + itemData.days_2_place);
            else
                day_2_place.setText("");
            if (itemData.days_3_place > 0)
                day_3_place.setText("" + itemData.days_3_place);
            else
                day_3_place.setText("");

            // Clicking anywhere on the row reports the item's Id, using the position captured when
            // the row was bound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, visibleItems.get(position).Id);
                }
            });
        }
    }
}
