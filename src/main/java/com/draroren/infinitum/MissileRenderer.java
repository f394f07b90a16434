/*
 * Loads one missile model from an asset, builds GPU-ready vertex, texture-coordinate and normal
 * buffers, and each frame steers, moves and draws a single homing missile toward an enemy ship
 * picked at launch. A caller runs loadModel, then initialize to build three shader programs (lit
 * textured body, flat white silhouette, and one fed face normals plus an explosion progress
 * value), then fire to choose a target and place the missile at the player's launch point. Each
 * draw call advances the flight through updateHoming while a target index is set, counts down
 * cooldown and timer, then calls the three draw methods, whose tests on hit, timer and active
 * decide which of them actually renders. State is shared through fields: missiles[0] carries pose,
 * timer and hit flag, targetMatrix and the Vector3 scratch objects persist between calls, and
 * getPosition and getTargetPosition return shared objects that the next call overwrites.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
public class MissileRenderer {

    private static String TAG = "Robin in space - MainShipMissileRenderer";

    GameScene renderer = null;

    /**
     * Opened through the AssetManager by loadModel; the binary layout it expects is traced there.
     */
    private final String modelAsset = "earthmissile.3";
    private final String level1BossVertShader = "shaders/level1boss/lvl1boss_tex_norm_light_col.vert";
    private final String level1BossFragShader = "shaders/level1boss/lvl1boss_tex_norm_light_col.frag";
    private final String whiteVertShader = "shaders/white.vert";
    private final String whiteFragShader = "shaders/white.frag";
    private final String explodeVertShader = "shaders/texexplode.vert";
    private final String explodeFragShader = "shaders/texexplode.frag";
    /**
     * A program id of 0 is treated as failure by the load methods, which then return early and
     * leave that program's handles at their default 0.
     */
    private int mainProgram;
    private int whiteProgram;
    private int explodeProgram;

    /**
     * Set both by initialize, through setReady, and at the end of loadModel, so draw proceeds once
     * either has run.
     */
    boolean ready = false; // Just so we don't try to draw before we're initialized.

    /**
     * Counts floats read from the model, not vertices; every glDrawArrays call passes vertexCount
     * / 3 as the vertex count.
     */
    int vertexCount = 0;
    int pendingCount = 0;
    int texCoordCount = 0;

    /**
     * CPU-side copies that loadModel discards through releaseArrays once the direct buffers are
     * filled, so after loading only the FloatBuffers hold the data.
     */
    float[] vertices = null;
    private FloatBuffer vertexBuffer = null;

    float[] texCoords = null;
    private FloatBuffer texCoordBuffer = null;

    float[] scratchArray = null;

    /**
     * Both normal arrays hold one xyz triple per vertex; face normals feed the explosion program,
     * smooth normals the lit main program.
     */
    float[] faceNormals = null;
    float[] smoothNormals = null;
    private FloatBuffer smoothNormalBuffer = null;
    private FloatBuffer faceNormalBuffer = null;

    /**
     * Attribute and uniform locations, looked up once by each load method and used by the matching
     * draw method.
     */
    private int muMVPMatrixHandle;
    private int muWhiteMVPMatrixHandle;
    private int muMMatrixHandle;
    private int muExplodeMVPMatrixHandle;
    private int muExplodeValHandle;
    private int maVerticesHandle;
    private int maWhiteVerticesHandle;
    private int maExplodeVerticesHandle;
    private int maNormalsHandle;
    private int maExplodeNormalsHandle;
    private int maTextureHandle;
    private int maExplodeTextureHandle;

    /**
     * Scratch matrices in android.opengl.Matrix column-major layout, overwritten by every draw
     * method, so draws must not interleave.
     */
    private float[] mMMatrix = new float[16];
    private float[] mVMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];
    private float[] mTransposedMatrix = new float[16];
    private float[] m3x3MMatrix = new float[9];
	private float[] tmpTransposedResult = new float[3];
    float[] tmpPos = new float[3];

    private boolean fired = false;
	/**
	 * Set by fire and cleared on impact; while it is true, draw still renders on busy frames, and
	 * drawMain renders only when it is true.
	 */
	public boolean active = false; // State flag for a shot currently in progress.


    /**
     * Only index 0 exists; loops over the array each run once.
     */
    Body[] missiles = new Body[1];
    /**
     * Start pose used by resetMissiles(true): position (1500, -500, 4000), identity orientation,
     * scale 1.
     */
    float[] initialState = new float[] {
        1500f, -500f, 4000f,
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1,
		1
	};
    private int missileCount;

	public int state;

	/**
	 * Step length per frame along the heading; fire sets it to 1 and updateHoming raises it in
	 * 0.05 steps to about 2.8.
	 */
	private float speed = 0.40f;
	private float phase = 0f;

    /**
     * missiles[0] is still null here and is created by resetMissiles, so getPosition, draw and
     * fire all need loadModel to have run first.
     */
    public MissileRenderer() {

		state = 0;
		position = new Vector3(); // Shared return object
		targetPos = new Vector3(); // Shared return object

    }

	/**
	 * Only the upper-left 3x3 block is transposed compared with loadMatrix; slots 3, 7, 11 and 12
	 * to 15 receive the same fields as there. For an orthonormal camera rotation the transpose is
	 * its inverse, which is what the view matrix needs.
	 */
	private void copyTransposedTo(Matrix4 srcMatrix) {
		mTransposedMatrix[0] = srcMatrix.m00;
		mTransposedMatrix[1] = srcMatrix.m10;
		mTransposedMatrix[2] = srcMatrix.m20;
		mTransposedMatrix[3] = srcMatrix.m03;
		mTransposedMatrix[4] = srcMatrix.m01;
		mTransposedMatrix[5] = srcMatrix.m11;
		mTransposedMatrix[6] = srcMatrix.m21;
		mTransposedMatrix[7] = srcMatrix.m13;
		mTransposedMatrix[8] = srcMatrix.m02;
		mTransposedMatrix[9] = srcMatrix.m12;
		mTransposedMatrix[10] = srcMatrix.m22;
		mTransposedMatrix[11] = srcMatrix.m23;
		mTransposedMatrix[12] = srcMatrix.m30;
		mTransposedMatrix[13] = srcMatrix.m31;
		mTransposedMatrix[14] = srcMatrix.m32;
		mTransposedMatrix[15] = srcMatrix.m33;
	}

	/**
	 * Builds the lit textured program and caches its three attributes and two uniforms for
	 * drawMain.
	 */
	private void loadMainProgram(Context context) {

		String vertexShader = renderer.glUtil.loadShaderAsset(level1BossVertShader, context);
		String fragmentShader = renderer.glUtil.loadShaderAsset(level1BossFragShader, context);

		this.mainProgram = renderer.glUtil.createProgram(TAG, vertexShader, fragmentShader);

		if (mainProgram == 0) {
			return;
		}

		// A location of -1 means the linked program has no active attribute of that name, for
		// example when the shader stops using it, and initialization aborts with a
		// RuntimeException.
		this.maVerticesHandle = GLES20.glGetAttribLocation(mainProgram, "aVertexPosition");
		renderer.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (maVerticesHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}

		this.maNormalsHandle = GLES20.glGetAttribLocation(mainProgram, "aNormalsPos");
		renderer.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (maNormalsHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}

		this.maTextureHandle = GLES20.glGetAttribLocation(mainProgram, "aTextureCoord");
		renderer.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (maTextureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		muMVPMatrixHandle = GLES20.glGetUniformLocation(mainProgram, "uMVPMatrix");
		renderer.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (muMVPMatrixHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}

		// The 3x3 model matrix filled by extractNormalMatrix is uploaded to this uniform in
		// drawMain.
		muMMatrixHandle = GLES20.glGetUniformLocation(mainProgram, "uMMatrix3x3");
		renderer.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
		if (muMMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
		}

	}

	/**
	 * Copies the sixteen fields in field order, m00 to m03 into slots 0 to 3 and so on, so in
	 * android.opengl.Matrix's column-major layout each mRx group fills one column.
	 */
	private void loadMatrix(Matrix4 srcMatrix) {
		mMMatrix[0] = srcMatrix.m00;
		mMMatrix[1] = srcMatrix.m01;
		mMMatrix[2] = srcMatrix.m02;
		mMMatrix[3] = srcMatrix.m03;

		mMMatrix[4] = srcMatrix.m10;
		mMMatrix[5] = srcMatrix.m11;
		mMMatrix[6] = srcMatrix.m12;
		mMMatrix[7] = srcMatrix.m13;

		mMMatrix[8] = srcMatrix.m20;
		mMMatrix[9] = srcMatrix.m21;
		mMMatrix[10] = srcMatrix.m22;
		mMMatrix[11] = srcMatrix.m23;

		mMMatrix[12] = srcMatrix.m30;
		mMMatrix[13] = srcMatrix.m31;
		mMMatrix[14] = srcMatrix.m32;
		mMMatrix[15] = srcMatrix.m33;
	}

	/**
	 * Same lookup pattern as loadMainProgram, but this program takes only positions and an MVP
	 * matrix, so drawWhite binds no texture or normals.
	 */
	private void loadWhiteProgram(Context context) {

		String vertexShader = renderer.glUtil.loadShaderAsset(whiteVertShader, context);
		String fragmentShader = renderer.glUtil.loadShaderAsset(whiteFragShader, context);

		this.whiteProgram = renderer.glUtil.createProgram(TAG, vertexShader, fragmentShader);

		if (whiteProgram == 0) {
			return;
		}

		this.maWhiteVerticesHandle = GLES20.glGetAttribLocation(whiteProgram, "aVertexPosition");
		renderer.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (maWhiteVerticesHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}

		muWhiteMVPMatrixHandle = GLES20.glGetUniformLocation(whiteProgram, "uMVPMatrix");
		renderer.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (muWhiteMVPMatrixHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}

	}

	/**
	 * Builds the explosion program, which takes positions, face normals, texture coordinates, an
	 * MVP matrix and the progress value uExplodeVal.
	 */
	private void loadExplodeProgram(Context context) {

		String vertexShader = renderer.glUtil.loadShaderAsset(explodeVertShader, context);
		String fragmentShader = renderer.glUtil.loadShaderAsset(explodeFragShader, context);

		this.explodeProgram = renderer.glUtil.createProgram(TAG, vertexShader, fragmentShader);

		if (explodeProgram == 0) {
			return;
		}

		this.maExplodeVerticesHandle = GLES20.glGetAttribLocation(explodeProgram, "aVertexPosition");
		renderer.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (maExplodeVerticesHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}

		this.maExplodeNormalsHandle = GLES20.glGetAttribLocation(explodeProgram, "aNormalsPos");
		renderer.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (maExplodeNormalsHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}

		((Buffer) faceNormalBuffer).position(0);
		// Needs loadModel to have run first, because faceNormalBuffer is read here; drawExplosion
		// binds the same buffer again on every frame it renders.
		GLES20.glVertexAttribPointer(maExplodeNormalsHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, faceNormalBuffer);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		GLES20.glEnableVertexAttribArray(maExplodeNormalsHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");

		this.maExplodeTextureHandle = GLES20.glGetAttribLocation(explodeProgram, "aTextureCoord");
		renderer.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (maExplodeTextureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		muExplodeMVPMatrixHandle = GLES20.glGetUniformLocation(explodeProgram, "uMVPMatrix");
		renderer.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (muExplodeMVPMatrixHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}

		muExplodeValHandle = GLES20.glGetUniformLocation(explodeProgram, "uExplodeVal");
		renderer.glUtil.checkGlError("glGetUniformLocation uExplodeVal");
		if (muExplodeValHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uExplodeVal");
		}
	}

	/**
	 * Renders the missile with the explosion program while the timer sits between 1 and 499,
	 * passing explodeValue as progress and raising it by 0.1 per rendered frame.
	 */
	private void drawExplosion(GameScene sceneRenderer, GL10 unused) {

		boolean doRender = false;

		// A timer of -100 marks an idle missile and 0 an expired one; any other value under 500
		// counts as exploding.
		if (missiles[0].timer < 500 && missiles[0].timer != -100) {
			doRender = true;
			// The sound is requested only on frames that are not busy and where explodeValue is
			// still below 0.001 at this point, which is checked before the 499 reset below.
			if (!renderer.isFrameBusy() && missiles[0].explodeValue < 0.001f) {
				if (this.renderer.soundService != null) {
					this.renderer.soundService.playSound(this.renderer.context, 3);
				}
			}
		}

		if (!doRender) {
			return;
		}

		GLES20.glUseProgram(explodeProgram);
		renderer.glUtil.checkGlError("glUseExplodeProgram");

		// Definately make sure depth test is enabled in this render.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// Culling is off here, unlike drawMain and drawWhite, so triangles of both windings are
		// drawn.
		GLES20.glDisable(GLES20.GL_CULL_FACE);

		// Standard alpha blending, switched off again at the end so later opaque draws are not
		// affected.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// View matrix from the camera orientation and position.
		copyTransposedTo(renderer.cameraController.camera.rotation);

		Matrix.setIdentityM(mVMatrix, 0);
		// translateM post-multiplies in place, so mTransposedMatrix becomes the transposed camera
		// rotation times a translation by (-x, -y, +z); the z sign is flipped because this code
		// negates world z when moving into GL space, as the missile translation below does too.
		Matrix.translateM(mTransposedMatrix, 0, -renderer.cameraController.camera.x, -renderer.cameraController.camera.y, renderer.cameraController.camera.z);
		Matrix.multiplyMM(mVMatrix, 0, mTransposedMatrix, 0, mVMatrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The missile is textured with the enemy ships' texture; the same binding is made in
		// drawMain.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.enemyShips.getTextureId());

		((Buffer) vertexBuffer).position(0);
		GLES20.glVertexAttribPointer(maExplodeVerticesHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");
		GLES20.glEnableVertexAttribArray(maExplodeVerticesHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");

		((Buffer) this.texCoordBuffer).position(0);
		GLES20.glVertexAttribPointer(maExplodeTextureHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, this.texCoordBuffer);
		renderer.glUtil.checkGlError("glVertexAttribPointer maExplodeTextureHandle");
		GLES20.glEnableVertexAttribArray(maExplodeTextureHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeTextureHandle");

		((Buffer) faceNormalBuffer).position(0);

		GLES20.glVertexAttribPointer(maExplodeNormalsHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, faceNormalBuffer);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		GLES20.glEnableVertexAttribArray(maExplodeNormalsHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");

		// At 499 the progress restarts from 0 so the explosion plays from its beginning.
		if (missiles[0].timer == 499) {
			// This is the first pass, make sure to start the explosion on time
			missiles[0].explodeValue = 0;
		}

		if (missiles[0].timer < 500 && missiles[0].timer != 0 && missiles[0].timer != -100) {

			loadMatrix(missiles[0].rotation);
			// mTransposedMatrix still holds the view transform from above; translating it again by
			// the missile position, with z negated, gives the matrix copied into mMMatrix below.
			Matrix.translateM(mTransposedMatrix, 0, missiles[0].x, missiles[0].y, -missiles[0].z);

			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.multiplyMM(mMMatrix, 0, mTransposedMatrix, 0, mMMatrix, 0);

			Matrix.setIdentityM(mMVPMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);

			// Put the camera-relative translation directly into the MVP matrix.
			tmpPos[0] = -(missiles[0].x - renderer.cameraController.camera.x);
			tmpPos[1] = -(missiles[0].y - renderer.cameraController.camera.y);
			tmpPos[2] = (missiles[0].z - renderer.cameraController.camera.z);
			// The translation written below is the view rotation applied to (dx, dy, -dz), where d
			// is missile minus camera: tmpPos negates x and y, and the three results are negated
			// again. For example a missile 10 units ahead on world z gives -10 on z before the
			// rotation.
			transformVector(tmpPos, mVMatrix);
			mMVPMatrix[12] = -tmpTransposedResult[0];
			mMVPMatrix[13] = -tmpTransposedResult[1];
			mMVPMatrix[14] = -tmpTransposedResult[2];
			// Projection is applied last, so the replaced translation column goes through it with
			// the rest of the matrix.
			Matrix.multiplyMM(mMVPMatrix, 0, renderer.projectionMatrix, 0, mMVPMatrix, 0);

			GLES20.glUniformMatrix4fv(muExplodeMVPMatrixHandle, 1, false, mMVPMatrix, 0);
			renderer.glUtil.checkGlError("glUniformMatrix4fv muExplodeMVPMatrixHandle");

			// Explosion progress
			GLES20.glUniform1f(muExplodeValHandle, missiles[0].explodeValue);
			renderer.glUtil.checkGlError("glUniform1f muExplodeValHandle");

			// With 3 floats per vertex this draws vertexCount / 3 vertices, for example 324 floats
			// give 108 vertices, 36 triangles.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
			renderer.glUtil.checkGlError("glDrawArrays");

            // Grows 0.1 per rendered frame only, so busy frames that skip rendering do not advance
            // the explosion; ten rendered frames take it from 0 to about 1.
            missiles[0].explodeValue += 0.1;

		}

		// Attribute arrays are disabled and the program unbound so the next renderer starts from a
		// known state.
		GLES20.glDisableVertexAttribArray(maExplodeVerticesHandle);
        GLES20.glDisableVertexAttribArray(maExplodeTextureHandle);
        GLES20.glDisableVertexAttribArray(maExplodeNormalsHandle);

		GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glUseProgram(0);
	}

	private void clearHit() {
		missiles[0].hit = false;
	}

	/**
	 * The result is uploaded as the normal transform; it matches the inverse-transpose only while
	 * the model matrix has no non-uniform scale.
	 */
	private void extractNormalMatrix() {
		// Upper-left 3x3 of the model matrix.
        m3x3MMatrix[0] = mMMatrix[0];
        m3x3MMatrix[1] = mMMatrix[1];
        m3x3MMatrix[2] = mMMatrix[2];
        m3x3MMatrix[3] = mMMatrix[4];
        m3x3MMatrix[4] = mMMatrix[5];
        m3x3MMatrix[5] = mMMatrix[6];
        m3x3MMatrix[6] = mMMatrix[8];
        m3x3MMatrix[7] = mMMatrix[9];
        m3x3MMatrix[8] = mMMatrix[10];
	}

        /**
         * Requires vertices.length to be a multiple of 9 (three xyz vertices per triangle),
         * otherwise the i+8 read runs past the end and throws.
         */
        private void computeFaceNormals() {
            faceNormals = new float[vertices.length];
            // Compute face normals.
            float f0, f1, f2, f3, f4, f5;
            // Each group of nine floats is one triangle.
            for (int i = 0; i < vertices.length; i+=3*3) {
                f0 = vertices[i+3] - vertices[i];
                f1 = vertices[i+4] - vertices[i+1];
                f2 = vertices[i+5] - vertices[i+2];
                f3 = vertices[i+6] - vertices[i];
                f4 = vertices[i+7] - vertices[i+1];
                f5 = vertices[i+8] - vertices[i+2];
                // Cross product of these two is a normal.
                float tx = f1 * f5 - f2 * f4;
                float ty = f2 * f3 - f0 * f5;
                float tz = f0 * f4 - f1 * f3;
                // normalize to unit length.
                float m = (float)Math.sqrt(tx * tx + ty * ty + tz * tz);
                // A degenerate triangle gives m = 0, and 0 / 0 in float arithmetic is NaN, which
                // then sits in all three of its vertex normals.
                faceNormals[i] = tx / m;
                faceNormals[i+1] = ty / m;
                faceNormals[i+2] = tz / m;
                // Add the normal three times because this is one per vertex, not per triangle.
                faceNormals[i+3] = tx / m;
                faceNormals[i+4] = ty / m;
                faceNormals[i+5] = tz / m;
                faceNormals[i+6] = tx / m;
                faceNormals[i+7] = ty / m;
                faceNormals[i+8] = tz / m;
            }
        }

        /**
         * For each vertex, sums the face normals of every vertex with an identical position and
         * normalizes the sum; this is quadratic in the vertex count, and it must run after
         * computeFaceNormals and before releaseArrays.
         */
        private void computeSmoothNormals() {
            smoothNormals = new float[faceNormals.length];
            for (int i = 0; i < faceNormals.length; i+=3) {
                float x = 0f;
                float y = 0f;
                float z = 0f;
                // scan through the (oversampled) faceNormals.
                for (int j = 0; j < faceNormals.length; j+=3) {
                    // Only exact float equality merges positions; a vertex shared by three
                    // triangles adds three face normals, its own included.
                    if (vertices[i] == vertices[j] && vertices[i+1] == vertices[j+1] && vertices[i+2] == vertices[j+2]) {
                        x += faceNormals[j];
                        y += faceNormals[j+1];
                        z += faceNormals[j+2];
                    }
                }
                // normalize the matching face normals to make a smoothNormal.
                float m = (float) Math.sqrt(x * x + y * y + z * z);
                // If the matching normals cancel to a zero sum, the division yields NaN.
                smoothNormals[i] = x / m;
                smoothNormals[i+1] = y / m;
                smoothNormals[i+2] = z / m;
            }
        }

	/**
	 * The FloatBuffers keep their own data, so after this only the buffers may be used; calling
	 * the normal computations again would dereference null arrays.
	 */
	private void releaseArrays() {
		texCoords = null;
		vertices = null;
		scratchArray = null;
		faceNormals = null;
        smoothNormals = null;
	}

	/**
	 * The first row of the player ship's rotation at launch; updateHoming subtracts a quarter of
	 * it per frame during the countdown.
	 */
	Vector3 launchOrigin = new Vector3();
	int countdown = 0;

	/**
	 * The 25-frame countdown starts here and is consumed by updateHoming.
	 */
	private void captureLaunchOrigin() {
		launchOrigin.x = renderer.playerShip.bodies[0].rotation.m00;
		launchOrigin.y = renderer.playerShip.bodies[0].rotation.m01;
		launchOrigin.z = renderer.playerShip.bodies[0].rotation.m02;
		countdown = 25;
	}

	/**
	 * Advances one flight frame: optional launch push, speed ramp, turning toward the target,
	 * moving along the heading, then the impact test. Nothing happens on frames where bit 1 of the
	 * game flags is set, so a pause freezes both motion and the countdown.
	 */
	private void updateHoming()
	{
		// Nothing moves while flag 1 is set.
		if ((renderer.gameState.getFlags() & 1) != 1)
		{

			// For 25 frames the missile moves 0.25 units per frame against the launch row, 6.25
			// units in total, with speed held at 1. After that speed grows 0.05 per frame,
			// reaching about 2.8 after 36 more frames.
			if (countdown > 0) {
				// For the first frames, move away along the launch direction
				countdown--;
				setPosition(
					this.getPosition().x - launchOrigin.x * 0.25f,
					this.getPosition().y - launchOrigin.y * 0.25f,
					this.getPosition().z - launchOrigin.z * 0.25f
				);
			}
			else
			{
				// Max speed limit
				if (speed < 2.8f) speed += 0.05f;
			}


			// Rebuilds targetMatrix from the current offset to the target before the rotation is
			// blended toward it.
			updateAimOffset(targetIndex);
			// After the blend, the step below moves against rotation m20 and m21 and along m22;
			// because aimAt stores minus the normalized (dx, dy, -dz) in that row, a fully
			// converged rotation moves the missile straight at the target by speed units.
			stepTowardTarget();

			// Move along the current heading.
			this.setPosition(
				this.getPosition().x - this.getTargetPosition().x * speed,
				this.getPosition().y - this.getTargetPosition().y * speed,
				this.getPosition().z + this.getTargetPosition().z * speed
			);

			// Check if we are ready to blow at this target.
			boolean ready2Blow = false;
			// Impact uses a box test, strictly under 6 units on each axis separately, not a
			// spherical distance; an offset of exactly 6 on one axis does not count.
			if (
				isWithin(renderer.enemyShips.ships[targetIndex].x - this.getPosition().x, 6f) &&
				isWithin(renderer.enemyShips.ships[targetIndex].y - this.getPosition().y, 6f) &&
				isWithin(renderer.enemyShips.ships[targetIndex].z - this.getPosition().z, 6f)
            )
            {
                ready2Blow = true;
            }

			if (ready2Blow) {

				// Damage and the explosion are applied only to a ship that is not already hit and
				// is idle (timer -100); the missile ends its flight either way.
				if (!renderer.enemyShips.ships[targetIndex].hit && renderer.enemyShips.ships[targetIndex].timer == -100) {
					renderer.enemyShips.damage(120, targetIndex);
					renderer.explosions.addExplosion(1, targetIndex);
				}

				// The missile has reached its target, end the missile state and start the cooldown.
				active = false;
				// Clearing targetIndex stops draw from calling updateHoming, and the 200-frame
				// cooldown both blocks fire and suppresses drawing until it reaches 0.
				lastTarget = targetIndex;
				targetIndex = -1;
				cooldown = 200;

			}

		}

	}

	int lastTarget;
	/**
	 * -1 means no missile in flight; draw calls updateHoming only while this is 0 or more.
	 */
	int targetIndex = -1;
	Vector3 targetPos; // Shared return object
	Vector3 spareVec = new Vector3();
    Vector3 tmpDir = new Vector3();
    Vector3 tmpUp = new Vector3();
    Vector3 tmpSide = new Vector3();
    Vector3 toTarget = new Vector3();
    /**
     * Orientation the missile is turning toward, rebuilt by aimAt each frame and consumed by
     * stepTowardTarget.
     */
    Matrix4 targetMatrix = new Matrix4();

	/**
	 * Each of the nine rotation entries moves 1/20 of its remaining gap per frame, so after n
	 * frames 0.95^n of the gap is left, about half after 14 frames. Entries are blended linearly
	 * with no renormalization, so mid-turn the heading row can be shorter than unit length, which
	 * shortens that frame's step.
	 */
	private void stepTowardTarget() {
		// We can take a step to pull a bit towards target, by interpolating missile matrix towards target matrix
		this.missiles[0].rotation.m00 += (targetMatrix.m00 - this.missiles[0].rotation.m00) / 20f;
		this.missiles[0].rotation.m01 += (targetMatrix.m01 - this.missiles[0].rotation.m01) / 20f;
		this.missiles[0].rotation.m02 += (targetMatrix.m02 - this.missiles[0].rotation.m02) / 20f;
		// The fourth row and column are forced to the identity pattern so the rotation never
		// carries translation or projection terms.
		this.missiles[0].rotation.m03 = 0f;
		this.missiles[0].rotation.m10 += (targetMatrix.m10 - this.missiles[0].rotation.m10) / 20f;
		this.missiles[0].rotation.m11 += (targetMatrix.m11 - this.missiles[0].rotation.m11) / 20f;
		this.missiles[0].rotation.m12 += (targetMatrix.m12 - this.missiles[0].rotation.m12) / 20f;
		this.missiles[0].rotation.m13 = 0f;
		this.missiles[0].rotation.m20 += (targetMatrix.m20 - this.missiles[0].rotation.m20) / 20f;
		this.missiles[0].rotation.m21 += (targetMatrix.m21 - this.missiles[0].rotation.m21) / 20f;
		this.missiles[0].rotation.m22 += (targetMatrix.m22 - this.missiles[0].rotation.m22) / 20f;
		this.missiles[0].rotation.m23 = 0f;
		this.missiles[0].rotation.m30 = 0f;
		this.missiles[0].rotation.m31 = 0f;
		this.missiles[0].rotation.m32 = 0f;
		this.missiles[0].rotation.m33 = 1f;
	}

	/**
	 * Reads ships[targetIndex], so a valid target index must be set; the same offset is kept in
	 * aimOffset after aimAt has used it.
	 */
	private void updateAimOffset(int target) {
		aimAt(
			renderer.enemyShips.ships[targetIndex].x - this.getPosition().x,
			renderer.enemyShips.ships[targetIndex].y - this.getPosition().y,
			renderer.enemyShips.ships[targetIndex].z - this.getPosition().z
		);

        aimOffset.x = renderer.enemyShips.ships[targetIndex].x - this.getPosition().x;
        aimOffset.y = renderer.enemyShips.ships[targetIndex].y - this.getPosition().y;
        aimOffset.z = renderer.enemyShips.ships[targetIndex].z - this.getPosition().z;
	}

	Vector3 aimOffset = new Vector3();

	/**
	 * Strict test on the absolute value: isWithin(-6, 6) is false, isWithin(-5.9, 6) is true.
	 */
	private boolean isWithin(float v, float d) {
		float dd = v < 0 ? -v : v;
		return dd < d;
	}

	/**
	 * Builds a look-at basis: dir is the normalized offset with z negated, side is dir cross world
	 * up (0, 1, 0), and the new up is side cross dir. Rows are stored as side, up and minus dir.
	 */
	private void aimAt(float ax, float ay, float az) {

		toTarget.x = ax;
		toTarget.y = ay;
		toTarget.z = -az;
		Transforms.normalizeVector(toTarget, tmpDir);

		tmpUp.x = 0f;
		tmpUp.y = 1f;
		tmpUp.z = 0f;
		// When the target lies straight above or below, dir cross up has zero length, and the
		// resulting side vector depends on how normalizeVector treats a zero vector.
		Transforms.crossProduct(tmpDir, tmpUp, tmpSide);
		Transforms.normalizeVector(tmpSide, tmpSide);

		Transforms.crossProduct(tmpSide, tmpDir, tmpUp);
		Transforms.normalizeVector(tmpUp, tmpUp);

		targetMatrix.m00 = tmpSide.x;
		targetMatrix.m01 = tmpSide.y;
		targetMatrix.m02 = tmpSide.z;
		targetMatrix.m03 = 0f;

		targetMatrix.m10 = tmpUp.x;
		targetMatrix.m11 = tmpUp.y;
		targetMatrix.m12 = tmpUp.z;
		targetMatrix.m13 = 0f;

		// Minus dir in the third row is why updateHoming subtracts m20 and m21 but adds m22 when
		// stepping forward.
		targetMatrix.m20 = -tmpDir.x;
		targetMatrix.m21 = -tmpDir.y;
		targetMatrix.m22 = -tmpDir.z;
		targetMatrix.m23 = 0f;

		targetMatrix.m30 = 0f;
		targetMatrix.m31 = 0f;
		targetMatrix.m32 = 0f;
		targetMatrix.m33 = 1f;

	}

	/**
	 * Returns the first idle ship among indices 0 to 9 that passes canIntercept, not the nearest
	 * one; ships must hold at least 10 entries.
	 */
	private int findTarget() {

		for (int i = 0; i < 10; i++) {

			if (renderer.enemyShips.ships[i].timer == -100 && this.canIntercept(renderer.playerShip.getPosition(), renderer.playerShip.getDirection(), renderer.enemyShips.ships[i].getPosition(), i)) {
				return i;
			}

		}

		return -1;
	}

	private Vector3 scratchVec1 = new Vector3();
	private Vector3 scratchVec2 = new Vector3();

	/**
	 * Accepts a target whose offset from the player lies in a distance band and whose direction
	 * nearly matches the player's direction d1, with an allowed error that shrinks as distance
	 * grows.
	 */
	private boolean canIntercept(Vector3 p1, Vector3 d1, Vector3 p2, int i) {

		scratchVec1.x = p2.x - p1.x;
		scratchVec1.y = p2.y - p1.y;
		scratchVec1.z = p2.z - p1.z;
		Transforms.normalizeVector(scratchVec1, scratchVec2);

		float distSq = scratchVec1.x*scratchVec1.x + scratchVec1.y*scratchVec1.y + scratchVec1.z*scratchVec1.z;
		// The squared-distance bounds mean a distance strictly between about 212 and 632 units.
		if (distSq >= 400000f || distSq <= 45000f) {
			return false;
		}

		// Adding the normalized offset to d1 on x and y, but subtracting on z, compares d1 with
		// (-nx, -ny, nz), reflecting the flipped axis convention used elsewhere in this code.
		float dx = d1.x - -scratchVec2.x;
		float dy = d1.y - -scratchVec2.y;
		float dz = d1.z - scratchVec2.z;

		// The allowed L1 error is (200 - distSq / 1000) * 0.00142857 + 0.02: at distSq 45000
		// (about 212 units) it is about 0.241, at 100000 about 0.163, and it reaches 0 at 214000
		// (about 463 units). Beyond that nothing can pass, so the effective band is about 212 to
		// 463 units.
		if ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) + (dz < 0 ? -dz : dz) < (200f - distSq / 1000f) * 0.00142857f + 0.02f) {
			return true;
		}

		return false;
	}

	/**
	 * The whole update is skipped, y and z included, when x is in [-1, 1]: setPosition(0.5, 100,
	 * 100) leaves the missile where it was.
	 */
	public void setPosition(float ax, float ay, float az) {
		if (ax > 1f || ax < -1f) { // Ignore x values within [-1, 1].
			this.missiles[0].x = ax;
			this.missiles[0].y = ay;
			this.missiles[0].z = az;
		}
	}

	Vector3 position; // Shared return object

	/**
	 * Only flips the ready flag; the context is not used.
	 */
	public void setReady(Context context) {
		this.ready = true;
	}

	/**
	 * Stores the scene first because each load method reaches the shader utilities through it;
	 * loadExplodeProgram also needs loadModel to have already filled faceNormalBuffer.
	 */
	public void initialize(GameScene renderer, Context context) {

		this.renderer = renderer;
		this.setReady(context);
		this.loadMainProgram(context);
		this.loadWhiteProgram(context);
		this.loadExplodeProgram(context);

	}

	/**
	 * Frames left before fire is accepted again and before drawing resumes; set to 200 on impact.
	 */
	public int cooldown = 0;

	/**
	 * Called once per frame; the drawing methods read the renderer field set by initialize rather
	 * than the sceneRenderer argument.
	 */
	public void draw(GameScene sceneRenderer, GL10 unused) {

		if (!this.ready) {
			return;
		}

		// Simulation advances only on frames that are not busy, so flight, cooldown and timer all
		// hold still on busy frames.
		if (!renderer.isFrameBusy()) {

			// Move a flying missile, otherwise count down the cooldown.
			if (targetIndex >= 0) {
				updateHoming();
			}
			else if (cooldown > 0) {
				cooldown--;
			}

			// Count down the missile timer unless flag 4 is set.
			if (missiles[0].timer != -100 && (renderer.gameState.getFlags() & 4) != 4) {
				// The timer stops at 0 instead of going negative, and the idle value -100 is
				// excluded above, so an idle missile never counts down.
				if (missiles[0].timer > 0) {
					missiles[0].timer--;
				}
			}
		}

		// A flying missile keeps being drawn on busy frames, while an idle one is drawn only when
		// the frame is free; nothing is drawn during cooldown.
		if (!renderer.isFrameBusy() || active) {
			if (cooldown <= 0) {
				this.drawMain(sceneRenderer, unused);
				this.drawWhite(sceneRenderer, unused);
				this.drawExplosion(sceneRenderer, unused);
				// drawMain skips a hit missile and drawWhite draws only a hit one, so clearing hit
				// after both means a hit shows as a white silhouette for one drawn frame.
				this.clearHit();
			}
		}

	}

	/**
	 * Reads the model, derives normals, uploads everything into direct buffers, drops the arrays
	 * and resets the missile; call it before initialize.
	 */
	public void loadModel(GL10 unused, Context context) {

		try {

			AssetManager assetManager = context.getAssets();
			InputStream assetStream = assetManager.open(modelAsset);
			DataInputStream in = new DataInputStream(assetStream);
			// Layout, big-endian as DataInputStream reads it: an int float count, that many
			// position floats, an int count, then that many texture-coordinate floats.
			this.vertexCount = in.readInt();
			this.vertices = new float[this.vertexCount];
			for (int j = 0; j < this.vertexCount; j++) {
				// Positions are scaled by 0.05, so a model coordinate of 100 becomes 5 in GL
				// units.
				this.vertices[j] = in.readFloat() * 0.05f; // Scale to gl frame of reference
			}
			this.texCoordCount = in.readInt();
			this.texCoords = new float[this.texCoordCount];
			for (int i = 0; i < this.texCoordCount; i++) {
				this.texCoords[i] = in.readFloat();
			}
			in.close();
			assetStream.close();

		} catch (IOException e) {
			// The error is only printed; if vertices or texCoords were never assigned, the normal
			// computation or the buffer setup below dereferences null and throws
			// NullPointerException.
			System.out.println("IO error: " + e);
		}

		// Face normals must come first because the smooth pass averages them.
		this.computeFaceNormals();
        this.computeSmoothNormals();

		// Client-side vertex arrays passed to glVertexAttribPointer must be direct buffers in
		// native byte order, 4 bytes per float; position is reset after each put because put
		// advances it to the end.
		ByteBuffer bb = ByteBuffer.allocateDirect(this.vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		this.vertexBuffer = bb.asFloatBuffer();
		this.vertexBuffer.put(this.vertices);
		((Buffer) this.vertexBuffer).position(0);

		bb = ByteBuffer.allocateDirect(this.faceNormals.length * 4);
		bb.order(ByteOrder.nativeOrder());
		this.faceNormalBuffer = bb.asFloatBuffer();
		this.faceNormalBuffer.put(this.faceNormals);
		((Buffer) this.faceNormalBuffer).position(0);

        bb = ByteBuffer.allocateDirect(this.smoothNormals.length * 4);
        bb.order(ByteOrder.nativeOrder());
        this.smoothNormalBuffer = bb.asFloatBuffer();
        this.smoothNormalBuffer.put(this.smoothNormals);
        ((Buffer) this.smoothNormalBuffer).position(0);

		bb = ByteBuffer.allocateDirect(this.texCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		this.texCoordBuffer = bb.asFloatBuffer();
		this.texCoordBuffer.put(this.texCoords);
		((Buffer) this.texCoordBuffer).position(0);

		// Done only after all four buffers are filled, since each put reads one of these arrays.
		this.releaseArrays();

		// Creates missiles[0] on first load and puts it at the start pose with the idle timer.
		resetMissiles(true);
		this.ready = true;
	}

	/**
	 * initialState holds 20 floats: position (3), orientation fields m00 to m33 (16) and scale (1).
	 * With reset false, position and orientation are kept. The Random is reseeded with 6 on every
	 * call, so its sequence restarts identically. Speed returns to 0.40 and the timer to -100.
	 */
	public void resetMissiles(boolean reset) {
		if (random == null) {
			random = new Random();
		}
		random.setSeed(6L);
		for (int i = 0; i < 1; i++) {
			// Body and its Matrix4 are created lazily, so later calls reuse the same objects and
			// any references to them stay valid.
			if (this.missiles[i] == null) {
				this.missiles[i] = new Body();
				this.missiles[i].rotation = new Matrix4();
			}
			int o = 0;
			if (reset) {
				this.missiles[i].x = this.initialState[o++];
				this.missiles[i].y = this.initialState[o++];
				this.missiles[i].z = this.initialState[o++];
				this.missiles[i].rotation.m00 = this.initialState[o++];
				this.missiles[i].rotation.m01 = this.initialState[o++];
				this.missiles[i].rotation.m02 = this.initialState[o++];
				this.missiles[i].rotation.m03 = this.initialState[o++];
				this.missiles[i].rotation.m10 = this.initialState[o++];
				this.missiles[i].rotation.m11 = this.initialState[o++];
				this.missiles[i].rotation.m12 = this.initialState[o++];
				this.missiles[i].rotation.m13 = this.initialState[o++];
				this.missiles[i].rotation.m20 = this.initialState[o++];
				this.missiles[i].rotation.m21 = this.initialState[o++];
				this.missiles[i].rotation.m22 = this.initialState[o++];
				this.missiles[i].rotation.m23 = this.initialState[o++];
				this.missiles[i].rotation.m30 = this.initialState[o++];
				this.missiles[i].rotation.m31 = this.initialState[o++];
				this.missiles[i].rotation.m32 = this.initialState[o++];
				this.missiles[i].rotation.m33 = this.initialState[o++];
			}
			// Scale, reload time, counter, timer and hit are reset even when reset is false; only
			// position and orientation are kept then.
			this.missiles[i].scale = this.initialState[19];
			this.missiles[i].reloadTime = 50;

			this.missiles[i].counter = 0;
			this.missiles[i].timer = -100;
			this.missiles[i].hit = false;

			this.speed = 0.40f;
		}
	}

	/**
	 * -100 is the idle sentinel, so any other timer value, 0 included, counts as active; only
	 * index 0 is valid.
	 */
	public boolean isActive(int i) {
		return missiles[i].timer != -100;
	}

	/**
	 * Returns the third row of the missile's rotation, the heading updateHoming moves along, in a
	 * shared object that the next call overwrites.
	 */
	public Vector3 getTargetPosition() {
		this.targetPos.x = this.missiles[0].rotation.m20;
		this.targetPos.y = this.missiles[0].rotation.m21;
		this.targetPos.z = this.missiles[0].rotation.m22;
		return this.targetPos;
	}

	/**
	 * Returns a shared object refreshed on each call; callers that need the value later must copy
	 * it.
	 */
	public Vector3 getPosition() {
		this.position.x = this.missiles[0].x;
		this.position.y = this.missiles[0].y;
		this.position.z = this.missiles[0].z;
		return this.position;
	}

	/**
	 * Draws the lit textured missile while it is not hit, its timer is 500 or more or idle, and a
	 * shot is active.
	 */
	public void drawMain(GameScene sceneRenderer, GL10 unused) {

		if (missiles[0].hit || missiles[0].timer == 0) {
			return;
		}

		boolean doRender = false;

		// An idle timer (-100) with active true is the normal in-flight case, because fire never
		// changes the timer.
		if (missiles[0].timer >= 500 || missiles[0].timer == -100) {
			doRender = true;
			if (!active) {
				doRender = false;
			}
		}

		if (!doRender) {
			return;
		}

		// Ignore the passed-in GL10 interface, and use the GLES
		// methods directly.
		GLES20.glUseProgram(this.mainProgram);
		renderer.glUtil.checkGlError("glUseProgram");

		// Definately make sure depth test is enabled in this render.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// With clockwise as front and front faces culled, only counter-clockwise triangles are
		// drawn; drawWhite uses the same setup, so both passes show the same faces.
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_FRONT);

		GLES20.glDisable(GLES20.GL_BLEND);

		// View matrix from the camera orientation and position.
		copyTransposedTo(renderer.cameraController.camera.rotation);

		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.translateM(mTransposedMatrix, 0, -renderer.cameraController.camera.x, -renderer.cameraController.camera.y, renderer.cameraController.camera.z);
		Matrix.multiplyMM(mVMatrix, 0, mTransposedMatrix, 0, mVMatrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.enemyShips.getTextureId());

		((Buffer) vertexBuffer).position(0);
		GLES20.glVertexAttribPointer(maVerticesHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
		GLES20.glEnableVertexAttribArray(maVerticesHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

		((Buffer) this.texCoordBuffer).position(0);
		GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, this.texCoordBuffer);
		renderer.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
		GLES20.glEnableVertexAttribArray(maTextureHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

		((Buffer) smoothNormalBuffer).position(0);

		// The lit program uses the smooth per-vertex normals, unlike the explosion pass, which
		// uses face normals.
		GLES20.glVertexAttribPointer(maNormalsHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, smoothNormalBuffer);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
		GLES20.glEnableVertexAttribArray(maNormalsHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");

		// Runs exactly once, for index 0, walking backward from the last slot of the one-element
		// array.
		for (int i = 0; i >= 0; i--) {

			loadMatrix(missiles[i].rotation);
			Matrix.translateM(mTransposedMatrix, 0, missiles[i].x, missiles[i].y, -missiles[i].z);

			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.multiplyMM(mMMatrix, 0, mTransposedMatrix, 0, mMMatrix, 0);

			Matrix.setIdentityM(mMVPMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);


			// Taken after mMMatrix is finished so the normal matrix matches this frame's model
			// matrix.
			this.extractNormalMatrix();

			GLES20.glUniformMatrix3fv(muMMatrixHandle, 1, false, m3x3MMatrix, 0);
			renderer.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");

			// Put the camera-relative translation directly into the MVP matrix.
			tmpPos[0] = -(missiles[i].x - renderer.cameraController.camera.x);
			tmpPos[1] = -(missiles[i].y - renderer.cameraController.camera.y);
			tmpPos[2] = (missiles[i].z - renderer.cameraController.camera.z);

			transformVector(tmpPos, mVMatrix);
			mMVPMatrix[12] = -tmpTransposedResult[0];
			mMVPMatrix[13] = -tmpTransposedResult[1];
			mMVPMatrix[14] = -tmpTransposedResult[2];
			Matrix.multiplyMM(mMVPMatrix, 0, renderer.projectionMatrix, 0, mMVPMatrix, 0);

			GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);

			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
			renderer.glUtil.checkGlError("glDrawArrays");
		}

		GLES20.glDisableVertexAttribArray(maVerticesHandle);
		GLES20.glDisableVertexAttribArray(maTextureHandle);
		GLES20.glDisableVertexAttribArray(maNormalsHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glUseProgram(0);
	}

	/**
	 * Returns to idle without moving the missile: resetMissiles(false) keeps position and
	 * orientation, the hit flag is cleared and the secondary energy level is set back to 1.
	 */
	public void reset() {
		this.missileCount = 1;
		this.fired = false;
		resetMissiles(false);
		this.missiles[0].reloadTime = 50;
		this.missiles[0].counter = 0;
		this.missiles[0].timer = -100;
		this.missiles[0].hit = false;
		this.stop();
		if (renderer.energyBar != null) {
			renderer.energyBar.setSecondaryLevel(1f);
		}
		speed = 0.40f;
		phase = 0f;
	}

	/**
	 * Draws the untextured silhouette in the white program when the missile is hit and its timer
	 * is 500 or more or idle; the draw state matches drawMain.
	 */
	public void drawWhite(GameScene sceneRenderer, GL10 unused) {

		boolean doRender = false;

		// Only a hit missile with a nonzero timer gets past this test.
		if (!missiles[0].hit || missiles[0].timer == 0) {
			return;
		}
		if (missiles[0].timer >= 500 || missiles[0].timer == -100) {
			doRender = true;
		}

		if (!doRender) {
			return;
		}

		// Ignore the passed-in GL10 interface, and use the GLES
		// methods directly.
		GLES20.glUseProgram(this.whiteProgram);
		renderer.glUtil.checkGlError("glUseProgram");

		// Definately make sure depth test is enabled in this render.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_FRONT);

		GLES20.glDisable(GLES20.GL_BLEND);

		// View matrix from the camera orientation and position.
		copyTransposedTo(renderer.cameraController.camera.rotation);

		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.translateM(mTransposedMatrix, 0, -renderer.cameraController.camera.x, -renderer.cameraController.camera.y, renderer.cameraController.camera.z);
		Matrix.multiplyMM(mVMatrix, 0, mTransposedMatrix, 0, mVMatrix, 0);

		((Buffer) vertexBuffer).position(0);
		// This program takes positions only, so no texture or normal arrays are bound.
		GLES20.glVertexAttribPointer(maWhiteVerticesHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
		GLES20.glEnableVertexAttribArray(maWhiteVerticesHandle);
		renderer.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");

		if (missiles[0].hit && missiles[0].timer != 0 && (missiles[0].timer >= 500 || missiles[0].timer == -100)) {

			loadMatrix(missiles[0].rotation);
			Matrix.translateM(mTransposedMatrix, 0, missiles[0].x, missiles[0].y, -missiles[0].z);

			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.multiplyMM(mMMatrix, 0, mTransposedMatrix, 0, mMMatrix, 0);

			Matrix.setIdentityM(mMVPMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);

			// This program doesn't require lighting

			// Put the camera-relative translation directly into the MVP matrix.
			tmpPos[0] = -(missiles[0].x - renderer.cameraController.camera.x);
			tmpPos[1] = -(missiles[0].y - renderer.cameraController.camera.y);
			tmpPos[2] = (missiles[0].z - renderer.cameraController.camera.z);
			transformVector(tmpPos, mVMatrix);
			mMVPMatrix[12] = -tmpTransposedResult[0];
			mMVPMatrix[13] = -tmpTransposedResult[1];
			mMVPMatrix[14] = -tmpTransposedResult[2];

			Matrix.multiplyMM(mMVPMatrix, 0, renderer.projectionMatrix, 0, mMVPMatrix, 0);
			GLES20.glUniformMatrix4fv(muWhiteMVPMatrixHandle, 1, false, mMVPMatrix, 0);

			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
			renderer.glUtil.checkGlError("glDrawArrays");
		}

		GLES20.glDisableVertexAttribArray(maWhiteVerticesHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glUseProgram(0);
	}

	/**
	 * Only clears the hit flag; flight, target and cooldown are left unchanged.
	 */
	public void stop() {
		this.clearHit();
	}

	public boolean isFired() {
		return this.fired;
	}

	Random random;

	/**
	 * Returns true when a target was found and the missile placed at the player's launch point
	 * with the player's orientation.
	 */
	public boolean fire() {

        this.active = true;

        // Returning here leaves active true, so draw keeps rendering on busy frames while the
        // cooldown runs.
        if (cooldown > 0) {
            // Still on cooldown
            return false;
        }

        targetIndex = findTarget();

        // No target within the band and aim tolerance of canIntercept: the shot is abandoned and
        // active cleared.
        if (targetIndex < 0) {
            this.active = false;
            return false;
        }

		// Launch speed; updateHoming ramps it up once the 25-frame countdown ends.
		this.speed = 1f;
		// Subject to setPosition's rule: if the computed x lies in [-1, 1], the missile keeps its
		// previous position.
		this.setPosition(
			renderer.playerShip.getPosition().x + renderer.playerShip.getLaunchOffset().x,
			renderer.playerShip.getPosition().y + renderer.playerShip.getLaunchOffset().y,
			renderer.playerShip.getPosition().z + renderer.playerShip.getLaunchOffset().z
		);

		// Starting from the player's orientation makes the missile head where the player faces,
		// then turn toward targetMatrix over the following frames.
		Transforms.copyMatrix(renderer.playerShip.bodies[0].rotation, missiles[0].rotation);

		// Must follow the orientation copy only by convention; it reads the player's rotation
		// directly and starts the 25-frame countdown.
		captureLaunchOrigin();

        return true;
    }

	// Rotates vec by the upper 3x3 of the column-major matrix m, result in tmpTransposedResult.
	private void transformVector(float[] vec, float[] m) {
		// Writes into the shared tmpTransposedResult, so callers read the result before the next
		// call.
		tmpTransposedResult[0] = m[0] * vec[0] + m[4] * vec[1] + m[8] * vec[2];
		tmpTransposedResult[1] = m[1] * vec[0] + m[5] * vec[1] + m[9] * vec[2];
		tmpTransposedResult[2] = m[2] * vec[0] + m[6] * vec[1] + m[10] * vec[2];
	}

}
