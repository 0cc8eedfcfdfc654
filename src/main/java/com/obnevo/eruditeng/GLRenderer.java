package com.obnevo.eruditeng;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.obnevo.eruditeng.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Minimal perspective renderer; onDrawFrame only clears and moves the modelview matrix and issues
 * no draw calls.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    private Context context;

    public GLRenderer(Context context) {
        this.context = context;
    }

    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // The two translations add up to a net shift of (1, 1, -6).
        gl.glTranslatef(0, 0, -5.0f);
        gl.glTranslatef(1.0f, 1.0f, -1.0f);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.v("Tutorial", "onSurfaceChanged Triggered");
        if (height == 0) { 						//Prevent A Divide By Zero By
            height = 1; 						//Making Height Equal One
        }

        gl.glViewport(0, 0, width, height); 	//Reset The Current Viewport
        gl.glMatrixMode(GL10.GL_PROJECTION); 	//Select The Projection Matrix
        gl.glLoadIdentity(); 					//Reset The Projection Matrix

        //Calculate The Aspect Ratio Of The Window
        GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 100.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW); 	//Select The Modelview Matrix
        gl.glLoadIdentity(); 					//Reset The Modelview Matrix
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("Tutorial", "onSurfaceCreated Triggered");
        gl.glEnable(GL10.GL_TEXTURE_2D);			//Enable Texture Mapping
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClearDepthf(1.0f); 					//Depth Buffer Setup.
        // Blending is enabled but glBlendFunc is never set here, so the GL default function
        // applies.
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_MULTISAMPLE);
        // With GL_LEQUAL, a fragment at the same depth as one already drawn still passes, so later
        // draws at equal depth show.
        gl.glEnable(GL10.GL_DEPTH_TEST); 			//Enables Depth Testing.
        gl.glDepthFunc(GL10.GL_LEQUAL); 			//The Type Of Depth Testing To Do.

        //Really Nice Perspective Calculations.
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
}
