/*
 * Renders and animates eleven enemies: index 0 is a centre body that glides toward a target chosen
 * relative to the player ship, and indices 1 to 10 orbit it at radius 60, while every enemy is
 * turned to face the ship. loadModel reads the shared mesh and builds vertex, texture, face-normal
 * and smoothed-normal buffers; initialize then compiles three shader programs, and the explosion
 * loader reads the smoothed-normal buffer, so loadModel has to run first. Each draw advances
 * orbits and enemy fire unless the scene is busy or flag bit 1 is set. It then draws living
 * enemies, white flashes for enemies hit since the last draw, and explosions, and finally clears
 * the hit flags. damageEnemy lowers health, starts a death timer at 500, updates the energy bar
 * and sets flag 4 when none remain.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Body;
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

public class OrbitEnemiesRenderer {
	/**
	 * Tag passed to createProgram when each of the three programs is built.
	 */
	private static String TAG = "Kent in space - OrbitEnemiesRenderer";

	private final String orbitVertShaderPath = "shaders/orbitenemies/orbitenemies.vert";
	private final String orbitFragShaderPath = "shaders/orbitenemies/orbitenemies.frag";
	/**
	 * Lit, textured program for living enemies; the handles below are its attribute and uniform
	 * locations, looked up once in loadOrbitProgram.
	 */
	private int orbitProgram;
	private int mvpHandle;
	private int normalMatrixHandle;
	private int vertexPositionHandle;
	private int normalHandle;
	private int textureCoordHandle;
	private int sizeHandle;
	private int colorCycleHandle;

	private final String whiteVertShaderPath = "shaders/orbitenemies/white.vert";
	private final String whiteFragShaderPath = "shaders/orbitenemies/white.frag";
	/**
	 * Flash program; it takes only positions, an MVP matrix and a size, so drawFlashingEnemies
	 * binds no texture or normals.
	 */
	private int whiteProgram;
	private int whiteMvpHandle;
	private int whiteVertexHandle;
	private int whiteSizeHandle;

	private final String explodeVertShaderPath = "shaders/orbitenemies/texexplode.vert";
	private final String explodeFragShaderPath = "shaders/orbitenemies/texexplode.frag";
	/**
	 * Program for dying enemies; its uExplodeVal comes from each Body's explodeValue.
	 */
	private int explodeProgram;
	private int explodeMvpHandle;
	private int explodeVertexHandle;
	private int explodeTextureHandle;
	private int explodeNormalHandle;
	private int explodeSizeHandle;
	private int explodeValueHandle;

	/**
	 * Supplies GL helpers, camera, player ship, sound and state flags; draw reassigns it every
	 * frame, and initialize sets it before any shader loads because every loader calls
	 * scene.glUtil.
	 */
	GameScene scene = null;

	/**
	 * Index 0 is the centre body and indices 1 to 10 orbit it; the literal 11 in resetEnemies,
	 * initEnemies and damageEnemy relies on this count.
	 */
	public final int enemyCount = 11;
	Body enemies[] = new Body[enemyCount];

	/**
	 * Scratch matrices in the column-major layout of android.opengl.Matrix, rewritten for every
	 * enemy drawn; tempMatrix is filled by copyMatrix or copyMatrixTransposed and then translated
	 * in place.
	 */
	private float[] modelMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] tempMatrix = new float[16];
	private float[] normalMatrix3 = new float[9];
	private float[] tempVector3 = new float[3];
	float[] relativePosition = new float[3];

	Vector3 centreTarget = new Vector3();
	boolean initialized = false;

	int vertexCount = 0;
	int texCoordCount = 0;

	float[] scratchVertices = null;

	/**
	 * Raw mesh data from loadModel: x,y,z floats, three vertices per triangle; releaseArrays drops
	 * these arrays once the direct buffers hold copies.
	 */
	float[] vertices = null;
	private FloatBuffer vertexBuffer = null;

	float[] texCoords = null;
	private FloatBuffer texCoordBuffer = null;

	float[] spareNormals = null;
	/**
	 * Flat normals, one per face repeated for its three vertices, end up in normalBuffer; averaged
	 * normals end up in smoothNormalBuffer.
	 */
	float[] normals = null;
	float[] smoothNormals = null;
	private FloatBuffer smoothNormalBuffer = null;
	private FloatBuffer normalBuffer = null;
	int[] textureIds = new int[1];

	/**
	 * A single result object that getCentrePosition and getCentreTarget both fill and return.
	 */
	Vector3 centrePosition = new Vector3();
	float[] enemyPhases = new float[enemyCount];
	/**
	 * Updates left before updateCentre picks a new target; a reload happens only when it drops to
	 * -1, so retargeting comes every 801 updates.
	 */
	private int retargetCountdown = 800;
	private int idleTicks = 0;
	/**
	 * Enemies still alive, counting down from 11; it gates damage to index 0 and drives the energy
	 * bar.
	 */
	private int remainingEnemies;
	private int lastEnemyIndex;
	/**
	 * Fed to uColorCycle and advanced by 0.004 on every drawn frame.
	 */
	private float colorCycle;

	/**
	 * Player ship position captured in updateOrbits and read by aimEnemy for every enemy.
	 */
	Vector3 cameraPosition = new Vector3();
	Vector3 toEnemy = new Vector3();
	Vector3 spareVectorU = new Vector3();
	Vector3 spareVectorV = new Vector3();
	Vector3 spareVectorW = new Vector3();
	/**
	 * Updates until the next shot; starting at 0 means the first update fires at once.
	 */
	private int fireCooldown = 0;
	private Vector3 distanceDelta = new Vector3();
	private Vector3 enemyPosition = new Vector3();
	int particleIds[] = new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	Matrix4 rotationMatrix = new Matrix4();
	Matrix4 tempMatrix4 = new Matrix4();
	/**
	 * Created in initEnemies when the bodies are first built; pickNewTarget and updateFireTimer
	 * need it, so loadModel must run before reset or any update.
	 */
	Random random;

	public void onContextReady(Context context) {
	}

	/**
	 * Needs loadModel to have run, because loadExplodeProgram positions and binds
	 * smoothNormalBuffer; scene is stored first because all three loaders use scene.glUtil.
	 */
	public void initialize(final GameScene scene, final Context context) {
		this.scene = scene;
		loadOrbitProgram(context);
		loadWhiteProgram(context);
		loadExplodeProgram(context);
		onContextReady(context);
		initialized = true;
	}

	/**
	 * Restores every body, picks a fresh target and puts the centre on it at once, so the group
	 * starts there instead of gliding in from its parked spot near (1500, 2000, 3400).
	 */
	public void reset() {
		resetEnemies();
		pickNewTarget();
		setCentrePosition(centreTarget.x, centreTarget.y, centreTarget.z);
	}

	/**
	 * State advances only when the scene is not busy and flag bit 1 is clear, but drawing happens
	 * either way. drawOrbitEnemies must come before drawExplosions because it counts the timers
	 * down, and clearHitFlags must come last so the flash pass still sees this frame's hits.
	 */
	public void draw(final GameScene scene, final GL10 gl) {
		this.scene = scene;
		if (initialized) {
			if (!this.scene.isFrameBusy() && (this.scene.gameState.getFlags() & 1) != 1) {
				updateOrbits();
				updateFireTimer();
			}
			drawOrbitEnemies(scene, gl);
			drawFlashingEnemies(scene, gl);
			drawExplosions(scene, gl);
			clearHitFlags();
		}
	}

	/**
	 * Draws each living enemy with the lit program; the scene argument is ignored and the scene
	 * field is used.
	 */
	public void drawOrbitEnemies(final GameScene unusedScene, final GL10 gl) {
        GLES20.glUseProgram(orbitProgram);
        scene.glUtil.checkGlError("glUseProgram");

        // Depth test with LEQUAL, clockwise front faces and front-face culling; the flash pass
        // sets the same state.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GL10.GL_CULL_FACE);
		GLES20.glCullFace(GL10.GL_FRONT);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The texture comes from the meteorites renderer; the explosion pass binds the same one.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.meteorites.getTextureId());

		// Stride 12 is three floats per position; the texture stride 8 below is two floats.
		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
        GLES20.glEnableVertexAttribArray(vertexPositionHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        smoothNormalBuffer.position(0);
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 12, smoothNormalBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
        GLES20.glEnableVertexAttribArray(normalHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");

        // View matrix is the camera rotation with its 3x3 block transposed, then translated by
        // (-x, -y, +z); z is flipped here just as the enemy z is negated in the model translation.
        copyMatrixTransposed(scene.cameraController.camera.rotation);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
        Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

		// Advanced here rather than in the update step, so the colour keeps cycling while updates
		// are paused.
		colorCycle += 0.004f;

		for (int j = 0; j < enemyCount; j++) {
			// Dying enemies count down by one per frame; -100 (orbiting) and 0 (finished) are
			// held, and all timers freeze while flag value 4 is set.
			if ((scene.gameState.getFlags() & 4) != 4 && enemies[j].timer != -100 && enemies[j].timer != 0) {
				enemies[j].timer--;
			}
			// A body is drawn normally when it is not flashing, is orbiting (-100) or at exactly
			// 500, and has health 0 or more; index 0 stays visible after its health goes negative
			// if no enemies remain. A timer set to 500 by damageEnemy is cut to 499 just above
			// before this test, so the explosion replaces the body on the next draw unless flag 4
			// froze the timer.
			if (!enemies[j].hit
					&& enemies[j].timer != 0
					&& (enemies[j].timer >= 500 || enemies[j].timer == -100)
					&& (enemies[j].health >= 0 || (remainingEnemies < 1 && j == 0))) {
		        // translateM post-multiplies the enemy rotation, so the translation column holds
		        // the rotated position; the block below replaces it.
		        copyMatrix(enemies[j].rotation);
		    	Matrix.translateM(tempMatrix, 0, enemies[j].x, enemies[j].y, -enemies[j].z);
		    	Matrix.setIdentityM(modelMatrix, 0);
		    	Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);

		    	// translateM leaves the upper 3x3 untouched, so this sends the enemy rotation
		    	// itself as the normal matrix.
		    	extractNormalMatrix3();
				GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normalMatrix3, 0);
				scene.glUtil.checkGlError("glUniformMatrix3fv muMMatrixHandle");

				Matrix.setIdentityM(mvpMatrix, 0);
	        	Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

	        	// Rebuilds the translation from the camera-to-enemy offset turned by the view
	        	// rotation; after the negation below it is (ex-cx, ey-cy, cz-ez), matching the
	        	// flipped z. With identity camera rotation and an enemy 100 units along +x from
	        	// the camera, mvpMatrix[12..14] become (100, 0, 0).
	        	relativePosition[0] = -(enemies[j].x - scene.cameraController.camera.x);
	        	relativePosition[1] = -(enemies[j].y - scene.cameraController.camera.y);
	        	relativePosition[2] = enemies[j].z - scene.cameraController.camera.z;
	        	rotateVectorTransposed(relativePosition, viewMatrix);
	        	mvpMatrix[12] = -tempVector3[0];
	        	mvpMatrix[13] = -tempVector3[1];
	        	mvpMatrix[14] = -tempVector3[2];

		    	// Projection goes on last, giving projection times view times model.
		    	Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
				GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
				scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

				GLES20.glUniform1f(colorCycleHandle, colorCycle);
				// The centre body is drawn full size, orbiters at 0.7.
				GLES20.glUniform1f(sizeHandle, (j == 0) ? 1.0f : 0.7f);

		  		// vertexCount counts floats, so dividing by 3 gives the number of vertices.
		  		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
		  		scene.glUtil.checkGlError("glDrawArrays");
			}
		}

		GLES20.glDisableVertexAttribArray(vertexPositionHandle);
		GLES20.glDisableVertexAttribArray(textureCoordHandle);
		GLES20.glDisableVertexAttribArray(normalHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glUseProgram(0);
	}

	/**
	 * Puts each body back at its parked start: x from 1500 in steps of 50 (index 10 at 2000), y
	 * 2000, z 3400, identity rotation, zero phases, speed 1.5, health 20, not hit. Unlike
	 * initEnemies it needs the bodies and their matrices to exist already.
	 */
	private void resetEnemies() {

		for (int k = 0; k < enemyCount; k++) {
			enemies[k].x = 1500 + k * 50;
			enemies[k].y = 2000;
			enemies[k].z = 3400;

			enemies[k].rotation.m00 = 1;
			enemies[k].rotation.m01 = 0;
			enemies[k].rotation.m02 = 0;
			enemies[k].rotation.m03 = 0;
			enemies[k].rotation.m10 = 0;
			enemies[k].rotation.m11 = 1;
			enemies[k].rotation.m12 = 0;
			enemies[k].rotation.m13 = 0;
			enemies[k].rotation.m20 = 0;
			enemies[k].rotation.m21 = 0;
			enemies[k].rotation.m22 = 1;
			enemies[k].rotation.m23 = 0;
			enemies[k].rotation.m30 = 0;
			enemies[k].rotation.m31 = 0;
			enemies[k].rotation.m32 = 0;
			enemies[k].rotation.m33 = 1;

			enemies[k].phaseX = 0;
			enemies[k].phaseZ = 0;
			enemies[k].phaseY = 0;

			enemies[k].speed = 1.5f;
			enemies[k].counter = 0;

			// -100 marks an orbiting enemy; a killed one counts down from 500 while it explodes
			enemies[k].timer = -100;
			enemies[k].explodeValue = 0;
			enemies[k].health = 20;
			enemies[k].hit = false;
		}
		if (scene != null) {
			remainingEnemies = 11;
			scene.energyBar.setSecondaryLevel(1.0f);
		}
	}

	/**
	 * Creates any missing Body and its two matrices, then sets the same start state as
	 * resetEnemies; the Random is made inside the null check, so it exists only after a body has
	 * been built here.
	 */
	private void initEnemies() {

		for (int k = 0; k < enemyCount; k++) {
			if (enemies[k] == null) {
				enemies[k] = new Body();
				random = new Random();
			}
			if (enemies[k].rotation == null) {
				enemies[k].rotation = new Matrix4();
				enemies[k].secondaryRotation = new Matrix4();
			}

			enemies[k].x = 1500 + k * 50;
			enemies[k].y = 2000;
			enemies[k].z = 3400;

			enemies[k].rotation.m00 = 1;
			enemies[k].rotation.m01 = 0;
			enemies[k].rotation.m02 = 0;
			enemies[k].rotation.m03 = 0;
			enemies[k].rotation.m10 = 0;
			enemies[k].rotation.m11 = 1;
			enemies[k].rotation.m12 = 0;
			enemies[k].rotation.m13 = 0;
			enemies[k].rotation.m20 = 0;
			enemies[k].rotation.m21 = 0;
			enemies[k].rotation.m22 = 1;
			enemies[k].rotation.m23 = 0;
			enemies[k].rotation.m30 = 0;
			enemies[k].rotation.m31 = 0;
			enemies[k].rotation.m32 = 0;
			enemies[k].rotation.m33 = 1;

			enemies[k].phaseX = 0;
			enemies[k].phaseZ = 0;
			enemies[k].phaseY = 0;

			enemies[k].speed = 1.5f;
			enemies[k].counter = 0;

			enemies[k].timer = -100;
			enemies[k].explodeValue = 0;
			enemies[k].health = 20;
			enemies[k].hit = false;
		}
		// When loadModel runs before initialize or any draw, scene is still null here and
		// remainingEnemies stays 0 until reset calls resetEnemies.
		if (scene != null) {
			remainingEnemies = 11;
			scene.energyBar.setSecondaryLevel(1.0f);
		}
	}

	/**
	 * Asset layout: an int count of position floats, that many floats (x,y,z per vertex), then an
	 * int count of texture floats and their u,v pairs. Afterwards it fills four direct buffers,
	 * derives face and smoothed normals, drops the arrays, builds the bodies and marks the
	 * renderer ready.
	 */
	public void loadModel(final GL10 gl, final Context context) {

		try {
			InputStream inputStream = context.getAssets().open("orbitalenemy.3");
			DataInputStream dataStream = new DataInputStream(inputStream);

			vertexCount = dataStream.readInt();
			vertices = new float[vertexCount];
			for (int i = 0; i < vertexCount; i++) {
				vertices[i] = dataStream.readFloat();
			}

			texCoordCount = dataStream.readInt();
			texCoords = new float[texCoordCount];
			for (int i = 0; i < texCoordCount; i += 2) {
				texCoords[i] = dataStream.readFloat();
				texCoords[i + 1] = dataStream.readFloat();
			}

			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			System.out.println("IO error: " + e);
		}

		// glVertexAttribPointer reads client-side arrays from direct buffers, and native order
		// matches what the GPU driver expects for floats.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); // 4 bytes per float
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4); // 4 bytes per float
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);

		// Face normals must be built and copied before averageNormals, which reads them and then
		// clears the normals array.
		computeFaceNormals();
		ByteBuffer nb = ByteBuffer.allocateDirect(normals.length * 4); // 4 bytes per float
		nb.order(ByteOrder.nativeOrder());
		normalBuffer = nb.asFloatBuffer();
		normalBuffer.put(normals);
		normalBuffer.position(0);
		
		averageNormals();
		ByteBuffer nb2 = ByteBuffer.allocateDirect(smoothNormals.length * 4); // 4 bytes per float
		nb2.order(ByteOrder.nativeOrder());
		smoothNormalBuffer = nb2.asFloatBuffer();
		smoothNormalBuffer.put(smoothNormals);
		smoothNormalBuffer.position(0);

		// From here on only the buffers are used, so the arrays can go.
		releaseArrays();

		initEnemies();

		initialized = true;
	}

	private void releaseArrays() {
		scratchVertices = null;
		texCoords = null;
		vertices = null;
		normals = null;
		smoothNormals = null;
	}

	/**
	 * Converts degrees to radians with 3.14/180 and passes the angle, the enemy rotation and
	 * rotationMatrix to Transforms.applyRotationAboutFirstRow.
	 */
	public void rotateEnemy(float angle, int enemy) {
		angle = angle * 3.14f / 180.0f;
		Transforms.applyRotationAboutFirstRow(angle, enemies[enemy].rotation, rotationMatrix);
	}

	/**
	 * For each vertex, adds up the face normals of every vertex at the same position, its own
	 * included, and normalises the sum, smoothing shading across shared corners. Positions merge
	 * only when their floats are exactly equal, and the search compares every vertex with every
	 * other. A corner shared by faces with normals (0,0,1) and (1,0,0) gets (0.707, 0, 0.707).
	 */
	private void averageNormals() {
		smoothNormals = new float[normals.length];
		for (int i = 0; i < normals.length; i += 3) {
			float cumNormX = 0;
			float cumNormY = 0;
			float cumNormZ = 0;
			for (int j = 0; j < normals.length; j += 3) {
				if (vertices[i] == vertices[j]
				 && vertices[i+1] == vertices[j+1]
				 && vertices[i+2] == vertices[j+2]) {
					cumNormX += normals[j];
					cumNormY += normals[j+1];
					cumNormZ += normals[j+2];
				}
			}
			float normalLen = (float) Math.sqrt(cumNormX * cumNormX + cumNormY * cumNormY + cumNormZ * cumNormZ);
			smoothNormals[i] = cumNormX / normalLen;
			smoothNormals[i+1] = cumNormY / normalLen;
			smoothNormals[i+2] = cumNormZ / normalLen;
		}
		normals = null;
	}
	
	/**
	 * Steps one triangle (nine floats) at a time, takes the cross product of edges v1-v0 and
	 * v2-v0, normalises it and copies it to all three vertices. For v0=(0,0,0), v1=(1,0,0),
	 * v2=(0,1,0) it gives (0,0,1); a zero-area triangle has length 0 and gives NaN components.
	 */
	private void computeFaceNormals() {
		normals = new float[vertices.length];
		for (int i = 0; i < vertices.length; i += 9) {		
			float U0 = this.vertices[i + 3] - this.vertices[i];
			float U1 = this.vertices[i + 4] - this.vertices[i + 1];
			float U2 = this.vertices[i + 5] - this.vertices[i + 2];			
			float V0 = this.vertices[i + 6] - this.vertices[i];
			float V1 = this.vertices[i + 7] - this.vertices[i + 1];
			float V2 = this.vertices[i + 8] - this.vertices[i + 2];			
			float nX = U1 * V2 - U2 * V1;
			float nY = U2 * V0 - U0 * V2;
			float nZ = U0 * V1 - U1 * V0;			
			float normalLength = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
			normals[i] = nX / normalLength;
			normals[i + 1] = nY / normalLength;
			normals[i + 2] = nZ / normalLength;			
			normals[i + 3] = nX / normalLength;
			normals[i + 4] = nY / normalLength;
			normals[i + 5] = nZ / normalLength;			
			normals[i + 6] = nX / normalLength;
			normals[i + 7] = nY / normalLength;
			normals[i + 8] = nZ / normalLength;
		}	
	}

	/**
	 * A program id of 0 returns quietly and leaves the handles at 0, while any missing attribute
	 * or uniform location throws.
	 */
	private void loadOrbitProgram(final Context context) {
		final String vertexShaderCode = scene.glUtil.loadShaderAsset(orbitVertShaderPath, context);
		final String fragmentShaderCode = scene.glUtil.loadShaderAsset(orbitFragShaderPath, context);
		orbitProgram = scene.glUtil.createProgram(TAG, vertexShaderCode, fragmentShaderCode);
		if (orbitProgram == 0) {
			return;
		}
		vertexPositionHandle = GLES20.glGetAttribLocation(orbitProgram, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (vertexPositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		textureCoordHandle = GLES20.glGetAttribLocation(orbitProgram, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (textureCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		normalHandle = GLES20.glGetAttribLocation(orbitProgram, "aNormalsPos");
		scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (normalHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
		mvpHandle = GLES20.glGetUniformLocation(orbitProgram, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		normalMatrixHandle = GLES20.glGetUniformLocation(orbitProgram, "uMMatrix3x3");
		scene.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
		if (normalMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
		}
		colorCycleHandle = GLES20.glGetUniformLocation(orbitProgram, "uColorCycle");
		scene.glUtil.checkGlError("glGetUniformLocation uColorCycle");
		if (colorCycleHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uColorCycle");
		}
		sizeHandle = GLES20.glGetUniformLocation(orbitProgram, "uSize");
		scene.glUtil.checkGlError("glGetUniformLocation uSize");
		if (sizeHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uSize");
		}
	}

	/**
	 * Fills the shared centrePosition from enemies[0] and returns it rather than a new object.
	 */
	public Vector3 getCentrePosition() {
		centrePosition.x = enemies[0].x;
		centrePosition.y = enemies[0].y;
		centrePosition.z = enemies[0].z;
		return centrePosition;
	}

	/**
	 * Moves enemies[0] itself; the orbiters follow it at the next updateOrbits.
	 */
	public void setCentrePosition(final float x, final float y, final float z) {
		enemies[0].x = x;
		enemies[0].y = y;
		enemies[0].z = z;
	}

	/**
	 * Looks up one attribute and two uniforms, with the same failure handling as loadOrbitProgram.
	 */
	private void loadWhiteProgram(final Context context) {
		final String vertexShaderCode = scene.glUtil.loadShaderAsset(whiteVertShaderPath, context);
		final String fragmentShaderCode = scene.glUtil.loadShaderAsset(whiteFragShaderPath, context);
		whiteProgram = scene.glUtil.createProgram(TAG, vertexShaderCode, fragmentShaderCode);
		if (whiteProgram == 0) {
			return;
		}
		whiteVertexHandle = GLES20.glGetAttribLocation(whiteProgram, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (whiteVertexHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		whiteMvpHandle = GLES20.glGetUniformLocation(whiteProgram, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (whiteMvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		whiteSizeHandle = GLES20.glGetUniformLocation(whiteProgram, "uSize");
		scene.glUtil.checkGlError("glGetUniformLocation uSize");
		if (whiteSizeHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uSize");
		}
	}

	/**
	 * The normal attribute is pointed at smoothNormalBuffer and enabled while loading;
	 * drawExplosions points it at normalBuffer again before every pass.
	 */
	private void loadExplodeProgram(final Context context) {
		final String vertShaderCode = scene.glUtil.loadShaderAsset(explodeVertShaderPath, context);
		final String fragShaderCode = scene.glUtil.loadShaderAsset(explodeFragShaderPath, context);
		explodeProgram = scene.glUtil.createProgram(TAG, vertShaderCode, fragShaderCode);
		if (explodeProgram == 0) {
			return;
		}
		explodeVertexHandle = GLES20.glGetAttribLocation(explodeProgram, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (explodeVertexHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		explodeNormalHandle = GLES20.glGetAttribLocation(explodeProgram, "aNormalsPos");
		scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (explodeNormalHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
		smoothNormalBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeNormalHandle, 3, GLES20.GL_FLOAT, false, 12, smoothNormalBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		GLES20.glEnableVertexAttribArray(explodeNormalHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		explodeTextureHandle = GLES20.glGetAttribLocation(explodeProgram, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (explodeTextureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		explodeMvpHandle = GLES20.glGetUniformLocation(explodeProgram, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (explodeMvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		explodeValueHandle = GLES20.glGetUniformLocation(explodeProgram, "uExplodeVal");
		scene.glUtil.checkGlError("glGetUniformLocation uExplodeVal");
		if (explodeValueHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uExplodeVal");
		}
		explodeSizeHandle = GLES20.glGetUniformLocation(explodeProgram, "uSizeVal");
		scene.glUtil.checkGlError("glGetUniformLocation uSizeVal");
		if (explodeSizeHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uSizeVal");
		}
	}

	/**
	 * Copies the upper-left 3x3 of the column-major modelMatrix (indices 0-2, 4-6, 8-10) for
	 * uMMatrix3x3.
	 */
	private void extractNormalMatrix3() {
		normalMatrix3[0] = modelMatrix[0];
		normalMatrix3[1] = modelMatrix[1];
		normalMatrix3[2] = modelMatrix[2];
		normalMatrix3[3] = modelMatrix[4];
		normalMatrix3[4] = modelMatrix[5];
		normalMatrix3[5] = modelMatrix[6];
		normalMatrix3[6] = modelMatrix[8];
		normalMatrix3[7] = modelMatrix[9];
		normalMatrix3[8] = modelMatrix[10];
	}

	public void setCentreTarget(final float x, final float y, final float z) {
		centreTarget.x = x;
		centreTarget.y = y;
		centreTarget.z = z;
	}

	/**
	 * Copies centreTarget into centrePosition, the same object that getCentrePosition returns.
	 */
	private Vector3 getCentreTarget() {
		centrePosition.x = centreTarget.x;
		centrePosition.y = centreTarget.y;
		centrePosition.z = centreTarget.z;
		return centrePosition;
	}

	/**
	 * Writes m00..m03, then m10..m13 and so on into tempMatrix[0..15], so each m0k group becomes
	 * the first column of the GL matrix.
	 */
	private void copyMatrix(final Matrix4 matrix) {
		tempMatrix[0] = matrix.m00;
		tempMatrix[1] = matrix.m01;
		tempMatrix[2] = matrix.m02;
		tempMatrix[3] = matrix.m03;
		tempMatrix[4] = matrix.m10;
		tempMatrix[5] = matrix.m11;
		tempMatrix[6] = matrix.m12;
		tempMatrix[7] = matrix.m13;
		tempMatrix[8] = matrix.m20;
		tempMatrix[9] = matrix.m21;
		tempMatrix[10] = matrix.m22;
		tempMatrix[11] = matrix.m23;
		tempMatrix[12] = matrix.m30;
		tempMatrix[13] = matrix.m31;
		tempMatrix[14] = matrix.m32;
		tempMatrix[15] = matrix.m33;
	}

	/**
	 * Like copyMatrix, but the 3x3 rotation block is mirrored across its diagonal while m03, m13,
	 * m23 and the m3k row stay in place; for a pure rotation this gives its inverse, which the
	 * view matrix needs.
	 */
	private void copyMatrixTransposed(final Matrix4 matrix) {
		tempMatrix[0] = matrix.m00;
		tempMatrix[1] = matrix.m10;
		tempMatrix[2] = matrix.m20;
		tempMatrix[3] = matrix.m03;
		tempMatrix[4] = matrix.m01;
		tempMatrix[5] = matrix.m11;
		tempMatrix[6] = matrix.m21;
		tempMatrix[7] = matrix.m13;
		tempMatrix[8] = matrix.m02;
		tempMatrix[9] = matrix.m12;
		tempMatrix[10] = matrix.m22;
		tempMatrix[11] = matrix.m23;
		tempMatrix[12] = matrix.m30;
		tempMatrix[13] = matrix.m31;
		tempMatrix[14] = matrix.m32;
		tempMatrix[15] = matrix.m33;
	}

	/**
	 * Multiplies the vector by the upper-left 3x3 of a column-major matrix, reading row r at
	 * indices r, r+4 and r+8, and leaves the result in tempVector3.
	 */
	private void rotateVectorTransposed(final float[] vector, final float[] matrix) {
		tempVector3[0] = matrix[0] * vector[0] + matrix[4] * vector[1] + matrix[8] * vector[2];
		tempVector3[1] = matrix[1] * vector[0] + matrix[5] * vector[1] + matrix[9] * vector[2];
		tempVector3[2] = matrix[2] * vector[0] + matrix[6] * vector[1] + matrix[10] * vector[2];
	}

	/**
	 * Replaces the whole rotation with a turn of y degrees about the Y axis (3.14/180 per degree),
	 * so any earlier rotation, elevation included, is lost. At 90 degrees m00 and m22 are near 0,
	 * m02 near 1 and m20 near -1.
	 */
	private void setYRotation(float y, int enemy) {
	    y = y * 3.14f / 180.0f;
	    float sinf = (float) Math.sin(y);
	    float cosf = (float) Math.cos(y);

	    enemies[enemy].rotation.m00 = cosf;
	    enemies[enemy].rotation.m01 = 0.0f;
	    enemies[enemy].rotation.m02 = sinf;
	    enemies[enemy].rotation.m03 = 0.0f;

	    enemies[enemy].rotation.m10 = 0.0f;
	    enemies[enemy].rotation.m11 = 1.0f;
	    enemies[enemy].rotation.m12 = 0.0f;
	    enemies[enemy].rotation.m13 = 0.0f;
	    
	    enemies[enemy].rotation.m20 = -sinf;
	    enemies[enemy].rotation.m21 = 0.0f;
	    enemies[enemy].rotation.m22 = cosf;
	    enemies[enemy].rotation.m23 = 0.0f;
	    
	    enemies[enemy].rotation.m30 = 0.0f;
	    enemies[enemy].rotation.m31 = 0.0f;
	    enemies[enemy].rotation.m32 = 0.0f;
	    enemies[enemy].rotation.m33 = 1.0f;
	}

	/**
	 * Moves the centre first, so orbiters are placed around this frame's centre, then re-aims all
	 * eleven enemies at the ship.
	 */
	private void updateOrbits() {
		float orbitRadius = 60;
		updateCentre();
		for (int i = 1; i < enemyCount; i++) {
			// Only orbiting enemies advance their phases; a dying one keeps its last offset but
			// still follows the centre.
			if (enemies[i].timer == -100) {
				enemies[i].phaseX += 0.01f;
				enemies[i].phaseY += 0.02f;
				enemies[i].phaseZ += 0.03f;
			}
			// 0.62832 is a tenth of a full turn, spacing the ten orbiters 36 degrees apart, and
			// the 1.57 shift turns sine into cosine for y and z. For i=1 at zero phases the offset
			// is about (35.3, 48.5, 48.5).
			float phase = 0.62832f * i;
			float offsetX = orbitRadius * (float) Math.sin(enemies[i].phaseX + phase);
			float offsetZ = orbitRadius * (float) Math.sin(enemies[i].phaseZ + phase + 1.57f);
			float offsetY = orbitRadius * (float) Math.sin(enemies[i].phaseY + phase + 1.57f);
			enemies[i].x = enemies[0].x + offsetX;
			enemies[i].y = enemies[0].y + offsetY;
			enemies[i].z = enemies[0].z + offsetZ;
		}
		cameraPosition = scene.playerShip.getPosition();
		for (int i = 0; i < enemyCount; i++) {
			aimEnemy(i);
		}
	}

	/**
	 * Azimuth is atan2(x, z) in degrees plus 180, landing between 0 and 360. A temporary Y turn of
	 * 180 minus that azimuth is applied to the offset, and elevation is measured in that frame as
	 * 90 minus atan2(z, y). Both angles are wrapped to [0, 360), then the rotation is rebuilt as
	 * the azimuth turn followed by the elevation rotation; setYRotation must come first because it
	 * replaces the whole matrix. An enemy straight along +z from the ship gives atan2 0 and
	 * azimuth 180.
	 */
	private void aimEnemy(int i) {
		float azimuthAngle = 0;
		float elevationAngle = 0;
		Vector3 vectorU = new Vector3();
		toEnemy.x = enemies[i].x - cameraPosition.x;
		toEnemy.y = enemies[i].y - cameraPosition.y;
		toEnemy.z = enemies[i].z - cameraPosition.z;
		// 57.295826f converts radians to degrees
		azimuthAngle = (float) Math.atan2(toEnemy.x, toEnemy.z) * 57.295826f + 180.0f;
		setYRotation(180.0f - azimuthAngle, i);
		Transforms.transformVectorInto(toEnemy, enemies[i].rotation, vectorU);
		elevationAngle = 90.0f - (float) Math.atan2(vectorU.z, vectorU.y) * 57.295826f;
		if (azimuthAngle < 0) {
			azimuthAngle += 360.0f;
		} else if (azimuthAngle >= 360.0f) {
			azimuthAngle -= 360.0f;
		}
		if (elevationAngle < 0) {
			elevationAngle += 360.0f;
		} else if (elevationAngle >= 360.0f) {
			elevationAngle -= 360.0f;
		}
		enemies[i].azimuth = azimuthAngle;
		enemies[i].elevation = elevationAngle;
		setYRotation(enemies[i].azimuth, i);
		rotateEnemy(enemies[i].elevation, i);
	}

	/**
	 * When the count passes below zero it reloads to 50-89 (nextInt(40) plus 50) and the nearest
	 * eligible enemy fires with its current rotation; with no candidate the shot is skipped but
	 * the cooldown still reloads.
	 */
	private void updateFireTimer() {
		fireCooldown--;
		if (fireCooldown < 0) {
			fireCooldown = random.nextInt(40) + 50;
			int enemy = findNearestEnemy();
			if (enemy != -1) {
				scene.enemyShots.emit(enemies[enemy].x, enemies[enemy].y, enemies[enemy].z, enemies[enemy].rotation);
			}
		}
	}

	/**
	 * Uses the same visibility test as drawOrbitEnemies, so flashing, exploding and finished
	 * enemies are skipped. Squared distances are compared, so the start value 100000000 means an
	 * enemy 10000 or more units away is never picked; -1 means no candidate.
	 */
	private int findNearestEnemy() {
		int enemy = -1;
		float minDistance = 100000000;
		for (int i = 0; i < enemyCount; i++) {
			if (!enemies[i].hit &&
				 enemies[i].timer != 0 &&
				(enemies[i].timer >= 500 || enemies[i].timer == -100) &&
				(enemies[i].health >= 0 || (remainingEnemies < 1 && i == 0))) {
				distanceDelta = scene.playerShip.getPosition();
				enemyPosition = enemies[i].getPosition();
				distanceDelta.x = (distanceDelta.x - enemyPosition.x) * (distanceDelta.x - enemyPosition.x);
				distanceDelta.y = (distanceDelta.y - enemyPosition.y) * (distanceDelta.y - enemyPosition.y);
				distanceDelta.z = (distanceDelta.z - enemyPosition.z) * (distanceDelta.z - enemyPosition.z);
				float distance = distanceDelta.x + distanceDelta.y + distanceDelta.z;
				if (distance < minDistance) {
					minDistance = distance;
					enemy = i;
				}
			}
		}
		return enemy;
	}

	/**
	 * Counts down to the next retarget, then moves the centre one step toward centreTarget.
	 */
	private void updateCentre() {
		float interpolationFactor = 32;
		retargetCountdown--;
		if (retargetCountdown < 0) {
			retargetCountdown = 800;
			pickNewTarget();
		}
		// Both getters fill and return the shared centrePosition. Each coordinate must therefore
		// be read straight off its call, as here; keeping a returned reference would show the
		// other getter's values. Each frame the centre closes 1/32 of the gap to its target, about
		// 64% after 32 frames.
		setCentrePosition(getCentrePosition().x + ((getCentreTarget().x - getCentrePosition().x) / interpolationFactor),
				getCentrePosition().y + ((getCentreTarget().y - getCentrePosition().y) / interpolationFactor),
				getCentrePosition().z + ((getCentreTarget().z - getCentrePosition().z) / interpolationFactor));
	}

	/**
	 * The target is the ship position offset 800 units along its direction, with x and y
	 * subtracted and z added because z is stored flipped, plus jitter in [-225, 225) per axis. A
	 * ship at the origin facing (0,0,1) with zero jitter gives (0, 0, 800).
	 */
	private void pickNewTarget() {
		float dx = scene.playerShip.getDirection().x;
		float dy = scene.playerShip.getDirection().y;
		float dz = scene.playerShip.getDirection().z;
		float targetDistance = 800;
		float randomRadius = 450;
		dx *= targetDistance;
		dy *= targetDistance;
		dz *= targetDistance;
		dx += (random.nextFloat() - 0.5f) * randomRadius;
		dy += (random.nextFloat() - 0.5f) * randomRadius;
		dz += (random.nextFloat() - 0.5f) * randomRadius;
		setCentreTarget(this.scene.playerShip.getPosition().x - dx, this.scene.playerShip.getPosition().y - dy, this.scene.playerShip.getPosition().z + dz);
	}
	
	/**
	 * Deaths are counted in this renderer's remainingEnemies even though the bodies come in as a
	 * parameter. A hit that leaves health at 0 or more sets hit, which swaps the body for the
	 * white flash until the end of the next draw, and plays sound 7. A kill starts the timer at
	 * 500 and plays sound 1 unless it is the centre. The energy bar shows remaining/11, so 7 left
	 * gives about 0.64.
	 */
	public void damageEnemy(Body[] enemies2, int spot, int enemyIndex) {
		// Index 0 takes damage only when remainingEnemies is below 2, which means it is the last
		// one left. The others lose one point per hit and die on the 21st hit, when health
		// drops from 20 to -1.
		if (enemyIndex == 0) {
			if (remainingEnemies < 2) {
				enemies2[enemyIndex].health--;
			}
		} else {
			enemies2[enemyIndex].health--;
		}
		if (enemies2[enemyIndex].health < 0) {
			enemies2[enemyIndex].timer = 500;
			remainingEnemies--;
			if (enemyIndex != 0 && scene.soundService != null) {
				scene.soundService.playSound(scene.context, 1);
			}
			// The last kill sets flag 4, which freezes the timers in drawOrbitEnemies, and records
			// which enemy it was for getLastEnemyIndex.
			if (remainingEnemies <= 0) {
				lastEnemyIndex = enemyIndex;
				scene.gameState.setFlag(4);
			}
		} else {
			enemies2[enemyIndex].hit = true;
			if (scene.soundService != null) {
				scene.soundService.playSound(scene.context, 7);
			}
		}
		scene.energyBar.setSecondaryLevel(remainingEnemies / 11.0f);
	}

	/**
	 * Does no GL work when nothing was hit; hit enemies that are orbiting or at exactly 500 are
	 * redrawn in the flat white program with blending off, using the same view and MVP
	 * construction as drawOrbitEnemies.
	 */
	private void drawFlashingEnemies(final GameScene unusedScene, final GL10 gl) {

		boolean flashingEnemies = false;
		for (int j = 0; j < enemyCount; j++) {
			if (enemies[j].hit) {
				flashingEnemies = true;
			}
		}
		if (!flashingEnemies) {
			return;
		}

        GLES20.glUseProgram(whiteProgram);
        scene.glUtil.checkGlError("glUseProgram");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GL10.GL_CULL_FACE);
		GLES20.glCullFace(GL10.GL_FRONT);

		GLES20.glDisable(GLES20.GL_BLEND);

		copyMatrixTransposed(scene.cameraController.camera.rotation);
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(whiteVertexHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
		GLES20.glEnableVertexAttribArray(whiteVertexHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");

		for (int j = 0; j < enemyCount; j++) {
			if (enemies[j].hit && (enemies[j].timer >= 500 || enemies[j].timer == -100)) {
		    	copyMatrix(enemies[j].rotation);
		    	Matrix.translateM(tempMatrix, 0, enemies[j].x, enemies[j].y, -enemies[j].z);
		    	Matrix.setIdentityM(modelMatrix, 0);
		    	Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);

				Matrix.setIdentityM(mvpMatrix, 0);
	        	Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

	        	relativePosition[0] = -(enemies[j].x - scene.cameraController.camera.x);
	        	relativePosition[1] = -(enemies[j].y - scene.cameraController.camera.y);
	        	relativePosition[2] = enemies[j].z - scene.cameraController.camera.z;
	        	rotateVectorTransposed(relativePosition, viewMatrix);
	        	mvpMatrix[12] = -tempVector3[0];
	        	mvpMatrix[13] = -tempVector3[1];
	        	mvpMatrix[14] = -tempVector3[2];

		    	Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
				GLES20.glUniformMatrix4fv(whiteMvpHandle, 1, false, mvpMatrix, 0);
				GLES20.glUniform1f(whiteSizeHandle, (j == 0) ? 1.0f : 0.7f);

		  		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
		  		scene.glUtil.checkGlError("glDrawArrays");
		  	}
		}

		GLES20.glDisableVertexAttribArray(whiteVertexHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Any enemy below 500 and not -100 counts as exploding, including finished ones at 0, which
	 * set up the program even though nothing is drawn for them. addExplosion(6, j) runs on every
	 * frame while explodeValue is still near 0, so it repeats until a non-busy frame moves the
	 * value on.
	 */
	private void drawExplosions(GameScene unusedScene, GL10 gl) {

		boolean explosionsToDraw = false;
		for (int j = 0; j < enemyCount; j++) {
			if (enemies[j].timer < 500 && enemies[j].timer != -100) {
				if (enemies[j].explodeValue < 0.001f) {
					scene.explosions.addExplosion(6, j);
				}
				explosionsToDraw = true;
			}
		}

		if (!explosionsToDraw) {
			return;
		}

        GLES20.glUseProgram(explodeProgram);
        scene.glUtil.checkGlError("glUseExplodeProgram");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// Culling is off and alpha blending is on for this pass, unlike the two body passes.
		GLES20.glDisable(GL10.GL_CULL_FACE);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		copyMatrixTransposed(scene.cameraController.camera.rotation);
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.meteorites.getTextureId());

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeVertexHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");
		GLES20.glEnableVertexAttribArray(explodeVertexHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");

		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeTextureHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        scene.glUtil.checkGlError("glVertexAttribPointer maExplodeTextureHandle");
        GLES20.glEnableVertexAttribArray(explodeTextureHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeTextureHandle");

        // Explosion normals come from normalBuffer, the per-face set, not the smoothed one used by
        // the lit pass.
        smoothNormalBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeNormalHandle, 3, GLES20.GL_FLOAT, false, 12, normalBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		GLES20.glEnableVertexAttribArray(explodeNormalHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");

		for (int j = 0; j < enemyCount; j++) {
			if (enemies[j].timer == 499) { // first frame after the kill: restart the explosion
				enemies[j].explodeValue = 0;
			}
			// Drawn from 499 down to 1, about 499 frames while no flag freezes the timer, with the
			// model and MVP built as in drawOrbitEnemies.
			if (enemies[j].timer < 500 && enemies[j].timer != -100 && enemies[j].timer != 0) {
				copyMatrix(enemies[j].rotation);
				Matrix.translateM(tempMatrix, 0, enemies[j].x, enemies[j].y, -enemies[j].z);
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);

				Matrix.setIdentityM(mvpMatrix, 0);
				Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

				relativePosition[0] = -(enemies[j].x - scene.cameraController.camera.x);
				relativePosition[1] = -(enemies[j].y - scene.cameraController.camera.y);
				relativePosition[2] = enemies[j].z - scene.cameraController.camera.z;
				rotateVectorTransposed(relativePosition, viewMatrix);
				mvpMatrix[12] = -tempVector3[0];
				mvpMatrix[13] = -tempVector3[1];
				mvpMatrix[14] = -tempVector3[2];

				Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
				GLES20.glUniformMatrix4fv(explodeMvpHandle, 1, false, mvpMatrix, 0);
				
				GLES20.glUniform1f(explodeValueHandle, enemies[j].explodeValue);
				
				// The centre explodes at full size and plays sound 3 on each drawn frame while
				// explodeValue is under 0.1, that is, until the first non-busy frame raises it.
				if (j == 0) {
					GLES20.glUniform1f(explodeSizeHandle, 1.0f);
					if (enemies[j].explodeValue < 0.1f && scene.soundService != null) {
						scene.soundService.playSound(scene.context, 3);
					}
				} else {
					GLES20.glUniform1f(explodeSizeHandle, 0.7f);
				}
				
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
				scene.glUtil.checkGlError("glDrawArrays");

				// explodeValue rises 0.1 per non-busy frame, reaching 1.0 after ten.
				if (!scene.isFrameBusy()) {
					enemies[j].explodeValue = (float) (enemies[j].explodeValue + 0.1);
				}
			}
		}

		GLES20.glDisableVertexAttribArray(explodeVertexHandle);
		GLES20.glDisableVertexAttribArray(explodeTextureHandle);
		GLES20.glDisableVertexAttribArray(explodeNormalHandle);

		GLES20.glDisable(GL10.GL_BLEND);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Ends each draw, so a hit flashes for one frame unless damageEnemy is called again.
	 */
	private void clearHitFlags() {
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].hit = false;
		}
	}
	
	/**
	 * Index of the enemy whose death brought remainingEnemies to zero; 0 until then.
	 */
	public int getLastEnemyIndex() {
		return lastEnemyIndex;
	}
}
