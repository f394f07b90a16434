/*
 * Draws up to fifteen additive-blended smoke puffs that trail from the boss's first part (mode 3)
 * or the first cannon (mode 4). Each draw call may spawn a puff through maybeSpawn, emit and
 * initParticle. It then builds a view matrix from the camera, draws every slot starting at the
 * newest, and finally moves and ages the puffs in updateParticles. Puffs age, and so become
 * visible, only once the target's health is at or below zero. Both initialize and onSurfaceCreated
 * must run before draw: the first sets the scene, shaders and size buffers, and the second creates
 * the vertex and texture-coordinate buffers.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import com.draroren.infinitum.math.GridIndex;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Settings;

public class SmokeRenderer2 {
	/**
	 * One puff. Position and velocity use the same flipped-Z convention as the spawn and draw
	 * code; age counts update frames since spawn.
	 */
	public class Particle {
		public float posX;
		public float posY;
		public float posZ;
		public float velX;
		public float velY;
		public float velZ;
		public int age;
		public int seed;
		public int delay;
		boolean alive = false;
		/**
		 * Holds a single GridIndex whose gridX and gridY act as exclusive lower and upper age
		 * bounds for drawing, set to 0 and 76 on every spawn.
		 */
		GridIndex frameStates[] = new GridIndex[1];
	}

	/**
	 * Passed to createProgram as its tag.
	 */
	private static String TAG = "Sam in space - SmokeRenderer";

	private final String vertexShaderPath = "shaders/smoke/smoke.vert";
	private final String fragmentShaderPath = "shaders/smoke/smoke.frag";
	GameScene scene = null;

	/**
	 * 3 follows the boss and 4 follows the cannon; with any other value emit returns at once, so
	 * nothing spawns.
	 */
	private int mode = 3;
	Settings settings = new Settings();

	/* GL stuff */
	private int programHandle;
	private int vertexPositionHandle;
	private int mvpMatrixHandle;
	private int textureHandle;

	private int sizeHandle;
	private int animOffsetHandle;

	/**
	 * Slot most recently filled by emit; draw starts its pass here so the newest puff is drawn
	 * first.
	 */
	private int splitIndex = 0;

	/**
	 * Slots are created lazily by emit, so drawParticle and updateParticles must skip null
	 * entries.
	 */
	Particle particles[] = new Particle[15];
	private int frameCounter = 0;

	/**
	 * Scratch matrices reused every frame; tempMatrix is overwritten by loadMatrix,
	 * setTransposedMatrix and translateM, so its contents only hold until the next of those calls.
	 */
	private float modelMatrix[] = new float[16];
	private float viewMatrix[] = new float[16];
	private float mvpMatrix[] = new float[16];
	private float tempMatrix[] = new float[16];
	private float rotatedVector[] = new float[3];
	float[] relativePosition = new float[3];
	boolean ready = false;

	/**
	 * The quad width depends on mode, so the size buffers are rebuilt here; scene must already be
	 * set because updateSizeBuffers reads its aspect scale.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		updateSizeBuffers();
	}

	/**
	 * If program creation returns 0 this returns quietly and the handles keep their earlier
	 * values; otherwise any attribute or uniform missing from the shader throws.
	 */
	private void loadShaders(Context context) {
		String vertexShader = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);

		programHandle = scene.glUtil.createProgram(TAG, vertexShader, fragmentShader);

		if (programHandle == 0) {
			return;
		}

		vertexPositionHandle = GLES20.glGetAttribLocation(programHandle, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (vertexPositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}
		textureHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (textureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		sizeHandle = GLES20.glGetAttribLocation(programHandle, "aSize");
		scene.glUtil.checkGlError("glGetAttribLocation aSize");
		if (sizeHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aSize");
		}

		animOffsetHandle = GLES20.glGetUniformLocation(programHandle, "uAnimFrameOffset");
		scene.glUtil.checkGlError("glGetUniformLocation uAnimFrameOffset");
		if (animOffsetHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muAnimFrameOffsetHandle");
		}
	}

	/**
	 * Field mij is stored at index 4*i + j, so under android.opengl.Matrix's column-major layout
	 * the mi_ fields fill column i.
	 */
	private void loadMatrix(Matrix4 m44) {
		tempMatrix[0] = m44.m00;
		tempMatrix[1] = m44.m01;
		tempMatrix[2] = m44.m02;
		tempMatrix[3] = m44.m03;

		tempMatrix[4] = m44.m10;
		tempMatrix[5] = m44.m11;
		tempMatrix[6] = m44.m12;
		tempMatrix[7] = m44.m13;

		tempMatrix[8] = m44.m20;
		tempMatrix[9] = m44.m21;
		tempMatrix[10] = m44.m22;
		tempMatrix[11] = m44.m23;

		tempMatrix[12] = m44.m30;
		tempMatrix[13] = m44.m31;
		tempMatrix[14] = m44.m32;
		tempMatrix[15] = m44.m33;

	}

	/**
	 * Places the puff 24 units along the source's direction from its position, with velocity equal
	 * to the direction. Z is negated for both, e.g. a source at z 100 facing (0,0,1) gives posZ 76
	 * and velZ -1.
	 */
	private void initParticle(int seq, int delay, int seed) {
		if (mode == 3) {
			particles[seq].posX = scene.boss.parts[0].x + scene.boss.getDirection().x * 24.0f;
			particles[seq].posY = scene.boss.parts[0].y + scene.boss.getDirection().y * 24.0f;
			particles[seq].posZ = scene.boss.parts[0].z - scene.boss.getDirection().z * 24.0f;

			particles[seq].velX = scene.boss.getDirection().x * 1.0f;
			particles[seq].velY = scene.boss.getDirection().y * 1.0f;
			particles[seq].velZ = -scene.boss.getDirection().z * 1.0f;

		} else if (mode == 4) {
			particles[seq].posX = scene.cannonRenderer.cannons[0].x + scene.cannonRenderer.getDirection().x * 24.0f;
			particles[seq].posY = scene.cannonRenderer.cannons[0].y + scene.cannonRenderer.getDirection().y * 24.0f;
			particles[seq].posZ = scene.cannonRenderer.cannons[0].z - scene.cannonRenderer.getDirection().z * 24.0f;

			particles[seq].velX = scene.cannonRenderer.getDirection().x * 1.0f;
			particles[seq].velY = scene.cannonRenderer.getDirection().y * 1.0f;
			particles[seq].velZ = -scene.cannonRenderer.getDirection().z * 1.0f;
		}
		particles[seq].alive = true;
		particles[seq].delay = delay;
		particles[seq].seed = seed;
		particles[seq].age = 0;

		// The GridIndex is kept across respawns of the slot and only its bounds are reset.
		if (particles[seq].frameStates[0] == null)
			particles[seq].frameStates[0] = new GridIndex();
		particles[seq].frameStates[0].gridZ = 0;
		particles[seq].frameStates[0].gridX = 0;
		// Upper age bound. Together with gridX 0 it limits drawing to ages 1 through 75, which
		// keeps lookupFrame's index inside FRAME_TABLE's 76 entries.
		particles[seq].frameStates[0].gridY = 76;


	}

	/* Copies the matrix with its upper 3x3 part transposed */
	private void setTransposedMatrix(Matrix4 m44) {
		tempMatrix[0] = m44.m00;
		tempMatrix[1] = m44.m10;
		tempMatrix[2] = m44.m20;
		// Indices 3, 7 and 11 and the last row keep their positions; only the nine rotation
		// entries are swapped.
		tempMatrix[3] = m44.m03;

		tempMatrix[4] = m44.m01;
		tempMatrix[5] = m44.m11;
		tempMatrix[6] = m44.m21;
		tempMatrix[7] = m44.m13;

		tempMatrix[8] = m44.m02;
		tempMatrix[9] = m44.m12;
		tempMatrix[10] = m44.m22;
		tempMatrix[11] = m44.m23;

		tempMatrix[12] = m44.m30;
		tempMatrix[13] = m44.m31;
		tempMatrix[14] = m44.m32;
		tempMatrix[15] = m44.m33;

	}

	/**
	 * Multiplies v3 by the upper-left 3x3 of a column-major matrix, ignoring its translation, and
	 * writes the result into the shared rotatedVector field.
	 */
	private void transformVector(float[] v3, float[] m44) {
		rotatedVector[0] = m44[0] * v3[0] + m44[4] * v3[1] + m44[8] * v3[2];
		rotatedVector[1] = m44[1] * v3[0] + m44[5] * v3[1] + m44[9] * v3[2];
		rotatedVector[2] = m44[2] * v3[0] + m44[6] * v3[1] + m44[10] * v3[2];
	}

	/**
	 * While state flag bit 4 is set, spawning is held back as long as the target is alive with
	 * health above zero. Mode 4 also waits for the cannon renderer to be ready.
	 */
	private void maybeSpawn() {
		if (mode == 3 && (scene.gameState.getFlags() & 4) == 4) {
			if (!scene.boss.isDead() && scene.boss.parts[0].health > 0) {
				return;
			}
		} else if (mode == 4 && (scene.gameState.getFlags() & 4) == 4) {
			if (!scene.cannonRenderer.isDestroyed(0) && scene.cannonRenderer.cannons[0].health > 0) {
				return;
			}
		}

		if (mode == 4 && !scene.cannonRenderer.ready) {
			return;
		}

		/* emit a new puff every tenth frame */
		frameCounter++;
		// The counter only advances when the gates above pass, so a held-back period pauses the
		// count instead of resetting it. Each emit passes delay 3 and seed 0.
		if (frameCounter == 10) {
			emit(3, 0);
			frameCounter = 0;
		}
	}

	/**
	 * Draws one puff as six vertices, unless its slot is empty or dead, its age is outside the
	 * window, or it lies behind the camera.
	 */
	private void drawParticle(int seq) {
		if (particles[seq] == null)
			return;

		if (!particles[seq].alive) {
			return;
		}

		// A freshly spawned puff has age 0 and is skipped. Age only grows after the target's
		// health drops to zero or below, so until then puffs move but stay invisible.
		if (particles[seq].frameStates[0].gridX >= particles[seq].age || particles[seq].frameStates[0].gridY <= particles[seq].age) {
			return;
		}

		FloatBuffer textureVertexBuffer;
		int vertexCount = 6;
		int vertexStride = 8; /* 4 bytes per float, 2 floats per vertex */

		// Every puff uses frame 0's texture coordinates; the sprite cell is chosen by the
		// uAnimFrameOffset uniform below.
		textureVertexBuffer = getFrameBuffer(0);
		textureVertexBuffer.position(0);
		GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, vertexStride, textureVertexBuffer);
		scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");

		GLES20.glEnableVertexAttribArray(textureHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");


		float glX = particles[seq].posX;
		float glY = particles[seq].posY;
		float glZ = particles[seq].posZ;

		// settings.transform is the identity after initSettings, so the model matrix is a pure
		// translation to the puff, with Z negated to match the view matrix.
		loadMatrix(settings.transform);
		Matrix.translateM(tempMatrix, 0, glX, glY, -glZ);

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);
		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);


		/* translation is replaced by the camera-relative position rotated into view space */
		relativePosition[0] = -(glX - scene.cameraController.camera.x);
		relativePosition[1] = -(glY - scene.cameraController.camera.y);
		relativePosition[2] = (glZ - scene.cameraController.camera.z);
		transformVector(relativePosition, viewMatrix);
		mvpMatrix[12] = -rotatedVector[0];
		mvpMatrix[13] = -rotatedVector[1];
		mvpMatrix[14] = -rotatedVector[2];

		// Only puffs with a negative view-space Z are projected and drawn.
		if (mvpMatrix[14] < 0.0f) {
			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
			GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

			vertexBuffer.position(0);
			GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
			GLES20.glEnableVertexAttribArray(vertexPositionHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

			FloatBuffer b;
			// An aspect scale above 1 selects the large buffer. updateSizeBuffers fills only the
			// buffer matching the current aspect, so it is called here when the needed one does
			// not exist yet.
			if (scene.getAspectScale() > 1.0f) {
				if (largeSizeBuffer == null) {
					updateSizeBuffers();
				}
				largeSizeBuffer.position(0);
				b = largeSizeBuffer;
			} else {
				if (smallSizeBuffer == null) {
					updateSizeBuffers();
				}
				smallSizeBuffer.position(0);
				b = smallSizeBuffer;
			}

			// Stride 8 reads one (x, y) size pair per vertex, six pairs in all, matching the
			// twelve floats written by updateSizeBuffers.
			GLES20.glVertexAttribPointer(sizeHandle, 2, GLES20.GL_FLOAT, false, vertexStride, b);
			scene.glUtil.checkGlError("glVertexAttribPointer maSizeHandle");

			GLES20.glEnableVertexAttribArray(sizeHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maSizeHandle");


			int x;
			int y;


			// The index is age minus gridX, at most 75 here. The frame id names a cell in a 4x4
			// grid, with the low two bits as column and the next two as row. For example, age 1
			// reads 14, giving column 2 and row 3.
			int frameId = lookupFrame(particles[seq].age - particles[seq].frameStates[0].gridX);

			x = frameId & 3;
			y = (frameId >> 2) & 3;

			GLES20.glUniform2f(animOffsetHandle, x, y);


			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		}
	}

	/**
	 * Ids 0 to 5 map to the six coordinate buffers, and any other id falls back to frame 0.
	 */
	private FloatBuffer getFrameBuffer(int id) {
		if (id == 0) {
			return frame0Buffer;
		} else if (id == 1) {
			return frame1Buffer;
		} else if (id == 2) {
			return frame2Buffer;
		} else if (id == 3) {
			return frame3Buffer;
		} else if (id == 4) {
			return frame4Buffer;
		} else if (id == 5) {
			return frame5Buffer;
		}
		return frame0Buffer;
	}

	/**
	 * While state flag bit 4 is set, every puff is frozen. Otherwise each puff moves by its
	 * velocity, which then grows by 3% per call, about 9.2 times after 75 calls.
	 */
	private void updateParticles() {
		if ((scene.gameState.getFlags() & 4) == 4) {
			return;
		}

		for (int i = 0; i < 15; i++) {
			if (particles[i] == null)
				continue;

			if (!particles[i].alive)
				continue;

			if (mode == 3) {
				if (scene.boss.parts[0].health <= 0)
					particles[i].age++;
			} else if (mode == 4) {
				if (scene.cannonRenderer.cannons[0].health <= 0)
					particles[i].age++;
			}

			particles[i].posX += particles[i].velX;
			particles[i].posY += particles[i].velY;
			particles[i].posZ += particles[i].velZ;

			particles[i].velX *= 1.03f;
			particles[i].velY *= 1.03f;
			particles[i].velZ *= 1.03f;

			// A puff stops being drawn after age 75 but keeps its slot until age 119, when it is
			// marked free for emit.
			if (particles[i].age > 118) {
				particles[i].alive = false;
			}

		}
	}

	/**
	 * Seventy-six frame ids, each in 0 to 15, indexed by age minus gridX.
	 */
	private static final int[] FRAME_TABLE = {
			15, 14, 12, 11, 10, 8, 7, 6, 4, 3, 2, 1, 0, 0, 0, 0,
			1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4,
			5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8,
			9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12, 12, 12,
			13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15};

	/**
	 * There is no bounds check, so i must lie in 0 to 75; drawParticle passes only 1 to 75.
	 */
	public int lookupFrame(int i) {
		return FRAME_TABLE[i];
	}

	/**
	 * Builds six (x, y) corner offsets forming two triangles: (-,-), (-,+), (+,-) and (-,+),
	 * (+,+), (+,-). The half-width is 24 in mode 3, 8 in mode 4 and 24 otherwise.
	 */
	public void updateSizeBuffers() {
		float width = 24f;
		if (mode == 3) {
			width = 24.0f;
		} else if (mode == 4) {
			width = 8.0f;
		}

		if (scene.getAspectScale() > 1.0f) {
			if (largeSizeData == null) {
				largeSizeData = new float[12];
			}
			// On wide aspects the Y extent is stretched, e.g. width 24 with aspect 1.5 gives x ±24
			// and y ±36.
			float height = width * scene.getAspectScale();
			largeSizeData[0] = -width;
			largeSizeData[1] = -height;
			largeSizeData[2] = -width;
			largeSizeData[3] = height;
			largeSizeData[4] = width;
			largeSizeData[5] = -height;
			largeSizeData[6] = -width;
			largeSizeData[7] = height;
			largeSizeData[8] = width;
			largeSizeData[9] = height;
			largeSizeData[10] = width;
			largeSizeData[11] = -height;
			// Each direct buffer is allocated once and then only overwritten and rewound, so later
			// mode or aspect changes reuse it.
			if (largeSizeBufferUnallocated) {
				ByteBuffer bb = ByteBuffer.allocateDirect(largeSizeData.length * 4);
				bb.order(ByteOrder.nativeOrder());
				largeSizeBuffer = bb.asFloatBuffer();
				largeSizeBufferUnallocated = false;
			}
			largeSizeBuffer.put(largeSizeData);
			largeSizeBuffer.position(0);
		} else {
			if (smallSizeData == null) {
				smallSizeData = new float[12];
			}
			// On narrow aspects the X extent is widened instead, e.g. width 24 with aspect 0.5
			// gives x ±48 and y ±24.
			float height = width / scene.getAspectScale();
			smallSizeData[0] = -height;
			smallSizeData[1] = -width;
			smallSizeData[2] = -height;
			smallSizeData[3] = width;
			smallSizeData[4] = height;
			smallSizeData[5] = -width;
			smallSizeData[6] = -height;
			smallSizeData[7] = width;
			smallSizeData[8] = height;
			smallSizeData[9] = width;
			smallSizeData[10] = height;
			smallSizeData[11] = -width;
			if (smallSizeBufferUnallocated) {
				ByteBuffer bb = ByteBuffer.allocateDirect(smallSizeData.length * 4);
				bb.order(ByteOrder.nativeOrder());
				smallSizeBuffer = bb.asFloatBuffer();
				smallSizeBufferUnallocated = false;
			}
			smallSizeBuffer.put(smallSizeData);
			smallSizeBuffer.position(0);
		}
	}

	int counter = 0;

	/**
	 * Takes the lowest free slot, creating Particle objects as it scans, and starts a puff there
	 * with d as delay and s as seed. Nothing is emitted if the player ship is destroyed, the
	 * source is finished, the camera is in phase 2, or all fifteen slots are alive.
	 */
	public void emit(int d, int s) {
		int freeParticle = -1;

		if (mode == 3) {
			if (scene.playerShip.isDestroyed() || scene.boss.isFinished() || scene.cameraController.getPhase() == 2)
				return;
			for (int i = 0; i < 15; i++) {
				if (particles[i] == null) {
					particles[i] = new Particle();
				}
				if (!particles[i].alive) {
					freeParticle = i;
					break;
				}
			}
			if (freeParticle == -1)
				return;
		} else {
			if (mode != 4)
				return;

			if (scene.playerShip.isDestroyed())
				return;

			if (scene.cannonRenderer.isFinished())
				return;

			if (scene.cameraController.getPhase() == 2)
				return;

			for (int i = 0; i < 15; i++) {
				if (particles[i] == null) {
					particles[i] = new Particle();
				}
				if (!particles[i].alive) {
					freeParticle = i;
					break;
				}
			}
			if (freeParticle == -1)
				return;
		}

		// Recording the new slot makes draw begin with this puff on the next pass.
		splitIndex = freeParticle;

		initParticle(freeParticle, d, s);
	}

	/**
	 * Only re-enables drawing; shaders and buffers are not rebuilt here.
	 */
	public void onResume(Context context) {
		ready = true;
	}

	/**
	 * scene must be assigned first because both loadShaders and updateSizeBuffers read it.
	 */
	public void initialize(GameScene g, Context context) {
		scene = g;
		loadShaders(context);
		onResume(context);
		updateSizeBuffers();
		ready = true;
	}

	Random random;

	/**
	 * Spawning runs before the ready check, and both spawning and updating are skipped while the
	 * scene reports a busy frame.
	 */
	public void draw(GameScene g, GL10 gl) {
		scene = g;

		if (!scene.isFrameBusy()) {
			maybeSpawn();
		}

		if (!ready) {
			return;
		}

		GLES20.glUseProgram(programHandle);
		scene.glUtil.checkGlError("glUseProgram");
		GLES20.glEnable(GLES20.GL_BLEND);
		// GL_ONE, GL_ONE blending adds each puff's colour onto what is already drawn.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

		// The view matrix is the transposed camera rotation followed by a translation by the
		// negated camera X and Y and the positive camera Z, matching the flipped Z used for puffs.
		setTransposedMatrix(scene.cameraController.camera.rotation);
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

		// Depth testing and face culling are off while puffs are drawn.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.explosions.getTextureId());


		// The two loops draw splitIndex down to 0, then 14 down to splitIndex + 1, so each slot is
		// visited exactly once.
		for (int i = splitIndex; i >= 0; i--) {
			drawParticle(i);
		}

		for (int i = 15 - 1; i > splitIndex; i--) {
			drawParticle(i);
		}

		// Restores the attribute, texture, blend and program state that this pass changed.
		GLES20.glDisableVertexAttribArray(vertexPositionHandle);
		GLES20.glDisableVertexAttribArray(textureHandle);
		GLES20.glDisableVertexAttribArray(sizeHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glUseProgram(0);

		// Updating after drawing means each frame shows the positions from the previous update.
		if (!scene.isFrameBusy()) {
			updateParticles();
		}
	}

	/**
	 * All six vertices are identical, so the only per-vertex inputs that differ are the texture
	 * coordinates and the aSize pairs.
	 */
	float[] vertexData = {
			/* X, Y, Z */
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f
	};
	private FloatBuffer vertexBuffer = null;

	/**
	 * Each coordinate set covers only the cell from 0 to 0.25 in S and T, with its six vertices in
	 * a different order or flip.
	 */
	float[] frame0Coords = {
			/* S, T */
			0.0f, 0.25f,
			0.0f, 0.0f,
			0.25f, 0.25f,
			0.0f, 0.0f,
			0.25f, 0.0f,
			0.25f, 0.25f

	};

	float[] frame1Coords = {
			/* S, T */
			0.0f, 0.0f,
			0.0f, 0.25f,
			0.25f, 0.0f,
			0.0f, 0.25f,
			0.25f, 0.25f,
			0.25f, 0.0f
	};

	float[] frame2Coords = {
			/* S, T */
			0.0f, 0.0f,
			0.25f, 0.0f,
			0.0f, 0.25f,
			0.25f, 0.0f,
			0.25f, 0.25f,
			0.0f, 0.25f
	};
	float[] frame3Coords = {
			/* S, T */
			0.25f, 0.25f,
			0.25f, 0.0f,
			0.0f, 0.25f,
			0.25f, 0.0f,
			0.0f, 0.0f,
			0.0f, 0.25f
	};
	float[] frame4Coords = {
			/* S, T */
			0.25f, 0.0f,
			0.25f, 0.25f,
			0.0f, 0.0f,
			0.25f, 0.25f,
			0.0f, 0.25f,
			0.0f, 0.0f
	};
	float[] frame5Coords = {
			/* S, T */
			0.0f, 0.25f,
			0.25f, 0.25f,
			0.0f, 0.0f,
			0.25f, 0.25f,
			0.25f, 0.0f,
			0.0f, 0.0f
	};

	/**
	 * Created in onSurfaceCreated; only frame0Buffer is read by drawParticle.
	 */
	private FloatBuffer frame0Buffer = null;
	private FloatBuffer frame1Buffer = null;
	private FloatBuffer frame2Buffer = null;
	private FloatBuffer frame3Buffer = null;
	private FloatBuffer frame4Buffer = null;
	private FloatBuffer frame5Buffer = null;
	float[] largeSizeData = null;
	float[] smallSizeData = null;
	private FloatBuffer largeSizeBuffer = null;
	private FloatBuffer smallSizeBuffer = null;

	int[] scratchIds = new int[1];

	/**
	 * These flags ensure each size buffer is allocated once for the life of the instance.
	 */
	private boolean largeSizeBufferUnallocated = true;
	private boolean smallSizeBufferUnallocated = true;

	/**
	 * Sets the transform to the identity so that drawParticle's model matrix reduces to a
	 * translation; the three distances are stored in settings.
	 */
	private void initSettings() {
		if (settings.transform == null) {
			settings.transform = new Matrix4();
		}
		settings.minDistance = 1500.0f;
		settings.midDistance = 2000.0f;
		settings.maxDistance = 3400.0f;
		settings.transform.m00 = 1.0f;
		settings.transform.m01 = 0.0f;
		settings.transform.m02 = 0.0f;
		settings.transform.m03 = 0.0f;
		settings.transform.m10 = 0.0f;
		settings.transform.m11 = 1.0f;
		settings.transform.m12 = 0.0f;
		settings.transform.m13 = 0.0f;
		settings.transform.m20 = 0.0f;
		settings.transform.m21 = 0.0f;
		settings.transform.m22 = 1.0f;
		settings.transform.m23 = 0.0f;
		settings.transform.m30 = 0.0f;
		settings.transform.m31 = 0.0f;
		settings.transform.m32 = 0.0f;
		settings.transform.m33 = 1.0f;
	}

	/**
	 * Recreates the vertex and texture-coordinate buffers as direct, native-order buffers, the
	 * form glVertexAttribPointer needs for client-side arrays. Each call replaces the previous
	 * buffers and sets ready.
	 */
	public void onSurfaceCreated(GL10 gl, Context context) {
		ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(vertexData);
		vertexBuffer.position(0);

		ByteBuffer bb4 = ByteBuffer.allocateDirect(frame0Coords.length * 4);
		bb4.order(ByteOrder.nativeOrder());
		frame0Buffer = bb4.asFloatBuffer();
		frame0Buffer.put(frame0Coords);
		frame0Buffer.position(0);

		ByteBuffer bb5 = ByteBuffer.allocateDirect(frame1Coords.length * 4);
		bb5.order(ByteOrder.nativeOrder());
		frame1Buffer = bb5.asFloatBuffer();
		frame1Buffer.put(frame1Coords);
		frame1Buffer.position(0);

		ByteBuffer bb6 = ByteBuffer.allocateDirect(frame2Coords.length * 4);
		bb6.order(ByteOrder.nativeOrder());
		frame2Buffer = bb6.asFloatBuffer();
		frame2Buffer.put(frame2Coords);
		frame2Buffer.position(0);

		ByteBuffer bb7 = ByteBuffer.allocateDirect(frame3Coords.length * 4);
		bb7.order(ByteOrder.nativeOrder());
		frame3Buffer = bb7.asFloatBuffer();
		frame3Buffer.put(frame3Coords);
		frame3Buffer.position(0);

		ByteBuffer bb8 = ByteBuffer.allocateDirect(frame4Coords.length * 4);
		bb8.order(ByteOrder.nativeOrder());
		frame4Buffer = bb8.asFloatBuffer();
		frame4Buffer.put(frame4Coords);
		frame4Buffer.position(0);

		ByteBuffer bb9 = ByteBuffer.allocateDirect(frame5Coords.length * 4);
		bb9.order(ByteOrder.nativeOrder());
		frame5Buffer = bb9.asFloatBuffer();
		frame5Buffer.put(frame5Coords);
		frame5Buffer.position(0);

		initSettings();
		random = new Random();
		ready = true;
	}
}
