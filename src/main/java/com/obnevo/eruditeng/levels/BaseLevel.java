/*
 * Base for a game level: it keeps a fixed 1000-slot sprite array that is stepped, drawn and
 * hit-tested, plus a name-keyed sprite map filled from level properties. A frame runs step, which
 * raises doDraw when any sprite changed, then draw, which clears it. Touches go through
 * onTouchEvent: a down picks a sprite by position or the nearest chip, each following action is
 * forwarded to that sprite, and an up forwards and then releases it. Board coordinates are turned
 * into overlay and pixel units through the parent layout's offset and scale and the shorter screen
 * side. load reads size, position and sprites from the shared properties, and save writes size and
 * position back.
 */
package com.obnevo.eruditeng.levels;

import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.angle.AngleBitmapTexture;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleVector;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.FieldLayout;
import com.obnevo.eruditeng.Game;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

public abstract class BaseLevel {
    public boolean load;
    protected AngleVector mClickPosition;
    /**
     * Fixed capacity of the sprite array; zOrderUP compacts it when the top index comes within 10
     * slots of this.
     */
    final int MAX_SPRITE_COUNT = 1000;
    protected Sprite mClickSprite;
    /**
     * Sprites in draw order: a higher index draws later and is hit-tested first. Slot 0 is never
     * filled by addSprite or pack, so a cacheIdx of 0 marks a sprite as not in the array.
     */
    Sprite[] mSpriteCache;
    /**
     * Highest index the loops visit; addSprite only raises it, while pack and zOrderUP can move
     * it. Slots up to it may be null.
     */
    int mSpriteMaxIndex;
    /**
     * Sprites built by load, keyed and sorted by name; load does not put them into the draw array.
     */
    TreeMap<String, Sprite> mSpriteMap;
    public float x, y;
    public int w, h;
    public float viewLeft, viewRight, viewTop, viewBottom;
    public float viewPreferLeft, viewPreferRight, viewPreferTop, viewPreferBottom;
    public AngleTexture mBackgroundTexture;
    public int[] mBGCrop;
    AngleTexture mDataTexture;
    public float bg_scale;
    /**
     * Redraw flag: true after construction so the first frame draws, set by step when a sprite
     * reports a change, cleared by draw.
     */
    public boolean doDraw;
    private boolean processEvent;
    /**
     * Level properties handed in by the constructor; load reads them and save writes into the same
     * object.
     */
    protected Properties p;
    public int mSeed;
	public FieldLayout mParent;
	public int SCALE_MODE;
	public float mFixedScale;
	InputMethodManager mKeyMngr;
	public float mFixedShiftX, mFixedShiftY;
	public int ID;
	public int mBaseType;
	public boolean renderLow;
	AngleSurfaceView mGLSurfaceView;
	Context mContext;
   
    String mDescription;
	public int crop_border;
    public boolean shouldDraw()
    {
    	return doDraw;
    	
    }
    
	/**
	 * Needs Game.Instance to exist, since the context, surface view and input manager all come
	 * from it. The 20x20 size holds only until load, which falls back to 800x480 when the
	 * properties lack width or height.
	 */
	public BaseLevel(int id, int seed, FieldLayout parent, Properties oldProps) {
		w = 20;
		h = 20;
		viewLeft = 0;
		viewRight = 0;
		viewTop = 0;
		viewBottom = 0;
		viewPreferLeft = 0;
		viewPreferRight = 0;
		viewPreferTop = 0;
		viewPreferBottom = 0;
		mClickPosition = new AngleVector();
		mSpriteMap = new TreeMap<String, Sprite>();
		mSpriteCache = new Sprite[MAX_SPRITE_COUNT];
		mSpriteMaxIndex = 0;
		mBGCrop = null;
		bg_scale = 1;
		SCALE_MODE=0;
		mFixedScale = 1;
		mFixedShiftX = 0;
		mFixedShiftY = 0;
		ID = id;
		mBaseType = 0;
		mSeed = seed;
		mContext = Game.Instance;
		mGLSurfaceView = Game.Instance.mGLSurfaceView;
		mParent = parent;
		load = false;
		
		doDraw = true;
		p = oldProps;
		
		mKeyMngr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	
	
	/**
	 * Clears the flag before drawing, so shouldDraw stays false until a later step reports a
	 * change.
	 */
	public void draw(GL10 gl) {
		doDraw = false;
		for (int i = 0; i <= mSpriteMaxIndex; i ++) {
			Sprite s = mSpriteCache[i];
			if (s == null) continue;
			s.draw(gl);
		}
	}
	/**
	 * Steps every sprite even after one reports a change, so none is skipped in a frame.
	 */
	public void step(float delta)
	{
		for (int i = 0; i <= mSpriteMaxIndex; i ++) {
			Sprite s = mSpriteCache[i];
			if (s == null) continue;
			if (s.step(delta)) doDraw = true;
		}
	}
	public boolean keyPress(KeyEvent key, ArrayList<String> stringInput) {
		return keyPress(key, stringInput, -1);
	}
	/**
	 * Default handler consumes every key; the two-argument form passes -1 for the last argument.
	 */
	public boolean keyPress(KeyEvent key, ArrayList<String> stringInput, int ass) {
		return true;
		}
	public void mouseDown(MotionEvent event) {
	}
	public void mouseUp(MotionEvent event)
	{
		
	}
	/**
	 * ACTION_DOWN also falls into the else branch, so the picked sprite receives the down event
	 * too. On ACTION_UP the sprite gets the event before mClickSprite is cleared, and a move or up
	 * with no sprite picked returns false. The fallback search uses radius 1 in board units.
	 */
	public boolean onTouchEvent(int action, float x, float y, float pressure, float size, int id)
	{
		if (action == MotionEvent.ACTION_DOWN) {
			mClickSprite = getSpriteByPos(x, y);
			if (mClickSprite == null) mClickSprite = getNearestSprite(x, y, 1);
		}
		if (action == MotionEvent.ACTION_UP) {
			processEvent = (mClickSprite != null && mClickSprite.onTouchEvent(action, x, y, pressure, size, id));
			mClickSprite =null;
			
			
		}
		else processEvent = mClickSprite != null && mClickSprite.onTouchEvent(action, x, y, pressure, size, id);
		return processEvent;
	}
	
	/**
	 * Moves the sprite one past the top index, making it the last drawn and the first hit-tested.
	 */
	public Sprite zOrderUP(Sprite sprite)
	{
		// Compacting at 990 keeps the increment inside the array; it must run before the slot is
		// cleared, because pack rewrites cacheIdx, which the next line reads.
		if (mSpriteMaxIndex>= mSpriteCache.length-10)
			pack();
		mSpriteCache[sprite.cacheIdx] = null;
		mSpriteCache[++mSpriteMaxIndex] = sprite;
		sprite.cacheIdx = mSpriteMaxIndex;
		return null;
	}
	/**
	 * Shifts each sprite down by the count of nulls seen before it, keeping order, then renumbers
	 * cacheIdx from 1 and sets mSpriteMaxIndex to the first empty slot. Example: slots 1..3
	 * holding A, null, B become A, B, null; A gets 1, B gets 2 and the top index becomes 3.
	 */
	private void pack()
	{
		int l = 0;
		for (int i = 1; i< mSpriteCache.length; i++)
		{
			Sprite sp = mSpriteCache[i];
			if (sp == null) l++;
			else if (l>0) {
				mSpriteCache[i-l] = sp;
				mSpriteCache[i]= null;
			}
		}
		int id = 1;
		for (; id< mSpriteCache.length; id++) {
			Sprite sp = mSpriteCache[id];
			if (sp == null) break;
			sp.cacheIdx = id;
		}
		// cache completely full: keep the current max index
		if (id >= mSpriteCache.length) return;
		mSpriteMaxIndex = id;
		
	}
	/**
	 * Takes the lowest free slot from 1 up, so a new sprite can land below existing ones in draw
	 * order. With no free slot the sprite is not stored, id stays 0 and the top index is
	 * unchanged.
	 */
	protected void addSprite(Sprite newSprite)
	{
		int id = 0;
		for (int i = 1; i<mSpriteCache.length; i++)
			if (mSpriteCache[i] == null) {
				mSpriteCache[i] = newSprite;
				newSprite.cacheIdx = i;
				id = i;
				break;
			}
		mSpriteMaxIndex = (mSpriteMaxIndex<id)?id:mSpriteMaxIndex;
		
	}
    /**
     * The new sprite takes the old one's slot and draw position; the old one is marked detached
     * with cacheIdx 0.
     */
    protected void swapSprite(Sprite oldSprite, Sprite newSprite)
    {
    	mSpriteCache[oldSprite.cacheIdx] = newSprite;
    	newSprite.cacheIdx = oldSprite.cacheIdx;
    	oldSprite.cacheIdx = 0;
		
	}
	/**
	 * Leaves a null gap that the loops skip and pack later closes. Removing an already detached
	 * sprite writes null into slot 0.
	 */
	protected void removeSprite(Sprite oldSprite)
	{
		mSpriteCache[oldSprite.cacheIdx] = null;
		oldSprite.cacheIdx = 0;
	}
    /**
     * Case-insensitive substring match over the name map, returned in sorted name order.
     */
    protected ArrayList<Sprite> findSpritesByName(String part)
    {
    	ArrayList<Sprite> sprites = new ArrayList<Sprite>();
    	for (Sprite sprite:mSpriteMap.values())
    	{
    		if (sprite.name.toLowerCase().contains(part.toLowerCase())) sprites.add(sprite);
    	}
    			
    	return sprites;
    }
    /**
     * Returns the match whose name sorts first, or null when none matches.
     */
    protected Sprite findSpriteByName(String part)
    {
    	ArrayList<Sprite> sprites = new ArrayList<Sprite>();
    	for (Sprite sprite:mSpriteMap.values())
    	{
    		if (sprite.name.toLowerCase().contains(part.toLowerCase())) sprites.add(sprite);
    	}
    	if (sprites.size()>0) return sprites.get(0);
    	else return null;
    }
    /**
     * Exact, case-sensitive lookup by the name taken from the sp: key.
     */
    protected Sprite getSpriteByName(String name)
    {
    	return mSpriteMap.get(name);            	
    }
	public void save() {
		save(null);
	}
	/**
	 * The name argument is not used; values are stored as decimal strings, e.g. w 800 becomes
	 * "800" and x 1.5 becomes "1.5".
	 */
	public void save(String name) {
		
		p.setProperty("width", ""+w);
		p.setProperty("height", ""+h);
		
		p.setProperty("x", ""+x);
		p.setProperty("y", ""+y);
	}
	/**
	 * A missing description key leaves mDescription null; a width or height that is not an integer
	 * throws NumberFormatException.
	 */
	public boolean load()
	{
		mDescription = p.getProperty("description_"+Game.lang);
		
		
		 w = Integer.parseInt(p.getProperty("width", "800"));
		 h = Integer.parseInt(p.getProperty("height","480"));
		
		 x = Float.parseFloat(p.getProperty("x", "0"));
		 y = Float.parseFloat(p.getProperty("y", "0"));
		 
		 
		// Each "sp:<name>" property becomes a Sprite, stored only in mSpriteMap and not in the
		// draw cache. The value is comma-separated: cols, rows, width, height, four crop ints, id.
		// Example: "sp:tile" = "4,6,1.5,2,0,0,64,64,0" gives cols=4, rows=6, width=1.5, height=2,
		// crop {0,0,64,64}, id 0. Fewer than nine fields throws ArrayIndexOutOfBoundsException; a
		// non-number throws NumberFormatException.
		Enumeration<Object> keys = p.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement().toString();
			if (key.toLowerCase().startsWith("sp:"))
			{
				String value = p.get(key).toString(); 
				String[] values = value.split(",");
				int[] crop = new int[4];
				crop[0] = Integer.parseInt(values[4].trim());
				crop[1] = Integer.parseInt(values[5].trim());
				crop[2] = Integer.parseInt(values[6].trim());
				crop[3] = Integer.parseInt(values[7].trim());
				// The prefix is matched in any case, so "SP:a" and "sp:a" both give the name "a",
				// and the later one in enumeration order replaces the earlier in the map. A name
				// stops at its next colon, and a bare "sp:" key throws
				// ArrayIndexOutOfBoundsException.
				String name = key.split(":")[1];
				// Field 0 is cols and field 1 is rows, while the constructor takes rows first.
				int rows = Integer.parseInt(values[1].trim());
				int cols = Integer.parseInt(values[0].trim());
				float width = Float.parseFloat(values[2].trim());
				float height = Float.parseFloat(values[3].trim());
				int id = Integer.parseInt(values[8].trim()); 
				Sprite s = new Sprite(crop, name, rows ,cols, width, height, id, this);			
				mSpriteMap.put(name, s);
			}
		}
		return true;
		
	}
	/**
	 * Example: sn 3 with property value "bg.png" loads the external storage path, then mBinPath,
	 * then "3", the separator and "bg.png".
	 */
	protected AngleTexture getBitmapTexture(String key, int sn) {
		// The file name comes from property `key`. A missing key puts "null" in the path.
		return new AngleBitmapTexture(mGLSurfaceView.getTextureEngine(), Environment.getExternalStorageDirectory()+DBUtil.mBinPath+sn+File.separator+p.getProperty(key));
	}
	public Sprite getSpriteByPos(float x, float y)
	{
		return getSpriteByPos(x, y, null);
		
	}
	/**
	 * Walks from the top of the draw order down. An overlay sprite's box is scaled about its
	 * centre and tested in overlay units; other sprites are scaled from the top-left and tested in
	 * board units. The highest overlay hit wins even over a non-overlay hit found above it;
	 * otherwise the highest non-overlay hit wins, and it is dropped when the point lies outside
	 * the 17x17 overlay board area.
	 */
	public Sprite getSpriteByPos(float x, float y, Sprite skip)
	{
		float scale = PixelsPerRow();
		// position converted to overlay coordinates
		float overlayX = (x+mParent.x/scale)*mParent.scale;
		float overlayY = (y+mParent.y/scale)*mParent.scale;
		boolean inBoard = (overlayX<=17 && overlayY<=17);
		Sprite selected=null;
		for (int i = this.mSpriteMaxIndex; i >= 0; i--) {
            Sprite sprite = mSpriteCache[i];
            if (sprite == null) continue;
            if (skip!=null && sprite == skip) {
            	continue;
            }
            if (sprite.isOverlay)
            {
            	float tx = sprite.x+sprite.w/2f-sprite.w*sprite.scale/2;
            	float ty = sprite.y+sprite.h/2f-sprite.h*sprite.scale/2;
            	if (sprite.isClickable() && overlayX>=tx && overlayX<=tx+sprite.w*sprite.scale && overlayY>=ty && overlayY<=ty+sprite.h*sprite.scale)
            	{
            		if (selected!=null && selected.isOverlay) continue;
            		selected = sprite;
            		
            	}else
            	{
            		continue;
            	}
            	
            }
            else{
            	float tx = sprite.x;
            	float ty = sprite.y;
            	if (sprite.isClickable() && x>=tx && x<=tx+sprite.w*sprite.scale && y>=ty && y<=ty+sprite.h*sprite.scale)
            	{
            		if (selected!=null) continue;
            		selected = sprite;

            	}else
            	{
            		continue;
            	}
            	
            }
    	}
		if (selected!=null && !selected.isOverlay && !inBoard) return null;
		return selected;
	}
	/**
	 * Considers only clickable, movable ChipSprites and returns the one whose scaled centre is
	 * closest and within radius, or null.
	 */
	public Sprite getNearestSprite(float x, float y, float radius) {
		ArrayList<Sprite> sprites = new  ArrayList<Sprite>();
		float scale = PixelsPerRow();
		// Same overlay position as getSpriteByPos, reached through screen pixels: 5 * 48 - 96 =
		// 144 pixels, and 144 / 24 = 6 overlay units.
		float screenX = x*scale+mParent.x;
		float screenY = y*scale+mParent.y;
		float overlayX = screenX/PixelsPerRowOverlay();
		float overlayY = screenY/PixelsPerRowOverlay();
		boolean inBoard = (overlayX<=17 && overlayY<=17);
		float distance, mindistance;
		distance = mindistance = 1000;
		Sprite selected=null;
		for (int i = this.mSpriteMaxIndex; i >=0; i --) {
            Sprite sprite = mSpriteCache[i];
            if (sprite == null) continue;
            if (!(sprite instanceof ChipSprite)) continue;
            ChipSprite chip = (ChipSprite) sprite;
            // For an overlay chip both sides are true and it is kept; for a board chip the test
            // reduces to !inBoard, so board chips count only when the point is inside the board.
            if (chip.isOverlay ^ (chip.isOverlay||!inBoard)) continue;
            if (sprite.isClickable() && chip.Movable)
            {
            	sprites.add(sprite);
            }
    	}
		// The distance search runs with one or more candidates.
		if (sprites.size()>0)
		for (Sprite s : sprites)
		{
        	// Overlay chips are measured in overlay units and board chips in board units, each to
        	// the centre of its box scaled from the top-left.
        	if (s.isOverlay)
        	{
        		distance = AngleVector.distance(overlayX, overlayY, s.x+s.w*s.scale/2,s.y+s.h*s.scale/2);
        	}else
        	{
        		distance = AngleVector.distance(x, y, s.x+s.w*s.scale/2,s.y+s.h*s.scale/2);  
        	}
			// Strict less-than keeps the earlier, higher-drawn chip on a tie.
			if (distance <= radius && mindistance > distance)
			{
				mindistance = distance;
				selected = s;
			}
		}
		return selected;
		}
	public void reset() {
		
		
	}
	public void resume() {
		
		
	}
	public void reloadTextures()
	{
	}


	public void exit() {
		
		
	}
	public void release() {
	}
	public void clearLevel() {
	}
	/**
	 * Shorter screen side in pixels, e.g. 480 on an 800x480 surface, used as the level's pixel
	 * width in either orientation.
	 */
	public float AbsoluteWidth()
    {
		return (AngleSurfaceView.roWidth<AngleSurfaceView.roHeight)?AngleSurfaceView.roWidth:AngleSurfaceView.roHeight;
    }
	/**
	 * Keeps the level aspect: 480 / (800 / 480) = 288 for an 800x480 level.
	 */
	public float AbsoluteHeight()
    {
    	return AbsoluteWidth()/((float)w/h);
    }
	/**
	 * Pixels per board unit including the parent zoom; PixelsPerRowOverlay is the same without it.
	 */
	public float PixelsPerRow()
    {   	
		return (AbsoluteWidth()/w)*mParent.scale;
    }
	public float PixelsPerRowOverlay()
    {   	
		return AbsoluteWidth()/w;
    }
	/**
	 * Screen extent in overlay units, e.g. 800 / 24 = 33.3 when w is 20.
	 */
	public float ScreenWidth()
    {   	
		return AngleSurfaceView.roWidth/PixelsPerRowOverlay();
    }
	public float ScreenHeight()
    {   	
		return AngleSurfaceView.roHeight/PixelsPerRowOverlay();
    }

	public Sprite getSpriteMidByPos(float x, float y, Sprite skip)
	{
		return getSpriteMidByPos(x, y, skip, false);
	}
	/**
	 * Collects every hit using the same boxes as getSpriteByPos, with ignoreClickable also
	 * admitting non-clickable sprites. A single hit is returned as is; several are resolved by
	 * distance from the board point to each scaled centre, with ties going to the highest drawn.
	 */
	public Sprite getSpriteMidByPos(float x, float y, Sprite skip, boolean ignoreClickable)
	{
		ArrayList<Sprite> sprites = new  ArrayList<Sprite>();
		for (int i = this.mSpriteMaxIndex; i >=0; i--) {
            Sprite sprite = mSpriteCache[i];
            if (sprite == null) continue;
            if (skip!=null && sprite == skip) {
            	continue;
            }
            
            if (sprite.isOverlay)
            {
            	float scale = PixelsPerRow();
        		float overlayX = (x+mParent.x/scale)*mParent.scale;
        		float overlayY = (y+mParent.y/scale)*mParent.scale;
                	float tx = sprite.x+sprite.w/2f-sprite.w*sprite.scale/2;
                	float ty = sprite.y+sprite.h/2f-sprite.h*sprite.scale/2;
                	if ((sprite.isClickable() || ignoreClickable) && overlayX>=tx && overlayX<=tx+sprite.w*sprite.scale && overlayY>=ty && overlayY<=ty+sprite.h*sprite.scale)
                	{
                		sprites.add(sprite);
                	}
                	else{
                		continue;
                	}
            	
            }
            else{
            	float tx = sprite.x;
            	float ty = sprite.y;
            	if ((sprite.isClickable() || ignoreClickable) && x>=tx && x<=tx+sprite.w*sprite.scale && y>=ty && y<=ty+sprite.h*sprite.scale)
            	{
            		sprites.add(sprite);

            	}else
            	{
            		continue;
            	}
            	
            }
    	}
		if (sprites.size() == 1) return sprites.get(0);
		if (sprites.size()>1)
		{
			float distance, mindistance;
			mindistance=1000;
			Sprite selected = null;
		for (Sprite s : sprites)
		{
			// Overlay sprites are measured in board units here too, unlike in getNearestSprite.
			distance = AngleVector.distance(x, y, s.x+s.w*s.scale/2,s.y+s.h*s.scale/2);
			if (mindistance > distance)
			{
				mindistance = distance;
				selected = s;
			}
		}
		return selected;
		}
		return null;
	}
	/**
	 * Finds only non-clickable sprites, with both kinds using a box scaled about the centre;
	 * several hits are resolved by distance to the unscaled centre.
	 */
	public Sprite getBackgroundSpriteMidByPos(float x, float y)
	{
		ArrayList<Sprite> sprites = new  ArrayList<Sprite>();
		for (int i = this.mSpriteMaxIndex; i >=0; i--) {
            Sprite sprite = mSpriteCache[i];
            if (sprite == null) continue;
            	if (sprite.isOverlay)
                {
                	float scale = PixelsPerRow();
            		float overlayX = (x+mParent.x/scale)*mParent.scale;
            		float overlayY = (y+mParent.y/scale)*mParent.scale;
                	float tx = sprite.x+sprite.w/2f-sprite.w*sprite.scale/2;
                	float ty = sprite.y+sprite.h/2f-sprite.h*sprite.scale/2;
                		if (!sprite.isClickable() && overlayX>=tx && overlayX<=tx+sprite.w*sprite.scale && overlayY>=ty && overlayY<=ty+sprite.h*sprite.scale)
    	            	{
    	            		sprites.add(sprite);
    	            	}
                }
                else{
                	float tx = sprite.x+sprite.w/2f-sprite.w*sprite.scale/2;
                	float ty = sprite.y+sprite.h/2f-sprite.h*sprite.scale/2;
                	if (!sprite.isClickable() && x>=tx && x<=tx+sprite.w*sprite.scale && y>=ty && y<=ty+sprite.h*sprite.scale)
    	            {
    	            		sprites.add(sprite);
    	            }
                }
            	
    	}
		if (sprites.size() == 1) return sprites.get(0);
		if (sprites.size()>1)
		{
			float distance, mindistance;
			mindistance=1000;
			Sprite selected = null;
		for (Sprite s : sprites)
		{
			float tx = s.w/2f; float ty = s.h/2f;
			distance = AngleVector.distance(x, y, s.x+tx,s.y+ty);
			if (mindistance > distance)
			{
				mindistance = distance;
				selected = s;
			}
		}
		return selected;
		}
		return null;
		
	}
	public Sprite setZOrder(Sprite sprite, int newz)
	{
		return null;
	}
	public void back() {
	
	}
	public void relayout() {

		
	}
}
