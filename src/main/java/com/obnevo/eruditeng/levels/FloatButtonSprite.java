/*
 * Draws a tappable overlay button whose image is either its framed crop or a full-size rotating
 * sand-watch, with an optional chip count and three-part score panel, and forwards accepted taps
 * to an IPressSprite listener. setCheckButtonState, setChipCount and updateScore set the state
 * that draw lays out each frame relative to the owning EruditLevel. The watch sprite is created
 * lazily in draw and deleted by setCheckButtonState or release, both under mSyncObject.
 * animateWatch rotates it from the UI thread.
 */
package com.obnevo.eruditeng.levels;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.animation.AnticipateOvershootInterpolator;

import com.angle.AngleRotatingSprite;
import com.angle.AngleSpriteLayout;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.Game;

import javax.microedition.khronos.opengles.GL10;

public class FloatButtonSprite extends Sprite {

    private int mSeed = 0;
    IPressSprite pressButtonListener = null;
    protected boolean Disabled = false;
    int chipCount = -1;
    AngleString mNumber;
    AngleString mUserScore, mUserPreScore, mAiScore;
    public static final int BUTTON_SANDWATCH = 1, BUTTON_CHECK = 2;
    public boolean hasPressState = true;
    /**
     * Stays 0 until setCheckButtonState; only BUTTON_SANDWATCH makes draw show the watch.
     */
    public int mButtonCheckState = 0;
    AngleRotatingSprite spriteSandTime;
    /**
     * 0 hides the pre-score in draw, and -1 shows it as ---.
     */
    private int mPreUser;
    /**
     * Guards spriteSandTime, which draw creates and setCheckButtonState and release delete.
     */
    private final Object mSyncObject = new Object();

    public FloatButtonSprite(BaseLevel level, int id, IPressSprite pressButtonListener, int[] crops, int rows, int cols) {
        super(crops, "Button", rows, cols, 1f, 1f, id, level);
        this.pressButtonListener = pressButtonListener;
        setFrame(mSeed);
        isOverlay = true;
    }

    /**
     * Any state other than BUTTON_SANDWATCH deletes and unregisters the watch. Entering
     * BUTTON_SANDWATCH leaves its creation to the next draw.
     */
    public void setCheckButtonState(int state) {
        mButtonCheckState = state;
        if (state == BUTTON_SANDWATCH) {
            setCrop(new int[] { 116, 212, 212, -106 });
        } else {
            setCrop(new int[] { 752, 212, 212, -106 });
            synchronized (mSyncObject) {
                if (spriteSandTime != null) {
                    spriteSandTime.delete();
                    Game.mEruditUI.removeObject(spriteSandTime);
                }
                spriteSandTime = null;
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(r, g, b, a);
        if (mButtonCheckState == BUTTON_SANDWATCH) {
            synchronized (mSyncObject) {
                // Built and registered with Game.mEruditUI on the first sand-watch draw.
                if (spriteSandTime == null) {
                    int size = (int) (AngleSurfaceView.rScaleX * 200);
                    spriteSandTime = new AngleRotatingSprite(200, 200,
                        new AngleSpriteLayout(Game.Instance.mGLSurfaceView, size, size, Game.mDataTexture, 116, 113, 100, 100));
                    spriteSandTime.mRotation = 0f;
                    spriteSandTime.mPivot = new AngleVector(50f, 50f);
                    Game.mEruditUI.addObject(spriteSandTime);
                }

                float ratio = owner.AbsoluteWidth() / owner.w;
                spriteSandTime.roLayout.roTexture = Game.mDataTexture;
                // Sized to the full scaled button using ratio, the owner's AbsoluteWidth over its
                // w. Adding half the size to the corner centres mPosition, and roWidth / 2 is
                // integer division, so a width of 101 adds 50.
                spriteSandTime.roLayout.roWidth = (int) (w * scale * ratio);
                spriteSandTime.roLayout.roHeight = (int) (h * scale * ratio);
                spriteSandTime.mPosition.mX = owner.x + (x - (w * scale / 2f - w / 2f)) * ratio + spriteSandTime.roLayout.roWidth
                        / 2;
                spriteSandTime.mPosition.mY = owner.y + (y - (h * scale / 2f - h / 2f)) * ratio + spriteSandTime.roLayout.roHeight
                        / 2;
                spriteSandTime.drawSlave(gl);
            }
        } else {
            // Subtracting (w*scale/2 - w/2) keeps the scaled image centred: w=2 at scale 2 starts
            // at x-1 and spans 4, keeping the middle at x+1.
            G.drawOverlay(gl, owner, frame_crops[frame], x - (w * scale / 2 - w / 2), y - (h * scale / 2 - h / 2), w * scale, h
                * scale);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // NUMBER
        if (mNumber != null) {
            // Disabled text uses the sprite's r, g, b, a; enabled text keeps r with green 0.9 and
            // blue 0.5.
            if (Disabled)
                mNumber.color(r, g, b, a);
            else
                mNumber.color(r, 0.9f, 0.5f, a);
            mNumber.mPosition.set((x + w / 4.3f) * owner.PixelsPerRowOverlay(),
                (y + h / 3f + 0.75f) * owner.PixelsPerRowOverlay());
            mNumber.draw(gl);
        }

        // SCORE
        if (mUserScore != null) {
            // updateScore creates all three strings at once, so this check covers the other two.
            if (Disabled) {
                mUserPreScore.color(r, g, b, a);
                mUserScore.color(r, g, b, a);
                mAiScore.color(r, g, b, a);
            } else {
                // The pre-score is light grey whatever the turn.
                mUserPreScore.color(.8f, .8f, .8f, a);
                mUserScore.color(r, 0.9f, 0.5f, a);
                mAiScore.color(0.8f, 1f, 0.5f, a);
            }
            mAiScore.mPosition.set((x + w - w / 9f) * owner.PixelsPerRowOverlay(),
                (y + h - h / 7f) * owner.PixelsPerRowOverlay() - mAiScore.getHeight());

            mAiScore.draw(gl);
            // Shown only when mPreUser is non-zero. When multiplayer is non-zero, CurrentTurn must
            // be non-null, because its Turn is read without a null check.
            if (mPreUser != 0) {
                if (!AngleSurfaceView.portrait) {
                    // With multiplayer non-zero and Turn false, only positive multiplayer values
                    // set a position; negative ones keep the previous one. Otherwise the text sits
                    // a text height from y - h/15.
                    if (EruditLevel.multiplayer != 0 && !((EruditLevel) owner).CurrentTurn.Turn) {// if sub turn ( com or it's not our turn in network)
                        if (EruditLevel.multiplayer > 0) {
                            if (!((EruditLevel) owner).CurrentTurn.Turn) {// if sub turn (com)
                                mUserPreScore.mPosition.set((x + w - w / 9f) * owner.PixelsPerRowOverlay(),
                                    (y + h + h / 15)
                                        * owner.PixelsPerRowOverlay());
                            }
                        }
                    } else {
                        mUserPreScore.mPosition.set((x + w - w / 9f) * owner.PixelsPerRowOverlay(),
                            (y - h / 15) * owner.PixelsPerRowOverlay() - mUserPreScore.getHeight());
                    }
                } else {
                    // Portrait uses the same turn test but places the text one text width past x +
                    // w.
                    if (EruditLevel.multiplayer != 0 && !((EruditLevel) owner).CurrentTurn.Turn) {// if sub turn ( com or it's not our turn in network)
                        if (EruditLevel.multiplayer > 0) {
                            if (!((EruditLevel) owner).CurrentTurn.Turn) {// if sub turn (com)
                                mUserPreScore.mPosition.set((x + w) * owner.PixelsPerRowOverlay()
                                        + mUserPreScore.getWidth(), (y + h / 2.f + h / 8f) * owner.PixelsPerRowOverlay());
                            }
                        }
                    } else {
                        mUserPreScore.mPosition.set((x + w) * owner.PixelsPerRowOverlay()
                                + mUserPreScore.getWidth(), (y + h / 2.f - h / 12f) * owner.PixelsPerRowOverlay()
                                - mUserPreScore.getHeight());
                    }
                }
                mUserPreScore.draw(gl);
            }
            mUserScore.mPosition.set((x + w - w / 9f) * owner.PixelsPerRowOverlay(),
                (y + h / 2f - h / 13f) * owner.PixelsPerRowOverlay() - mUserScore.getHeight());// - text height - ratio
            mUserScore.draw(gl);
        }
    }

    @Override
    public boolean onTouchEvent(int action, float rx, float ry, float rdx, float rdy, int pid) {
        // Requests a redraw before the checks, so rejected touches still refresh.
        owner.doDraw = true;

        // Touches are rejected while AIs is set with multiplayer below 3, while status is 4, or
        // while disabled.
        if ((EruditLevel.AIs && EruditLevel.multiplayer < 3) || EruditLevel.status == 4)
            return false;
        if (Disabled)
            return false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Press frames play only when there is more than one column and hasPressState is
                // set; the down event is consumed either way.
                if (cols > 1 && hasPressState) {
                    animate(0, frame_crops.length - 1, 1f / 10.0f);
                }
                return true;
            case MotionEvent.ACTION_UP: {
                // Release runs the frames back to 0, then notifies the listener with this sprite's
                // id.
                if (hasPressState) {
                    animate(frame_crops.length - 1, 0, 1f / 10.0f);
                }
                if (pressButtonListener != null) {
                    pressButtonListener.itemPressed(id, this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Creates mNumber once at scale 0.55, sized from half the button width in owner rows; later
     * calls only swap the text. The owner must be set.
     */
    public void setChipCount(int count) {
        chipCount = count;
        if (mNumber == null) {
            mNumber = new AngleString(Game.digitsFont, "" + count, (int) (w / 2f * owner.PixelsPerRow()),
                (int) (owner.PixelsPerRow() / 4f), 1);
            mNumber.mScale = 0.55f;
        }
        mNumber.set("" + count);
    }

    /**
     * The first call builds all three strings: user and AI scores at 0.6 and the pre-score at 0.4.
     */
    public void updateScore(int score, int compScore, int preUserScore) {
        owner.doDraw = true;
        mPreUser = preUserScore;
        if (mUserScore == null) {
            mUserScore = new AngleString(Game.digitsFont, "", 0, 0, 2);
            mUserScore.mScale = 0.6f;
            mUserPreScore = new AngleString(Game.digitsFont, "", 0, 0, 2);
            mUserPreScore.mScale = 0.4f;
            mAiScore = new AngleString(Game.digitsFont, "", 0, 0, 2);
            mAiScore.mScale = 0.6f;
        }
        mUserScore.set("" + score);
        mAiScore.set("" + compScore);
        // -1 shows ---, and other values get a plus sign, e.g. 7 shows +7. 0 is stored but hidden
        // by draw.
        if (preUserScore == -1)
            mUserPreScore.set("---");
        else
            mUserPreScore.set("+" + preUserScore);
    }

    @Override
    public boolean step(float dt) {
        super.step(dt);
        return false;
    }

    /**
     * Tints with color 0.3 grey while disabled and white otherwise; touches are rejected while
     * Disabled is true.
     */
    public void setDisable(boolean s) {
        owner.doDraw = true;
        if (s) {
            color(0.3f, 0.3f, 0.3f, 1f);
        } else {
            color(1f, 1f, 1f, 1f);
        }

        Disabled = s;
    }

    /**
     * Deletes the watch under the lock; draw rebuilds it if the state is still BUTTON_SANDWATCH.
     */
    public void release() {
        synchronized (mSyncObject) {
            if (spriteSandTime != null) {
                spriteSandTime.delete();
                Game.mEruditUI.removeObject(spriteSandTime);
            }
            spriteSandTime = null;
        }
    }

    /**
     * Returns unless in sand-watch mode. On the UI thread, a new animator spins the watch from 720
     * to 0 degrees over 1.5 s with an anticipate-overshoot curve. It is held only in a local, so
     * the sprite keeps no handle to it.
     */
    public void animateWatch() {
        if (mButtonCheckState != BUTTON_SANDWATCH) return;
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator va = ValueAnimator.ofFloat(0f + 360f + 360f, 0f);

                va.setDuration(1500).setInterpolator(new AnticipateOvershootInterpolator());

                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float s = (Float) animation.getAnimatedValue();
                        // Reads the field once, so the check and the write use the same sprite if
                        // release clears it meanwhile.
                        AngleRotatingSprite watch = spriteSandTime;
                        if (watch != null) {
                            watch.mRotation = s;
                            Game.mEruditUI.doDraw = true;

                        }
                    }
                });

                va.start();
            }
        });
    }
}
