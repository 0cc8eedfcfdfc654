/*
 * Draws flat-colored rectangles and lines through OpenGL ES 1.0 vertex arrays. A Draw object
 * builds its rectangle once and redraws it in translucent green, while square and drawLine build a
 * new buffer on every call. draw and drawLine switch texturing off and back on around the draw;
 * square leaves texture state as the caller set it.
 */
package com.obnevo.eruditeng;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Draw {
    /**
     * A direct, native-order buffer, the form glVertexPointer reads on Android; vertices keeps the
     * same data and supplies the vertex count.
     */
    private FloatBuffer vertexBuffer;  // buffer holding the vertices
    private float vertices[] = null;

    public Draw(float x, float y, float width, float height) 
    {
        // Four corners in triangle-strip order, forming two triangles. For x 0, y 0, width 10,
        // height 5 the points are (0,5), (0,0), (10,5), (10,0).
        vertices = new float[]
        {
        x,y + height, 0.0f,
        x, y, 0.0f,
        x + width, y + height, 0.0f,
        x + width, y, 0.0f,
        };
        // Four bytes per float, twelve floats, 48 bytes.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }
    
    public void draw(GL10 gl)
    {
    	// Texturing and the texture coordinate array are disabled for the flat fill and re-enabled
    	// afterwards, so textured drawing that follows still has them.
    	gl.glDisable(GL10.GL_TEXTURE_2D);
    	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glColor4f(0.0f, 1.0f, 0.0f, 0.5f);
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
    	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
    	gl.glEnable(GL10.GL_TEXTURE_2D);	
    }
    
    /**
     * Takes opposite corners (x1, y1) and (x2, y2) and an RGBA fill; the buffer is allocated per
     * call and dropped afterwards.
     */
    public static void square(GL10 gl, float x1, float y1, float x2, float y2, float r, float g, float b, float a)
    {
        float vertices[] = new float[]
        {
        x1, y2, 0.0f,
        x1, y1, 0.0f,
        x2, y2, 0.0f,
        x2, y1, 0.0f,
        };
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(r, g, b, a);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        ((Buffer) vertexBuffer).clear();
    }
    
    public static void drawLine(GL10 gl, float x1, float y1, float x2, float y2, float r, float g, float b, float a)
    {
    	float vertices[] = new float[]
                {
                x1, y1,
                x2, y2
                };
                ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
                byteBuf.order(ByteOrder.nativeOrder());
                FloatBuffer vertexBuffer = byteBuf.asFloatBuffer();
                vertexBuffer.put(vertices);
                ((Buffer) vertexBuffer).position(0);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glColor4f(r, g, b, a);
                // Two floats per vertex here, unlike the three used for rectangles.
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
                gl.glDrawArrays(GL10.GL_LINES, 0, 2);
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);        
                gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
