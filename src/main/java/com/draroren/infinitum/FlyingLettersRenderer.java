/*
 * Turns three fixed multi-line texts (intro, credits, ending) into textured quads, one quad per
 * character, and draws one of them per frame with an additively blended shader whose time uniform
 * counts down. loadAssets counts the characters, sizes the per-vertex arrays, fills them through
 * setLetterBounds and layoutLetter, and copies them into direct FloatBuffers. attach must run
 * first so the shader locations exist, and loadAssets must run before draw so the buffers are not
 * null. draw calls advanceScene each frame, which switches scenes whenever time falls below -8.5,
 * and draw picks the buffers and the Bezier matrix for the current scene.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draroren.infinitum.math.GlUtil;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FlyingLettersRenderer
{
    private static String TAG = "Pilot in space - FlyingLettersRenderer";
    GameScene game = null;
    private final String vertexShaderPath = "shaders/flyingletters/flyingletters.vert";
    private final String fragmentShaderPath = "shaders/flyingletters/flyingletters.frag";
    /**
     * Stays 0 when GlUtil.createProgram returns 0; initShaderProgram then stops before looking up
     * any location.
     */
    private int program;
    private int vertexPositionLocation;
    private int textureCoordLocation;
    private int timeOffsetLocation;
    private int offsetCoordLocation;
    private int aspectLocation;
    private int timeLocation;
    private int mvpMatrixLocation;
    private int bezierLocation;
    /**
     * Each count includes the '=' separators, so the arrays built from it hold more slots than
     * there are drawn glyphs.
     */
    private int introCharCount;
    private int creditsCharCount;
    private int endingCharCount;
    /**
     * Its offsets and world matrix are set by resetCamera and read by draw when it builds the
     * model matrix.
     */
    Pose                          camera           = new Pose();
    /**
     * 0 selects the intro, 1 the credits, and any other value the ending; draw, advanceScene and
     * setScene all read or write it.
     */
    private int sceneIndex = 0;

    /**
     * Running horizontal pen position; build methods reset it to 1.23 at the start of each line,
     * and layoutLetter moves it left after each glyph.
     */
    private float cursorX = -0.98f;
    /**
     * Counts down by 0.003 per drawn frame; at -4 the per-vertex timing switches from the A
     * buffers to the B buffers, and below -8.5 advanceScene resets it to 0.
     */
    private float time = 2.5f;

    private float[]                      modelMatrix             = new float[16];
    private float[]                      viewMatrix              = new float[16];
    private float[]                      mvpMatrix               = new float[16];
    /**
     * Shared scratch matrix: loadMatrix and loadTransposedMatrix overwrite it, and draw then
     * translates and multiplies it in place.
     */
    private float[]                      tempMatrix              = new float[16];
    /**
     * Column-major 4x4 passed to uBezier; columns 0 to 2 each hold an x, y, z point with w 0, and
     * column 3 is all zero. Scene 0 uses A, the other scenes use B.
     */
    private float[]                bezierControlA          = new float[16];
    private float[] bezierControlB = new float[16];
    /**
     * Output of transformPoint; it is overwritten on every call.
     */
    private float[]                      viewPosition            = new float[3];

    /**
     * Writes the upper-left 3x3 of m into tempMatrix transposed, while the fourth row and column
     * land where loadMatrix puts them; for a pure rotation this 3x3 transpose is its inverse.
     */
    private void loadTransposedMatrix(Matrix4 m)
    {
        tempMatrix[0] = m.m00;
        tempMatrix[1] = m.m10;
        tempMatrix[2] = m.m20;
        tempMatrix[3] = m.m03;
        tempMatrix[4] = m.m01;
        tempMatrix[5] = m.m11;
        tempMatrix[6] = m.m21;
        tempMatrix[7] = m.m13;
        tempMatrix[8] = m.m02;
        tempMatrix[9] = m.m12;
        tempMatrix[10] = m.m22;
        tempMatrix[11] = m.m23;
        tempMatrix[12] = m.m30;
        tempMatrix[13] = m.m31;
        tempMatrix[14] = m.m32;
        tempMatrix[15] = m.m33;
    }

    /**
     * Multiplies inPoint by the upper-left 3x3 of the column-major matrix m and ignores the
     * translation entries 12 to 14, so only rotation and scale apply; the result goes to
     * viewPosition.
     */
    private void transformPoint(float[] inPoint, float[] m)
    {
        viewPosition[0] = ((m[0] * inPoint[0]) + (m[4] * inPoint[1]) + (m[8] * inPoint[2]));
        viewPosition[1] = ((m[1] * inPoint[0]) + (m[5] * inPoint[1]) + (m[9] * inPoint[2]));
        viewPosition[2] = ((m[2] * inPoint[0]) + (m[6] * inPoint[1]) + (m[10] * inPoint[2]));
    }

    /**
     * Loads both shader sources from assets, links them, then looks up four attributes and four
     * uniforms. Any name that comes back -1 throws a RuntimeException, and GLSL compilers drop
     * variables a shader never uses, so every name must stay in active use in the shaders.
     */
    private void initShaderProgram(Context context) {
        String vertexShader = GlUtil.loadShaderAsset(vertexShaderPath,context);
        String fragmentShader = GlUtil.loadShaderAsset(fragmentShaderPath,context);
        program = GlUtil.createProgram(TAG, vertexShader, fragmentShader);
        // A failed link returns here quietly, leaving every location at its default of 0.
        if (program == 0)
        {
            return;
        }
        vertexPositionLocation = GLES20.glGetAttribLocation(program, "aVertexPosition");
        GlUtil.checkGlError("glGetAttribLocation aVertexPosition");
        if (vertexPositionLocation == -1)
        {
            throw new RuntimeException("Could not get attrib location for aVertexPosition");
        }
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation aTextureCoord");
        if (textureCoordLocation == -1)
        {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        offsetCoordLocation = GLES20.glGetAttribLocation(program, "aOffsetCoord");
        GlUtil.checkGlError("glGetAttribLocation aOffsetCoord");
        if (offsetCoordLocation == -1)
        {
            throw new RuntimeException("Could not get attrib location for aOffsetCoord");
        }
        timeOffsetLocation = GLES20.glGetAttribLocation(program, "aTimeOffset");
        GlUtil.checkGlError("glGetAttribLocation aTimeOffset");
        if (timeOffsetLocation == -1)
        {
            throw new RuntimeException("Could not get attrib location for aTimeOffset");
        }
        aspectLocation = GLES20.glGetUniformLocation(program, "uAspect");
        GlUtil.checkGlError("glGetUniformLocation uAspect");
        if (aspectLocation == -1)
        {
            throw new RuntimeException("Could not get attrib location for uAspect");
        }
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpMatrixLocation == -1)
        {
            throw new RuntimeException("Could not get uniform location for uMVPMatrix");
        }
        timeLocation = GLES20.glGetUniformLocation(program, "uTime");
        GlUtil.checkGlError("glGetUniformLocation uTime");
        if (timeLocation == -1)
        {
            throw new RuntimeException("Could not get attrib location for uTime");
        }
        bezierLocation = GLES20.glGetUniformLocation(program, "uBezier");
        GlUtil.checkGlError("glGetUniformLocation uBezier");
        if (bezierLocation == -1)
        {
            throw new RuntimeException("Could not get uniform location for muBezierHandle");
        }
    }

    /**
     * Scratch vector for draw: the difference between this renderer's camera offsets and the game
     * camera position.
     */
    float[] tOff = new float[3];

    /**
     * Copies m into tempMatrix in row order m00, m01, m02, m03, m10, and so on, with no
     * transposition.
     */
    private void loadMatrix(Matrix4 m)
    {
        tempMatrix[0] = m.m00;
        tempMatrix[1] = m.m01;
        tempMatrix[2] = m.m02;
        tempMatrix[3] = m.m03;
        tempMatrix[4] = m.m10;
        tempMatrix[5] = m.m11;
        tempMatrix[6] = m.m12;
        tempMatrix[7] = m.m13;
        tempMatrix[8] = m.m20;
        tempMatrix[9] = m.m21;
        tempMatrix[10] = m.m22;
        tempMatrix[11] = m.m23;
        tempMatrix[12] = m.m30;
        tempMatrix[13] = m.m31;
        tempMatrix[14] = m.m32;
        tempMatrix[15] = m.m33;
    }

    /**
     * Creates the world matrix if absent, sets it to identity, and places the camera at fixed
     * offsets of 1500, 2000 and 3400.
     */
    private void resetCamera()
    {
        if (camera.worldMatrix == null)
        {
            camera.worldMatrix = new Matrix4();
        }
        camera.offsetX = 1500.0F;
        camera.offsetY = 2000.0F;
        camera.offsetZ = 3400.0F;

        camera.worldMatrix.m00 = 1.0F;
        camera.worldMatrix.m01 = 0.0F;
        camera.worldMatrix.m02 = 0.0F;
        camera.worldMatrix.m03 = 0.0F;
        camera.worldMatrix.m10 = 0.0F;
        camera.worldMatrix.m11 = 1.0F;
        camera.worldMatrix.m12 = 0.0F;
        camera.worldMatrix.m13 = 0.0F;
        camera.worldMatrix.m20 = 0.0F;
        camera.worldMatrix.m21 = 0.0F;
        camera.worldMatrix.m22 = 1.0F;
        camera.worldMatrix.m23 = 0.0F;
        camera.worldMatrix.m30 = 0.0F;
        camera.worldMatrix.m31 = 0.0F;
        camera.worldMatrix.m32 = 0.0F;
        camera.worldMatrix.m33 = 1.0F;
    }

    /**
     * Set by both attach and loadAssets; draw returns right after advanceScene while it is false.
     */
    boolean ready = false;
    /**
     * Texture-space rectangle of the current glyph. setLetterBounds fills it and layoutLetter
     * reads it, so the two must be called in that order for each character.
     */
    public class Bounds
    {
        float left;
        float right;
        float bottom;
        float top;
    }

    private float[] letterTexCoords = new float[12];
    /**
     * Only the first 12 entries are written: six 2D vertices, two triangles per glyph.
     */
    private float [] letterQuad = new float[18];
    Bounds bounds = new Bounds();

    /**
     * Drops the intro and credits float arrays once their contents have been put into direct
     * buffers; FloatBuffer.put copies the data, so drawing still works. The ending arrays and both
     * TimeB arrays stay allocated.
     */
    private void clearBuffers()
    {
        introPositions = null;
        introTexCoords = null;
        introOffsets = null;
        introTimeA = null;
        creditsTexCoords = null;
        creditsPositions = null;
        creditsOffsets = null;
        creditsTimeA = null;
    }

    /**
     * Builds a quad from the current bounds, with width w = right - left and height h = top -
     * bottom in texture units, sets its texture coordinates, and moves cursorX left. Example: a
     * glyph 20/512 wide gives w of about 0.039, so cursorX drops by 0.039 + 0.0137, from 1.23 to
     * about 1.177.
     */
    private void layoutLetter()
    {
        float w = bounds.right - bounds.left;
        float h = bounds.top - bounds.bottom;
        // Triangles are (-w, 0.01), (-w, h+0.01), (0, 0.01) and (-w, h+0.01), (0, h+0.01), (0,
        // 0.01); the whole quad sits 0.01 above its baseline.
        letterQuad[0] = -w;
        letterQuad[1] = 0.01f;
        letterQuad[2] = -w;
        letterQuad[3] = h + 0.01f;
        letterQuad[4] = 0.0f;
        letterQuad[5] = 0.01f;

        letterQuad[6] = -w;
        letterQuad[7] = h + 0.01f;
        letterQuad[8] = 0.0f;
        letterQuad[9] = h + 0.01f;
        letterQuad[10] = 0.0f;
        letterQuad[11] = 0.01f;

        // The lower edge of the quad samples bounds.top and the upper edge samples bounds.bottom,
        // so the glyph's texture vertical axis runs opposite to y. The x = -w vertices take
        // bounds.right and the x = 0 vertices take bounds.left.
        letterTexCoords[0] = bounds.right;
        letterTexCoords[1] = bounds.top;
        letterTexCoords[2] = bounds.right;
        letterTexCoords[3] = bounds.bottom;
        letterTexCoords[4] = bounds.left;
        letterTexCoords[5] = bounds.top;
        letterTexCoords[6] = bounds.right;
        letterTexCoords[7] = bounds.bottom;
        letterTexCoords[8] = bounds.left;
        letterTexCoords[9] = bounds.bottom;
        letterTexCoords[10] = bounds.left;
        letterTexCoords[11] = bounds.top;

        // Advance by the glyph width plus a small gap.
        cursorX -= w + 7.0f/512.0f;
    }

    /**
     * Per-character sizes: 18 position floats (6 vertices x 3), 12 texture and 12 offset floats (6
     * x 2), and 6 floats for each timing array; slots past the last glyph stay zero.
     */
    float[]introPositions = null;
    private FloatBuffer introPositionBuffer = null;
    float[]introTexCoords = null;
    private FloatBuffer introTexCoordBuffer = null;
    float[]introOffsets = null;
    /**
     * TimeA holds an ordered ramp and TimeB one random value per character; every vertex of a
     * glyph gets the same value.
     */
    float[]introTimeA = null;
    float[]introTimeB = null;
    private FloatBuffer introOffsetBuffer = null;
    private FloatBuffer introTimeABuffer = null;
    private FloatBuffer introTimeBBuffer = null;

    float[]creditsPositions = null;
    private FloatBuffer creditsPositionBuffer = null;
    float[]creditsTexCoords = null;
    private FloatBuffer creditsTexCoordBuffer = null;
    float[]creditsOffsets = null;
    float[]creditsTimeA = null;
    float[]creditsTimeB = null;
    private FloatBuffer creditsOffsetBuffer = null;
    private FloatBuffer creditsTimeABuffer = null;
    private FloatBuffer creditsTimeBBuffer = null;

    float[]endPositions = null;
    private FloatBuffer endPositionBuffer = null;
    float[]endTexCoords = null;
    private FloatBuffer endTexCoordBuffer = null;
    float[]endOffsets = null;
    float[]endTimeA = null;
    float[]endTimeB = null;
    private FloatBuffer endOffsetBuffer = null;
    private FloatBuffer endTimeABuffer = null;
    private FloatBuffer endTimeBBuffer = null;

    int spareIndexA = 0;
    int spareIndexB = 0;
    Random                        random = new Random();

    // '=' separates the lines of each text.
    private String introText =
            "Aliens are attacking planet Earth!=" +
            "All our aircrafts have been taken over by=" +
            "alien forces and are now used to attack us.=" +
            "Use spaceship Infintum to defend the planet.=" +
            "The future of the Earth is now in your hands!";

    private String creditsText =
            "Infinitum - Defender of the Earth=" +
            "Created by: Alex Example=" +
            "For more information visit:=" +
            "www.spacegame.example=" +
            "Have fun and enjoy playing this game!";

    private String endingText =
            "Congratulations you have saved the Earth from=" +
            "alien invaders.=" +
            "All people are happy and can now live in peace=" +
            "thanks to you!=" +
            "You will always be a hero for them!";


    /**
     * Walks introText character by character. For each glyph it fills six vertices of position,
     * texture, offset and both timings, then copies each array into a direct native-order buffer.
     * It writes into arrays that loadAssets must allocate first.
     */
    private void buildIntroText()
    {
        // Each line starts at 1.23 and moves toward smaller x as glyphs are added.
        cursorX = 1.23f;
        float x = cursorX;
        float y = 1.15f;
        float val = 1.0f;

        int vIndex = 0;
        int tIndex = 0;
        int timeIDX = 0;

        for (int i = 0; i < introText.length(); i++)
        {
            char ch = introText.charAt(i);
            if (ch == '=')
            {
                y -= 0.15f;
                x = 1.23f;
                cursorX = x;
                continue;
            }
            // Maps printable ASCII onto the glyph table starting at space; for example 'A' (65)
            // gives index 33, so entries 132 to 135 are read.
            int idx = ch - 32;
            setLetterBounds(idx);
            layoutLetter();

            float val2 = random.nextFloat();
            for (int vi = 0; vi < 6; vi++)
            {
                // The quad's x is negated, so positions span 0 to w; the glyph's place on the line
                // is carried only by the offset attribute, not by the position.
                introPositions[vIndex] = -letterQuad[vi * 2];
                introPositions[vIndex + 1] = y + letterQuad[vi * 2 + 1];
                introPositions[vIndex + 2] = 0.0f;

                introTexCoords[tIndex] = letterTexCoords[vi * 2];
                introTexCoords[tIndex + 1] = letterTexCoords[vi * 2 + 1];

                // The line position is scaled by 3 before it goes into the offset attribute; x =
                // 1.23 gives 3.69.
                introOffsets[tIndex] = x * 3.0f;
                introOffsets[tIndex + 1] = 0.0f;

                introTimeA[timeIDX] = val;
                introTimeB[timeIDX] = val2;

                vIndex += 3;
                tIndex += 2;
                timeIDX += 1;
            }
            x = cursorX;
            // The ramp rises for glyphs in the first half of the string and falls after it, so
            // glyphs 0, 1, 2 get 1.00, 1.02, 1.04. The split uses the raw index i, and that index
            // counts the '=' separators too.
            if (i < introText.length() / 2)
            {
                val += 0.02f;
            } else {
                val -= 0.02f;
            }
        }

        // Android's glVertexAttribPointer needs a direct buffer, and native byte order matches
        // what the GL driver reads; each float takes 4 bytes.
        ByteBuffer tempbb = ByteBuffer.allocateDirect(introPositions.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        introPositionBuffer = tempbb.asFloatBuffer();
        introPositionBuffer.put(introPositions);
        // put leaves the position at the end, so it is rewound here so that GL reads from the
        // first float.
        introPositionBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(introTexCoords.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        introTexCoordBuffer = tempbb.asFloatBuffer();
        introTexCoordBuffer.put(introTexCoords);
        introTexCoordBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(introOffsets.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        introOffsetBuffer = tempbb.asFloatBuffer();
        introOffsetBuffer.put(introOffsets);
        introOffsetBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(introTimeA.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        introTimeABuffer = tempbb.asFloatBuffer();
        introTimeABuffer.put(introTimeA);
        introTimeABuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(introTimeB.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        introTimeBBuffer = tempbb.asFloatBuffer();
        introTimeBBuffer.put(introTimeB);
        introTimeBBuffer.position(0);
    }

    /**
     * Same layout as buildIntroText, applied to creditsText and writing into the credits arrays
     * and buffers.
     */
    private void buildCreditsText()
    {
        cursorX = 1.23f;
        float x = cursorX;
        float y = 1.15f;
        float val = 1.0f;

        int vIndex = 0;
        int tIndex = 0;
        int timeIDX = 0;

        for (int i = 0; i < creditsText.length(); i++)
        {
            char ch = creditsText.charAt(i);
            if (ch == '=')
            {
                y -= 0.15f;
                x = 1.23f;
                cursorX = x;
                continue;
            }
            int idx = ch - 32;
            setLetterBounds(idx);
            layoutLetter();

            float val2 = random.nextFloat();

            for (int vi = 0; vi < 6; vi++)
            {
                creditsPositions[vIndex] = -letterQuad[vi * 2];
                creditsPositions[vIndex + 1] = y + letterQuad[vi * 2 + 1];
                creditsPositions[vIndex + 2] = 0.0f;

                creditsTexCoords[tIndex] = letterTexCoords[vi * 2];
                creditsTexCoords[tIndex + 1] = letterTexCoords[vi * 2 + 1];

                creditsOffsets[tIndex] = x * 3.0f;
                creditsOffsets[tIndex + 1] = 0.0f;

                creditsTimeA[timeIDX] = val;
                creditsTimeB[timeIDX] = val2;

                vIndex += 3;
                tIndex += 2;
                timeIDX += 1;
            }
            x = cursorX;
            if (i < creditsText.length() / 2)
            {
                val += 0.02f;
            } else {
                val -= 0.02f;
            }
        }

        ByteBuffer tempbb = ByteBuffer.allocateDirect(creditsPositions.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        creditsPositionBuffer = tempbb.asFloatBuffer();
        creditsPositionBuffer.put(creditsPositions);
        creditsPositionBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(creditsTexCoords.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        creditsTexCoordBuffer = tempbb.asFloatBuffer();
        creditsTexCoordBuffer.put(creditsTexCoords);
        creditsTexCoordBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(creditsOffsets.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        creditsOffsetBuffer = tempbb.asFloatBuffer();
        creditsOffsetBuffer.put(creditsOffsets);
        creditsOffsetBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(creditsTimeA.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        creditsTimeABuffer = tempbb.asFloatBuffer();
        creditsTimeABuffer.put(creditsTimeA);
        creditsTimeABuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(creditsTimeB.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        creditsTimeBBuffer = tempbb.asFloatBuffer();
        creditsTimeBBuffer.put(creditsTimeB);
        creditsTimeBBuffer.position(0);
    }

    /**
     * Same layout as buildIntroText, applied to endingText; the end arrays are not cleared
     * afterwards by clearBuffers.
     */
    private void buildEndingText()
    {
        cursorX = 1.23f;
        float x = cursorX;
        float y = 1.15f;
        float val = 1.0f;

        int vIndex = 0;
        int tIndex = 0;
        int timeIDX = 0;

        for (int i = 0; i < endingText.length(); i++)
        {
            char ch = endingText.charAt(i);
            if (ch == '=')
            {
                y -= 0.15f;
                x = 1.23f;
                cursorX = x;
                continue;
            }
            int idx = ch - 32;
            setLetterBounds(idx);
            layoutLetter();

            float val2 = random.nextFloat();

            for (int vi = 0; vi < 6; vi++)
            {
                endPositions[vIndex] = -letterQuad[vi * 2];
                endPositions[vIndex + 1] = y + letterQuad[vi * 2 + 1];
                endPositions[vIndex + 2] = 0.0f;

                endTexCoords[tIndex] = letterTexCoords[vi * 2];
                endTexCoords[tIndex + 1] = letterTexCoords[vi * 2 + 1];

                endOffsets[tIndex] = x * 3.0f;
                endOffsets[tIndex + 1] = 0.0f;

                endTimeA[timeIDX] = val;
                endTimeB[timeIDX] = val2;
                vIndex += 3;
                tIndex += 2;
                timeIDX += 1;
            }
            x = cursorX;

            if (i < endingText.length() / 2)
            {
                val += 0.02f;
            } else {
                val -= 0.02f;
            }
        }

        ByteBuffer tempbb = ByteBuffer.allocateDirect(endPositions.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        endPositionBuffer = tempbb.asFloatBuffer();
        endPositionBuffer.put(endPositions);
        endPositionBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(endTexCoords.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        endTexCoordBuffer = tempbb.asFloatBuffer();
        endTexCoordBuffer.put(endTexCoords);
        endTexCoordBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(endOffsets.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        endOffsetBuffer = tempbb.asFloatBuffer();
        endOffsetBuffer.put(endOffsets);
        endOffsetBuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(endTimeA.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        endTimeABuffer = tempbb.asFloatBuffer();
        endTimeABuffer.put(endTimeA);
        endTimeABuffer.position(0);

        tempbb = ByteBuffer.allocateDirect(endTimeB.length * 4);
        tempbb.order(ByteOrder.nativeOrder());
        endTimeBBuffer = tempbb.asFloatBuffer();
        endTimeBBuffer.put(endTimeB);
        endTimeBBuffer.position(0);
    }

    /**
     * Every char in these strings is above 0, so each count equals the string length, separators
     * included. The counts are added to the existing fields without first being set back to zero.
     */
    private void initCharCountsAndCurves()
    {
        for (int i = 0; i < introText.length(); i++)
        {
            char ch = introText.charAt(i);
            if (ch > 0) introCharCount++;
        }
        for (int i = 0; i < creditsText.length(); i++)
        {
            char ch = creditsText.charAt(i);
            if (ch > 0) creditsCharCount++;
        }
        for (int i = 0; i < endingText.length(); i++)
        {
            char ch = endingText.charAt(i);
            if (ch > 0) endingCharCount++;
        }

        // Three control points for scene 0, stored one per column: (-2, -3, 5), (-1, -2, 3) and
        // (1, 1.5, 2).
        bezierControlA[0] = -2.0f;
        bezierControlA[1] = -3.0f;
        bezierControlA[2] = 5.0f;
        bezierControlA[3] = 0.0f;

        bezierControlA[4] = -1.0f;
        bezierControlA[5] = -2.0f;
        bezierControlA[6] = 3.0f;
        bezierControlA[7] = 0.0f;

        bezierControlA[8] = 1.0f;
        bezierControlA[9] = 1.5f;
        bezierControlA[10] = 2.0f;
        bezierControlA[11] = 0.0f;

        bezierControlA[12] = 0.0f;
        bezierControlA[13] = 0.0f;
        bezierControlA[14] = 0.0f;
        bezierControlA[15] = 0.0f;

        // Control points for the credits and ending scenes: (2, -1.5, 2), (-1, -0.8, -0.5) and (1,
        // 1.5, 1).
        bezierControlB[0] = 2.0f;
        bezierControlB[1] = -1.5f;
        bezierControlB[2] = 2.0f;
        bezierControlB[3] = 0.0f;

        bezierControlB[4] = -1.0f;
        bezierControlB[5] = -0.8f;
        bezierControlB[6] = -0.5f;
        bezierControlB[7] = 0.0f;

        bezierControlB[8] = 1.0f;
        bezierControlB[9] = 1.5f;
        bezierControlB[10] = 1.0f;
        bezierControlB[11] = 0.0f;

        bezierControlB[12] = 0.0f;
        bezierControlB[13] = 0.0f;
        bezierControlB[14] = 0.0f;
        bezierControlB[15] = 0.0f;
    }

    /**
     * Restarts the current scene's timing at 2.5, whereas advanceScene restarts the next scene at
     * 0.
     */
    public void resetTime()
    {
        time = 2.5f;
    }

    /**
     * Reads four table entries per glyph (left, right, bottom, top) and divides each by 512 to
     * give texture coordinates. idx must be non-negative and inside the table, so characters below
     * space are not accepted.
     */
    public void setLetterBounds(int idx)
    {
        bounds.left = GlyphTable.glyphData[idx * 4 + 0] / 512.0f;
        bounds.right = GlyphTable.glyphData[idx * 4 + 1] / 512.0f;
        bounds.bottom = GlyphTable.glyphData[idx * 4 + 2] / 512.0f;
        bounds.top = GlyphTable.glyphData[idx * 4 + 3] / 512.0f;
    }

    /**
     * Empty hook that attach calls after the shader has been set up.
     */
    public void onCreate(Context c)
    {
    }

    /**
     * Stores the scene, builds the shader program and marks the renderer ready; loadAssets still
     * has to run before draw has buffers to read.
     */
    public void attach(GameScene gameContext, Context c)
    {
        game = gameContext;
        initShaderProgram(c);
        onCreate(c);
        ready = true;
    }

    /**
     * Each frame binds the program, sets additive blending, uploads the matrix, Bezier and timing
     * uniforms, points the four attributes at the current scene's buffers and draws six vertices
     * per counted character.
     */
    public void draw(GameScene gameContext, GL10 gl)
    {
        // Test if we need to advance to the next scene.
        advanceScene();

        game = gameContext;

        if (!ready)
            return;

        GLES20.glUseProgram(program);
        GlUtil.checkGlError("glUseProgram");

        // Set some parameters.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // With culling and depth testing off, overlapping letter quads all draw, whichever way
        // they face.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE blending adds each fragment to the framebuffer, so overlapping glyphs brighten
        // rather than hide each other.
        GLES20.glBlendFunc(GLES20.GL_ONE , GLES20.GL_ONE);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The glyph texture coordinates sample whichever texture this id names, bound on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gameContext.tubeScroll.getTextureId());

        loadTransposedMatrix(gameContext.cameraController.camera.rotation);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.translateM(tempMatrix, 0, -gameContext.cameraController.camera.x, -gameContext.cameraController.camera.y, gameContext.cameraController.camera.z);
        Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

        loadMatrix(camera.worldMatrix);
        Matrix.translateM(tempMatrix, 0, camera.offsetX, camera.offsetY, -camera.offsetZ);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);

        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

        tOff[0] = (camera.offsetX - gameContext.cameraController.camera.x);
        tOff[0] = -tOff[0];
        tOff[1] = (camera.offsetY - gameContext.cameraController.camera.y);
        tOff[1] = -tOff[1];
        tOff[2] = (camera.offsetZ - gameContext.cameraController.camera.z);

        transformPoint(tOff, viewMatrix);

        mvpMatrix[12] = -viewPosition[0];
        mvpMatrix[13] = -viewPosition[1];
        mvpMatrix[14] = -viewPosition[2];

        // With angle 0, sin is 0 and cos is 1, so the 16 entries written below form an identity
        // rotation with a translation of -5 along z; every entry of mvpMatrix is set here.
        float angle = 0.0f;
        final float angleSin = (float) Math.sin(angle);
        final float angleCos = (float) Math.cos(angle);
        mvpMatrix[0] = angleCos;
        mvpMatrix[1] = 0.0f;
        mvpMatrix[2] = -angleSin;
        mvpMatrix[3] = 0.0f;

        mvpMatrix[4] = 0.0f;
        mvpMatrix[5] = 1.0f;
        mvpMatrix[6] = 0.0f;
        mvpMatrix[7] = 0.0f;

        mvpMatrix[8] = angleSin;
        mvpMatrix[9] = 0.0f;
        mvpMatrix[10] = angleCos;
        mvpMatrix[11] = 0.0f;

        mvpMatrix[12] = 0.0f;
        mvpMatrix[13] = 0.0f;
        mvpMatrix[14] = -5.0f;
        mvpMatrix[15] = 1.0f;

        // The uploaded matrix is therefore the projection times a plain z translation of -5.
        Matrix.multiplyMM(mvpMatrix, 0, gameContext.projectionMatrix, 0, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

        // Scene 0 takes curve A and scenes 1 and 2 take curve B.
        GLES20.glUniformMatrix4fv(bezierLocation, 1, false, sceneIndex == 0 ? bezierControlA : bezierControlB, 0);
        GlUtil.checkGlError("glUniformMatrix4fv muBezier1Handle");

        // A stride of 12 bytes matches 3 floats per position, 8 bytes matches 2 floats for texture
        // and offset data, and 4 bytes matches the single timing float.
        if (sceneIndex == 0) {
            introPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(vertexPositionLocation, 3, GLES20.GL_FLOAT, false, 12, introPositionBuffer);
        } else if (sceneIndex == 1) {
            creditsPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(vertexPositionLocation, 3, GLES20.GL_FLOAT, false, 12, creditsPositionBuffer);
        } else {
            endPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(vertexPositionLocation, 3, GLES20.GL_FLOAT, false, 12, endPositionBuffer);
        }
        GlUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
        GLES20.glEnableVertexAttribArray(vertexPositionLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        if (sceneIndex == 0) {
            introTexCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, introTexCoordBuffer);
        } else if (sceneIndex == 1) {
            creditsTexCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, creditsTexCoordBuffer);
        } else {
            endTexCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, endTexCoordBuffer);
        }
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        if (sceneIndex == 0) {
            introOffsetBuffer.position(0);
            GLES20.glVertexAttribPointer(offsetCoordLocation, 2, GLES20.GL_FLOAT, false, 8, introOffsetBuffer);
        } else if (sceneIndex == 1) {
            creditsOffsetBuffer.position(0);
            GLES20.glVertexAttribPointer(offsetCoordLocation, 2, GLES20.GL_FLOAT, false, 8, creditsOffsetBuffer);
        } else {
            endOffsetBuffer.position(0);
            GLES20.glVertexAttribPointer(offsetCoordLocation, 2, GLES20.GL_FLOAT, false, 8, endOffsetBuffer);
        }
        GlUtil.checkGlError("glVertexAttribPointer maOffsetHandle");
        GLES20.glEnableVertexAttribArray(offsetCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray maOffsetHandle");

        // From the start value of 2.5, time passes -4 after about 6.5 / 0.003, roughly 2167
        // frames, and from then on each glyph uses its random TimeB value instead of the ramp.
        if (sceneIndex == 0) {
            if (time < -4.0f) {
                introTimeBBuffer.position(0);
                GLES20.glVertexAttribPointer(timeOffsetLocation, 1, GLES20.GL_FLOAT, false, 4, introTimeBBuffer);
            } else {
                introTimeABuffer.position(0);
                GLES20.glVertexAttribPointer(timeOffsetLocation, 1, GLES20.GL_FLOAT, false, 4, introTimeABuffer);
            }
        } else if (sceneIndex == 1) {
            if (time < -4.0f) {
                creditsTimeBBuffer.position(0);
                GLES20.glVertexAttribPointer(timeOffsetLocation, 1, GLES20.GL_FLOAT, false, 4, creditsTimeBBuffer);
            } else {
                creditsTimeABuffer.position(0);
                GLES20.glVertexAttribPointer(timeOffsetLocation, 1, GLES20.GL_FLOAT, false, 4, creditsTimeABuffer);
            }
        } else {
            if (time < -4.0f) {
                endTimeBBuffer.position(0);
                GLES20.glVertexAttribPointer(timeOffsetLocation, 1, GLES20.GL_FLOAT, false, 4, endTimeBBuffer);
            } else {
                endTimeABuffer.position(0);
                GLES20.glVertexAttribPointer(timeOffsetLocation, 1, GLES20.GL_FLOAT, false, 4, endTimeABuffer);
            }
        }
        GlUtil.checkGlError("glVertexAttribPointer maTimeOffsetHandle");
        GLES20.glEnableVertexAttribArray(timeOffsetLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray maTimeOffsetHandle");
        // Limits the aspect uniform to the range 0.75 to 1.33, so wider or taller screens are
        // treated as those bounds.
        float aspect = gameContext.getAspectScale();
        if (aspect > 1.33f)
            aspect = 1.33f;
        if (aspect < 0.75f)
            aspect = 0.75f;

        GLES20.glUniform1f(aspectLocation, aspect);
        GlUtil.checkGlError("glUniform1f glUniform1f");
        // Time falls before it is uploaded, so the first drawn frame sends 2.497.
        time -= 0.003f;
        GLES20.glUniform1f(timeLocation, time);
        GlUtil.checkGlError("glUniform1f muTimeHandle");

        // The count includes separator slots; their zero-filled vertices all lie at the origin and
        // give zero-area triangles.
        int charCount = (sceneIndex == 0 ? introCharCount : (sceneIndex == 1 ? creditsCharCount : endingCharCount));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * charCount);
        GlUtil.checkGlError("glDrawArrays");

        // Only the position and texture arrays are disabled here, then texture unit 0, blending
        // and the program are reset.
        GLES20.glDisableVertexAttribArray(vertexPositionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }

    /**
     * Counts characters and sets the curves, allocates every per-scene array from the counts,
     * builds all three texts, then drops the intro and credits arrays and resets the camera.
     * Calling it again adds to the character counts.
     */
    public void loadAssets(GL10 gl, Context context)
    {
        initCharCountsAndCurves();

        introPositions = new float[introCharCount*18];
        introTexCoords = new float[introCharCount*12];
        introOffsets = new float[introCharCount*12];
        introTimeA = new float[introCharCount*6];
        introTimeB = new float[introCharCount*6];

        creditsPositions = new float[creditsCharCount*18];
        creditsTexCoords = new float[creditsCharCount*12];
        creditsOffsets = new float[creditsCharCount*12];
        creditsTimeA = new float[creditsCharCount*6];
        creditsTimeB = new float[creditsCharCount*6];

        endPositions = new float[endingCharCount*18];
        endTexCoords = new float[endingCharCount*12];
        endOffsets = new float[endingCharCount*12];
        endTimeA = new float[endingCharCount*6];
        endTimeB = new float[endingCharCount*6];

        buildIntroText();
        buildCreditsText();
        buildEndingText();

        // Must follow the three builds, since they read the arrays that this nulls.
        clearBuffers();
        resetCamera();
        ready = true;
    }

    /**
     * Once time drops below -8.5 it restarts at 0 and the scene moves on. Starting from 2.5 that
     * takes about 3667 frames, and starting from 0 about 2833.
     */
    public void advanceScene()
    {

        if (time < -8.5f) {
            time = 0.0f;
            // The ending scene keeps replaying its timing and never leaves.
            if (sceneIndex == 2) return;
            sceneIndex += 1;
            // Adding 1 and masking with 1 turns 0 into 1 and 1 into 0, so intro and credits
            // alternate.
            sceneIndex &= 1;
        }
    }

    public void setScene(int sceneID)
    {
        // Any id other than 0 selects the ending scene (2); the credits scene is reached only
        // through advanceScene.
        sceneIndex = (sceneID == 0 ? 0 : 2);
    }
}
