/*
 * Drives swipe gestures on RecyclerView rows through ItemTouchHelper, and reports each finished
 * swipe to a SwipeHelperAdapter with the row's position and direction. While a row is swiped,
 * onChildDraw paints the strip it uncovers in bgColorCode and adds a thumb-up icon for a rightward
 * swipe or a thumb-down icon for a leftward one. Holders that implement TouchViewHolder are told
 * when they become active and again when the gesture ends.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.R;

public class SwipeItemTouchHelper extends ItemTouchHelper.Callback {

        private final SwipeHelperAdapter mAdapter;
        private final int mVoteAction;
        public static final float ALPHA_FULL = 1.0f;
        /**
         * Read on every swipe frame; until setBgColorCode is called it is 0, which as an ARGB
         * colour is fully transparent.
         */
        private int bgColorCode = 0;
        private Context ctx;
        Paint pText = new Paint();

        public SwipeItemTouchHelper(SwipeHelperAdapter adapter, Context context, int voteAction) {
            mAdapter = adapter;
            ctx = context;
            mVoteAction = voteAction;
            pText.setAntiAlias(true);
            pText.setTextSize(20.0f);
            pText.setColor(context.getResources().getColor(R.color.white));
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // A grid allows drags in four directions and no swipe at all, so onSwiped is only
            // reached from linear lists, where rows swipe toward the start or the end.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);

            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Allows a row to pass over another only when both have the same view type; nothing is
            // reordered in the adapter here.
            return (source.getItemViewType() == target.getItemViewType());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {
            // The holder's position is read at swipe time and passed on with the direction flag
            // that ItemTouchHelper reports.
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition(), dir);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                ColorDrawable background = new ColorDrawable();
                background.setColor(getBgColorCode());

                Drawable likeIcon = null;

                // The icon is square and is capped at 70% of the row height: with a 100 px row and
                // a 120 px dimension it is drawn 70 px wide.
                int iconWidth = (int)ctx.getResources().getDimension(R.dimen.like_icon_width);
                if (iconWidth > itemView.getHeight() * 0.7f) {
                    iconWidth = (int) (itemView.getHeight() * 0.7f);
                }


                if (dX > 0) {
                    // A rightward swipe uncovers the left end of the row, so the background is
                    // painted over the strip from the left edge across the swiped distance.
                    background.setBounds(itemView.getLeft()            , itemView.getTop(),(int) dX, itemView.getBottom());

                    likeIcon = ctx.getResources().getDrawable( R.drawable.ic_thumb_up_black_24dp);
                    // The icon's right edge sits 40% of the swipe distance in from the left: with
                    // left 0, dX 200 and width 70 it spans 10 to 80, aligned to the row's top.
                    likeIcon.setBounds((int) (itemView.getLeft() + dX * 0.4f - iconWidth), itemView.getTop(), (int) (itemView.getLeft() + dX * 0.4f),                    itemView.getTop() + iconWidth);
                    pText.setColor(ctx.getResources().getColor(R.color.green_100));
                    // pText colour and size are set here, but pText is never drawn; the
                    // background and the icon are painted.
                    pText.setTextSize(iconWidth * 0.35f);
                } else if (dX < 0) {

                    // A leftward swipe has negative dX, so adding it to the right edge gives the
                    // left end of the uncovered strip.
                    background.setBounds(itemView.getRight() + (int)dX, itemView.getTop(),    itemView.getRight(), itemView.getBottom());
                    likeIcon = ctx.getResources().getDrawable( R.drawable.ic_thumb_down_black_24dp);
                    // Mirrors the rightward case from the right edge: with right 1000, dX -200 and
                    // width 70 the icon spans 920 to 990.
                    likeIcon.setBounds((int) (itemView.getRight() + dX * 0.4f)          , itemView.getTop(), (int) (itemView.getRight() + dX * 0.4f + iconWidth), itemView.getTop() + iconWidth);

                    pText.setColor(ctx.getResources().getColor(R.color.red_100));
                    pText.setTextSize(iconWidth * 0.35f);
                }
                // When dX is 0 neither branch runs, no icon is loaded, and nothing is painted
                // beneath the row.
                if (likeIcon != null) {
                    // The background and icon are painted before super.onChildDraw moves the row,
                    // so the row is drawn over them and they show only in the uncovered area.
                    background.draw(c);
                    likeIcon.draw(c);
                }
            }
            // Runs for every action state, so drags and resting rows are still moved by the base
            // class.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // We only want the active item to change
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // ItemTouchHelper may pass a null holder here; instanceof is false for null, so
                // the call is skipped.
                if (viewHolder instanceof TouchViewHolder) {
                    TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Resets the alpha because the row's view is recycled and would otherwise keep any
            // fade from the gesture.
            viewHolder.itemView.setAlpha(ALPHA_FULL);

            if (viewHolder instanceof TouchViewHolder) {
                TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }
        }

        /**
         * Whoever owns the data removes or otherwise handles the swiped row here.
         */
        public interface SwipeHelperAdapter {
            void onItemDismiss(int position, int direction);
        }

        /**
         * Lets a row change its look while held and restore it once released.
         */
        public interface TouchViewHolder {
            void onItemSelected();

            void onItemClear();
        }

    public int getBgColorCode() {
        return bgColorCode;
    }

    /**
     * The new colour is picked up on the next swipe frame, because onChildDraw reads it each time.
     */
    public void setBgColorCode(int bgColorCode) {
        this.bgColorCode = bgColorCode;
    }
}
