/*
 * Draws five copies of one textured, smoothly lit mesh with OpenGL ES 2.0 and slowly moves them.
 * loadModel reads position and texture-coordinate floats from an asset, derives per-vertex
 * normals, packs all three into direct buffers and places the five meteors. initialize stores the
 * scene, uploads the texture and links the shader. draw needs both to have run: it builds a view
 * from the camera rotation and draws each meteor lying in front of the camera. On even ticks when
 * the frame is not busy, it turns each meteor about its own axis and swings its position about the
 * Y axis; all helpers share the scratch matrix fields.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.draroren.infinitum.math.Attachment;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class MeteoritRenderer {
    // Constants
    private static String programName="Alex in space - Meteorit";
    /**
     * Asset read by loadModel: an int count, that many position floats, then an int count and that
     * many texture-coordinate floats, all read big-endian by DataInputStream.
     */
    private final String meshName      = "meteorit3.3";
    private final String vertexShaderPath="shaders/tex_norm_light_col.vert";
    private final String fragmentShaderPath="shaders/tex_norm_light_col.frag";

    // Meteors
    Random random;
    /**
     * The arrays below are indexed in parallel with meteors, and initMeteors and draw hardcode
     * indices 0 to 4, so changing the count means changing every array and both loops.
     */
    Attachment[] meteors=new Attachment[5];
    float[] depths=new float[]{4500,4600,4700,4800,4900};
    /**
     * initMeteors stores these values in offsetY, not offsetX, so they set each meteor's starting
     * height.
     */
    float[] offsetsX=new float[]{1000,-700,-900,320,100};
    /**
     * Degrees per update for each meteor's own Y rotation; applyRotation converts with 3.14/180,
     * so 0.12 becomes about 0.0021 radians.
     */
    float[] rotationSpeeds=new float[]{0.12f,0.16f,0.26f,0.17f,0.14f};
    /**
     * Radians per update, used as-is by spinMeteor as the angle by which each meteor's position is
     * swung about Y.
     */
    float[] angularSpeeds=new float[]{-0.0015f,-0.0011f,-0.0009f,-0.0008f,-0.0007f};
    /**
     * Sixteen entries copied row by row into each new transform, plus a seventeenth at index 16
     * that initMeteors uses as the scale, here 1.
     */
    float[] identityMatrix=new float[]{1,0,0,0,
                                       0,1,0,0,
                                       0,0,1,0,
                                       0,0,0,1,1};
    /**
     * Holds the single name from glGenTextures; it stays 0 until loadTexture runs.
     */
    int[] textureIds=new int[1];

    GameScene game=null;
    private Bitmap bitmap;
    /**
     * Set true at the end of both loadTexture and loadModel, so on its own it does not show that
     * both have run.
     */
    boolean loaded = false;

    /**
     * Counts floats, not vertices: loadModel stores the position-float count here and draw divides
     * by 3 for glDrawArrays.
     */
    int vertexCount = 0;
    int spareCount  = 0;
    int texCoordCount = 0;

    /**
     * The float arrays live only during loadModel; releaseCpuData nulls them once the direct
     * buffers are filled, so draw reads only the buffers.
     */
    float[] vertices    = null;
    private FloatBuffer vertexBuffer = null;

    float[] texCoords     = null;
    private FloatBuffer texCoordBuffer = null;

    float[] spareFloats = null;

    float[] normals     = null;
    /**
     * Averaged normals, three floats per vertex in the same order as vertices, copied into
     * normalBuffer.
     */
    float[] smoothNormals= null;
    private FloatBuffer normalBuffer = null;

    private int programHandle;
    private int positionHandle;
    private int normalHandle;
    private int textureHandle;
    private int mvpHandle;
    private int normalMatrixHandle;

    /**
     * Scratch storage reused for every meteor and every frame, so the helpers that fill and read
     * it must run in the order draw calls them.
     */
    private float[] localMatrix       =new float[16];
    private float[] viewMatrix        =new float[16];
    private float[] mvpMatrix         =new float[16];
    private float[] modelMatrix       =new float[16];
    private float[] normalMatrix      =new float[9];
    private float[] rotatedOffset     =new float[3];
    float[] offset=new float[3];
    Matrix4 rotation=new Matrix4();
    Vector3 meteorPosition=new Vector3();
    Vector3 transformedPosition=new Vector3();
    Matrix4 rotationMatrix=new Matrix4();

    /**
     * Turns the meteor's own transform about Y by its rotationSpeeds entry converted from degrees
     * with 3.14 as pi, passing the shared rotation field along.
     */
    private void applyRotation(int i)
    {
        // Rotate the meteor
        Transforms.applyRotationY(rotationSpeeds[i]*3.14f/180f, meteors[i].transform, rotation);
    }

    /**
     * Writes m transposed into modelMatrix (slot 1 gets m.m10 instead of m.m01). It shares modelMatrix
     * with loadModelMatrix, so copy the result out before loading a meteor.
     */
    private void loadTransposedModel(Matrix4 m)
    {
        // Only the upper-left 3x3 is swapped across its diagonal; slots 3, 7 and 11 take m03, m13
        // and m23, and slots 12 to 15 take m30 to m33.
        modelMatrix[ 0] = (float)m.m00;
        modelMatrix[ 1] = (float)m.m10;
        modelMatrix[ 2] = (float)m.m20;
        modelMatrix[ 3] = (float)m.m03;
        modelMatrix[ 4] = (float)m.m01;
        modelMatrix[ 5] = (float)m.m11;
        modelMatrix[ 6] = (float)m.m21;
        modelMatrix[ 7] = (float)m.m13;
        modelMatrix[ 8] = (float)m.m02;
        modelMatrix[ 9] = (float)m.m12;
        modelMatrix[10] = (float)m.m22;
        modelMatrix[11] = (float)m.m23;
        modelMatrix[12] = (float)m.m30;
        modelMatrix[13] = (float)m.m31;
        modelMatrix[14] = (float)m.m32;
        modelMatrix[15] = (float)m.m33;
    }
    /**
     * Multiplies vector by the upper-left 3x3 of a column-major matrix (indices 0-2, 4-6, 8-10),
     * so translation is ignored, and leaves the result in rotatedOffset instead of returning it.
     */
    private void rotateVector(float[] vector, float[] matrix)
    {
         rotatedOffset[0] = matrix[0]*vector[0]+matrix[4]*vector[ 1]+matrix[ 8]*vector[ 2];
         rotatedOffset[1] = matrix[1]*vector[0]+matrix[5]*vector[ 1]+matrix[ 9]*vector[ 2];
         rotatedOffset[2] = matrix[2]*vector[0]+matrix[6]*vector[ 1]+matrix[10]*vector[ 2];
    }
    /**
     * Copies the upper-left 3x3 of localMatrix column by column, dropping translation, so it must
     * run after draw has filled localMatrix for the current meteor.
     */
    private void buildNormalMatrix()
    {
        normalMatrix[0] = localMatrix[0]; normalMatrix[1] = localMatrix[1]; normalMatrix[2] = localMatrix[ 2];
        normalMatrix[3] = localMatrix[4]; normalMatrix[4] = localMatrix[5]; normalMatrix[5] = localMatrix[ 6];
        normalMatrix[6] = localMatrix[8]; normalMatrix[7] = localMatrix[9]; normalMatrix[8] = localMatrix[10];
    }
    /**
     * Builds a rotation about Y by angularSpeeds[i] radians and runs the meteor's offset through
     * it, writing the result back; for -0.0015, c is about 0.9999989 and s about -0.0015, a tiny
     * swing per call.
     */
    private void spinMeteor(int i)
    {
        // A little spinning
        meteorPosition.x = (float)meteors[i].offsetX;
        meteorPosition.y = (float)meteors[i].offsetY;
        meteorPosition.z = (float)meteors[i].offsetZ;

        float angle=angularSpeeds[i];
        float c=(float)Math.cos(angle);
        float s=(float)Math.sin(angle);
        rotationMatrix.m00= c; rotationMatrix.m01=0; rotationMatrix.m02= s; rotationMatrix.m03=0;
        rotationMatrix.m10=0;  rotationMatrix.m11=1; rotationMatrix.m12=0;  rotationMatrix.m13=0;
        rotationMatrix.m20=-s; rotationMatrix.m21=0; rotationMatrix.m22= c; rotationMatrix.m23=0;
        rotationMatrix.m30=0;  rotationMatrix.m31=0; rotationMatrix.m32=0;  rotationMatrix.m33=1;
        Transforms.transformVectorInto(meteorPosition, rotationMatrix, transformedPosition);
        meteors[i].offsetX = transformedPosition.x;
        meteors[i].offsetY = transformedPosition.y;
        meteors[i].offsetZ = transformedPosition.z;
    }
    /**
     * Reads both shader sources through game.glUtil, so game must already be set. If createProgram
     * returns 0 it returns quietly with every handle left at 0; otherwise any attribute or uniform
     * reported as -1 throws a RuntimeException.
     */
    private void initShader(Context context)
    {
        String vertexShaderStr   = this.game.glUtil.loadShaderAsset(vertexShaderPath, context);
        String fragmentShaderStr = this.game.glUtil.loadShaderAsset(fragmentShaderPath, context);

        programHandle = this.game.glUtil.createProgram(programName, vertexShaderStr, fragmentShaderStr);
        if (programHandle == 0)
            return; // Could not create shader program

        positionHandle = GLES20.glGetAttribLocation(programHandle, "aVertexPosition");
        game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
        if (positionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aVertexPosition");
        }

        normalHandle = GLES20.glGetAttribLocation(programHandle, "aNormalsPos");
        game.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
        if (normalHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aNormalsPos");
        }

        textureHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        game.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
        if (textureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        mvpHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpHandle == -1) {
            throw new RuntimeException("Could not get uniform location for uMVPMatrix");
        }

        normalMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMMatrix3x3");
        game.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
        if (normalMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
        }
    }
    /**
     * A straight copy: m.m00..m.m33 go to indices 0..15 in order, with no transpose.
     */
    private void loadModelMatrix(Matrix4 m)
    {
        modelMatrix[ 0] = (float)m.m00;
        modelMatrix[ 1] = (float)m.m01;
        modelMatrix[ 2] = (float)m.m02;
        modelMatrix[ 3] = (float)m.m03;
        modelMatrix[ 4] = (float)m.m10;
        modelMatrix[ 5] = (float)m.m11;
        modelMatrix[ 6] = (float)m.m12;
        modelMatrix[ 7] = (float)m.m13;
        modelMatrix[ 8] = (float)m.m20;
        modelMatrix[ 9] = (float)m.m21;
        modelMatrix[10] = (float)m.m22;
        modelMatrix[11] = (float)m.m23;
        modelMatrix[12] = (float)m.m30;
        modelMatrix[13] = (float)m.m31;
        modelMatrix[14] = (float)m.m32;
        modelMatrix[15] = (float)m.m33;
    }
    /**
     * The fixed seed 6 gives the same random start angles, and so the same starting layout, on
     * every run.
     */
    private void initMeteors()
    {
        random=new Random();
        random.setSeed(6);
        for (int i=0; i<5; i++)
        {
            meteors[i]=new Attachment();
            meteors[i].transform=new Matrix4();
            // Each meteor starts at x 0, y from offsetsX and z from depths, for example meteor 0
            // at (0, 1000, 4500), before randomizeRotation swings it about Y.
            meteors[i].offsetX=0;
            meteors[i].offsetY=offsetsX[i];
            meteors[i].offsetZ=depths[i];
            meteors[i].transform.m00=identityMatrix[ 0]; meteors[i].transform.m01=identityMatrix[ 1]; meteors[i].transform.m02=identityMatrix[ 2]; meteors[i].transform.m03=identityMatrix[ 3];
            meteors[i].transform.m10=identityMatrix[ 4]; meteors[i].transform.m11=identityMatrix[ 5]; meteors[i].transform.m12=identityMatrix[ 6]; meteors[i].transform.m13=identityMatrix[ 7];
            meteors[i].transform.m20=identityMatrix[ 8]; meteors[i].transform.m21=identityMatrix[ 9]; meteors[i].transform.m22=identityMatrix[10]; meteors[i].transform.m23=identityMatrix[11];
            meteors[i].transform.m30=identityMatrix[12]; meteors[i].transform.m31=identityMatrix[13]; meteors[i].transform.m32=identityMatrix[14]; meteors[i].transform.m33=identityMatrix[15];
            // Index 16 of identityMatrix, so every meteor gets scale 1.
            meteors[i].scale=identityMatrix[16];
            randomizeRotation(i);
        }
    }
    /**
     * Same Y-axis swing as spinMeteor, but the angle is random.nextFloat()*360 handed straight to
     * Math.cos and Math.sin; random must already exist, which initMeteors ensures.
     */
    private void randomizeRotation(int i)
    {
        meteorPosition.x = (float)meteors[i].offsetX;
        meteorPosition.y = (float)meteors[i].offsetY;
        meteorPosition.z = (float)meteors[i].offsetZ;
        double angle=random.nextFloat()*360f;
        float c=(float)Math.cos(angle);
        float s=(float)Math.sin(angle);
        rotationMatrix.m00= c; rotationMatrix.m01=0; rotationMatrix.m02= s; rotationMatrix.m03=0;
        rotationMatrix.m10=0;  rotationMatrix.m11=1; rotationMatrix.m12=0;  rotationMatrix.m13=0;
        rotationMatrix.m20=-s; rotationMatrix.m21=0; rotationMatrix.m22= c; rotationMatrix.m23=0;
        rotationMatrix.m30=0;  rotationMatrix.m31=0; rotationMatrix.m32=0;  rotationMatrix.m33=1;
        Transforms.transformVectorInto(meteorPosition, rotationMatrix, transformedPosition);
        meteors[i].offsetX = transformedPosition.x;
        meteors[i].offsetY = transformedPosition.y;
        meteors[i].offsetZ = transformedPosition.z;
    }
    private void computeFaceNormals() {
        // Note the resulting array is stored as a list of triangles each having three corners,
        // i.e. nine floats per triangle:
        normals = new float[vertices.length];
        // Steps one triangle, nine floats, at a time, so vertices.length must be a multiple of 9
        // or the last pass indexes past the end.
        for (int i=0; i<vertices.length;i=i+9) {
            // First edge vector:
            float ux = vertices[i+3  ] - vertices[i    ];
            float uy = vertices[i+4] - vertices[i+1];
            float uz = vertices[i+5] - vertices[i+2];
            // Second edge vector:
            float vx = vertices[i+6] - vertices[i    ];
            float vy = vertices[i+7] - vertices[i+1];
            float vz = vertices[i+8] - vertices[i+2];
            // Cross product (not normalized):
            float nx = (uy*vz)-(uz*vy);
            float ny = (uz*vx)-(ux*vz);
            float nz = (ux*vy)-(uy*vx);
            // Normalization:
            double nLen = Math.sqrt((nx*nx)+(ny*ny)+(nz*nz));
            // A zero-area triangle makes nLen 0, and its three normals become NaN.
            nx = nx / (float) nLen;
            ny = ny / (float) nLen;
            nz = nz / (float) nLen;
            // Assign normal to all three corners:
            normals[i  ] = nx; normals[i+1] = ny; normals[i+2] = nz;
            normals[i+3] = nx; normals[i+4] = ny; normals[i+5] = nz;
            normals[i+6] = nx; normals[i+7] = ny; normals[i+8] = nz;
        }
    }
    /**
     * For each vertex, sums the face normals of every vertex with exactly equal coordinates,
     * itself included, and normalizes the sum, so shared corners get one averaged normal. Nearly
     * equal positions are not merged, and the double loop costs the square of the vertex count in
     * comparisons. It needs vertices, so it must run before releaseCpuData.
     */
    private void computeSmoothNormals() {
        smoothNormals = new float[normals.length];
        for (int i=0; i<normals.length; i=i+3) {
            float nx=0, ny=0, nz=0;
            for (int j=0; j<normals.length; j=j+3) {
                if ((vertices[i]==vertices[j]) && (vertices[i+1]==vertices[j+1]) && (vertices[i+2]==vertices[j+2])) {
                    nx = nx + normals[j];
                    ny = ny + normals[j+1];
                    nz = nz + normals[j+2];
                }
            }
            double nLen = Math.sqrt((nx*nx)+(ny*ny)+(nz*nz));
            smoothNormals[i]   = nx / (float) nLen;
            smoothNormals[i+1] = ny / (float) nLen;
            smoothNormals[i+2] = nz / (float) nLen;
        }
        // Face normals are dropped here; only smoothNormals reaches normalBuffer.
        normals = null;
    }

    /**
     * Called by loadModel only after the direct buffers hold copies of these arrays.
     */
    private void releaseCpuData() {
        texCoords = null;
        vertices  = null;
        spareFloats = null;
        normals   = null;
    }

    public int getTextureId() {
        return textureIds[0];
    }

    /**
     * Needs a current GL context on the calling thread, and leaves the new texture bound to unit
     * 0.
     */
    public void loadTexture(Context context) {
        // Generate textures
        GLES20.glGenTextures(1, textureIds, 0);
        // Select texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // Nearest filtering on minification, linear on magnification
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        // Clamp to edge in both directions
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Load bitmap
        InputStream stream = context.getResources().openRawResource(R.drawable.meteorit);
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch(IOException exc) {
                // Ignored
            }
        }
        // Uploads into the bound texture; recycle then frees the bitmap's pixels, so the field
        // must not be drawn from again.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        loaded = true;
    }

    /**
     * game is stored first because initShader reads game.glUtil; loadModel is a separate call and
     * must also finish before draw.
     */
    public void initialize(GameScene game, Context context) {
        this.game = game;
        loadTexture(context);
        initShader(context);
    }

    /**
     * Reads the game field set in initialize, not renderScene. Clockwise is front and front faces
     * are culled, so only triangles wound counter-clockwise on screen are drawn.
     */
    public void draw(GameScene renderScene, GL10 unused) {
        GLES20.glUseProgram(programHandle);
        game.glUtil.checkGlError("glUseProgram");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        GLES20.glFrontFace(GLES20.GL_CW);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glDisable(GLES20.GL_BLEND);

        // Translating by zero and multiplying by identity leave viewMatrix equal to the laid-out
        // camera rotation in modelMatrix, which the loop then overwrites per meteor.
        loadTransposedModel(game.cameraController.camera.rotation);
        android.opengl.Matrix.setIdentityM(viewMatrix, 0);
        android.opengl.Matrix.translateM(modelMatrix, 0, 0, 0, 0);
        android.opengl.Matrix.multiplyMM(viewMatrix, 0, modelMatrix, 0, viewMatrix, 0);

        // Set texture to texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        // Setup vertex array:
        vertexBuffer.position(0);
        // Positions are three tightly packed floats per vertex, 12 bytes apart.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);
        game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        GLES20.glEnableVertexAttribArray(positionHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        // Setup texture coordinate array:
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 2*4, texCoordBuffer);
        game.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");

        GLES20.glEnableVertexAttribArray(textureHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        // Setup normals array:
        normalBuffer.position(0);
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 3*4, normalBuffer);
        game.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");

        GLES20.glEnableVertexAttribArray(normalHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");

        // Render the meteors
        for (int i=4; i>=0; i--)
        {
            loadModelMatrix(meteors[i].transform);
            // The z offset is negated, so a positive offsetZ places the meteor along -Z.
            android.opengl.Matrix.translateM(modelMatrix, 0, meteors[i].offsetX, meteors[i].offsetY, -meteors[i].offsetZ);
            android.opengl.Matrix.setIdentityM(localMatrix, 0);
            // Identity times modelMatrix makes localMatrix a copy, kept for buildNormalMatrix.
            android.opengl.Matrix.multiplyMM(localMatrix, 0, modelMatrix, 0, localMatrix, 0);
            android.opengl.Matrix.setIdentityM(mvpMatrix, 0);
            android.opengl.Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, localMatrix, 0);
            // Replaces the translation of view times model: (-x, -y, z) is turned by the view 3x3
            // and negated, which equals the view 3x3 applied to (x, y, -z), so placement depends
            // only on camera rotation and the offsets.
            offset[0] = -(float)meteors[i].offsetX;
            offset[1] = -(float)meteors[i].offsetY;
            offset[2] = +(float)meteors[i].offsetZ;
            rotateVector(offset, viewMatrix);
            mvpMatrix[12] = -rotatedOffset[0];
            mvpMatrix[13] = -rotatedOffset[1];
            mvpMatrix[14] = -rotatedOffset[2];

            // Draws only when view-space z is negative, in front of a camera looking down -Z; a
            // meteor behind is skipped but still updated below.
            if (mvpMatrix[14]<0)
            {
                buildNormalMatrix();
                // The normal matrix is the meteor's model 3x3 without the view rotation.
                GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normalMatrix, 0);
                game.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");
                // Projection is applied last, giving projectionMatrix times the view-model matrix.
                android.opengl.Matrix.multiplyMM(mvpMatrix, 0, game.projectionMatrix, 0, mvpMatrix, 0);
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                // Render:
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
                game.glUtil.checkGlError("glDrawArrays");
            }

            // Rotate and move the meteor
            if (    (!game.isFrameBusy())
                    && ((game.gameState.getTick()&1)!=1)  )
            {
                applyRotation(i);
                spinMeteor(i);
            }
        }

        // Disables the three arrays and unbinds texture and program, so later drawing starts
        // without this renderer's state.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureHandle);
        GLES20.glDisableVertexAttribArray(normalHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Steps must stay in this order: both normal passes need vertices, the buffers need the
     * normals, and releaseCpuData clears the arrays afterwards. An IOException is printed and the
     * method continues.
     */
    public void loadModel(GL10 unused, Context context) {
        try {
            // Open an input stream:
            InputStream fis     = context.getAssets().open(meshName);
            DataInputStream dis = new DataInputStream(fis);
            // Read surfaces array:
            int              surfaceCount   = dis.readInt();
            // The count read is a float count, not a vertex count, and each position float is
            // scaled by 3.5.
            vertexCount = surfaceCount;
            vertices    = new float[surfaceCount];
            for (int j=0, i=0; j<surfaceCount; j++)
                vertices[i++] = dis.readFloat() * 3.5f;
            // Read texture coordinate array:
            int              uvCount       = dis.readInt();
            texCoordCount = uvCount;
            texCoords     = new float[uvCount];
            for (int j=0, i=0; j<uvCount; j++) {
                texCoords[i++] = dis.readFloat();
            }

            /* Clean up: */
            dis.close();
            fis.close();
        } catch (IOException ioe) {
            System.out.println("IO error: " + ioe);
        }

        computeFaceNormals();
        computeSmoothNormals();

        // Setup vertex array:
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        // Setup normals array:
        ByteBuffer nbb = ByteBuffer.allocateDirect(smoothNormals.length * 4);
        nbb.order(ByteOrder.nativeOrder());
        normalBuffer = nbb.asFloatBuffer();
        normalBuffer.put(smoothNormals);
        normalBuffer.position(0);

        // Setup texture coordinate array:
        ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tbb.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);

        releaseCpuData();

        // Creates the five meteors and their seeded starting positions, which draw reads every
        // frame.
        initMeteors();

        loaded = true;
    }
}
