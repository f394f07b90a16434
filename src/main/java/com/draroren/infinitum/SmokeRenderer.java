/*
 * Draws a pool of up to fifteen additively blended smoke sprites, emitted every tenth frame ahead
 * of the player ship along its direction or fixed to an enemy ship. emit and spawn reuse a free
 * slot in particles; draw builds a view matrix from the scene camera, draws each visible particle
 * as a six-vertex quad whose frame offset picks a cell of a 4x4 sprite grid by age, and then ages
 * and moves the particles. attach loads the shader program and size buffer, and initBuffers builds
 * the quad and texture-coordinate buffers and resets the local camera; drawing needs both.
 * translateMatrix, modelViewMatrix, relativePosition and rotatedVector are scratch arrays shared
 * by the methods, so calls must not overlap.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draroren.infinitum.math.GridIndex;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class SmokeRenderer {
	private final String vertexShaderPath = "shaders/smoke/smoke.vert";
	private final String fragmentShaderPath = "shaders/smoke/smoke.frag";
	
	GameScene scene = null;
	Pose camera = new Pose();
	
	// Shader attribute parameter handles
	private int mProgramHandle;
	/**
	 * Attribute and uniform locations filled by loadShaders; they keep their default of 0 if
	 * program creation returns 0.
	 */
	private int maPositionHandle;
	private int maTextureHandle;
	private int maSizeHandle;
	private int muMVPMatrixHandle;
	private int muAnimFrameOffsetHandle;

	// Variables
	Random random;
    /**
     * Slot filled by the latest emit; draw starts its pass at this slot.
     */
    private int newestParticle = 0;
	/**
	 * Fixed pool, filled lazily by emit; null entries are skipped by drawParticle and
	 * updateParticles, and the loops elsewhere hard-code 15 and 14 to match this length.
	 */
	Particle[] particles = new Particle[15];
	private static String tag = "Pilot in space - SmokeRenderer";
	private int spawnCounter = 0;
	
	// Inner classes	
	public class Particle {
		public float posX;
		public float posY;
		public float posZ;
		public float velocityX;
		public float velocityY;
		public float velocityZ;
		public int age;
		public int sourceType;
		public int sourceIndex;
		boolean alive = false;
		/**
		 * Only element 0 is used; its gridX and gridY are compared with age in drawParticle as the
		 * exclusive bounds of the age window in which the particle is drawn.
		 */
		GridIndex frames[] = new GridIndex[1];
	}
	
	// Matrices	
	private float[] modelMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] modelViewMatrix = new float[16];
	/**
	 * Scratch matrix: draw fills it with the transposed camera rotation to build viewMatrix, then
	 * drawParticle overwrites it with the local camera's world matrix.
	 */
	private float[] translateMatrix = new float[16];
	private float rotatedVector[] = new float[3];
	float[] relativePosition = new float[3];

	// Flags
	boolean initialized = false;
	
	// Animation data
	int frame = 0;
    /**
     * Indexed by age minus gridX, which drawParticle keeps in 1..75; the 76 entries run 0..15, and
     * each value is split into two 2-bit offsets for a cell of a 4x4 grid.
     */
    private final static int[] FRAME_LOOKUP = { 15,14,12,11,10,8,7,6,4,3,2,1,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,6,6,6,6,7,7,7,7,8,8,8,8,9,9,9,9,10,10,10,10,11,11,11,11,12,12,12,12,13,13,13,13,14,14,14,14,15,15,15,15 };
	
	// Geometry data
	float[] quadVertices = {
			// Quad - left
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            // Quad - right
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
    };
    private FloatBuffer quadVertexBuffer = null;

    /**
     * Each set gives six vertices spanning 0 to 0.25 on both axes, the size of one cell of a 4x4
     * grid; the sets differ only in which corner each vertex gets.
     */
    float[] texCoords0 = { // Animation frame texture coordinates
            0.0f, 0.25f,
            0.0f, 0.00f,
            0.25f, 0.25f,
            0.0f, 0.00f,
            0.25f, 0.00f,
            0.25f, 0.25f
    };
    float[] texCoords1 = {
            0.0f, 0.0f,
            0.0f, 0.25f,
            0.25f, 0.0f,
            0.0f, 0.25f,
            0.25f, 0.25f,
            0.25f, 0.0f
    };
    float[] texCoords2 = {
            0.0f, 0.0f,
            0.25f, 0.0f,
            0.0f, 0.25f,
            0.25f, 0.0f,
            0.25f, 0.25f,
            0.0f, 0.25f
    };
    float[] texCoords3 = {
            0.25f, 0.25f,
            0.25f, 0.0f,
            0.0f, 0.25f,
            0.25f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.25f
    };
    float[] texCoords4 = {
            0.25f, 0.0f,
            0.25f, 0.25f,
            0.0f, 0.0f,
            0.25f, 0.25f,
            0.0f, 0.25f,
            0.0f, 0.0f
    };
    float[] texCoords5 = {
            0.0f, 0.25f,
            0.25f, 0.25f,
            0.0f, 0.0f,
            0.25f, 0.25f,
            0.25f, 0.0f,
            0.0f, 0.0f
    };
    private FloatBuffer texCoordBuffer0 = null;
    private FloatBuffer texCoordBuffer1 = null;
    private FloatBuffer texCoordBuffer2 = null;
    private FloatBuffer texCoordBuffer3 = null;
    private FloatBuffer texCoordBuffer4 = null;
    private FloatBuffer texCoordBuffer5 = null;

    // Size info
    float[] sizeVerticesLarge = null;
    float[] sizeVerticesSmall = null;
    private FloatBuffer sizeBufferLarge = null;
    private FloatBuffer sizeBufferSmall = null;
    /**
     * Each buffer is allocated on its branch's first run of updateSizeVertices; later calls
     * rewrite its contents in place.
     */
    private boolean needsAllocLarge = true;
    private boolean needsAllocSmall = true;
    
	/**
	 * Callers pass a slot that is not alive; every field drawParticle reads is reset here, so a
	 * reused slot holds no state from its previous life apart from the velocity fields.
	 */
	private void spawn(int index, int sourceType, int sourceIndex) {
		particles[index].alive = true;
		particles[index].sourceType = sourceType;
		particles[index].sourceIndex = sourceIndex;
		// Starts 11 units along the ship's direction, with z negated in both position and velocity
		// to match the -posZ used when drawing; e.g. ship at the origin facing (0,0,1) gives posZ
		// -11 and velocityZ -1.
		if(sourceType == 2) { // Emitted from the player ship
			particles[index].posX = scene.playerShip.getPosition().x + scene.playerShip.getDirection().x * 11;
			particles[index].posY = scene.playerShip.getPosition().y + scene.playerShip.getDirection().y * 11;
			particles[index].posZ = scene.playerShip.getPosition().z - scene.playerShip.getDirection().z * 11;
			particles[index].velocityX = scene.playerShip.getDirection().x * 1;
			particles[index].velocityY = scene.playerShip.getDirection().y * 1;
			particles[index].velocityZ = -scene.playerShip.getDirection().z * 1;
        }
		else if(sourceType == 1) { // Emitted from an enemy ship
			// Only the start position is stored; drawParticle reads the enemy ship's position
			// again each frame, so the puff stays on the ship.
			particles[index].posX = scene.enemyShips.ships[sourceIndex].x;
			particles[index].posY = scene.enemyShips.ships[sourceIndex].y;
			particles[index].posZ = scene.enemyShips.ships[sourceIndex].z;
		}
		particles[index].age = 0;
		if(particles[index].frames[0] == null) {
			particles[index].frames[0] = new GridIndex();
		}
		// gridX 0 and gridY 76 give the window 0 < age < 76, and 76 is FRAME_LOOKUP's length, so
		// lookupFrame stays in range.
		particles[index].frames[0].gridZ = 0;
		particles[index].frames[0].gridX = 0;
		particles[index].frames[0].gridY = 19 * 4;
	}
	
	/**
	 * Unlike loadMatrix, this swaps the upper-left 3x3 across its diagonal; entries 3, 7, 11 and
	 * 12 to 15 are copied to the same places in both methods.
	 */
	private void loadTransposedMatrix(Matrix4 mat) {
		// Load first column
		translateMatrix[0] = mat.m00;
		translateMatrix[1] = mat.m10;
		translateMatrix[2] = mat.m20;
		translateMatrix[3] = mat.m03;
		// Load second column
		translateMatrix[4] = mat.m01;
		translateMatrix[5] = mat.m11;
		translateMatrix[6] = mat.m21;
		translateMatrix[7] = mat.m13;
		// Load third column
		translateMatrix[8] = mat.m02;
		translateMatrix[9] = mat.m12;
		translateMatrix[10] = mat.m22;
		translateMatrix[11] = mat.m23;
		// Load fourth column
		translateMatrix[12] = mat.m30;
		translateMatrix[13] = mat.m31;
		translateMatrix[14] = mat.m32;
		translateMatrix[15] = mat.m33;
	}

	/**
	 * Multiplies by the upper-left 3x3 of a column-major matrix, so translation is ignored; the
	 * result goes to rotatedVector.
	 */
	private void transformVector(float[] in, float[] mat) {
		rotatedVector[0] = mat[0] * in[0] + mat[4] * in[1] + mat[8] * in[2];
		rotatedVector[1] = mat[1] * in[0] + mat[5] * in[1] + mat[9] * in[2];
		rotatedVector[2] = mat[2] * in[0] + mat[6] * in[1] + mat[10] * in[2];
	}
	
	/**
	 * Gives the local camera fixed offsets and an identity world matrix, which drawParticle loads
	 * into its model matrix.
	 */
	private void initCamera() {
		if(camera.worldMatrix == null) {
			camera.worldMatrix = new Matrix4();
		}
		// Initialize camera
		camera.offsetX = 1500;
		camera.offsetY = 2000;
		camera.offsetZ = 3400;
		camera.worldMatrix.m00 = 1.0f;
		camera.worldMatrix.m01 = 0.0f;
		camera.worldMatrix.m02 = 0.0f;
		camera.worldMatrix.m03 = 0.0f;
		camera.worldMatrix.m10 = 0.0f;
		camera.worldMatrix.m11 = 1.0f;
		camera.worldMatrix.m12 = 0.0f;
		camera.worldMatrix.m13 = 0.0f;
		camera.worldMatrix.m20 = 0.0f;
		camera.worldMatrix.m21 = 0.0f;
		camera.worldMatrix.m22 = 1.0f;
		camera.worldMatrix.m23 = 0.0f;
		camera.worldMatrix.m30 = 0.0f;
		camera.worldMatrix.m31 = 0.0f;
		camera.worldMatrix.m32 = 0.0f;
		camera.worldMatrix.m33 = 1.0f;
	}
	
	private void drawParticle(int index) {
		if(particles[index] == null || !particles[index].alive) {
			return;
		}
		// A newly spawned particle has age 0 and is skipped since 0 >= 0; ages 76 and above are
		// skipped too, so ages 1 through 75 are drawn.
		if(particles[index].frames[0].gridX >= particles[index].age || particles[index].frames[0].gridY <= particles[index].age) {
			return;
		}

		// Select texture coordinate buffer
		FloatBuffer textureBuffer = getTexCoordBuffer(0);
		textureBuffer.position(0);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, textureBuffer);
        scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(maTextureHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

    	// Player puffs use their own drifting position, enemy puffs the ship's current position,
    	// and any other type falls back to the origin.
    	float posX, posY, posZ;
		if(particles[index].sourceType == 2) {
			posX = particles[index].posX;
			posY = particles[index].posY;
			posZ = particles[index].posZ;
		}
		else if(particles[index].sourceType == 1) {
			posX = scene.enemyShips.ships[particles[index].sourceIndex].x;
			posY = scene.enemyShips.ships[particles[index].sourceIndex].y;
			posZ = scene.enemyShips.ships[particles[index].sourceIndex].z;
		}
		else {
			posX = 0;
			posY = 0;
			posZ = 0;
		}

		// The upper 3x3 of this product is kept, while its translation column is replaced below by
		// the camera-relative position.
		loadMatrix(camera.worldMatrix);
		Matrix.translateM(translateMatrix, 0, posX, posY, -posZ);
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);
		Matrix.setIdentityM(modelViewMatrix, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);

		// Alternative load method, calculating modelViewMatrix directly
		relativePosition[0] = -(posX - scene.cameraController.camera.x);
		relativePosition[1] = -(posY - scene.cameraController.camera.y);
		relativePosition[2] = (posZ - scene.cameraController.camera.z);
		transformVector(relativePosition, viewMatrix);
		modelViewMatrix[12] = -rotatedVector[0];
		modelViewMatrix[13] = -rotatedVector[1];
		modelViewMatrix[14] = -rotatedVector[2];

		// Only particles with negative view-space z, in front of a camera looking down -Z, are
		// drawn; those behind it are skipped.
		if(modelViewMatrix[14] < 0) {

			Matrix.multiplyMM(modelViewMatrix, 0, scene.projectionMatrix, 0, modelViewMatrix, 0);

			GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, modelViewMatrix, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

			quadVertexBuffer.position(0);
			GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 4*3, quadVertexBuffer);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

			GLES20.glEnableVertexAttribArray(maPositionHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

            // Wide screens use the large buffer and others the small one; a missing buffer is
            // built lazily through updateSizeVertices, which picks the same branch.
            if (scene.getAspectScale() > 1) { // Select large
                if (sizeBufferLarge == null) {
                    updateSizeVertices();
                }
                sizeBufferLarge.position(0);
                GLES20.glVertexAttribPointer(maSizeHandle, 2, GLES20.GL_FLOAT, false, 4*2, sizeBufferLarge);
            }
            else { // Select small
                if (sizeBufferSmall == null) {
                    updateSizeVertices();
                }
                sizeBufferSmall.position(0);
                GLES20.glVertexAttribPointer(maSizeHandle, 2, GLES20.GL_FLOAT, false, 4*2, sizeBufferSmall);
            }
			scene.glUtil.checkGlError("glVertexAttribPointer maSizeHandle");

			GLES20.glEnableVertexAttribArray(maSizeHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maSizeHandle");

			// Set animation frame offset

			int frame = lookupFrame(particles[index].age - particles[index].frames[0].gridX);

			GLES20.glUniform2f(muAnimFrameOffsetHandle, (frame >>0) & 0x3, (frame >>2) & 0x3);

			// Six vertices make the two triangles of one quad.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

		}

	}
	
	/**
	 * Needs scene to be set first, because loading and linking go through scene.glUtil.
	 */
	private void loadShaders(Context context) {
    	String vertexShader = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
    	String fragmentShader = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);

        mProgramHandle = scene.glUtil.createProgram(tag, vertexShader, fragmentShader);
        // Returns without looking up any location, so every handle stays 0; a missing location
        // after a successful link throws instead.
        if (mProgramHandle == 0) {
            return;
        }

        maPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "aVertexPosition");
        scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
        if (maPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aVertexPosition");
        }

        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (muMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        
        maTextureHandle = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
        if (maTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        maSizeHandle = GLES20.glGetAttribLocation(mProgramHandle, "aSize");
        scene.glUtil.checkGlError("glGetAttribLocation aSize");
        if (maSizeHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aSize");
        }
        
        muAnimFrameOffsetHandle = GLES20.glGetUniformLocation(mProgramHandle, "uAnimFrameOffset");
        scene.glUtil.checkGlError("glGetUniformLocation uAnimFrameOffset");
        if (muAnimFrameOffsetHandle == -1) {
            throw new RuntimeException("Could not get attrib location for muAnimFrameOffsetHandle");
        }
	}
	
	/**
	 * Copies a Matrix4 into the float array element by element, in the order the comments below
	 * give, for the Matrix calls that follow.
	 */
	private void loadMatrix(Matrix4 in) {
		// Load first column
		translateMatrix[0] = in.m00;
		translateMatrix[1] = in.m01;
		translateMatrix[2] = in.m02;
		translateMatrix[3] = in.m03;
		// Load second column
		translateMatrix[4] = in.m10;
		translateMatrix[5] = in.m11;
		translateMatrix[6] = in.m12;
		translateMatrix[7] = in.m13;
		// Load third column
		translateMatrix[8] = in.m20;
		translateMatrix[9] = in.m21;
		translateMatrix[10] = in.m22;
		translateMatrix[11] = in.m23;
		// Load fourth column
		translateMatrix[12] = in.m30;
		translateMatrix[13] = in.m31;
		translateMatrix[14] = in.m32;
		translateMatrix[15] = in.m33;
	}
	
	/**
	 * Any index outside 0 to 5 falls back to the first set.
	 */
	private FloatBuffer getTexCoordBuffer(int index) {
		if(index == 0) {
			return texCoordBuffer0;
		}
		else if(index == 1) {
			return texCoordBuffer1;
		}
		else if(index == 2) {
			return texCoordBuffer2;
		}
		else if(index == 3) {
			return texCoordBuffer3;
		}
		else if(index == 4) {
			return texCoordBuffer4;
		}
		else if(index == 5) {
			return texCoordBuffer5;
		}
		else {
			return texCoordBuffer0;
		}
	}
	
	/**
	 * Emits one player-ship puff on every tenth call; with a 119-tick lifetime that is about
	 * twelve live particles, within the pool of 15.
	 */
	private void spawnTick() {
		spawnCounter++;
		if(spawnCounter == 10) {
			emit(2, 0);
			spawnCounter = 0;
		}
	}
	
	private void updateParticles() {
		// While flag bit 4 is set, particles neither age nor move, but spawnTick still runs and
		// can fill the pool.
		if((scene.gameState.getFlags() & 4) == 4) {
			return;
		}

		for(int i = 0; i < 15; i++) {
			if(particles[i] == null || !particles[i].alive) {
				continue;
			}
			particles[i].age++;
			particles[i].posX += particles[i].velocityX;
			particles[i].posY += particles[i].velocityY;
			particles[i].posZ += particles[i].velocityZ;
			// Halving each tick makes the distance a geometric series: a start speed of 1 moves 1,
			// 0.5, 0.25, so under 2 units in total.
			particles[i].velocityX *= 0.5;
			particles[i].velocityY *= 0.5;
			particles[i].velocityZ *= 0.5;
			// The age reaches 119 before the slot is freed; from 76 onward the particle is no
			// longer drawn but still holds its slot.
			if(particles[i].age > 118 ) {
				particles[i].alive = false;
			}
		}
	}

	/**
	 * Has no bounds check, so age must be in 0..75.
	 */
	public int lookupFrame(int age) { // Return frame (0 - 15) for animation according to particle age
		return(FRAME_LOOKUP[age]);
	}

	/**
	 * Example: aspect scale 1.5 gives large offsets of ±6 on x and ±9 on y; scale 0.5 gives small
	 * offsets of ±12 on x and ±6 on y, six 2-float entries for the six quad vertices.
	 */
	public void updateSizeVertices() {
        float exSc;
        float coSc;
        FloatBuffer sizeBuffer; // Local reference for shorter code

        // Select Buffer and array to use, allocate if needed!
        if (scene.getAspectScale() > 1) { // Select large, scale the second component
            if (sizeVerticesLarge == null) { // Allocate if needed, only one time per execution.
                sizeVerticesLarge = new float[12];
            }

            exSc = 6.0f * scene.getAspectScale();
            coSc = 6.0f;

            // Update vertex data
			sizeVerticesLarge[0] = -coSc;
            sizeVerticesLarge[1] = -exSc;
            sizeVerticesLarge[2] = -coSc;
            sizeVerticesLarge[3] = exSc;
            sizeVerticesLarge[4] = coSc;
            sizeVerticesLarge[5] = -exSc;
            sizeVerticesLarge[6] = -coSc;
            sizeVerticesLarge[7] = exSc;
            sizeVerticesLarge[8] = coSc;
            sizeVerticesLarge[9] = exSc;
            sizeVerticesLarge[10] = coSc;
            sizeVerticesLarge[11] = -exSc;

            if (needsAllocLarge) {
                ByteBuffer vbb = ByteBuffer.allocateDirect(4 * sizeVerticesLarge.length);
                vbb.order(ByteOrder.nativeOrder());
                sizeBufferLarge = vbb.asFloatBuffer();
                needsAllocLarge = false;
            }
            sizeBuffer = sizeBufferLarge;
			// The write starts at position 0 because every previous call ended with position(0).
			sizeBuffer.put(sizeVerticesLarge);
        }
        else { // Select small, scale the first component
            if (sizeVerticesSmall == null) { // Allocate if needed, only one time per execution.
                sizeVerticesSmall = new float[12];
            }

            exSc = 6.0f / scene.getAspectScale();
            coSc = 6.0f;

            // Update vertex data
			sizeVerticesSmall[0] = -exSc;
            sizeVerticesSmall[1] = -coSc;
            sizeVerticesSmall[2] = -exSc;
            sizeVerticesSmall[3] = coSc;
            sizeVerticesSmall[4] = exSc;
            sizeVerticesSmall[5] = -coSc;
            sizeVerticesSmall[6] = -exSc;
            sizeVerticesSmall[7] = coSc;
            sizeVerticesSmall[8] = exSc;
            sizeVerticesSmall[9] = coSc;
            sizeVerticesSmall[10] = exSc;
            sizeVerticesSmall[11] = -coSc;

            if (needsAllocSmall) {
                ByteBuffer vbb = ByteBuffer.allocateDirect(4 * sizeVerticesSmall.length);
                vbb.order(ByteOrder.nativeOrder());
                sizeBufferSmall = vbb.asFloatBuffer();
                needsAllocSmall = false;
            }
            sizeBuffer = sizeBufferSmall;
			sizeBuffer.put(sizeVerticesSmall);
        }

        sizeBuffer.position(0);
    }

	public void emit(int sourceType, int sourceId) {
		// Nothing is emitted once the player ship is destroyed or while the camera controller is
		// in phase 2.
		if(scene.playerShip.isDestroyed() || scene.cameraController.getPhase() == 2) {
			return;
		}
		int index = -1;

		// Find dead particle and re-use (if available)
		for(int i = 0; i < 15; i++) {
			if(particles[i] == null) {
				particles[i] = new Particle();
			}
			if(!particles[i].alive) {
				index = i;
				break;
			}
		}
		// When all 15 slots are alive the request is dropped.
		if(index != -1) {
            newestParticle = index;
            spawn(index, sourceType, sourceId);
        }
	}

	public void initResources(Context context) {
	}
	
	/**
	 * The scene must be set before loadShaders and updateSizeVertices, which both read it.
	 */
	public void attach(GameScene scene, Context context) {
		this.scene = scene;
		loadShaders(context);
		initResources(context);
        updateSizeVertices();
		initialized = true;
	}
	
	public void draw(GameScene scene, GL10 gl) {
		this.scene = scene;
		int index = 0;
		
		// Spawning and particle updates only happen on frames that are not busy; spawning runs
		// even before initialization.
		if(!scene.isFrameBusy()) {
			spawnTick();
		}
		if(initialized) {
			
	        // Set the program
	        GLES20.glUseProgram(mProgramHandle);
	        scene.glUtil.checkGlError("glUseProgram");
			
			GLES20.glEnable(GLES20.GL_BLEND);
			// Additive blending with depth testing off, so particles need no depth sorting and
			// brighten whatever lies behind them.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			
			loadTransposedMatrix(scene.cameraController.camera.rotation); // Save matrix transposed.

			Matrix.setIdentityM(viewMatrix, 0);

            // Translating the transposed rotation by the negated camera position yields
            // R^T·T(-camera), with z sign-flipped like the particle positions.
            Matrix.translateM(translateMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
			Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);
			
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDisable(GLES20.GL_CULL_FACE);

	        // Select texture unit
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        // Bind the texture to this unit
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.explosions.getTextureId());
			
			// Draws the newest slot first and walks backwards, wrapping from 0 to 14, so every
			// slot is visited once.
			for(index = newestParticle; index >= 0; index--) {
				drawParticle(index);
			}
			for(index = 14; index > newestParticle; index--) {
				drawParticle(index);
			}
			
			// Deselect
            GLES20.glDisableVertexAttribArray(maPositionHandle);
            GLES20.glDisableVertexAttribArray(maTextureHandle);
            GLES20.glDisableVertexAttribArray(maSizeHandle);

	        // Deselect texture unit
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        // Unbind the texture from this unit
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glUseProgram(0); // Deactivate program

            // Clean up!
	        if(!scene.isFrameBusy()) {
		        updateParticles();
	        }
		}
	}

	/**
	 * Builds native-order direct buffers that glVertexAttribPointer reads, each rewound to
	 * position 0 after filling.
	 */
	public void initBuffers(GL10 unused, Context context) {
		// Initialize the quad coordinate buffer.
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * quadVertices.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        quadVertexBuffer = vbb.asFloatBuffer();
        quadVertexBuffer.put(quadVertices);
        quadVertexBuffer.position(0);
        
        vbb = ByteBuffer.allocateDirect(4 * texCoords0.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        texCoordBuffer0 = vbb.asFloatBuffer();
        texCoordBuffer0.put(texCoords0);
        texCoordBuffer0.position(0);

        vbb = ByteBuffer.allocateDirect(4 * texCoords1.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        texCoordBuffer1 = vbb.asFloatBuffer();
        texCoordBuffer1.put(texCoords1);
        texCoordBuffer1.position(0);

        vbb = ByteBuffer.allocateDirect(4 * texCoords2.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        texCoordBuffer2 = vbb.asFloatBuffer();
        texCoordBuffer2.put(texCoords2);
        texCoordBuffer2.position(0);

        vbb = ByteBuffer.allocateDirect(4 * texCoords3.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        texCoordBuffer3 = vbb.asFloatBuffer();
        texCoordBuffer3.put(texCoords3);
        texCoordBuffer3.position(0);

        vbb = ByteBuffer.allocateDirect(4 * texCoords4.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        texCoordBuffer4 = vbb.asFloatBuffer();
        texCoordBuffer4.put(texCoords4);
        texCoordBuffer4.position(0);

        vbb = ByteBuffer.allocateDirect(4 * texCoords5.length); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        texCoordBuffer5 = vbb.asFloatBuffer();
        texCoordBuffer5.put(texCoords5);
        texCoordBuffer5.position(0);
        
        // Resets the local camera whose world matrix drawParticle loads for each particle.
        initCamera();

        random = new Random();

		initialized = true;
	}
}
