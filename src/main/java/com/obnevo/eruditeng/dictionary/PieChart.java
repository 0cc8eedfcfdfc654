/*
 * Draws a two-colour pie chart of yes and no votes in a square view. setProgress turns the two
 * counts into shares of their sum and asks for a redraw, onMeasure fits the drawing rectangle
 * inside the padding, and onDraw sweeps both wedges clockwise from the top and then outlines the
 * circle. The two shares are the state that setProgress and onDraw have in common, and each is a
 * half until the first call.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.obnevo.eruditeng.R;

public class PieChart extends View {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Paint mPaintYes;
    private Paint mPaintNo;
    private Paint mPaintBorder;

    private int mVoteYES = 50;
    private int mVoteNO = 50;
    private float mVoteYESPercent = 0.5f;
    private float mVoteNOPercent = 0.5f;

    RectF mDrawRect = new RectF();

    public PieChart(Context context) {
        super(context);
        init(context, null);
    }

    public PieChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        mPaintYes = new Paint();
        mPaintYes.setAntiAlias(true);
        mPaintYes.setStyle(Paint.Style.FILL);
        mPaintYes.setColor(context.getResources().getColor(R.color.pie_color_yes));

        mPaintNo = new Paint();
        mPaintNo.setAntiAlias(true);
        mPaintNo.setStyle(Paint.Style.FILL);
        mPaintNo.setColor(context.getResources().getColor(R.color.pie_color_no));
        mPaintNo.setColor(Color.RED);

        mPaintBorder = new Paint();
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(1);
        mPaintBorder.setColor(context.getResources().getColor(R.color.list_item_background_end));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Both sides take the smaller measured size so the oval drawn in mDrawRect is a circle: a
        // 300 by 200 measure becomes 200 by 200.
        w = h = Math.min(w, h);
        // The rectangle is rebuilt on every measure and is inset by the padding, so the wedges
        // never draw into it.
        mDrawRect = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shares become sweep angles: setProgress(3, 1) gives shares 0.75 and 0.25, which become
        // 270 and 90 degrees.
        float angle1 = mVoteYESPercent * 360;
        float angle2 = mVoteNOPercent * 360;
        // Canvas angle 0 points to 3 o'clock and angles grow clockwise, so starting at -90 begins
        // the yes wedge at 12 o'clock.
        canvas.drawArc(mDrawRect, -90, angle1, true, mPaintYes);
        // The no wedge starts where the yes wedge ends; with 270 degrees of yes it starts at 180,
        // which is 9 o'clock.
        canvas.drawArc(mDrawRect, angle1 - 90, angle2, true, mPaintNo);
        // The outline is drawn last so it sits on top of both wedges.
        canvas.drawOval(mDrawRect, mPaintBorder);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public void setProgress(int voteYES, int voteNO) {
        this.mVoteYES = voteYES;
        this.mVoteNO = voteNO;
        int sum = voteYES + voteNO;
        // If both votes are 0, each share is a half, as before any call. The chart is redrawn
        // with the new shares.
        this.mVoteYESPercent = sum == 0 ? 0.5f : (float) voteYES / sum;
        this.mVoteNOPercent = sum == 0 ? 0.5f : (float) voteNO / sum;
        invalidate();
    }
}
