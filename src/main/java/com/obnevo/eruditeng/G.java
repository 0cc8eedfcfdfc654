/*
 * Static helpers that draw textured rectangles and strings with OpenGL ES, using the draw-texture
 * extension and a crop rectangle to choose a sub-image of the bound texture. A caller binds a
 * texture with bindTexture, and then each draw overload may set the crop through specTexture. The
 * draw overloads turn y values measured down from the top into GL window coordinates by
 * subtracting them from AngleSurfaceView.roHeight. The level-aware overloads first scale
 * coordinates from a BaseLevel's logical width to its absolute width.
 */
package com.obnevo.eruditeng;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.eruditeng.levels.BaseLevel;
import com.obnevo.eruditeng.levels.Sprite;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class G {

    /**
     * Shared crop buffer for the four-int specTexture overload; every call overwrites it.
     */
    private static int[] mTextureIV = new int[4];

    public static void bindTexture(AngleTexture texture, GL10 gl, int mode){
        // Repeats linkToGL until the texture has a positive hardware id, so the bind below never
        // uses id 0.
        while(!(texture.mHWTextureID > 0)){
            texture.linkToGL(gl);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.mHWTextureID);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mode);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, mode);
    }

    public static void specTexture(int[] textureSpec, GL10 gl){
        // A null spec leaves whatever crop rectangle was set last on the bound texture.
        if(textureSpec != null) {
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureSpec, 0);
        }
    }

    public static void specTexture(int x, int y, int w, int h, GL10 gl){
        mTextureIV[0] = x;
        mTextureIV[1] = y;
        mTextureIV[2] = w;
        mTextureIV[3] = h;
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
    }

    /**
     * Unlike the overloads below, h is not subtracted here, so y is treated as the bottom edge;
     * with roHeight 800 and y 100, the quad starts at window y 700.
     */
    public static void draw(GL10 gl, float x, float y, float w, float h){
        ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y, 0.0f, w, h);
    }

    public static void draw(GL10 gl, int[] textureSpec, float x, float y, float w, float h){
        specTexture(textureSpec, gl);
        ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0.0f, w, h);
    }

    public static void drawString(GL10 gl, AngleString str, float x, float y){
        str.mPosition.set(x, y);
        str.draw(gl);
    }

    public static void draw(GL10 gl, BaseLevel level, int[] textureSpec, float x, float y, float w, float h){
        specTexture(textureSpec, gl);
        // Logical-to-screen factor: with AbsoluteWidth 480, level.w 320 and parent scale 1, scale
        // is 1.5, so x 10 with zero offsets becomes ceil(15) = 15.
        float scale = level.AbsoluteWidth()/level.w * level.mParent.scale;
        x = (float) Math.ceil(level.x*scale + level.mParent.x + x*scale);
        y = (float) Math.ceil(level.y*scale + level.mParent.y + y*scale);
        w = (float)Math.ceil(w*scale);
        h = (float) Math.ceil(h*scale);
        ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0.0f, w, h);
    }

    public static void drawOverlay(GL10 gl, BaseLevel level, int[] textureSpec, float x, float y, float w, float h){
        specTexture(textureSpec, gl);
        // Parent scale and parent offset are left out here, unlike draw.
        float scale = level.AbsoluteWidth()/level.w;
        x = (float) Math.ceil(level.x*scale + x*scale);
        y = (float)Math.ceil(level.y*scale + y*scale);
        w = (float) Math.ceil(w*scale);
        h = (float) Math.ceil(h*scale);
        ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0.0f, w, h);
    }

    public static void drawText(GL10 gl, Sprite sprite, AngleString str, float x, float y, float scale, BaseLevel reference){
        float absScale = reference.AbsoluteWidth()/reference.w * reference.mParent.scale;

        // The reference and parent offsets are added unscaled and the result is not rounded,
        // unlike draw.
        x = reference.x + reference.mParent.x + sprite.x*absScale + x*absScale;
        y = reference.y + reference.mParent.y + sprite.y*absScale + y*absScale;

        str.mPosition.mX = x;
        str.mPosition.mY = y;

        str.mScale = reference.mParent.scale*scale;

        str.draw(gl);
    }

    public static void drawText(GL10 gl, Sprite sprite, AngleString str, float scale, BaseLevel reference){
        float absScale = reference.AbsoluteWidth()/reference.w * reference.mParent.scale;

        // Places the string at the sprite's centre, using the sprite's own scale on its size.
        float x = reference.x + reference.mParent.x + sprite.x*absScale + sprite.w*absScale * sprite.scale/2;
        float y = reference.y + reference.mParent.y + sprite.y*absScale + sprite.h*absScale * sprite.scale/2;

        // Moves the string by half its height so that it sits vertically centred on the sprite.
        y -= str.getHeight()/2;

        str.mPosition.mX = x;
        str.mPosition.mY = y;

        str.mScale = reference.mParent.scale*sprite.scale * scale;

        str.draw(gl);
    }
}
