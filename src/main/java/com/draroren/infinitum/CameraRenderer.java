/*
 * Renders one static triangle mesh with smooth lighting normals through OpenGL ES 2.0. loadModel
 * reads float positions from an asset, derives a flat normal for each triangle, averages those
 * into one normal per shared position, and copies positions and normals into native-order direct
 * buffers. initialize stores the scene and links the shader program, looking up its two attributes
 * and two matrix uniforms. Each draw call builds view, model and projection matrices from the
 * scene's camera and viewState, uploads them and issues the triangles; draw does nothing until
 * initialized is set, and it reads buffers that only loadModel fills.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer {
    private static String logTag = "Rover in space - CameraRenderer";
    private int program;

    private final String vertexShaderPath = "shaders/norm_light_col.vert";
    private final String fragmentShaderPath = "shaders/norm_light_col.frag";

    private int mvpMatrixHandle;
    private int vertexPositionHandle;
    private int normalsHandle;
    private int normalMatrixHandle;

    /**
     * Scratch for the camera-minus-offset difference in draw; transformDirection rotates it into
     * tempVector each frame.
     */
    float[] lightDirection = new float[3];

    /**
     * Supplies the mesh's world matrix and offset; initialize gives it a new Matrix4, which draw
     * copies every frame.
     */
    Pose viewState = new Pose();
    GameScene scene = null;

    private float[] modelMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    /**
     * Column-major 3x3 block taken from modelMatrix for the uMMatrix3x3 uniform.
     */
    private float[] normalMatrix = new float[9];
    /**
     * Shared scratch overwritten by copyMatrix and copyTransposedMatrix, so draw must finish the
     * view matrix before copying the world matrix into it.
     */
    private float[] tempMatrix = new float[16];
    private float[] tempVector = new float[3];

    boolean initialized = false;

    /**
     * Number of floats read from the model file, three per vertex, so it is three times the vertex
     * count.
     */
    int vertexCount = 0;
    int loadCount = 0;
    float[] scratchData = null;
    float[] vertices = null;
    private FloatBuffer vertexBuffer = null;
    float[] tempData = null;
    float[] faceNormals = null;
    float[] vertexNormals = null;
    private FloatBuffer normalBuffer = null;

    public CameraRenderer(){
    }

    /**
     * Expects vertices in groups of 9 floats, one triangle each; the normal is the cross product
     * of edges p1-p0 and p2-p0, e.g. p0=(0,0,0), p1=(1,0,0), p2=(0,1,0) gives u=(1,0,0),
     * v=(0,1,0), n=(0,0,1).
     */
    private void computeFaceNormals(){
        faceNormals = new float[vertices.length];
        for(int i = 0; i < vertices.length; i+= 9){
            float u0 = vertices[i+3] - vertices[i+0];
            float u1 = vertices[i+4] - vertices[i+1];
            float u2 = vertices[i+5] - vertices[i+2];

            float v0 = vertices[i+6] - vertices[i+0];
            float v1 = vertices[i+7] - vertices[i+1];
            float v2 = vertices[i+8] - vertices[i+2];

            float n0 = u1*v2 - u2*v1;
            float n1 = u2*v0 - u0*v2;
            float n2 = u0*v1 - u1*v0;
            // A zero-area triangle gives r = 0, and the float division then yields NaN components.
            float r = (float)Math.sqrt(n0*n0 + n1*n1 + n2*n2);
            n0 /= r;
            n1 /= r;
            n2 /= r;

            // The same normal is stored for all three corners, so faceNormals lines up index for
            // index with vertices.
            faceNormals[i + 0] = n0;
            faceNormals[i + 1] = n1;
            faceNormals[i + 2] = n2;

            faceNormals[i + 3] = n0;
            faceNormals[i + 4] = n1;
            faceNormals[i + 5] = n2;

            faceNormals[i + 6] = n0;
            faceNormals[i + 7] = n1;
            faceNormals[i + 8] = n2;
        }
    }

    /**
     * Needs scene set first, because shader loading and linking go through scene.glUtil; a zero
     * program returns early without touching the handles, while a lookup returning -1 throws.
     */
    private void createProgram(Context context){
        String vertexShader = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
        String fragmentShader = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);

        program = scene.glUtil.createProgram(logTag, vertexShader, fragmentShader);
        if (program == 0) {
            return;
        }

        vertexPositionHandle = GLES20.glGetAttribLocation(program, "aVertexPosition");
        scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
        if (vertexPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aVertexPosition");
        }
        normalsHandle = GLES20.glGetAttribLocation(program, "aNormalsPos");
        scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
        if (normalsHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aNormalsPos");
        }
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        normalMatrixHandle = GLES20.glGetUniformLocation(program, "uMMatrix3x3");
        scene.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
        if (normalMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
        }
    }

    /**
     * Same layout as copyMatrix except that the upper-left 3x3 entries are swapped across the
     * diagonal; elements 3, 7, 11 and 12 to 15 match copyMatrix.
     */
    private void copyTransposedMatrix(Matrix4 m){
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

    // Rotates vec by the upper 3x3 part of a column-major matrix into tempVector
    private void transformDirection(float[] vec, float[] matrix){
        tempVector[0] = matrix[0]*vec[0] + matrix[4]*vec[1] + matrix[8]*vec[2];
        tempVector[1] = matrix[1]*vec[0] + matrix[5]*vec[1] + matrix[9]*vec[2];
        tempVector[2] = matrix[2]*vec[0] + matrix[6]*vec[1] + matrix[10]*vec[2];
    }

    // Averages the face normals of all vertices sharing the same position
    private void computeSmoothNormals(){
        vertexNormals = new float[faceNormals.length];
        // Compares each vertex against every vertex, itself included, so the cost grows with the
        // square of the vertex count.
        for(int i = 0; i < faceNormals.length; i+= 3){
            float v0 = 0.0f;
            float v1 = 0.0f;
            float v2 = 0.0f;
            for(int j = 0; j < faceNormals.length; j+= 3){
                // Positions match only when bit-for-bit equal; two corners that differ by rounding
                // keep separate normals.
                if(vertices[i] == vertices[j] &&
                        vertices[i+1] == vertices[j+1] &&
                        vertices[i+2] == vertices[j+2] ){
                    // Example: a corner shared by triangles with normals (0,0,1) and (1,0,0) sums
                    // to (1,0,1), which normalizes to about (0.707,0,0.707).
                    v0 += faceNormals[j + 0];
                    v1 += faceNormals[j + 1];
                    v2 += faceNormals[j + 2];
                }
            }
            float r = (float)Math.sqrt(v0*v0 + v1*v1 + v2*v2);
            v0 /= r;
            v1 /= r;
            v2 /= r;
            vertexNormals[i + 0] = v0;
            vertexNormals[i + 1] = v1;
            vertexNormals[i + 2] = v2;
        }
        // Face normals are only needed to build vertexNormals, so the array is dropped here.
        faceNormals = null;
    }

    private void copyMatrix(Matrix4 m){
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
     * Drops the CPU-side arrays once their contents are copied into the direct buffers;
     * vertexNormals stays referenced.
     */
    private void releaseData(){
        scratchData = null;
        vertices = null;
        tempData = null;
        faceNormals = null;
    }

    /**
     * Copies the rotation and scale block of the column-major modelMatrix without inverting it.
     */
    private void extractNormalMatrix(){
        normalMatrix[0] = modelMatrix[0];
        normalMatrix[1] = modelMatrix[1];
        normalMatrix[2] = modelMatrix[2];
        normalMatrix[3] = modelMatrix[4];
        normalMatrix[4] = modelMatrix[5];
        normalMatrix[5] = modelMatrix[6];
        normalMatrix[6] = modelMatrix[8];
        normalMatrix[7] = modelMatrix[9];
        normalMatrix[8] = modelMatrix[10];
    }

    public void initialize(GameScene scene, Context context){
        this.scene = scene;
        // Gives draw a world matrix to copy even before anything else sets one.
        viewState.worldMatrix = new Matrix4();
        createProgram(context);
        initialized = true;
    }

    public void draw(GameScene scene, GL10 unused){
        this.scene = scene;
        if(!initialized)
            return;

        GLES20.glUseProgram(program);
        scene.glUtil.checkGlError("glUseProgram");
        // With clockwise triangles as front faces and GL_FRONT culled, only counter-clockwise
        // triangles are drawn.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glFrontFace(GLES20.GL_CW);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);

        // View is the rearranged camera rotation followed by a translation by the camera position,
        // with x and y negated and z passed unchanged.
        copyTransposedMatrix(scene.cameraController.camera.rotation);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.translateM(tempMatrix, 0,
                -scene.cameraController.camera.x,
                -scene.cameraController.camera.y,
                scene.cameraController.camera.z);
        Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

        // Model is the world matrix followed by a translation by the offset, with z negated.
        copyMatrix(viewState.worldMatrix);
        Matrix.translateM(tempMatrix, 0,
                viewState.offsetX,
                viewState.offsetY,
                -viewState.offsetZ);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);

        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

        // Example: camera at (10,0,5) and offset (12,0,3) give (-2,0,-2); with an identity
        // rotation the translation written below becomes (2,0,2), the sum of the view's (-10,0,5)
        // and the model's (12,0,-3).
        lightDirection[0] = -(viewState.offsetX - scene.cameraController.camera.x);
        lightDirection[1] = -(viewState.offsetY - scene.cameraController.camera.y);
        lightDirection[2] = viewState.offsetZ - scene.cameraController.camera.z;
        transformDirection(lightDirection, viewMatrix);

        // Replaces the translation column of view times model with the view-rotated difference,
        // negated.
        mvpMatrix[12] = -tempVector[0];
        mvpMatrix[13] = -tempVector[1];
        mvpMatrix[14] = -tempVector[2];

        // Projection is applied last, on the left of the combined matrix.
        Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

        extractNormalMatrix();
        GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normalMatrix, 0);
        scene.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");

        ((Buffer) vertexBuffer).position(0);
        // Stride 12 is three 4-byte floats, so positions are read tightly packed from the buffer's
        // current position, which is why it is reset to 0 first.
        GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
        GLES20.glEnableVertexAttribArray(vertexPositionHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        ((Buffer) normalBuffer).position(0);
        GLES20.glVertexAttribPointer(normalsHandle, 3, GLES20.GL_FLOAT, false, 12, normalBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
        GLES20.glEnableVertexAttribArray(normalsHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");

        // Example: 36 floats read gives 12 vertices, drawn as 4 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
        scene.glUtil.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(vertexPositionHandle);
        GLES20.glDisableVertexAttribArray(normalsHandle);
        // Unbinds the program; depth test and face culling remain enabled for later drawing.
        GLES20.glUseProgram(0);
    }

    public void loadModel(GL10 unused, Context context){
        // Model file holds a float count followed by the triangle vertex positions
        try{
            InputStream input = context.getAssets().open("camera.3");
            DataInputStream stream = new DataInputStream(input);
            // DataInputStream reads the count and floats as big-endian values.
            vertexCount = stream.readInt();
            vertices = new float[vertexCount];
            for(int i = 0; i < vertices.length; i++){
                vertices[i] = stream.readFloat();
            }
            stream.close();
            input.close();
        }catch(IOException e){ System.out.println("IO error: " + e); }
        // Smooth normals depend on faceNormals, so this order is required.
        computeFaceNormals();
        computeSmoothNormals();

        // GL reads these buffers directly, so they are off-heap and use native byte order, 4 bytes
        // per float.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
        byteBuffer = ByteBuffer.allocateDirect(vertexNormals.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        normalBuffer = byteBuffer.asFloatBuffer();
        normalBuffer.put(vertexNormals);
        ((Buffer) normalBuffer).position(0);

        // The buffers now hold the data draw uses, so the arrays can go.
        releaseData();

        initialized = true;
    }
}
