/*
 * Runs the game's main menu on the GL surface: a three-strip background that fades in, six title
 * sprites, and a tree of menu levels built from SButton objects that are shown or hidden on the
 * parent FieldLayout. load creates the textures and, once only, every button with a numeric id;
 * updateMenus then puts on screen just the buttons of the current mMenuLevel, and relayout
 * positions all of them from the screen scale. Presses come back through itemPressed keyed by
 * those ids, which either change mMenuLevel (then updateMenus and usually relayout), open
 * activities and dialogs, or start background threads that call the server and then load level 1
 * or show a dialog. The static button_anim, driven by animate, slides the top-row buttons and
 * tournament button into place and is shared by every SplashLevel instance.
 */
package com.obnevo.eruditeng.levels;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.animation.AnticipateOvershootInterpolator;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.FieldLayout;
import com.obnevo.eruditeng.G;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.IPressButton;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.SButton;
import com.obnevo.eruditeng.ScaleMode;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.SettingsActivity;
import com.obnevo.eruditeng.ToolWait;
import com.obnevo.eruditeng.billing.Billing;
import com.obnevo.eruditeng.dictionary.AchievList;
import com.obnevo.eruditeng.dictionary.ChoosePlayerDialog;
import com.obnevo.eruditeng.dictionary.PersonalDictionaryActivity;
import com.obnevo.eruditeng.dictionary.SuggestedListCallback;
import com.obnevo.eruditeng.dictionary.TournamentDialog;
import com.obnevo.eruditeng.dictionary.Word;
import com.obnevo.eruditeng.dictionary.WordHistoryList;
import com.obnevo.eruditeng.dictionary.WordListActivity;
import com.obnevo.eruditeng.dictionary.WordSearchActivity;
import com.obnevo.eruditeng.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class SplashLevel extends BaseLevel implements IPressButton
{
    /**
     * Full-texture crop rect; the background itself is drawn from the three strips below.
     */
    int crop[] = {0, 1024, 640, -1024};
    Sprite mBackSprite;
    Sprite mHeadSprite;
    /**
     * Six title sprites; the constructor gives each one its index and the same texture rect.
     */
    SplashTextSprite erudit_sprites[] = new SplashTextSprite[6];
    AngleTexture mDataTexture;
    /**
     * Public so the title sprites can bind it; draw leaves it bound after the background is drawn.
     */
    public AngleTexture mDataTextTexture;

    /**
     * Taking the second value as a strip's lower edge and the fourth as its negated height, these
     * three strips tile rows 0-300, 300-600 and 600-1024 of a 640-wide texture with no gap.
     */
    int crop_top[] = {0, 300,   640, -300};
    int crop_mid[] = {0, 600,   640, -300};
    int crop_bottom[] = {0, 1024,   640, -424};
    /**
     * Current menu page: 0 main, 1 game modes, 2 online, 3 unrated games, 4 profile and login, 5
     * dictionary. It selects the switch branch in updateMenus and is changed only by itemPressed,
     * exit and goToAuth.
     */
    private int mMenuLevel;

    /**
     * Every button built in load. updateMenus and release remove these from the parent before a
     * page is rebuilt, so a button missing from this list stays on screen across page changes.
     */
    private ArrayList<SButton> mButtons = new ArrayList<SButton>();
    /**
     * Progress of the drop-in animation. It is 0 before animate runs and about 1 when it ends, and
     * may briefly leave that range because of the overshoot interpolator. Being static, it keeps 1
     * for later SplashLevel instances, so the animation runs only once per process.
     */
    private static float button_anim = 0.0f;

    private SButton btnPlay, btnInternet, btnNGame, btnCGame, btnNProf, btnLogin, btnPass, btnMyProf, btn2Players;
    private SButton btnBack, btnPersonalDict, btnSettings, btnVsAI, btnBack2, btnBack3, btnRules, btnExit;
    private SButton btnUGames, btnRated, btnProf, btnTop, btnBack4, btnContinue, btnDictionary, btnTournament;
    private SButton btnDicSearch, btnDicSuggest, btnFb, btnTelegramm, btnProfileOn, btnMyprofile, btnProfileOff;
    private SButton btnDicSuggestRemove, btnBuyAdRemove;
    private SButton btnDicHistory;
    private SButton btnBluetooth;
    private SButton btnTopE, btnTopS, btnTopAchive;

    /**
     * Screen heights of the top and bottom background strips, recomputed on every draw.
     */
    private float topheight;
    private float bottomheight;
    /**
     * Seconds left in the fade-in; step counts it down from 2 to 0.
     */
    private float appear = 2.0f;
    private float alpha = 0;


    /**
     * Builds the title sprites. Their shuffled order lives in the static
     * SplashTextSprite.opposites list, so it is refilled here before any sprite is created.
     */
    public SplashLevel (int id, int seed, FieldLayout parent, Properties props)
    {
        super(id, seed, parent, props);

        // Refills the shared list with 0..5 and shuffles it, giving a fresh permutation each time
        // a SplashLevel is built. Since the list is static, this also changes the order seen by
        // sprites of any earlier instance.
        SplashTextSprite.opposites.clear();
        for (int i=0; i< erudit_sprites.length; i++)
        {
            SplashTextSprite.opposites.add(i);
        }

        Collections.shuffle(SplashTextSprite.opposites);

        for (int i=0; i< erudit_sprites.length; i++)
        {
            // All six sprites use the same rect; the index i is what sets them apart.
            erudit_sprites[i] = new SplashTextSprite(this, i, null, new int[]{ 642, 252, 378, -252}, 2, 3);
            addSprite(erudit_sprites[i]);
        }

    }

    /**
     * Draws the background as three strips scaled to the screen width, then the child sprites via
     * super.draw, using the alpha that step computes. It clears doDraw, which step sets again only
     * while the fade is still running.
     */
    @Override
    public void draw(GL10 gl)
    {
        doDraw = false;
        G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);

        // 0.46875 is 300/640, so the top strip keeps its 640x300 aspect ratio at any width: a
        // 1080-wide screen gives 506.25.
        topheight = AngleSurfaceView.roWidth*0.46875f;
        G.draw(gl, crop_top,      0, 0,  AngleSurfaceView.roWidth, topheight);
        // 0.6625 is 424/640, matching the bottom strip. On a 640x1136 screen, top is 300, bottom
        // is 424 and starts at y=712, and the middle strip is stretched to fill the remaining 412.
        bottomheight = AngleSurfaceView.roWidth*0.6625f;
        G.draw(gl, crop_bottom,    0, AngleSurfaceView.roHeight- bottomheight,  AngleSurfaceView.roWidth, bottomheight);
        G.draw(gl, crop_mid,   0, topheight,    AngleSurfaceView.roWidth, AngleSurfaceView.roHeight-bottomheight-topheight);
        super.draw(gl);

        G.bindTexture(mDataTextTexture, gl, GL10.GL_LINEAR);
    }

    /**
     * Passes touches to BaseLevel and reports whatever it returns.
     */
    @Override
    public boolean onTouchEvent(int action, float x, float y, float pressure, float size, int id)
   {
       if (super.onTouchEvent(action, x, y, pressure, size, id))
           return true;
       return false;
   }

    /**
     * Advances the fade-in before the base class steps the sprites.
     */
    @Override
    public void step(float dt)
    {
        if (appear>0.0f) {
            appear -= dt;
            // Alpha rises linearly from 0 to 1 over two seconds: appear 1.5 gives 0.25, and appear
            // 0.5 gives 0.75. The next line clamps the last step, where appear has gone below zero
            // and alpha would be above 1.
            alpha = 1.0f-appear / 2;
            if (appear <= 0.0f) alpha = 1.0f;
            doDraw = true;
        }

        super.step(dt);
	}

    /**
     * Creates both textures on every call, while the buttons are built only on the first call with
     * btnPlay still null. It then refreshes the visible page and sets the parent to no scaling. It
     * always returns true, even when super.load() fails, and in that case the buttons and menu
     * update are skipped.
     */
    @Override
    public boolean load()
    {
        // The background image is looked up by name from the current language prefix plus
        // "_splash", so each language needs a drawable with that name in this package.
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId( Game.Instance.getResources().getIdentifier(Game.lang + "_splash", "drawable", "com.obnevo.eruditeng"));
        mDataTextTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId( R.drawable.splash_text);

        if (super.load())
        {
            // btnPlay being null marks the first load. relayout also treats a null btnPlay as "no
            // buttons yet" and does nothing.
            if (btnPlay==null)
            {
                // Each SButton gets a four-int texture rect, the id that itemPressed switches on,
                // and this level as its press listener. Some ids are shared: btnProfileOff,
                // btnProfileOn and btnProf all use 17, and btnMyprofile and btnMyProf both use 27,
                // so each pair behaves the same.
                btnPlay = new SButton(new int[]{4, 62, 306, -62}, 1, this);
                btnSettings = new SButton(new int[]{4, 129, 264, -66}, 2, this);
                btnContinue = new SButton(new int[]{4, 201, 272, -72}, 3, this);
                btnExit     = new SButton(new int[]{4, 265,  128, -65}, 4, this);
                btnRules    = new SButton(new int[]{4, 325,  164, -60}, 5, this);
                btnDictionary = new SButton(new int[]{403, 650,  321, -62}, 40, this);
                btnDicSearch = new SButton(new int[]{403, 780,  365, -60}, 41, this);
                btnDicSuggest = new SButton(new int[]{4, 730,  300, -70}, 42, this);
                btnDicSuggestRemove = new SButton(new int[]{399, 852,  260, -67}, 43, this);
                btnDicHistory = new SButton(new int[]{399, 907,  260, -57}, 44, this);
                btnPersonalDict = new SButton(new int[]{403, 714,  285, -60}, 45, this);
                btnVsAI      = new SButton(new int[]{0, 387,  381, -60}, 6, this);
                btn2Players  = new SButton(new int[]{4, 455,  300, -65}, 7, this);
                btnInternet  = new SButton(new int[]{4, 521,  254, -66}, 8, this);
                btnBluetooth  = new SButton(new int[]{4, 585,  320, -65}, 9, this);
                btnBack      = new SButton(new int[]{4, 657,  160, -72}, 10, this );

                btnFb        = new SButton(new int[]{4, 1024,  128, -128}, 11, this );
                btnBuyAdRemove  = new SButton(new int[]{10, 1014,  112, -112}, 50, this);
                // Starts blinking the ad-removal button; the 7 is passed straight to SButton.
                btnBuyAdRemove.setBlink(true, 7);
                btnTelegramm  = new SButton(new int[]{132, 886,  112, -112}, 60, this);
                btnProfileOff = new SButton(new int[]{132, 1014,  112, -112}, 17, this);
                btnProfileOn  = new SButton(new int[]{402, 1022,  112, -112}, 17, this);
                btnMyprofile  = new SButton(new int[]{10, 886,  112, -112}, 27, this);
                btnTopE       = new SButton(new int[]{762, 1022,  130, -130}, 30, this);
                btnTopS       = new SButton(new int[]{892, 1022,  130, -130}, 31, this);
                btnTopAchive  = new SButton(new int[]{892, 892,  130, -130}, 32, this);
                btnTournament = new SButton(new int[]{885, 762,  137, -206}, 33, this);

                btnBack2     = new SButton(new int[]{4, 657, 198, -72}, 14, this);

                btnUGames    = new SButton(new int[]{400, 135,   396, -66}, 15, this );
                btnRated     = new SButton(new int[]{400, 62,   364, -62}, 16, this );
                btnProf      = new SButton(new int[]{400, 190,   260, -55}, 17, this );
                btnTop       = new SButton(new int[]{400, 580,   120, -55}, 18, this );
                btnBack3     = new SButton(new int[]{4, 657,   160, -72}, 19, this );
                btnNGame     = new SButton(new int[]{400, 260,   215, -62}, 20, this );
                btnCGame     = new SButton(new int[]{400, 325,   156, -60}, 21, this );
                btnBack4     = new SButton(new int[]{4, 657,   160, -72}, 23, this );
                btnNProf     = new SButton(new int[]{400, 260,   215, -62}, 24, this );
                btnLogin     = new SButton(new int[]{400, 395,   208, -70}, 25, this );
                btnPass      = new SButton(new int[]{400, 450,   518, -55}, 26, this );
                btnMyProf    = new SButton(new int[]{400, 515,   372, -63}, 27, this );

                mButtons.add(btnPlay);
                mButtons.add(btnSettings);
                mButtons.add(btnContinue);
                mButtons.add(btnExit);
                mButtons.add(btnRules);
                mButtons.add(btnDictionary);
                mButtons.add(btnDicSearch);
                mButtons.add(btnPersonalDict);
                mButtons.add(btnDicSuggest);
                mButtons.add(btnDicSuggestRemove);
                mButtons.add(btnDicHistory);
                mButtons.add(btnVsAI);
                mButtons.add(btn2Players);
                mButtons.add(btnInternet);
                mButtons.add(btnBluetooth);
                mButtons.add(btnBack);
                mButtons.add(btnFb);
                mButtons.add(btnBuyAdRemove);
                mButtons.add(btnTelegramm);


                // Only one set of profile buttons is put in mButtons, chosen by the login state at
                // this first load. release therefore removes both sets explicitly.
                String user = Game.pref.getString("user", null);
                if (user != null && user.trim().length() != 0)
                {
                    mButtons.add(btnProfileOn);
                    mButtons.add(btnMyprofile);
                }
                else
                {
                    mButtons.add(btnProfileOff);
                }

                mButtons.add(btnBack2);
                mButtons.add(btnUGames);
                mButtons.add(btnRated);
                mButtons.add(btnProf);
                mButtons.add(btnTop);
                mButtons.add(btnBack3);
                mButtons.add(btnNGame);
                mButtons.add(btnCGame);
                mButtons.add(btnBack4);
                mButtons.add(btnNProf);
                mButtons.add(btnLogin);
                mButtons.add(btnPass);
                mButtons.add(btnMyProf);
                mButtons.add(btnTopE);
                mButtons.add(btnTopS);
                mButtons.add(btnTopAchive);
                mButtons.add(btnTournament);

                // Draws the btnFb button at 80% of its base scale.
                btnFb.mBaseScale = 0.8f;
            }
            updateMenus();
        }

        // Set after the base load so this level's scale settings are the ones that apply.
        SCALE_MODE = 1;
        mParent.SetScaleMode(ScaleMode.NoScale);
        return true;
    }

    /**
     * Removes every known button, then adds the top row plus the buttons for mMenuLevel. It reads
     * preferences and billing state each time, so Continue, ad removal and the profile buttons
     * follow the state at the moment of the call. It does not position anything, and most callers
     * follow it with relayout.
     */
    public void updateMenus()
    {
        for (SButton btn : mButtons)
            mParent.removeObject(btn);
        // Only one of the two leaderboard buttons is shown, picked by the game type in Settings;
        // both sit in the same spot.
        if (Settings.isErudit())
            mParent.addObject(btnTopE);
        else
            mParent.addObject(btnTopS);
        mParent.addObject(btnTopAchive);
        mParent.addObject(btnTournament);
        // Starts the drop-in animation on every call until button_anim reaches 1.
        if (button_anim < 1.0f)
            animate();
        switch(mMenuLevel)
        {
            case 0:
                mParent.addObject(btnPlay);
                mParent.addObject(btnSettings);

                // Continue appears only when a saved game exists and its multiplayer value is
                // below 2; the game modes with values 2 and up are never resumed from here.
                if (Game.pref.getBoolean("saved", false) && Game.pref.getInt("multiplayer", 0) < 2)
                    mParent.addObject(btnContinue);
                mParent.addObject(btnRules);
                mParent.addObject(btnDictionary);
                mParent.addObject(btnExit);
                mParent.addObject(btnTelegramm);
                // The purchase button disappears once billing reports ads removed; the next
                // updateMenus call picks this up.
                if (!Billing.isAdRemoved())
                    mParent.addObject(btnBuyAdRemove);

                // A name made only of whitespace counts as logged out here.
                String user = Game.pref.getString("user", null);
                if (user != null && user.trim().length() != 0)
                {
                    mParent.addObject(btnProfileOn);
                    mParent.addObject(btnMyprofile);
                }
                else
                {
                    mParent.addObject(btnProfileOff);
                }
            break;
            case 1:
                mParent.addObject(btnVsAI);
                mParent.addObject(btn2Players);
                // Bluetooth is offered only when the device has an adapter, which also keeps
                // itemPressed case 9 from being reached when Game.mBluetoothAdapter is null.
                if (Game.mBluetoothAdapter != null)
                    mParent.addObject(btnBluetooth);
                mParent.addObject(btnInternet);
                mParent.addObject(btnBack);
            break;
            case 2:
                mParent.addObject(btnBack2);
                mParent.addObject(btnUGames);
                mParent.addObject(btnRated);
                mParent.addObject(btnProf);
                mParent.addObject(btnTop);
            break;
            case 3:
                mParent.addObject(btnBack3);
                mParent.addObject(btnNGame);
                mParent.addObject(btnCGame);
            break;
            case 4:
                mParent.addObject(btnBack4);
                mParent.addObject(btnNProf);
                mParent.addObject(btnLogin);
                mParent.addObject(btnPass);
                mParent.addObject(btnMyProf);
            break;
            // The dictionary level: search, personal dictionary, suggest, remove, history and the
            // shared btnBack, which returns to level 0.
            case 5:
                // btnBack is shared with page 1, and its handler always returns to page 0.
                mParent.addObject(btnDicSearch);
                mParent.addObject(btnPersonalDict);
                mParent.addObject(btnDicSuggest);
                mParent.addObject(btnDicSuggestRemove);
                mParent.addObject(btnDicHistory);
                mParent.addObject(btnBack);
            break;
        }

    }

    /**
     * Rebuilds both textures and then refreshes the page and layout. The buttons are not
     * recreated, so they keep their state.
     */
    @Override
    public void reloadTextures()
    {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId( Game.Instance.getResources().getIdentifier(Game.lang + "_splash", "drawable", "com.obnevo.eruditeng"));
        mDataTextTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId( R.drawable.splash_text);
        updateMenus();
        relayout();
    }

    /**
     * Frees both textures and removes every button from the parent before the base release.
     */
    @Override
    public void release()
    {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTextTexture);
        for (SButton btn : mButtons)
            mParent.removeObject(btn);
        // These are removed one by one because only one profile set is in mButtons, depending on
        // the login state at first load.
        mParent.removeObject(btnProfileOff);
        mParent.removeObject(btnProfileOn);
        mParent.removeObject(btnMyprofile);
        mParent.removeObject(btnTelegramm);
        mParent.removeObject(btnBuyAdRemove);
        mParent.removeObject(btnContinue);
        // A final sweep removes any SButton still among the parent's children.
        for (int i=0; i<mParent.mChilds.length; i++)
            if (mParent.mChilds[i] instanceof SButton)
                mParent.removeObject(mParent.mChilds[i]);
        super.release();
    }

    /**
     * Back handling: on the main page it finishes the activity, and from any deeper page it jumps
     * straight to page 0 rather than one level up.
     */
    @Override
    public void exit() {
        if (mMenuLevel == 0)
        {
            Game.Instance.finish();
        }
        else
        {
            mMenuLevel = 0;
            updateMenus();
            relayout();
        }
    }


    /**
     * Positions every button, whichever page is showing, so page switches only need updateMenus
     * plus this call. Most buttons are centred horizontally at roWidth/2 minus half their width,
     * with y set to rScaleY times a coordinate on a fixed design grid. It also enables or disables
     * the online buttons by login state.
     */
    @Override
    public void relayout()
    {
        if (btnPlay!=null)
        {
            // Moves every menu column up by 10 design units; with rScaleY 1.5, that is 15 pixels.
            float deltaY = -AngleSurfaceView.rScaleY*10;


            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Game.Instance);
            // reset broken saved-game preferences
            try {
                // Reading a key whose stored value has another type makes these getters throw
                // ClassCastException. This statement only triggers that, and the catch rewrites
                // both keys with the expected boolean and int types.
                if (pref.getBoolean("saved", false) && pref.getInt("multiplayer", 0) < 2);
            }
            catch (Exception ee)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("multiplayer");
                editor.remove("saved");
                editor.putBoolean("saved", false);
                editor.putInt("multiplayer", 0);
                editor.apply();
            }

            // With a resumable game on the main page, Continue takes y=500 and the column below
            // starts at 600. Otherwise Play moves up into the 500 slot.
            if (pref.getBoolean("saved", false) && pref.getInt("multiplayer", 0) < 2 && mMenuLevel == 0)
            {
                btnContinue.setPosition((AngleSurfaceView.roWidth/2)-(btnContinue.getWidth())/2,       AngleSurfaceView.rScaleY*500+deltaY);
                btnPlay.setPosition((AngleSurfaceView.roWidth/2)-(btnPlay.getWidth())/2,               AngleSurfaceView.rScaleY*600+deltaY);
                btnSettings.setPosition((AngleSurfaceView.roWidth/2)-(btnSettings.getWidth())/2,       AngleSurfaceView.rScaleY*700+deltaY);
                btnDictionary.setPosition((AngleSurfaceView.roWidth/2)-(btnDictionary.getWidth())/2,   AngleSurfaceView.rScaleY*800+deltaY);
                btnRules.setPosition((AngleSurfaceView.roWidth/2)-(btnRules.getWidth())/2,             AngleSurfaceView.rScaleY*900+deltaY);

                btnExit.setPosition((AngleSurfaceView.roWidth/2)-(btnExit.getWidth())/2,               AngleSurfaceView.rScaleY*1025+deltaY);
            }
            else
            {
                btnContinue.setPosition((AngleSurfaceView.roWidth/2)-(btnContinue.getWidth())/2,       AngleSurfaceView.rScaleY*500+deltaY);
                btnPlay.setPosition((AngleSurfaceView.roWidth/2)-(btnPlay.getWidth())/2,               AngleSurfaceView.rScaleY*500+deltaY);
                btnSettings.setPosition((AngleSurfaceView.roWidth/2)-(btnSettings.getWidth())/2,       AngleSurfaceView.rScaleY*700+deltaY);
                btnDictionary.setPosition((AngleSurfaceView.roWidth/2)-(btnDictionary.getWidth())/2,   AngleSurfaceView.rScaleY*800+deltaY);
                btnRules.setPosition((AngleSurfaceView.roWidth/2)-(btnRules.getWidth())/2,             AngleSurfaceView.rScaleY*900+deltaY);

                btnExit.setPosition((AngleSurfaceView.roWidth/2)-(btnExit.getWidth())/2,               AngleSurfaceView.rScaleY*1025+deltaY);
            }

            // The top-row buttons spread out as button_anim goes from 0 to 1. For a 130-wide
            // button, the leaderboard button's left edge moves from 195 to 260 left of centre, and
            // the achievements button from 65 to 130 right of centre.
            btnTopE.setPosition((AngleSurfaceView.roWidth/2)-(btnTopE.getWidth()*(1.5f+button_anim/2)),    AngleSurfaceView.rScaleY*280);
            btnTopS.setPosition((AngleSurfaceView.roWidth/2)-(btnTopS.getWidth()*(1.5f+button_anim/2)),    AngleSurfaceView.rScaleY*280);
            btnTopAchive.setPosition((AngleSurfaceView.roWidth/2)+(btnTopAchive.getWidth()*(0.5f+button_anim/2)),    AngleSurfaceView.rScaleY*280);
            // The tournament button drops from y=-300 design units (above the top edge) to 230
            // when button_anim reaches 1; at 0.5 it sits at -35.
            btnTournament.setPosition((AngleSurfaceView.roWidth/2)-(btnTournament.getWidth()/2),         AngleSurfaceView.rScaleY*(-300+button_anim*530));
            // Corner buttons are placed from the screen edges with a 40-unit margin instead of
            // from the design grid.
            btnFb.setPosition(AngleSurfaceView.rScaleX*40, AngleSurfaceView.roHeight-btnFb.getHeight()-AngleSurfaceView.rScaleY*40+deltaY);
            btnBuyAdRemove.setPosition(AngleSurfaceView.rScaleX*40, AngleSurfaceView.roHeight - btnBuyAdRemove.getHeight() - AngleSurfaceView.rScaleX*40);
            // The second button in the left corner sits above the first: two button heights plus
            // an 80-unit margin up from the bottom.
            btnTelegramm.setPosition(AngleSurfaceView.rScaleX*40, AngleSurfaceView.roHeight - btnTelegramm.getHeight()*2 - AngleSurfaceView.rScaleX*80);

            // btnProfileOn and btnProfileOff share the bottom-right slot because only one of them
            // is shown at a time; btnMyprofile is stacked above it.
            btnProfileOn.setPosition(AngleSurfaceView.roWidth - AngleSurfaceView.rScaleX*40 - btnProfileOn.getWidth(), AngleSurfaceView.roHeight - btnProfileOn.getHeight()- AngleSurfaceView.rScaleX*40);
            btnProfileOff.setPosition(AngleSurfaceView.roWidth - AngleSurfaceView.rScaleX*40 - btnProfileOff.getWidth(), AngleSurfaceView.roHeight - btnProfileOff.getHeight()- AngleSurfaceView.rScaleX*40);
            btnMyprofile.setPosition(AngleSurfaceView.roWidth - AngleSurfaceView.rScaleX*40 - btnMyprofile.getWidth(), AngleSurfaceView.roHeight - btnMyprofile.getHeight()*2 - AngleSurfaceView.rScaleX*80);

            btnDicSearch.setPosition(AngleSurfaceView.roWidth/2 - btnDicSearch.getWidth()/2,   AngleSurfaceView.rScaleY*500+deltaY);
            btnPersonalDict.setPosition(AngleSurfaceView.roWidth/2 - btnPersonalDict.getWidth()/2,   AngleSurfaceView.rScaleY*640+deltaY);
            btnDicSuggest.setPosition(AngleSurfaceView.roWidth/2 - btnDicSuggest.getWidth()/2,   AngleSurfaceView.rScaleY*740+deltaY);
            btnDicSuggestRemove.setPosition(AngleSurfaceView.roWidth/2 - btnDicSuggestRemove.getWidth()/2,   AngleSurfaceView.rScaleY*840+deltaY);
            btnDicHistory.setPosition(AngleSurfaceView.roWidth/2 - btnDicHistory.getWidth()/2,   AngleSurfaceView.rScaleY*940+deltaY);

            btnVsAI.setPosition(AngleSurfaceView.roWidth/2 - btnVsAI.getWidth()/2,   AngleSurfaceView.rScaleY*500+deltaY);
            btn2Players.setPosition(AngleSurfaceView.roWidth/2 - btn2Players.getWidth()/2,       AngleSurfaceView.rScaleY*620+deltaY);
            btnInternet.setPosition(AngleSurfaceView.roWidth/2 - btnInternet.getWidth()/2,       AngleSurfaceView.rScaleY*740+deltaY);
            btnBluetooth.setPosition(AngleSurfaceView.roWidth/2 - btnBluetooth.getWidth()/2,       AngleSurfaceView.rScaleY*860+deltaY);
            btnBack.setPosition(AngleSurfaceView.roWidth/2 - btnBack.getWidth()/2,           AngleSurfaceView.rScaleY*1025+deltaY);

            btnBack2.setPosition(AngleSurfaceView.roWidth/2 - btnBack2.getWidth()/2,           AngleSurfaceView.rScaleY*1025+deltaY);
            btnUGames.setPosition(AngleSurfaceView.roWidth/2 - btnUGames.getWidth()/2,       AngleSurfaceView.rScaleY*500+deltaY);
            btnRated.setPosition(AngleSurfaceView.roWidth/2 - btnRated.getWidth()/2,       AngleSurfaceView.rScaleY*620+deltaY);
            btnProf.setPosition(AngleSurfaceView.roWidth/2 - btnProf.getWidth()/2,       AngleSurfaceView.rScaleY*740+deltaY);
            btnTop.setPosition(AngleSurfaceView.roWidth/2 - btnTop.getWidth()/2,       AngleSurfaceView.rScaleY*860+deltaY);

            btnBack3.setPosition(AngleSurfaceView.roWidth/2 - btnBack3.getWidth()/2,           AngleSurfaceView.rScaleY*1025+deltaY);
            btnNGame.setPosition(AngleSurfaceView.roWidth/2 - btnNGame.getWidth()/2,       AngleSurfaceView.rScaleY*500+deltaY);
            btnCGame.setPosition(AngleSurfaceView.roWidth/2 - btnCGame.getWidth()/2,       AngleSurfaceView.rScaleY*620+deltaY);

            btnBack4.setPosition(AngleSurfaceView.roWidth/2 - btnBack4.getWidth()/2,           AngleSurfaceView.rScaleY*1025+deltaY);
            btnNProf.setPosition(AngleSurfaceView.roWidth/2 - btnNProf.getWidth()/2,       AngleSurfaceView.rScaleY*500+deltaY);
            btnLogin.setPosition(AngleSurfaceView.roWidth/2 - btnLogin.getWidth()/2,       AngleSurfaceView.rScaleY*620+deltaY);
            btnPass.setPosition(AngleSurfaceView.roWidth/2 - btnPass.getWidth()/2,       AngleSurfaceView.rScaleY*740+deltaY);
            btnMyProf.setPosition(AngleSurfaceView.roWidth/2 - btnMyProf.getWidth()/2,       AngleSurfaceView.rScaleY*860+deltaY);
            // Online game, password and profile buttons work only when a user name is stored.
            // Unlike updateMenus, any non-empty name counts, even one made of spaces.
            if (pref.getString("user", "").length()> 0) {
                btnUGames.setDisable(false);
                btnRated.setDisable(false);
                btnNGame.setDisable(false);
                btnCGame.setDisable(false);
                btnPass.setDisable(false);
                btnMyProf.setDisable(false);
            } else
            {
                btnUGames.setDisable(true);
                btnRated.setDisable(true);
                btnNGame.setDisable(true);
                btnCGame.setDisable(true);
                btnPass.setDisable(true);
                btnMyProf.setDisable(true);
            }
            // btnTop is added on page 2 but always kept hidden here; its id 18 is still handled in
            // itemPressed.
            btnTop.setVisible(false);
        }
    }

	/**
	 * Handles a press by the id given to the SButton in load. Page changes set mMenuLevel and
	 * rebuild the menu. Activity launches show ToolWait first. Server calls run on new threads so
	 * the blocking requests stay off the calling thread.
	 */
	@Override
	public void itemPressed(int state, SButton source) {
        switch(state)
        {
            // The dictionary pages open activities. WordListActivity gets VOTE_ACTION 1 for
            // suggested words or 2 for removal suggestions, the same codes
            // updateNewWordsNotifyCounter uses.
            case 44: // btnDicHistory
                ToolWait.show();
                Game.Instance.startActivity(new Intent(Game.Instance, WordHistoryList.class));
            break;
            case 42: // btnDicSuggest
                ToolWait.show();
                Intent intent = new Intent(Game.Instance, WordListActivity.class);
                intent.putExtra("VOTE_ACTION", 1);
                Game.Instance.startActivity(intent);
            break;
            case 43: // btnDicSuggestRemove
                ToolWait.show();
                intent = new Intent(Game.Instance, WordListActivity.class);
                intent.putExtra("VOTE_ACTION", 2);
                Game.Instance.startActivity(intent);
            break;
            case 41: // btnDicSearch
                ToolWait.show();
                Game.Instance.startActivity(new Intent(Game.Instance, WordSearchActivity.class));
            break;
            case 9: // btnBluetooth
            	Game.sendTrackEvent("Меню", "Новая Интернет Bluetooth", 1, "Игра");
                Game.sendTrackEvent("Игра Bluetooth", "", 1, "Игра");
                // If the adapter is off, the system is asked to turn it on under request code
                // 9994; otherwise Bluetooth setup starts at once.
                if (!Game.mBluetoothAdapter.isEnabled())
                    Game.Instance.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9994);
                else Game.Instance.initBT();
            break;
           	case 11: // btnFb
           		Game.sendTrackEvent("Меню", "Фейсбук", 1, "Игра");
        	break;
           	// No button built in load has id 12; this case only records a tracking event.
           	case 12:
           		Game.sendTrackEvent("Меню", "Вконтакте", 1, "Игра");
        	break;
           	case 60: // btnTelegramm
           		// Opens a fixed web address with the standard view action, so any app that handles
           		// the link can take it.
           		Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/word_game_channel"));
           	    Game.Instance.startActivity(i);
        	break;
            case 1: // btnPlay
                // Unlike the other page changes, this one calls only updateMenus; the page 1
                // buttons already have positions from the last relayout.
                mMenuLevel = 1;
                updateMenus();
            break;
            case 3: // btnContinue
                Game.sendTrackEvent("Меню", "Продолжить", 1, "Игра");
                // Continue resumes the saved game as single player (multiplayer 0) by loading
                // level 1.
                EruditLevel.multiplayer = 0;
                Game.mEruditUI.loadLevel(1);
            break;
            case 7: // btn2Players
                ChoosePlayerDialog.show(Game.Instance);
			break;
            case 8: // btnInternet
                mMenuLevel = 2;
                updateMenus();
                relayout();
            break;
            case 50: // btnBuyAdRemove
                Game.Instance.showOldDialog(100,  Game.r.getString(R.string.info),
                        String.format(Game.r.getString(R.string.buy_ad_remove),Game.bill.getPriceString("sku_ad_remove")),
                        null, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The purchase starts only on the dialog's positive button; any
                                // other choice just closes the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    Game.bill.purchase("sku_ad_remove");
                            }
                        });
            break;
            case 4: // btnExit
                Game.Instance.finish();
            break;
            case 5: // btnRules
                Game.sendTrackEvent("Меню", "Вопросы", 1, "Игра");
                Game.Instance.showOldDialog(101, Game.r.getString(R.string.rules_cap), Game.r.getString(R.string.rules), null );
            break;
            case 40: // btnDictionary
                mMenuLevel = 5;
                updateMenus();
                relayout();
                break;
            case 45: // btnPersonalDict
                ToolWait.show();
                Game.Instance.startActivity(new Intent(Game.Instance, PersonalDictionaryActivity.class));
            break;
            case 6: // btnVsAI
                // Warns before a new game vs the computer only when a saved single-player game
                // exists, the computer is ahead, and the player has more than 100 points. Example:
                // userscore 150 and aiscore 200 shows the dialog, while userscore 80 goes straight
                // to a new game.
                SharedPreferences pref = Game.pref;

                final boolean saved = pref.getBoolean("saved", false);
                final int diff = pref.getInt("diff", Settings.GAME_DIFFICULTY);
                int multiplayer = pref.getInt("multiplayer", 0);
                int userscore = pref.getInt("userscore", 0);
                final int aiscore = pref.getInt("aiscore", 0);
                if (saved && multiplayer == 0 && aiscore > userscore && userscore > 100)
                {
                    Game.Instance.showOldDialog(100,
                            Game.r.getString(R.string.warning),
                            Game.r.getString(R.string.have_game),
                            null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A positive button or which == 0 resumes the saved game; any other
                            // choice counts the abandoned game as a loss.
                            if (which == DialogInterface.BUTTON_POSITIVE || which == 0)
                            {
                                Game.sendTrackEvent("Меню", "Продолжить", 1, "Игра");
                                EruditLevel.multiplayer = 0;
                                Game.mEruditUI.loadLevel(1);
                            }
                            else
                            {
                                // The loss goes into a counter per difficulty, for example
                                // "cpu_lost_2". apply updates the in-memory preferences at once,
                                // so the read just below already sees the new count: 3 becomes 4,
                                // and the toast shows win:4.
                                SharedPreferences.Editor edit = Game.pref.edit();
                                edit.putInt("cpu_lost_" + diff, Game.pref.getInt("cpu_lost_" + diff, 0) + 1);
                                edit.apply();
                                int win = Game.pref.getInt("cpu_win_" + diff, 0);
                                int lost = Game.pref.getInt("cpu_lost_" + diff, 0);
                                Game.toastIcon(Game.r.getString(R.string.lost_joke) + win + ":" + lost, R.color.white, 1);
                                beginNewAIGame();
                            }
                        }
                    });
                }
                else
                    beginNewAIGame();
            break;
            case 15: // btnUGames
            	Game.sendTrackEvent("Меню", "Новая Интернет Договорные", 1, "Игра");
                mMenuLevel = 3;
                updateMenus();
                relayout();

            break;
            case 17: // btnProfileOff, btnProfileOn, btnProf
                mMenuLevel = 4;
                updateMenus();
                relayout();
                break;
            case 18: // btnTop
                DialogHelpers.showTop(0);
            break;
            case 30: // btnTopE
                DialogHelpers.showTop(0);
            break;
            case 31: // btnTopS
                DialogHelpers.showTop(1);
            break;
            case 32: // btnTopAchive
                AchievList.showAchievDialog(Game.Instance);
            break;
            case 33: // btnTournament
                beginNewTournamentGame();
            break;
            case 10: // btnBack
                mMenuLevel = 0;
                updateMenus();
                relayout();
            break;
            case 16: // btnRated
            {
                // Rated play is offered only for dictionary 0. The queue request runs on its own
                // thread.
                if (Settings.GAME_DICTIONARY == 0) new Thread(() ->
                {
                	// From here on this runs on the worker thread started above. The request
                	// queues the player for a rated game, sending the stored login, password, game
                	// type and app version.
                	Game.sendTrackEvent("Меню", "Новая Интернет Рейтинговые", 1, "Игра");
                    Game.sendTrackEvent("Игра Рейтинговые", "", 1, "Игра");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Game.Instance);
                    final String user = preferences.getString("user", "");
                    final String pass = preferences.getString("pass", "");
                    String errMsg = "", title = Game.r.getString(R.string.error);
                    String[] params = {"action", "login", "pass", "rules", "vers"};
                    String[] values = {"queue2", user, pass, Integer.toString(Settings.GAME_TYPE), Integer.toString(Game.mVersion) };
                    // This blocking network call waits up to 10 seconds.
                    String res = DBUtil.postLocation(params, values, DBUtil.mServerURL, 10000);

                    // Reply codes: "-1" database error, "1" wrong login or password, "4" wrong
                    // version, and "ok,<id>" success. Any other non-empty reply leaves errMsg
                    // empty, so no dialog appears. A null or empty reply shows the network error.
                    if (res != null && !res.equals("")) {
                        if (res.equals("-1")) errMsg = Game.r.getString(R.string.db_err);
                        else if (res.equals("1")) errMsg = Game.r.getString(R.string.wrong_lp);
                        else if (res.equals("4")) errMsg = Game.r.getString(R.string.wrong_vers);
                        else if (res.startsWith("ok")) {
                            // The number after the first comma becomes the server user id.
                            // Multiplayer mode 3 then loads the game level before the opponent is
                            // known.
                            EruditLevel.mServerUserID = Integer.parseInt(res.split(",")[1]);
                            EruditLevel.id = 0;
                            EruditLevel.multiplayer = 3;
                            Game.mEruditUI.loadLevel(1);
                            // A second thread polls the queue once, five seconds after the game
                            // level is loaded, to show the wait estimate.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) { }
                                    String res = DBUtil.postLocation(new String[]{"action", "login", "pass", "rules", "vers"},
                                                  new String[]{"queueinfo", user, pass, Integer.toString(Settings.GAME_TYPE), Integer.toString(Game.mVersion)}, DBUtil.mServerURL, 10000);
                                    if (res != null && !res.equals(""))
                                    {
                                        // The reply is expected as "<queue position>,<seconds>".
                                        // Anything with no comma is ignored, and a non-numeric
                                        // field would throw from parseInt on this thread.
                                        String arg[] = res.split(",");
                                        if (arg.length > 1)
                                        {
                                            int queue = Integer.parseInt(arg[0]);
                                            int seconds = Integer.parseInt(arg[1]);
                                            String time = "";
                                            // Splits the seconds into minutes and seconds: 125
                                            // gives min 2 and seconds 5, which reads "2 min. 5
                                            // sec."; 40 reads "40 sec.".
                                            int min = seconds/60;
                                            seconds -= min*60;
                                            if (min > 0)
                                                time = min + " min. " + seconds + " sec.";
                                            else
                                                time = seconds + " sec.";
                                            // The estimate is shown only when someone is ahead in
                                            // the queue, at position 2 or more.
                                            if (queue>1)
                                                ToolWait.text("In queue: " + queue + "\nGame starts in: ~ " + time);
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                    else
                    {
                        errMsg = Game.r.getString(R.string.inet_err);
                    }
                    // A single dialog reports whichever error was set above.
                    if (errMsg.length()>0)
                        Game.Instance.showOldDialog(101, title, errMsg, null );
                }).start();
                else
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.dic_err), null );
            }
            break;

            case 20: // btnNGame
                Game.Instance.showOldDialog(110, Game.r.getString(R.string.new_game), Game.r.getString(R.string.internet_create), null );
            break;

            case 14: // btnBack2
                mMenuLevel = 1;
                updateMenus();
                relayout();
            break;
            case 19: // btnBack3
                mMenuLevel = 2;
                updateMenus();
                relayout();
            break;
            case 23: // btnBack4
                mMenuLevel = 2;
                updateMenus();
                relayout();
            break;
            case 21: // btnCGame
                Game.Instance.showOldDialog(110, Game.r.getString(R.string.connect), Game.r.getString(R.string.join_game), null );
            break;
            case 24: // btnNProf
                Game.Instance.showOldDialog(108, Game.r.getString(R.string.add_usr), null, null );
            break;
            case 2: // btnSettings
                // Sets the flag on Game before SettingsActivity is opened.
                Game.mRunSettings = true;
            	Intent intent1 = new Intent(mContext, SettingsActivity.class);
            	mContext.startActivity(intent1);
            break;
            case 27: // btnMyprofile, btnMyProf
                // The profile request runs on its own thread, up to a 15-second timeout. A reply
                // with fewer than 10 ';' fields, other than the "-1" and "1" codes, counts as a
                // network error.
                new Thread(new Runnable() {
                    @Override
                    public void run(){
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Game.Instance);
                        String user = preferences.getString("user", "");
                        String pass = preferences.getString("pass", "");
                        String title = Game.r.getString(R.string.my_profile), errMsg = null;
                        // The wait dialog brackets the blocking request and is hidden before the
                        // reply is checked.
                        DialogHelpers.showWaitDialog();

                        String res = DBUtil.postLocation(new String[]{"action", "login", "pass"},
                                new String[]{"rating", user, pass}, DBUtil.mServerURL, 15000);
                        DialogHelpers.hideWaitDialog();
                        if ((res == null || res.equals("")) || (res.split(";").length < 10 && !res.equals("-1") && !res.equals("1")))
                        {
                            title = Game.r.getString(R.string.error);
                            errMsg = Game.r.getString(R.string.inet_err);
                        }
                        else if (res.equals("-1"))
                        {
                            title = Game.r.getString(R.string.error);
                            errMsg = Game.r.getString(R.string.db_err);
                        }
                        else if (res.equals("1"))
                        {
                            title = Game.r.getString(R.string.error);
                            errMsg = Game.r.getString(R.string.wrong_lp);
                        }
                        else
                            DialogHelpers.showStatisticDialog(Game.Instance, res.split(";") );
                        // A dialog appears only for the error branches; a good reply opens the
                        // statistics dialog instead, with the reply split on ';'.
                        if (errMsg != null)
                            Game.Instance.showOldDialog(101, title, errMsg, null );
                    }
                }).start();
            break;
            case 25: // btnLogin
                // Dialog 108 serves both registration (case 24) and login here; this call passes
                // "1" as its message where case 24 passes null.
                Game.Instance.showOldDialog(108, Game.r.getString(R.string.auth_usr), "1", null );
            break;
            case 26: // btnPass
                Game.Instance.showOldDialog(109, null, null, null );
            break;


            }
	}
    /**
     * Starts a fresh game against the computer. Clearing "saved" before loading level 1 keeps
     * Continue and the abandon warning in case 6 from firing for the old game.
     */
    private void beginNewAIGame()
    {
        // Settings are refreshed first so the difficulty sent in the tracking event below is the
        // current one.
        Settings.initSettingsListener(Game.Instance);
        Game.sendTrackEvent("Меню", "Новая Против ПК", 1, "Игра");
        Game.sendTrackEvent("Игра Против ПК", ""+Settings.GAME_DIFFICULTY, 1, "Игра");
        EruditLevel.multiplayer = 0;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Game.Instance).edit();
        edit.putBoolean("saved", false);
        edit.apply();
        Game.mEruditUI.loadLevel(1);
    }
    /**
     * Runs in three stages, each of which may return and be re-entered: a login prompt, a one-time
     * intro, then a server check that picks the TournamentDialog mode. Only a missing "user" key
     * counts as logged out here; an empty stored name goes on to the server check.
     */
    private void beginNewTournamentGame()
    {
        if (Game.pref.getString("user", null) == null)
        {
            Game.Instance.showOldDialog(100, Game.r.getString(R.string.info), Game.r.getString(R.string.no_login),
                    null, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only the positive button opens the login dialog; it is shown from a
                            // new thread after a tracking event.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                new Thread(() ->
                                {
                                    Game.sendTrackEvent("Турнир", "Авторизация", 1, "Турнир");
                                    Game.Instance.showOldDialog(108,  Game.r.getString(R.string.add_usr), null, null);
                                }).start();
                            }
                        }
                    });
            return;
        }
        if (Game.pref.getInt("tournament_intro", 0) == 0)
        {
            // The intro appears until it has been closed once. Its handler stores the flag and
            // then calls this method again, which passes both checks and reaches the server step.
            Game.Instance.showOldDialog(101, Game.r.getString(R.string.tournament), Game.r.getString(R.string.tournament_intro), null, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SharedPreferences.Editor edit = Game.pref.edit();
                    edit.putInt("tournament_intro", 1);
                    edit.apply();
                    beginNewTournamentGame();
                }
            });
            return;
        }
        // The server check runs on its own thread.
        new Thread(() -> {
            String res = DBUtil.postLocation(new String[] {"action", "login", "pass"},
                    new String[] {"tournament_check", Game.pref.getString("user", ""), Game.pref.getString("pass", "")}, DBUtil.mServerURL, 10000);
            // "-1" and "1" open the dialog with true. Any other reply, including null or empty
            // from a failed request, opens it with false, since equalsIgnoreCase returns false for
            // null.
            if ("-1".equalsIgnoreCase(res) || "1".equalsIgnoreCase(res))
            {
                TournamentDialog.show(Game.Instance, true);
                return;
            }

            TournamentDialog.show(Game.Instance, false);
        }).start();
    }

    /**
     * Loads the suggestion list for action 1 (suggested words) or 2 (removal suggestions) on a new
     * thread. The list size is set as the badge count on the matching button from the UI thread,
     * because SButton state is also read by relayout and drawing. The start argument is not read.
     */
    private void updateNewWordsNotifyCounter(boolean start, final int action)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WordListActivity.processLoadList(new SuggestedListCallback() {
                    @Override
                    public void done(final ArrayList<Word> items) {
                        Game.Instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (action == 1)
                                    btnDicSuggest.setNotifyCounter(items.size());
                                else
                                    btnDicSuggestRemove.setNotifyCounter(items.size());
                            }
                        });
                    }
                }, action, true);
            }
        }).start();
    }

    /**
     * Lets code outside this class jump straight to the profile and login page, as if the profile
     * button had been pressed.
     */
    public void goToAuth()
    {
        mMenuLevel = 4;
        updateMenus();
        relayout();
    }

    /**
     * Refreshes both dictionary badges when the game returns to this level while the dictionary
     * page is showing; other pages skip the two requests.
     */
    @Override
    public void resume() {
        if (mMenuLevel == 5)
        {
            updateNewWordsNotifyCounter(false, 1);
            updateNewWordsNotifyCounter(false, 2);
        }
    }
    /**
     * Waits two seconds on a background thread, then runs a 700 ms animation on the UI thread,
     * where ValueAnimator needs a looper. Each frame stores the value in button_anim and calls
     * relayout. The anticipate-overshoot curve first dips below 0 and passes 1 before settling, so
     * the buttons pull back, then spring past their final spot.
     */
    public void animate()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the delay short; the animation still starts after the
                    // log.
                    Log.e(Game.TAG, e.getLocalizedMessage(), e);
                }
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
                        anim.setDuration(700);
                        anim.setInterpolator(new AnticipateOvershootInterpolator());
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {

                                button_anim = (float)animation.getAnimatedValue();
                                relayout();
                            }
                        });
                        anim.start();
                    }
                });
            }
        }).start();

    }
}
