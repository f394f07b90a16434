/*
 * Turns the player name saved in SharedPreferences into a cloud of textured star quads and draws
 * them with a GLES20 shader program. The name is drawn into a small offscreen bitmap, and each
 * pixel with a nonzero blue channel becomes one quad copied from a square mesh read from an asset,
 * with a random velocity and an alpha taken from that blue value. loadSquareModel must fill the
 * square mesh before initialize compiles the program, uploads the star texture and builds the
 * direct vertex buffers. Each draw call then advances the game state and, only while the scene is
 * not playing, steps an angle and a falling magnitude uniform and draws all quads with additive
 * blending.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.GlUtil;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the player's high score name as a field of star particles.
 */
public class HighScoreRenderer {
    private static String TAG = "Rocket in space - HighScoreRenderer";

    /**
     * Assigned by both initialize and draw; draw reads gameState, isPlaying, getAspectScale,
     * glUtil and projectionMatrix through it.
     */
    GameScene renderer = null;

    private final float offsetStart = 25.0f;
    private final float offsetEnd = -5.0f;

    private final String vertexShaderPath   = "shaders/highscore/highscore.vert";
    private final String fragmentShaderPath = "shaders/highscore/highscore.frag";

    private int programHandle;
    private int vertexPositionLocation;
    private int textureCoordLocation;
    private int offsetCoordLocation;
    private int antialiasingLocation;
    private int mvpMatrixLocation;
    private int angleLocation;
    private int magLocation;

    /**
     * Degrees sent to uAngle; rises by 0.7 on each drawn frame and wraps past 360.
     */
    private float angle;
    /**
     * Value sent to uMag; reset to 1 while playing, then lowered by 0.002 per drawn frame down to
     * 0.
     */
    private float magnitude;

    Pose viewSettings = new Pose();

    int textureWidth = 256;
    int textureHeight = 64;

    /**
     * Column-major model matrix that is overwritten with projection times model on every drawn
     * frame.
     */
    private float[] mvpMatrix = new float[16];
    float[] scratchColor = new float[3];

    /**
     * draw does nothing until this is set; both initialize and loadSquareModel set it.
     */
    boolean initialized = false;

    Bitmap starBitmap;

    /**
     * Count of position floats (18 per text pixel), not of vertices; draw divides it by 3.
     */
    int vertexCount;

    int squareVertexFloatCount = 0;
    int   squareTexCoordFloatCount = 0;
    /**
     * Square mesh read by loadSquareModel; buildStarField reads the first 18 vertex floats and 12
     * texture floats, so the asset must hold at least that many.
     */
    float[] squareVertices = null;
    float[] squareTexCoords = null;

    // 6 vertices (two triangles) per lit pixel, 3 components each
    float[] starPositions = null;
    private FloatBuffer positionBuffer = null;

    // Per Vertex 2 tex coord elements.
    float[] starTexCoords;
    private FloatBuffer texCoordBuffer = null;

    // Per Vertex 1 float element. These will indicate the alpha for a particular star particle, which is used for the antialiasing effect
    float[] starAlphas = null;
    private FloatBuffer alphaBuffer = null;

    // Per Vertex 3 float elements. The velocity for each 2D position pixel.
    float[] starVelocities;
    private FloatBuffer velocityBuffer = null;

    int[] secondaryTextureId = new int[1];
    int[] textureId = new int[1];

    private void initSettings()
    {
        // Allocates the matrix only when absent, so repeated calls reuse the same Matrix4.
        if(viewSettings.worldMatrix == null)
            viewSettings.worldMatrix = new Matrix4();

        viewSettings.offsetX = 1500f;
        viewSettings.offsetY = 2000f;
        viewSettings.offsetZ = 3400f;

        // Writes the identity matrix one element at a time.
        viewSettings.worldMatrix.m00 = 1.0f;
        viewSettings.worldMatrix.m01 = 0.0f;
        viewSettings.worldMatrix.m02 = 0.0f;
        viewSettings.worldMatrix.m03 = 0.0f;

        viewSettings.worldMatrix.m10 = 0.0f;
        viewSettings.worldMatrix.m11 = 1.0f;
        viewSettings.worldMatrix.m12 = 0.0f;
        viewSettings.worldMatrix.m13 = 0.0f;

        viewSettings.worldMatrix.m20 = 0.0f;
        viewSettings.worldMatrix.m21 = 0.0f;
        viewSettings.worldMatrix.m22 = 1.0f;
        viewSettings.worldMatrix.m23 = 0.0f;

        viewSettings.worldMatrix.m30 = 0.0f;
        viewSettings.worldMatrix.m31 = 0.0f;
        viewSettings.worldMatrix.m32 = 0.0f;
        viewSettings.worldMatrix.m33 = 1.0f;
    }

    private void clearState()
    {

    }

    private void loadShaderProgram(Context context)
    {
        // load the vertex and fragment
        String vertexShader = GlUtil.loadShaderAsset(vertexShaderPath, context);
        String fragmentShader = GlUtil.loadShaderAsset(fragmentShaderPath, context);

        programHandle = GlUtil.createProgram(TAG, vertexShader, fragmentShader);
        // A zero handle means creation failed; the method then returns without throwing and leaves
        // every location at its earlier value.
        if (programHandle == 0) {
            return;
        }

        // glGetAttribLocation and glGetUniformLocation return -1 when a name is not an active
        // variable of the linked program, so each missing name below ends in a RuntimeException.
        vertexPositionLocation = GLES20.glGetAttribLocation(programHandle, "aVertexPosition");
        GlUtil.checkGlError("glGetAttribLocation aVertexPosition");
        if (vertexPositionLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aVertexPosition");
        }

        textureCoordLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation aTextureCoord");
        if (textureCoordLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        offsetCoordLocation = GLES20.glGetAttribLocation(programHandle, "aOffsetCoord");
        GlUtil.checkGlError("glGetAttribLocation aOffsetCoord");
        if (offsetCoordLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aOffsetCoord");
        }

        antialiasingLocation = GLES20.glGetAttribLocation(programHandle, "aAntialiasing");
        GlUtil.checkGlError("glGetAttribLocation aAntialiasing");
        if (antialiasingLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aAntialiasing");
        }

        mvpMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpMatrixLocation == -1) {
            throw new RuntimeException("Could not get uniform location for uMVPMatrix");
        }

        angleLocation = GLES20.glGetUniformLocation(programHandle, "uAngle");
        GlUtil.checkGlError("glGetUniformLocation uAngle");
        if (angleLocation == -1) {
            throw new RuntimeException("Could not get attrib location for uAngle");
        }

        magLocation = GLES20.glGetUniformLocation(programHandle, "uMag");
        GlUtil.checkGlError("glGetUniformLocation uMag");
        if (magLocation == -1) {
            throw new RuntimeException("Could not get attrib location for uMag");
        }
    }

    /**
     * Creates one texture on unit 0 and fills it from the star image; it must run on the thread
     * that owns the current GL context.
     */
    public void loadStarTexture(Context context)
    {
        // Create a texture handle

        GLES20.glGenTextures( 1, textureId, 0);

        // Tell OpenGL that we are working on textureHandle[0]
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);

        // No mipmaps are built, which the nearest minification filter does not need; clamping
        // keeps edge texels from wrapping around.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

        // Magnification would use linear
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // We need to decide a wrap style
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The stream is closed in the finally block even if decoding throws, and an IOException
        // from close is ignored; the decoded bitmap is uploaded into textureId[0], which is still
        // bound.
        InputStream inputStream = context.getResources().openRawResource(R.drawable.star64x64);
        try
        {
            starBitmap = BitmapFactory.decodeStream(inputStream);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(IOException e)
            {
                // Ignore.
            }
        }

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, starBitmap, 0);

        // We are done using the bitmap so we should recycle it.
        starBitmap.recycle();
    }


    public void initialize(GameScene scene, Context context)
    {
        renderer = scene;

        // Program, texture and star buffers are built in this order; buildStarField indexes
        // squareVertices and squareTexCoords for every text pixel.
        loadShaderProgram(context);
        loadStarTexture(context);

        buildStarField(context);

        initialized = true;
    }

    public void draw(GameScene scene, GL10 gl)
    {
        renderer = scene;

        if(!initialized)
        {
            return;
        }

        // The game state advances on every call, whether or not the name is drawn.
        renderer.gameState.update();

        // While playing, nothing is drawn and the animation is reset, so the first frame after
        // play starts at angle 0.7 and magnitude 0.998.
        if(renderer.isPlaying())
        {
            magnitude = 1.0f;
            angle = 0.0f;
            return;
        }

        GLES20.glUseProgram(programHandle);
        renderer.glUtil.checkGlError("glUseProgram");

        // Depth test and culling are off so every quad is drawn no matter how it faces or
        // overlaps.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable( GLES20.GL_CULL_FACE );

        // For transparent backgrounds in triangles
        GLES20.glEnable(GLES20.GL_BLEND);

        // Additive blending: each fragment adds its colour scaled by its alpha, so overlapping
        // stars brighten instead of hiding each other.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);

        // Translation column: with an aspect scale of 1.0 the name sits at y = 160 - 60 = 100, and
        // at z = -3200.
        mvpMatrix[12] = 0.0f;
        mvpMatrix[13] = (60.0f * -renderer.getAspectScale()) + 160.0f;
        mvpMatrix[14] = -3200;

        // Upper 3x3 is identity, so the model matrix only translates.
        mvpMatrix[0] = 1.0f;
        mvpMatrix[1] = 0.0f;
        mvpMatrix[2] = 0.0f;

        mvpMatrix[4] = 0.0f;
        mvpMatrix[5] = 1.0f;
        mvpMatrix[6] = 0.0f;

        mvpMatrix[8] = 0.0f;
        mvpMatrix[9] = 0.0f;
        mvpMatrix[10] = 1.0f;

        // Bottom row
        mvpMatrix[3] = 0.0f;
        mvpMatrix[7] = 0.0f;
        mvpMatrix[11] = 0.0f;
        mvpMatrix[15] = 1.0f;

        // Left-multiplies by the scene projection, giving the combined matrix sent as uMVPMatrix.
        Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        renderer.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

        // glVertexAttribPointer reads from the buffer's current position, so each buffer is
        // rewound first.
        positionBuffer.position(0);
        GLES20.glVertexAttribPointer(vertexPositionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, positionBuffer);
        renderer.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
        GLES20.glEnableVertexAttribArray(vertexPositionLocation);
        renderer.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
        renderer.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        renderer.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        velocityBuffer.position(0);
        // Reads 2 floats per vertex with a 12-byte stride, so aOffsetCoord gets each vertex's x
        // and y velocity and the z value is stepped over.
        GLES20.glVertexAttribPointer(offsetCoordLocation, 2, GLES20.GL_FLOAT, false, 3 * 4, velocityBuffer);
        renderer.glUtil.checkGlError("glVertexAttribPointer maOffsetHandle");
        GLES20.glEnableVertexAttribArray(offsetCoordLocation);
        renderer.glUtil.checkGlError("glEnableVertexAttribArray maOffsetHandle");

        // Wraps once past 360, e.g. 359.7 + 0.7 = 360.4 becomes 0.4.
        angle += 0.7f;
        if(angle > 360.0f) angle -= 360.0f;
        GLES20.glUniform1f(angleLocation, angle);
        renderer.glUtil.checkGlError("glUniform1f glUniform1f");

        // Starting from 1.0, the magnitude reaches 0 after 500 drawn frames and stays there.
        magnitude -= 0.002f;
        if(magnitude < 0.0f) magnitude = 0.0f;
        GLES20.glUniform1f(magLocation, magnitude);
        renderer.glUtil.checkGlError("glUniform1f glUniform1f");

        alphaBuffer.position(0);
        GLES20.glVertexAttribPointer(antialiasingLocation, 1, GLES20.GL_FLOAT, false, 1 * 4, alphaBuffer);
        renderer.glUtil.checkGlError("glVertexAttribPointer maAntialiasingHandle");
        GLES20.glEnableVertexAttribArray(antialiasingLocation);
        renderer.glUtil.checkGlError("glEnableVertexAttribArray maAntialiasingHandle");


        // vertexCount / 3 is the vertex count: 100 text pixels give 1800 floats, so 600 vertices
        // or 200 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, (vertexCount / 3));
        renderer.glUtil.checkGlError("glDrawArrays");

        // Disables the arrays and unbinds texture, blend and program so later drawing by other
        // code starts from default state.
        GLES20.glDisableVertexAttribArray(vertexPositionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glDisableVertexAttribArray(offsetCoordLocation);
        GLES20.glDisableVertexAttribArray(antialiasingLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glUseProgram(0);
    }

    public void loadSquareModel(GL10 gl, Context ctx) {

        try {
            // Open the mesh file that defines about our object's coordinates
            InputStream is = ctx.getAssets().open("square.3");

            // Read the file
            DataInputStream dis = new DataInputStream(is);
            // The asset is read in DataInputStream's big-endian order: an int count, that many
            // floats, then a second count and its floats.
            int i;

            // First, the vertices
            squareVertexFloatCount = dis.readInt();

            // A negative count throws NegativeArraySizeException, which the IOException handler
            // below does not catch.
            squareVertices = new float[squareVertexFloatCount];
            for(i = 0; i < squareVertexFloatCount; i++) {
                squareVertices[i] = dis.readFloat();
            }

            // Then the texture coordinates
            squareTexCoordFloatCount = dis.readInt();
            squareTexCoords = new float[squareTexCoordFloatCount];

            for(i = 0; i < squareTexCoordFloatCount; i++) {
                squareTexCoords[i] = dis.readFloat();
            }

            dis.close();
            is.close();
        } catch (IOException e) {
            // After an IOException the method still goes on to set initialized, so the arrays may
            // be null or partly filled.
            System.out.println("IO error: " + e);
        }

        clearState();

        initSettings();

        // Sets the same flag that initialize sets; draw checks only this flag.
        initialized = true;
    }

    // Draws the stored player name into a 128x32 bitmap and builds one star quad
    // (two triangles) for every pixel that has a non-zero blue component
    public void buildStarField(Context context)
    {
        // Names longer than 128 pixels at this text size are cut off, since only this 128x32
        // bitmap is scanned.
        Bitmap texture = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture);
        // The low byte of this fill is zero, so the background itself never counts as text.
        texture.eraseColor(0x55550000);

        // Apply the drawable
        Drawable logo = context.getResources().getDrawable( R.drawable.black128x32 );
        logo.setBounds( 0, 0, 128, 32 );
        logo.draw( canvas ); // Draw the image to our texture through our canvas

        Paint paint = new Paint();

        // Text size 24 with the baseline at y = 22 keeps most glyphs inside the 32 rows.
        paint.setTextSize(24);

        paint.setAntiAlias(true);

        // Blue text; only the blue channel is sampled below
        paint.setARGB(0xFF, 0x00, 0x00, 0xFF);

        // With no stored name the empty string is drawn, which leaves no text pixels.
        SharedPreferences prefs = context.getSharedPreferences("com.example.infinitum", Context.MODE_PRIVATE);
        String name = prefs.getString("NAME", "");

        // now draw string to given canvas
        canvas.drawText(name, 0,                                          // x (0)
                22,                                         // y (22.0f)
                paint);                       // 'paint' instance

        // Start values lie past the last column (127) and row (31), so the first text pixel
        // replaces them.
        int leftmostPoint = 0x100;
        int rightmostPoint = 0;
        int topmostPoint = 0x20;
        int bottommostPoint = 0;
        int textPixels = 0;

        // Get the boundaries and count text pixels
        for(int x = 0; x < 0x80; x++)
        {
            for(int y = 0; y < 0x20; y++)
            {
                // getPixel returns an ARGB int, so the low byte is the blue channel.
                int pixel = texture.getPixel(x, y);

                // This is a text pixel
                if((pixel & 0xff) != 0)
                {
                    textPixels++;

                    // Check the boundaries of this text
                    if(x < leftmostPoint) leftmostPoint = x;
                    if(x > rightmostPoint) rightmostPoint = x;

                    if(y < topmostPoint) topmostPoint = y;
                    if(y > bottommostPoint) bottommostPoint = y;
                }
            }
        }

        // With no text pixels the bounds stay at their start values, giving half width (0 - 256) /
        // 2 = -128, half height -16, zero-length arrays and a zero-vertex draw.
        int halfTextWidth  = (rightmostPoint - leftmostPoint) / 2;
        int halfTextHeight = (bottommostPoint - topmostPoint) / 2;

        // 6 vertices (two triangles) per text pixel, 3 components each
        starPositions = new float[textPixels * 6 * 3];

        // Per Vertex 2 tex coord elements.
        starTexCoords = new float[textPixels * 6 * 2];

        // Per Vertex 1 float element. These will indicate the alpha for a particular star particle, which is used for the antialiasing effect
        starAlphas = new float[textPixels * 6 * 1];

        // Per Vertex 3 float elements. The velocity for each 2D position pixel.
        starVelocities = new float[textPixels * 6 * 3];

        // Equals textPixels * 18, the number of position floats.
        vertexCount = starPositions.length;

        // Unseeded, so each build scatters the stars differently.
        Random rand = new Random();

        // Run through every pixel again and only add text pixels to our star particle buffers
        float xOffset = halfTextWidth - leftmostPoint;
        // Both offsets feed the position formulas below.
        float yOffset = halfTextHeight - topmostPoint;

        int starIndex = 0;

        for(int x = 0; x < 0x80; x++)
        {
            for(int y = 0; y < 0x20; y++)
            {
                int pixel = texture.getPixel(x, y);
                int alpha = (pixel & 0xff);

                // Skip pixels without text
                if(alpha == 0) continue;

                // 6 vertices for the two triangles, 3 coordinates each
                for(int i = 0; i < 6; i++)
                {
                    // The x term reduces to (x - halfTextWidth) * 20: with left 2 and right 62,
                    // halfTextWidth is 30 and xOffset 28, so pixel x = 32 gives (30 - 28) * 20 =
                    // 40 added to the mesh x.
                    starPositions[starIndex * 6 * 3 + i * 3 + 0] = squareVertices[i * 3 + 0] + ((x - leftmostPoint) - xOffset) * 20.0f;
                    // Negated so lower bitmap rows land lower on screen: with top 4 and bottom 24,
                    // halfTextHeight is 10 and yOffset 6, so row 14 gives (4 - 6) * 20 = -40,
                    // negated to +40.
                    starPositions[starIndex * 6 * 3 + i * 3 + 1] = squareVertices[i * 3 + 1] - (((y - halfTextHeight) - yOffset) * 20.0f);
                    starPositions[starIndex * 6 * 3 + i * 3 + 2] = squareVertices[i * 3 + 2];
                }

                // x and y velocities lie in [-1250, 1250) and z in [9000, 27000), shared by all
                // six vertices so each quad moves as a whole.
                float xVel = (rand.nextFloat() * 2500.0f) - 1250.0f;
                float yVel = (rand.nextFloat() * 2500.0f) - 1250.0f;

                float zVel = 9000.0f + (rand.nextFloat() * 18000.0f);

                for(int i = 0; i < 6; i++)
                {
                    // Texture coordinates are the same for each pixel
                    starTexCoords[(starIndex * 6 + i) * 2 + 0] = squareTexCoords[i * 2 + 0];
                    starTexCoords[(starIndex * 6 + i) * 2 + 1] = squareTexCoords[i * 2 + 1];

                    // The blue value becomes the vertex alpha, e.g. 128 gives 128 / 255 ≈ 0.502,
                    // so anti-aliased glyph edges give fainter stars.
                    starAlphas[starIndex * 6 + i] = alpha / 255.0f;

                    // Apply the 'random' velocity for this pixel location.
                    starVelocities[starIndex * 6 * 3 + i * 3 + 0] = xVel;
                    starVelocities[starIndex * 6 * 3 + i * 3 + 1] = yVel;
                    starVelocities[starIndex * 6 * 3 + i * 3 + 2] = zVel;
                }

                starIndex++;
            }
        }

        // Direct native-order buffers are used because GL reads client-side vertex arrays straight
        // from their memory.
        ByteBuffer bb = ByteBuffer.allocateDirect(starPositions.length * 4);
        bb.order(ByteOrder.nativeOrder());

        positionBuffer = bb.asFloatBuffer();
        positionBuffer.put(starPositions);
        positionBuffer.position(0);


        ByteBuffer bb2 = ByteBuffer.allocateDirect(starTexCoords.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb2.asFloatBuffer();
        texCoordBuffer.put(starTexCoords);
        texCoordBuffer.position(0);

        ByteBuffer bb3 = ByteBuffer.allocateDirect(starAlphas.length * 4);
        bb3.order(ByteOrder.nativeOrder());
        alphaBuffer = bb3.asFloatBuffer();
        alphaBuffer.put(starAlphas);
        alphaBuffer.position(0);

        ByteBuffer bb4 = ByteBuffer.allocateDirect(starVelocities.length * 4);
        bb4.order(ByteOrder.nativeOrder());
        velocityBuffer = bb4.asFloatBuffer();
        velocityBuffer.put(starVelocities);
        velocityBuffer.position(0);

        // Only the FloatBuffers are kept after this; the Java arrays are dropped.
        starVelocities = null;
        starPositions = null;
        starTexCoords = null;
        starAlphas = null;
    }

}
