/*
 * Draws a tappable overlay button that can also show an icon, a chip count, a three-part score
 * panel, or a rotating sand-watch image in place of its frame, and reports accepted taps to an
 * IPressSprite listener. Callers set the mode with setCheckButtonState and feed text through
 * setChipCount and updateScore. draw reads that state every frame and lays it out relative to the
 * owning level. The sand-watch sprite is created lazily in draw and deleted by setCheckButtonState
 * or release, all under mSyncObject. The animate methods rotate it from Runnables posted to the UI
 * thread.
 */
package com.obnevo.eruditeng.levels;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;

import com.angle.AngleRotatingSprite;
import com.angle.AngleSpriteLayout;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.eruditeng.FieldLayout;
import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.Settings;

import javax.microedition.khronos.opengles.GL10;

public class ButtonSprite extends Sprite {

    /**
     * Starting frame for both constructors; ACTION_DOWN animates from frame 0 toward the last, so
     * 0 is the resting frame.
     */
    private int mSeed = 0;
    /**
     * True from ACTION_DOWN to ACTION_UP; while true, draw shrinks the icon to 80%.
     */
    private boolean pressed;
    /**
     * Called with this sprite's id on each accepted ACTION_UP; when null, taps are still consumed
     * but nothing is notified.
     */
    IPressSprite pressButtonListener = null;
    protected boolean Disabled = false;
    /**
     * Last value passed to setChipCount; -1 until the first call.
     */
    int chipCount = -1;
    AngleString mNumber;
    AngleString mUserScore, mUserPreScore, mAiScore;
    Sprite icon;
    public static final int BUTTON_SANDWATCH = 1, BUTTON_CHECK = 2;
    public boolean hasPressState = true;
    /**
     * Stays 0 until setCheckButtonState is called; draw shows the sand-watch instead of the frame
     * only when this equals BUTTON_SANDWATCH.
     */
    public int mButtonCheckState = 0;
    AngleRotatingSprite spriteSandTime;
    /**
     * Current rotation animator, replaced only inside Runnables run on the UI thread, so each new
     * animation can end the one before it.
     */
    private ValueAnimator va;
    /**
     * Pre-score from updateScore: 0 hides the pre-score text in draw, and -1 shows it as ---.
     */
    private int mPreUser;
    /**
     * Lock held for every create, use and delete of spriteSandTime.
     */
    private final Object mSyncObject = new Object();

    public ButtonSprite(BaseLevel level, int id, IPressSprite pressButtonListener, int[] crops, int rows, int cols) {
        super(crops, "Button", rows, cols, 1f, 1f, id, level);
        this.pressButtonListener = pressButtonListener;
        setFrame(mSeed);
        isOverlay = true;
    }

    /**
     * Adds an icon sprite that draw paints centred over the button frame.
     */
    public ButtonSprite(BaseLevel level, int id, IPressSprite pressButtonListener, int[] crops, int rows, int cols, int[] iconCrops, int iconRows, int iconCols) {
        super(crops, "Button", rows, cols, 1f, 1f, id, level);
        this.pressButtonListener = pressButtonListener;
        setFrame(mSeed);
        isOverlay = true;
        icon = new Sprite(iconCrops, "Inbuttonicon", iconRows, iconCols, 1f, 1f, 0, level);
    }

    /**
     * Entering BUTTON_SANDWATCH only swaps the crop, and the watch sprite appears on the next
     * draw. Any other state also deletes and unregisters an existing watch under the lock, so a
     * draw in progress never uses it half removed.
     */
    public void setCheckButtonState(int state) {
        mButtonCheckState = state;
        if (state == BUTTON_SANDWATCH) {
            setCrop(new int[]{116, 212, 212, -106});
        } else {
            setCrop(new int[]{752, 212, 212, -106});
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
        // The frame is drawn with a GL_ONE source factor; SRC_ALPHA blending is restored before
        // the text below.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(r, g, b, a);
        if (mButtonCheckState == BUTTON_SANDWATCH) {
            synchronized (mSyncObject) {
                // Built on the first sand-watch draw and registered with Game.mEruditUI, which is
                // why every removal path also calls removeObject.
                if (spriteSandTime == null) {
                    int size = (int) (AngleSurfaceView.rScaleX * 200);
                    spriteSandTime = new AngleRotatingSprite(200, 200,
                            new AngleSpriteLayout(Game.Instance.mGLSurfaceView, size, size, Game.mDataTexture, 116, 113, 100, 100));
                    spriteSandTime.mRotation = 0f;
                    spriteSandTime.mPivot = new AngleVector(50f, 50f);
                    Game.mEruditUI.addObject(spriteSandTime);
                }

                // ratio is the owner's AbsoluteWidth over its w, used to turn button coordinates
                // into absolute ones.
                float ratio = owner.AbsoluteWidth() / owner.w;
                spriteSandTime.roLayout.roTexture = Game.mDataTexture;
                // The watch gets 90% of the scaled button size. Adding half that size to the
                // corner puts mPosition at the box centre, e.g. a 100-wide watch with corner 40
                // gets mX 90.
                spriteSandTime.roLayout.roWidth = (int) (w * scale * ratio * 0.9f);
                spriteSandTime.roLayout.roHeight = (int) (h * scale * ratio * 0.9f);
                // Subtracting (w*scale/2 - w/2) keeps the midpoint fixed as scale changes: w=4 and
                // scale 1.5 give 3-2=1, so the box starts at x-1, spans 6, and its middle stays
                // x+2.
                spriteSandTime.mPosition.mX = owner.x + (x - (w * scale / 2f - w / 2f)) * ratio
                        + spriteSandTime.roLayout.roWidth / 2f;
                spriteSandTime.mPosition.mY = owner.y + (y - (h * scale / 2f - h / 2f)) * ratio
                        + spriteSandTime.roLayout.roHeight / 2f;
                spriteSandTime.drawSlave(gl);
            }
        } else {
            G.drawOverlay(gl, owner, frame_crops[frame], x - (w * scale / 2 - w / 2), y - (h * scale / 2 - h / 2),
                    w * scale, h * scale);
            if (icon != null) {

                // Pressed icons shrink to 80% and are recentred with the same midpoint formula;
                // icon width 2 at scale 1 becomes 1.6 while pressed.
                float iconW = icon.w * icon.scale * (pressed ? .8f : 1f);
                float iconH = icon.h * icon.scale * (pressed ? .8f : 1f);
                G.drawOverlay(gl, owner, icon.frame_crops[icon.frame], x - (iconW / 2 - w / 2), y - (iconH / 2 - h / 2),
                        iconW, iconH);
            }
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // NUMBER
        if (mNumber != null) {
            // Disabled text uses the sprite's own r, g, b, a; enabled text keeps r but fixes green
            // at 0.9 and blue at 0.5.
            if (Disabled)
                mNumber.color(r, g, b, a);
            else
                mNumber.color(r, 0.9f, 0.5f, a);
            // Offsets are in overlay rows and turned into pixels by PixelsPerRowOverlay.
            mNumber.mPosition.set((x + w / 4.3f) * owner.PixelsPerRowOverlay(),
                    (y + h / 3f + 0.66f) * owner.PixelsPerRowOverlay());
            mNumber.draw(gl);
        }

        // SCORE
        EruditLevel el = ((EruditLevel)owner);
        // updateScore creates all three strings together, so mUserPreScore and mAiScore are
        // non-null whenever this is.
        if (mUserScore != null) {
            if (Disabled) {
                mUserPreScore.color(r, g, b, a);
                mUserScore.color(r, g, b, a);
                mAiScore.color(r, g, b, a);
            } else {
                // The pre-score colour follows the turn: r, 0.9, 0.5 when CurrentTurn.Turn is
                // true, otherwise the AI score's colour.
                if (el.CurrentTurn != null && el.CurrentTurn.Turn) {
                    mUserPreScore.color(r, 0.9f, 0.5f, a);
                } else {
                    mUserPreScore.color(0.8f, 1f, 0.5f, a);
                }
                mUserScore.color(r, 0.9f, 0.5f, a);
                mAiScore.color(0.8f, 1f, 0.5f, a);
            }
            mAiScore.mPosition.set((x + w - w / 8f) * owner.PixelsPerRowOverlay(),
                    (y + h - h / 7f) * owner.PixelsPerRowOverlay() - mAiScore.getHeight());

            mAiScore.draw(gl);
            // The pre-score is skipped while mPreUser is 0 or before any turn exists.
            if (mPreUser != 0 && el.CurrentTurn != null) {
                if (!AngleSurfaceView.portrait) {
                    // In landscape, with multiplayer non-zero and Turn false, only positive
                    // multiplayer values set a position; negative ones leave the text where it was
                    // last placed.
                    if (EruditLevel.multiplayer != 0 && !el.CurrentTurn.Turn) {// if sub turn ( com or it's not our turn in network)
                        if (EruditLevel.multiplayer > 0) {
                            if (!el.CurrentTurn.Turn) {// if sub turn (com)
                                mUserPreScore.mPosition.set((x - w/9f)
                                        * owner.PixelsPerRowOverlay(), (y + h - h
                                        / 2.5f)
                                        * owner.PixelsPerRowOverlay());
                            }
                        }
                    } else {
                        mUserPreScore.mPosition.set((x - w/9f)
                                * owner.PixelsPerRowOverlay(), (y + h / 2.5f)
                                * owner.PixelsPerRowOverlay()
                                - mUserPreScore.getHeight());
                    }
                } else {
                    // Portrait always places the pre-score from the button's horizontal middle,
                    // offset by the text's own width and height.
                    mUserPreScore.mPosition.set((x + w/2f)
                            * owner.PixelsPerRowOverlay()
                            + mUserPreScore.getWidth(), (y - h / 12f)
                            * owner.PixelsPerRowOverlay()
                            - mUserPreScore.getHeight());
                }
                mUserPreScore.draw(gl);
            }
            mUserScore.mPosition.set((x + w - w / 8f) * owner.PixelsPerRowOverlay(),
                    (y + h / 2f - h / 13f) * owner.PixelsPerRowOverlay() - mUserScore.getHeight());// - text height - ratio
            mUserScore.draw(gl);
        }
    }

    @Override
    public boolean onTouchEvent(int action, float rx, float ry, float rdx, float rdy, int pid) {
        // Set before any check so even rejected touches trigger a redraw.
        owner.doDraw = true;

        // Touches are rejected while EruditLevel.AIs is set with multiplayer below 3, while status
        // is 4, or while the button is disabled.
        if ((EruditLevel.AIs && EruditLevel.multiplayer < 3) || EruditLevel.status == 4)
            return false;
        if (Disabled) return false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                pressed = true;
                // Frames step forward only when there is more than one frame and hasPressState is
                // set. The down event is consumed either way.
                if (getNumFrames() > 1 && hasPressState) {
                    animate(0, frame_crops.length - 1, 1f / 10.0f);
                }
                return true;
            case MotionEvent.ACTION_UP: {
                pressed = false;

                // On release, plays FieldLayout.chpok at a third of SOUND_VOLUME, runs the frames
                // back to 0, then notifies the listener.
                FieldLayout.play(FieldLayout.chpok, Settings.SOUND_VOLUME / 3.0f);
                if (hasPressState) {
                    animate(frame_crops.length - 1, 0, 1f / 10.0f);
                }
                if (pressButtonListener != null) {
                    pressButtonListener.itemPressed(id, this);
                }
                return true;
            }
        }
        // Any other action returns false and leaves pressed unchanged.
        return false;
    }

    /**
     * mNumber is created once, sized from half the button width in owner rows, and later calls
     * only replace its text. The owner must already be set, since PixelsPerRow is read on the
     * first call.
     */
    public void setChipCount(int count) {
        chipCount = count;
        if (mNumber == null) {
            mNumber = new AngleString(Game.digitsFont, "" + count, (int) (w / 2f * owner.PixelsPerRow()),
                    (int) (owner.PixelsPerRow() / 4f), 1);
            mNumber.mScale = 0.5f;
        }
        mNumber.set("" + count);
    }

    /**
     * The first call builds all three strings: user and AI scores at scale 0.5 and the pre-score
     * at 0.4. Each call requests a redraw.
     */
    public void updateScore(int score, int compScore, int preUserScore) {
        owner.doDraw = true;
        mPreUser = preUserScore;
        if (mUserScore == null) {
            mUserScore = new AngleString(Game.digitsFont, "", 0, 0, 2);
            mUserScore.mScale = 0.5f;
            mUserPreScore = new AngleString(Game.digitsFont, "", 0, 0, 2);
            mUserPreScore.mScale = 0.4f;
            mAiScore = new AngleString(Game.digitsFont, "", 0, 0, 2);
            mAiScore.mScale = 0.5f;
        }
        mUserScore.set("" + score);
        mAiScore.set("" + compScore);
        // -1 shows ---, and any other value gets a plus sign, e.g. 12 becomes +12. 0 is stored,
        // but draw hides it.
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
     * Tints with color 0.3 grey while disabled and white otherwise; onTouchEvent rejects touches
     * while Disabled is true.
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
     * Deletes and unregisters the watch under the lock; if the state is still BUTTON_SANDWATCH,
     * the next draw builds a new one.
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
     * Returns at once unless in sand-watch mode when called. va is only touched inside the posted
     * Runnable, so a running spin is ended before being replaced.
     */
    public void animateWatch() {
        if (mButtonCheckState != BUTTON_SANDWATCH) return;
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (va != null && va.isRunning()) {
                    va.end();
                }
                // Spins from 720 to 0 degrees, two full turns, over 1.5 s with an
                // anticipate-overshoot curve.
                va = ValueAnimator.ofFloat(0f + 360f + 360f, 0f);

                va.setDuration(1500).setInterpolator(new AnticipateOvershootInterpolator());

                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float s = (Float) animation.getAnimatedValue();
                        // Reads the field once, so the null check and the write hit the same
                        // sprite even if release clears it meanwhile.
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

    /**
     * A steady wait spin: one turn from 360 to 0 over 5 s, linear, restarting forever until
     * another animate call or stopAnimation ends it.
     */
    public void animateWatchSlowWait() {
        if (mButtonCheckState != BUTTON_SANDWATCH) return;
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (va != null && va.isRunning()) {
                    va.end();
                }
                va = ValueAnimator.ofFloat(0f + 360f, 0f);

                va.setDuration(5000).setInterpolator(new LinearInterpolator());

                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float s = (Float) animation.getAnimatedValue();
                        AngleRotatingSprite watch = spriteSandTime;
                        if (watch != null) {
                            watch.mRotation = s;
                            Game.mEruditUI.doDraw = true;
                        }
                    }
                });
                va.setRepeatCount(ValueAnimator.INFINITE);
                va.setRepeatMode(ValueAnimator.RESTART);

                va.start();
            }
        });
    }

    /**
     * Runs without checking the mode: it ends any animator on the UI thread and sets the watch's
     * rotation back to 0.
     */
    void stopAnimation() {
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (va != null) va.end();
                AngleRotatingSprite watch = spriteSandTime;
                if (watch != null) {
                    watch.mRotation = 0f;
                    Game.mEruditUI.doDraw = true;
                }
            }
        });

    }
}
