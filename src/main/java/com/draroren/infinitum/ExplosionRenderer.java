/*
 * Draws up to five animated explosion billboards with OpenGL ES 2.0, each tied to a host object in
 * the GameScene that is picked by a type code and an index. addExplosion claims the first inactive
 * slot, and initSlot records the host, resets the age and fills five overlapping age windows. Each
 * draw then walks five rows, drawing every active slot whose age falls inside that row's window at
 * the host's current position, and advances the ages once afterwards. Both initBuffers (vertex and
 * UV buffers, camera pose) and init (program, texture, size buffers) must have run before draw,
 * because draw uses their buffers and handles without null checks.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.GlUtil;
import com.draroren.infinitum.math.IntVec3;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ExplosionRenderer {
	/**
	 * Passed to GlUtil.createProgram as the tag for program creation.
	 */
	private static String TAG = "Pilot in space - ExplosionRenderer";
	/**
	 * Reference to the containing GameScene, important for configuration and
	 * state.
	 */
	GameScene		scene				= null;
	/**
	 * Asset path read through GlUtil.loadShaderAsset in initProgram; the fragment path below is
	 * read the same way.
	 */
	private final String	vertexShaderPath	= "shaders/explosion/explosionlev1.vert";

	private final String	fragmentShaderPath	= "shaders/explosion/explosionlev1.frag";
	
	/**
	 * Programs, vertex/fragment shaders
	 */
	private int		program;
	/**
	 * Shader handles are looked up once in initProgram, which throws if any of the six is missing.
	 * They stay 0 if program creation returned 0.
	 */
	private int		positionHandle;

	private int		textureCoordHandle;

	private int		mvpMatrixHandle;
	/**
	 * Per-vertex 2D corner offsets, fed from largeSizeBuffer or smallSizeBuffer depending on the
	 * aspect scale.
	 */
	private int		sizeHandle;
	/**
	 * Receives the tile column and row (0..3 each) of the current animation frame.
	 */
	private int		animFrameOffsetHandle;
	/**
	 * Receives the per-host-type scale chosen in draw: 1, 1.5, 2 or 3.
	 */
	private int		sizeMultiplierHandle;
	/**
	 * camera holds the base transform used for each explosion's model matrix.
	 */
	Pose		camera				= new Pose();

	/**************************************************************************
	 * Explosion management. Signal an explosion using addExplosion(int hostType,
	 * int hostIndex). The length of an explosion is fixed, so finished
	 * explosions are simply deactivated.
	 */

	/**
	 * ExplosionSlot
	 * <p>
	 * The ExplosionSlot is the unit of an active explosion. If active==false,
	 * the explosion slot is never rendered. The age is counted until it finally
	 * reaches maximum age. The type selects where the position of the host is
	 * looked up, the index is the host's index there.
	 */
	public class ExplosionSlot {
		/**
		 * Set by initSlot and cleared by advanceSlots once age passes 106; inactive slots are
		 * reused by addExplosion.
		 */
		boolean				active		= false;
		/**
		 * Counted up by one per drawn, unpaused frame; it is compared against frameRanges to pick
		 * rows and tiles.
		 */
		public int			age;
		/**
		 * Host position captured when the explosion starts; draw re-reads the host's live position
		 * each frame instead.
		 */
		public float		posX;
		public float		posY;
		public float		posZ;
		/**
		 * Host kind as used by initSlot and draw: 1 enemy ship or orbit enemy depending on scene
		 * mode, 2 player ship, 3 earth missile, 4 cannon, 5 boss part, 6 and 7 orbit enemies.
		 */
		public int			type;
		/**
		 * Index into the host collection chosen by type; it is not range-checked here or in draw.
		 */
		public int			index;
		/* frameRange[0-4] - age ranges for frame 1-5. */
		IntVec3[]	frameRanges	= new IntVec3[5];

	}

	/* Up to 5 simultaneous explosions. */
	ExplosionSlot	slots[]	= new ExplosionSlot[5];

	/**
	 * Maps a row number to its UV buffer; rows 0..5 have their own buffer and any other value
	 * falls back to buffer 0. draw only asks for rows 0..4. All results are null until initBuffers
	 * has run.
	 */
	private FloatBuffer frameTexBuffer(int frame){
		if(frame == 0){
			return frameTexBuffer0;
		}
		if(frame == 1){
			return frameTexBuffer1;
		}
		if(frame == 2){
			return frameTexBuffer2;
		}
		if(frame == 3){
			return frameTexBuffer3;
		}
		if(frame == 4){
			return frameTexBuffer4;
		}
		if(frame == 5){
			return frameTexBuffer5;
		}
		return frameTexBuffer0;				
	}
	
	/**
	 * Activates a slot and takes the start position from the host.
	 * 
	 * @param slotIndex
	 * @param type
	 * @param index
	 */
	private void initSlot(int slotIndex, int type, int index) {
		// The slot must already exist; addExplosion allocates it before calling here.
		slots[slotIndex].active = true;
		slots[slotIndex].type = type;
		slots[slotIndex].index = index;
		// Type 2 follows the player ship and plays sound 3 when a sound service is present.
		if (type == 2) {
			slots[slotIndex].posX = scene.playerShip.getPosition().x;
			slots[slotIndex].posY = scene.playerShip.getPosition().y;
			slots[slotIndex].posZ = scene.playerShip.getPosition().z;
			if(scene.soundService != null) scene.soundService.playSound(scene.context, 3);
		}else
		if (type == 1) {
			// For type 1 the host collection depends on scene mode. If neither the level nor the
			// boss scene is on, the position keeps whatever the slot held before and no sound
			// plays.
			if (scene.isLevelRunning()) {
				slots[slotIndex].posX = scene.enemyShips.ships[index].x;
				slots[slotIndex].posY = scene.enemyShips.ships[index].y;
				slots[slotIndex].posZ = scene.enemyShips.ships[index].z;
				if(scene.soundService != null) scene.soundService.playSound(scene.context, 1);
			}
			else if (scene.isBossSceneOn()) {
				slots[slotIndex].posX = scene.orbitEnemies.enemies[index].x;
				slots[slotIndex].posY = scene.orbitEnemies.enemies[index].y;
				slots[slotIndex].posZ = scene.orbitEnemies.enemies[index].z;
				if(scene.soundService != null) scene.soundService.playSound(scene.context, 3);				
			}
		} else
		if (type == 4) {
			// Type 4 has no sound. Type 3 has no branch here, so its stored position is left as
			// before, but draw still handles it.
			slots[slotIndex].posX = scene.cannonRenderer.cannons[index].x;
			slots[slotIndex].posY = scene.cannonRenderer.cannons[index].y;
			slots[slotIndex].posZ = scene.cannonRenderer.cannons[index].z;
		} else
		if (type == 5) {
			slots[slotIndex].posX = scene.boss.parts[index].x;
			slots[slotIndex].posY = scene.boss.parts[index].y;
			slots[slotIndex].posZ = scene.boss.parts[index].z;
			if(scene.soundService != null) scene.soundService.playSound(scene.context, 3);
		} else
		if (type == 6) {
			slots[slotIndex].posX = scene.orbitEnemies.enemies[index].x;
			slots[slotIndex].posY = scene.orbitEnemies.enemies[index].y;
			slots[slotIndex].posZ = scene.orbitEnemies.enemies[index].z;
			if(scene.soundService != null) scene.soundService.playSound(scene.context, 1);
		} else
		if (type == 7) {
			slots[slotIndex].posX = scene.orbitEnemies.enemies[index].x;
			slots[slotIndex].posY = scene.orbitEnemies.enemies[index].y;
			slots[slotIndex].posZ = scene.orbitEnemies.enemies[index].z;
			if(scene.soundService != null) scene.soundService.playSound(scene.context, 1);
		}

		// Restarting at 0 makes a reused slot play its animation from the first tile.
		slots[slotIndex].age = 0;

		/* Initialize the explosions frame ranges. */
		if (slots[slotIndex].frameRanges[0] == null) {
			/* Construct. */
			slots[slotIndex].frameRanges[0] = new IntVec3();
			// The five IntVec3 windows are created on a slot's first use only and then rewritten
			// on every reuse.
			slots[slotIndex].frameRanges[1] = new IntVec3();
			slots[slotIndex].frameRanges[2] = new IntVec3();
			slots[slotIndex].frameRanges[3] = new IntVec3();
			slots[slotIndex].frameRanges[4] = new IntVec3();
		}

		// depth is the row, width the start age, height the end age. draw tests width < age <
		// height, so row 0 shows for ages 1..63 and row 1 for ages 15..77. Each window is 64 ages
		// wide, which is 16 tiles at 4 ages per tile. Rows overlap, so up to five layers are drawn
		// at once.
		slots[slotIndex].frameRanges[0].depth = 0; // frame index
		slots[slotIndex].frameRanges[0].width = 0; // age begins
		slots[slotIndex].frameRanges[0].height = 64; // age ends

		slots[slotIndex].frameRanges[1].depth = 1; // frame index
		slots[slotIndex].frameRanges[1].width = 14; // age begins
		slots[slotIndex].frameRanges[1].height = 78; // age ends

		slots[slotIndex].frameRanges[2].depth = 2; // frame index
		slots[slotIndex].frameRanges[2].width = 26; // age begins
		slots[slotIndex].frameRanges[2].height = 90; // age ends

		slots[slotIndex].frameRanges[3].depth = 3; // frame index
		slots[slotIndex].frameRanges[3].width = 35; // age begins
		slots[slotIndex].frameRanges[3].height = 99; // age ends

		slots[slotIndex].frameRanges[4].depth = 4; // frame index
		slots[slotIndex].frameRanges[4].width = 42; // age begins
		// Row 4 ends at age 106, the same limit at which advanceSlots deactivates the slot.
		slots[slotIndex].frameRanges[4].height = 106; // age ends

	}

	/**************************************************************************
	 * Matrices for the combined projection!
	 */

	private float	modelMatrix[]		= new float[16];
	/**
	 * Scratch matrices are reused on every draw. tempMatrix is overwritten by loadMatrix and
	 * loadMatrixTransposed and then modified in place by translateM.
	 */
	private float	viewMatrix[]		= new float[16];
	private float	mvpMatrix[]			= new float[16];
	private float	tempMatrix[]		= new float[16];
	/**
	 * Output of rotateVector, read back in draw to build the MVP translation.
	 */
	private float	rotatedOffset[]		= new float[3];
	float			offsetVector[]		= new float[3];
	/**
	 * Set by both init and initBuffers; draw does nothing while it is false.
	 */
	boolean			initialized			= false;

	int				counter				= 0;

	/**
	 * vertexData - Positions of the six vertices of the explosion quad.
	 */
	float			vertexData[]		= { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
			0f								};

	/**
	 * vertexBuffer - FloatBuffer holds the shared quad vertex co-ordinates.
	 */
	private FloatBuffer	vertexBuffer		= null;

	/**
	 * Frame texture buffers - uv co-ordinates of one tile of the 4x4
	 * explosion texture, one set per frame row.
	 */

	float frameTexCoords0[] = { 0f, 0.25f, 0f, 0f,		0.25f, 0.25f, 0f, 0f,	0.25f, 0f, 0.25f, 0.25f };
	/**
	 * Each set holds six u,v pairs for the two triangles, with every value 0 or 0.25, so one tile
	 * of a 4x4 grid in texture space. The sets differ only in corner order. The tile column and
	 * row are sent separately through uAnimFrameOffset.
	 */
	float frameTexCoords1[] = { 0f, 0f, 0f, 0.25f,		0.25f, 0f, 0f, 0.25f,	0.25f, 0.25f, 0.25f, 0f };
	float frameTexCoords2[] = { 0f, 0f, 0.25f, 0f,		0f, 0.25f, 0.25f, 0f,	0.25f, 0.25f, 0f, 0.25f };
	float frameTexCoords3[] = { 0.25f, 0.25f, 0.25f, 0f, 0f, 0.25f, 0.25f, 0f,	0f, 0f, 0f, 0.25f };
	float frameTexCoords4[] = { 0.25f, 0f, 0.25f, 0.25f, 0f, 0f, 0.25f, 0.25f,	0f, 0.25f, 0f, 0f };
	float frameTexCoords5[] = { 0f, 0.25f, 0.25f, 0.25f, 0f, 0f, 0.25f, 0.25f,	0.25f, 0f, 0f, 0f };
	
	/**
	 * Filled by initBuffers and null until then.
	 */
	private FloatBuffer	frameTexBuffer0		= null;
	private FloatBuffer	frameTexBuffer1		= null;
	private FloatBuffer	frameTexBuffer2		= null;
	private FloatBuffer	frameTexBuffer3		= null;
	private FloatBuffer	frameTexBuffer4		= null;
	private FloatBuffer	frameTexBuffer5		= null;

	/* Size offsets of the quad vertices for landscape and portrait aspect. */
	float				largeSizeVertices[] = null;
	/**
	 * Twelve floats each, six 2D corner offsets, filled by updateSizeBuffers for aspect scale
	 * above 1 (large) or at most 1 (small).
	 */
	float				smallSizeVertices[] = null;

	private FloatBuffer	largeSizeBuffer		= null;
	private FloatBuffer	smallSizeBuffer		= null;
	/**
	 * Filled by glGenTextures in loadTexture; it holds 0 before that.
	 */
	int					textureIds[]		= new int[1];
	/**
	 * Only held during loadTexture and recycled once the pixels are uploaded to GL.
	 */
	private Bitmap		bitmap;

	
	/**
	 * getTextureId
	 */
	public int getTextureId() {
		// Returns 0 until loadTexture has generated the texture name.
		return textureIds[0];
	}

	/**
	 * loadMatrixTransposed
	 */
	private void loadMatrixTransposed(Matrix4 worldMatrix) {
		// Writes tempMatrix in the same layout as loadMatrix, except that the upper 3x3 is
		// transposed; the fourth entries and last row land in the same places. For a pure rotation
		// the transpose is its inverse, which is what the view matrix needs.
		tempMatrix[0] = worldMatrix.m00;
		tempMatrix[1] = worldMatrix.m10;
		tempMatrix[2] = worldMatrix.m20;
		tempMatrix[3] = worldMatrix.m03;

		tempMatrix[4] = worldMatrix.m01;
		tempMatrix[5] = worldMatrix.m11;
		tempMatrix[6] = worldMatrix.m21;
		tempMatrix[7] = worldMatrix.m13;

		tempMatrix[8] = worldMatrix.m02;
		tempMatrix[9] = worldMatrix.m12;
		tempMatrix[10] = worldMatrix.m22;
		tempMatrix[11] = worldMatrix.m23;

		tempMatrix[12] = worldMatrix.m30;
		tempMatrix[13] = worldMatrix.m31;
		tempMatrix[14] = worldMatrix.m32;
		tempMatrix[15] = worldMatrix.m33;
	}

	/**
	 * Multiplies the vector by the upper 3x3 of a column-major matrix (columns start at 0, 4 and
	 * 8), ignoring translation. The result goes to rotatedOffset, not back into the vector.
	 */
	private void rotateVector(float vector[], float rotationMatrix[]) {
		/* X-axis. */
		rotatedOffset[0] = rotationMatrix[0] * vector[0] + rotationMatrix[4]
				* vector[1] + rotationMatrix[8] * vector[2];
		/* Y-axis. */
		rotatedOffset[1] = rotationMatrix[1] * vector[0] + rotationMatrix[5]
				* vector[1] + rotationMatrix[9] * vector[2];
		/* Z-axis. */
		rotatedOffset[2] = rotationMatrix[2] * vector[0] + rotationMatrix[6]
				* vector[1] + rotationMatrix[10] * vector[2];
	}

	/**
	 * Links the explosion program and resolves its handles. If createProgram returns 0 this
	 * returns early and every handle stays 0.
	 */
	private void initProgram(Context context) {
		String vertexShader = GlUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentShader = GlUtil.loadShaderAsset(	fragmentShaderPath,	context);

		program = GlUtil.createProgram(TAG, vertexShader, fragmentShader);
		if (program == 0) {
			return;
		}
		positionHandle = GLES20.glGetAttribLocation(program,"aVertexPosition");
		GlUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (positionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		mvpMatrixHandle = GLES20.glGetUniformLocation(program,"uMVPMatrix");
		GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}

		textureCoordHandle = GLES20.glGetAttribLocation(program,"aTextureCoord");
		GlUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (textureCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		sizeHandle = GLES20.glGetAttribLocation(program, "aSize");
		GlUtil.checkGlError("glGetAttribLocation aSize");
		if (sizeHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aSize");
		}

		animFrameOffsetHandle = GLES20.glGetUniformLocation(program,  "uAnimFrameOffset");
		GlUtil.checkGlError("glGetUniformLocation uAnimFrameOffset");
		if (animFrameOffsetHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muAnimFrameOffsetHandle");
		}

		sizeMultiplierHandle = GLES20.glGetUniformLocation(program, "uSizeMultiplier");
		GlUtil.checkGlError("glGetUniformLocation muSizeMultiplierHandle");
		if (sizeMultiplierHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muSizeMultiplierHandle");
		}
	}

	/**
	 * Copies fields in order m00, m01, m02, m03, m10, and so on, so tempMatrix[4*r + c] holds
	 * m_rc. Any previous tempMatrix content is lost.
	 */
	private void loadMatrix(Matrix4 matrix) {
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
	 * Resets the pose to an identity world matrix. draw reads only worldMatrix from this pose, so
	 * each model matrix reduces to a plain translation to the host.
	 */
	private void initCamera() {
		/*
		 * Set the initial world matrix.
		 */
		if (camera.worldMatrix == null) {
			camera.worldMatrix = new Matrix4();
		}

		camera.offsetX = 1500f;
		camera.offsetY = 2000f;
		camera.offsetZ = 3400f;

		camera.worldMatrix.m00 = 1f;
		camera.worldMatrix.m01 = 0f;
		camera.worldMatrix.m02 = 0f;
		camera.worldMatrix.m03 = 0f;

		camera.worldMatrix.m10 = 0f;
		camera.worldMatrix.m11 = 1f;
		camera.worldMatrix.m12 = 0f;
		camera.worldMatrix.m13 = 0f;

		camera.worldMatrix.m20 = 0f;
		camera.worldMatrix.m21 = 0f;
		camera.worldMatrix.m22 = 1f;
		camera.worldMatrix.m23 = 0f;

		camera.worldMatrix.m30 = 0f;
		camera.worldMatrix.m31 = 0f;
		camera.worldMatrix.m32 = 0f;
		camera.worldMatrix.m33 = 1f;
	}

	/**
	 * advanceSlots - advance ages of the active slots, unless paused. New
	 * explosions are started using the addExplosion(hostType, hostIndex)
	 * method.
	 */
	private void advanceSlots() {
		// While flag bit 4 is set, ages are frozen and every explosion holds its current tile.
		if((scene.gameState.getFlags() & 4) == 4){
			return;
		}
		for (int i = 0; i < 5; i++) {
			if (slots[i] != null && slots[i].active) {
				slots[i].age++;
				// 63 + 43 = 106, the end of row 4's window. An age going from 106 to 107 frees the
				// slot; the last drawn age is 105, because draw's test is strict.
				if (slots[i].age > (63+43)) {
					slots[i].active = false;
				}
			}
		}
	}

	/**
	 * addExplosion(...) - uses the first free slot, if any.
	 */
	public void addExplosion(int hostType, int hostIndex) {
		// Slots are created lazily, and the loop stops at the first inactive one. With slots 0 and
		// 1 active and slot 2 free, slot 2 is used and slots 3 and 4 may stay null. If all five
		// are active, the request is dropped.
		int s = -1;
		for (int i = 0; i < 5; i++) {
			if (slots[i] == null) {
				slots[i] = new ExplosionSlot();
			}
			if (!slots[i].active) {
				s = i;
				break;
			}
		}
		if (s != -1) {
			initSlot(s, hostType, hostIndex);
		}
	}
	
	/**
	 * loadTexture
	 */
	public void loadTexture(Context context) {
		/*
		 * Generate only one texture.
		 */
		GLES20.glGenTextures(1, textureIds, 0);

		// Bind and setup a texture unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Binding to unit 0 makes the parameter calls below apply to this texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

		// These float parameters are overwritten by the integer calls below, so the effective min
		// filter is LINEAR_MIPMAP_LINEAR, which needs the mipmaps generated after upload.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);

		// Scale using mipmap filtering.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR_MIPMAP_LINEAR);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);

		// Clamping keeps samples at the texture border from wrapping to the opposite edge.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,	GLES20.GL_CLAMP_TO_EDGE);

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);

		// The stream is closed in the finally block even if decoding throws; a failing close is
		// ignored.
		InputStream stream = context.getResources().openRawResource(R.drawable.explosion7);

		try {
			/**
			 * Read in the resource
			 */
			bitmap = BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Bind texture to openGL (0 = base image, no border)
		 */
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		// Builds the mip chain the min filter samples from. The bitmap is recycled only after the
		// pixels have been handed to GL.
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		
		/**
		 * Clean up
		 */
		bitmap.recycle();
	}

	/**
	 * scene must be set first, because updateSizeBuffers reads its aspect scale. Only the size
	 * buffer for the current aspect is built here; draw builds the other one on demand.
	 */
	public void init(GameScene scene,Context context){
		this.scene = scene;
		initProgram(context);
		loadTexture(context);
		updateSizeBuffers();
		initialized = true;
	}
	
	/**
	 * draw(...) - From the GL context, update the matrices with the new
	 * projections. Then, paint the explosions from active slots.
	 */
	public void draw(GameScene scene, GL10 gl) {
		// The scene passed in replaces the stored one each frame, so host lookups and initSlot use
		// the latest scene.
		this.scene = scene;
		int activeSlots = 0;
		
		if (initialized) {
			/*
			 * First, count if any slot is active.
			 */
			if (!scene.isFrameBusy()){
				// When the frame is busy, activeSlots stays 0 and draw returns at once, so nothing
				// is drawn and no age advances.
				for(int i=0;i<5;i++){
					if(slots[i] != null && slots[i].active){
						activeSlots++;
					}
				}
			}
			if(activeSlots == 0) {
				return;
			}			
			// Everything from here to the cleanup runs only when at least one slot is active.
			GLES20.glUseProgram(program);
			GlUtil.checkGlError("glUseProgram");

			// GL_ONE, GL_ONE adds each layer's colour to the framebuffer, so dark texels add
			// little and overlapping rows brighten each other.
			GLES20.glEnable(GLES20.GL_BLEND);
			/* Additive blending. */
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

			/*
			 * Set the view matrix from current world/view matrix. Adjust
			 * the transform with the current world offsets.
			 */
			loadMatrixTransposed(scene.cameraController.camera.rotation);

			// viewMatrix = R^T * T(-x, -y, +z). translateM post-multiplies tempMatrix in place and
			// the multiply by identity copies it. The camera z sign is flipped to match the -tz
			// used for hosts below.
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x,
					-scene.cameraController.camera.y,
					(scene.cameraController.camera.z));
			Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

			// LEQUAL depth testing lets explosions be hidden by nearer geometry. Depth test stays
			// enabled and culling disabled after draw.
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);

			// With culling off, both triangles show whichever winding they end up with on screen.
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

			float sizeMult;
			
			// Rows form the outer loop so that all slots showing the same row share one UV
			// binding. rowUvPending binds it only if some slot actually uses that row.
			for (int row = 0; row < 5; row++) {
				boolean rowUvPending = true;
				for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
					/*
					 * Cull slots based on range using the framerange
					 * information for current row.
					 */
					if (slots[slotIndex] == null || !slots[slotIndex].active) {
						continue;
					}
					// A slot is drawn in this row only while width < age < height.
					if (slots[slotIndex].frameRanges[row].width < slots[slotIndex].age
							&& slots[slotIndex].frameRanges[row].height > slots[slotIndex].age) {
						// Default scale, which some host types below raise.
						sizeMult = 1.0f;
						float tx = 0;
						float ty = 0;
						float tz = 0;
						
						/* Bind the UV coordinates for the explosion texture,
						 * only once per row. */
						if (rowUvPending) {

							/* Bind to the current frame texture uv buffer. */
							FloatBuffer texBuffer = frameTexBuffer(row);
							// Rewinding makes GL read the buffer from its first pair.
							texBuffer.position(0);
							GLES20.glVertexAttribPointer(this.textureCoordHandle, 2, GLES20.GL_FLOAT,	
									false, 2 /* 2 components per vertex */	
											* 4, texBuffer);
							GlUtil.checkGlError("glVertexAttribPointer maTextureHandle");
							GLES20.glEnableVertexAttribArray(textureCoordHandle);
							GlUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");
							rowUvPending = false;
						}
						/*
						 * Look up the current position of the host.
						 */
						if (slots[slotIndex].type == 2) {
							tx = scene.playerShip.getPosition().x;
							ty = scene.playerShip.getPosition().y;
							tz = scene.playerShip.getPosition().z;
						}else
						if (slots[slotIndex].type == 1) {
							// For types 1 and 3, if the required scene mode is off, tx, ty and tz
							// stay 0 and the explosion is drawn at the origin.
							if (scene.isLevelRunning()) {
								tx = scene.enemyShips.ships[slots[slotIndex].index].x;
								ty = scene.enemyShips.ships[slots[slotIndex].index].y;
								tz = scene.enemyShips.ships[slots[slotIndex].index].z;
							} else if (scene.isBossSceneOn()) {
								tx = scene.orbitEnemies.enemies[slots[slotIndex].index].x;
								ty = scene.orbitEnemies.enemies[slots[slotIndex].index].y;
								tz = scene.orbitEnemies.enemies[slots[slotIndex].index].z;
								sizeMult = 2;
							}
						}else
						if (slots[slotIndex].type == 3) {
							// Missiles get the largest scale, 3.
							if (scene.isMissileOn()) {
								sizeMult = 3;
								tx = scene.earthMissile.missiles[slots[slotIndex].index].x;
								ty = scene.earthMissile.missiles[slots[slotIndex].index].y;
								tz = scene.earthMissile.missiles[slots[slotIndex].index].z;
							}
						} else if (slots[slotIndex].type == 4) {
							tx = scene.cannonRenderer.cannons[slots[slotIndex].index].x;
							ty = scene.cannonRenderer.cannons[slots[slotIndex].index].y;
							tz = scene.cannonRenderer.cannons[slots[slotIndex].index].z;
						} else if (slots[slotIndex].type == 5) {
							tx = scene.boss.parts[slots[slotIndex].index].x;
							ty = scene.boss.parts[slots[slotIndex].index].y;
							tz = scene.boss.parts[slots[slotIndex].index].z;
						} else if (slots[slotIndex].type == 6) {
							sizeMult = 1.5f;
							tx = scene.orbitEnemies.enemies[slots[slotIndex].index].x;
							ty = scene.orbitEnemies.enemies[slots[slotIndex].index].y;
							tz = scene.orbitEnemies.enemies[slots[slotIndex].index].z;
						} else if (slots[slotIndex].type == 7) {
							tx = scene.orbitEnemies.enemies[slots[slotIndex].index].x;
							ty = scene.orbitEnemies.enemies[slots[slotIndex].index].y;
							tz = scene.orbitEnemies.enemies[slots[slotIndex].index].z;
							sizeMult = 2;
						}

						/*
						 * Create model matrix: camera transform translated to
						 * the host position.
						 */
						loadMatrix(camera.worldMatrix);

						// Host z is negated to match the flipped camera z in the view matrix.
						Matrix.translateM(tempMatrix, 0, tx, ty, -tz);

						// The multiply by identity copies tempMatrix into modelMatrix.
						Matrix.setIdentityM(modelMatrix, 0);

						/* TempMatrix = modelMatrix. */
						Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0,
								modelMatrix, 0);

						/* Apply to avatar mvp matrix. */
						Matrix.setIdentityM(mvpMatrix, 0);

						// mvp = view * model. Its translation column is replaced just below.
						Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

						// This is the camera-to-host difference with x and y negated. Example:
						// camera at the origin with no rotation and host at (10, 5, 20) gives
						// (-10, -5, 20), so mvp[12..14] becomes (10, 5, -20).
						offsetVector[0] = -(tx - scene.cameraController.camera.x);
						offsetVector[1] = -(ty - scene.cameraController.camera.y);
						offsetVector[2] = (tz - scene.cameraController.camera.z);

						/* Rotate offset vectors to match the new rotation. */
						rotateVector(offsetVector, viewMatrix);

						// With the identity camera pose this equals the translation view * model
						// already holds, but it is built from the camera-relative difference. Any
						// translation in camera.worldMatrix does not reach the final matrix.
						mvpMatrix[12] = -rotatedOffset[0];
						mvpMatrix[13] = -rotatedOffset[1];
						mvpMatrix[14] = -rotatedOffset[2];

						/* Apply projection matrix. */
						Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
						
						GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false,mvpMatrix, 0);
						GlUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");
						vertexBuffer.position(0);
						GLES20.glVertexAttribPointer(positionHandle, 3,  GLES20.GL_FLOAT, false, 3 /* (# of coordinate  values * 4 bytes */* 4, vertexBuffer);
						GlUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
						GLES20.glEnableVertexAttribArray(positionHandle);
						GlUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

						// Only a null buffer triggers a rebuild here. updateSizeBuffers must be
						// called again for the offsets to follow a changed aspect scale.
						if (scene.getAspectScale() > 1) {
							/* update the size buffers. */
							if (largeSizeBuffer == null) {
								updateSizeBuffers();
							}
							largeSizeBuffer.position(0);
							GLES20.glVertexAttribPointer(this.sizeHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, largeSizeBuffer);
							GlUtil.checkGlError("glVertexAttribPointer maSizeHandle");
							GLES20.glEnableVertexAttribArray(sizeHandle);
							GlUtil.checkGlError("glEnableVertexAttribArray maSizeHandle");

						} else {

							if (smallSizeBuffer == null) {
								updateSizeBuffers();
							}
							smallSizeBuffer.position(0);
							GLES20.glVertexAttribPointer(sizeHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, smallSizeBuffer);
							GlUtil.checkGlError("glVertexAttribPointer maSizeHandle");
							GLES20.glEnableVertexAttribArray(sizeHandle);
							GlUtil.checkGlError("glEnableVertexAttribArray maSizeHandle");
						
						}

						/* Control which frame is used. */
						int age = slots[slotIndex].age
								- slots[slotIndex].frameRanges[row].width;
						// Four ages per tile, 16 tiles across a 64-age window. Example: age 40 in
						// row 2 (start 26) gives offset 14 and rframe 3, so column 3 and row 0. In
						// row 3 (start 35) it gives offset 5 and rframe 1, so column 1 and row 0.
						int rframe = age >> 2; /* Divide by 4. */
						int xframe = rframe & 3;
						int yframe = (rframe >> 2) & 3;
						// The int column and row are sent as floats.
						GLES20.glUniform2f(animFrameOffsetHandle, xframe, yframe);
						GLES20.glUniform1f(sizeMultiplierHandle, sizeMult);
						GlUtil.checkGlError("glUniform1f muSizeMultiplierHandle");
	
						// Six vertices make the two triangles of the quad.
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 2*3);
						GlUtil.checkGlError("glDrawArrays");
					}
				}
			}

			// Attribute arrays, the texture binding, blending and the program are cleared after
			// all rows.
			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glDisableVertexAttribArray(textureCoordHandle);
			GLES20.glDisableVertexAttribArray(sizeHandle);

			  GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(
			  GLES20.GL_TEXTURE_2D, 0); GLES20.glDisable(GLES20.GL_BLEND);
			  GLES20.glUseProgram(0);

			// Ages advance once per draw and only after drawing, so age 0 set by initSlot is seen
			// by the first draw.
			if (!scene.isFrameBusy()) {
				advanceSlots();
			}
		}
	}

	/**
	 * Initialize all data buffers, set-up local transformations.
	 */
	public void initBuffers(GL10 gl, Context context) {
		ByteBuffer tmpBuffer;
		// Direct, native-order buffers are required for GL client-side arrays. 18 floats take 72
		// bytes.
		tmpBuffer = ByteBuffer.allocateDirect(vertexData.length * 4);
		tmpBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = tmpBuffer.asFloatBuffer();
		vertexBuffer.put(vertexData);
		vertexBuffer.position(0);
		
		/**
		 * Texture buffers.
		 */
		tmpBuffer = ByteBuffer.allocateDirect(frameTexCoords0.length * 4);
		tmpBuffer.order(ByteOrder.nativeOrder());
		frameTexBuffer0 = tmpBuffer.asFloatBuffer();
		frameTexBuffer0.put(frameTexCoords0);
		frameTexBuffer0.position(0);

		tmpBuffer = ByteBuffer.allocateDirect(frameTexCoords1.length * 4);
		// Same native byte order as the other buffers, just held in a local variable.
		ByteOrder nativeOrder = ByteOrder.nativeOrder();
		tmpBuffer.order(nativeOrder);
		frameTexBuffer1 = tmpBuffer.asFloatBuffer();
		frameTexBuffer1.put(frameTexCoords1);
		frameTexBuffer1.position(0);

		tmpBuffer = ByteBuffer.allocateDirect(frameTexCoords2.length * 4);
		tmpBuffer.order(ByteOrder.nativeOrder());
		frameTexBuffer2 = tmpBuffer.asFloatBuffer();
		frameTexBuffer2.put(frameTexCoords2);
		frameTexBuffer2.position(0);

		tmpBuffer = ByteBuffer.allocateDirect(frameTexCoords3.length * 4);
		tmpBuffer.order(ByteOrder.nativeOrder());
		frameTexBuffer3 = tmpBuffer.asFloatBuffer();
		frameTexBuffer3.put(frameTexCoords3);
		frameTexBuffer3.position(0);

		tmpBuffer = ByteBuffer.allocateDirect(frameTexCoords4.length * 4);
		tmpBuffer.order(ByteOrder.nativeOrder());
		frameTexBuffer4 = tmpBuffer.asFloatBuffer();
		frameTexBuffer4.put(frameTexCoords4);
		frameTexBuffer4.position(0);

		tmpBuffer = ByteBuffer.allocateDirect(frameTexCoords5.length * 4);
		tmpBuffer.order(ByteOrder.nativeOrder());
		frameTexBuffer5 = tmpBuffer.asFloatBuffer();
		frameTexBuffer5.put(frameTexCoords5);
		frameTexBuffer5.position(0);

		/* Set up an initial world matrix. */
		initCamera();

		// Marks rendering ready even if init has not yet run.
		initialized = true;
	}

	/**
	 * Each size buffer is allocated once and refilled on later calls.
	 */
	private boolean	largeSizeBufferUnallocated = true;
	private boolean	smallSizeBufferUnallocated = true;
	/**
	 * Reevaluate the size offsets and the corresponding float buffer for the
	 * current aspect scale. The float buffers are left positioned at 0.
	 */
	public void updateSizeBuffers() {
		FloatBuffer tmpBuffer;
		// Aspect 1.5 gives siz 37.5, so x is ±25 and y ±37.5. The pairs form the triangles
		// (-25,-s),(-25,s),(25,-s) and (-25,s),(25,s),(25,-s).
		if (scene.getAspectScale() > 1) {
			if(largeSizeVertices == null){
				largeSizeVertices = new float[12];
			}
			/* landscape mode. */
			float siz = 25f * scene.getAspectScale();
			largeSizeVertices[0] = -25f;
			largeSizeVertices[1] = -siz;

			largeSizeVertices[2] = -25f;
			largeSizeVertices[3] =  siz;

			largeSizeVertices[4] = 25f;
			largeSizeVertices[5] = -siz;

			largeSizeVertices[6] = -25f;
			largeSizeVertices[7] =  siz;

			largeSizeVertices[8] = 25f;
			largeSizeVertices[9] =  siz;

			largeSizeVertices[10] = 25f;
			largeSizeVertices[11] = -siz;

			/* The buffer is allocated only once. */
			if (largeSizeBufferUnallocated ) {
				tmpBuffer = ByteBuffer.allocateDirect(
						largeSizeVertices.length * 4).order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				largeSizeBuffer = tmpBuffer;
				largeSizeBufferUnallocated = false;
			}

			// put advances the position to 12, the full capacity, so rewinding to 0 lets the next
			// refill and draw's reads start at the first pair.
			largeSizeBuffer.put(largeSizeVertices);
			largeSizeBuffer.position(0);
		} else {

			if(smallSizeVertices == null){
				smallSizeVertices = new float[12];
			}
			
			/* portrait mode. */
			float siz = 25f / scene.getAspectScale();

			smallSizeVertices[0] = -siz;
			smallSizeVertices[1] = -25f;

			smallSizeVertices[2] = -siz;
			smallSizeVertices[3] = 25f;

			smallSizeVertices[4] = siz;
			smallSizeVertices[5] = -25f;

			smallSizeVertices[6] = -siz;
			smallSizeVertices[7] = 25f;

			smallSizeVertices[8] = siz;
			smallSizeVertices[9] = 25f;

			smallSizeVertices[10] = siz;
			smallSizeVertices[11] = -25f;

			/* The buffer is allocated only once. */
			if ( smallSizeBufferUnallocated ) {
				tmpBuffer = ByteBuffer.allocateDirect(
						smallSizeVertices.length * 4).order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				smallSizeBuffer = tmpBuffer;
				smallSizeBufferUnallocated = false;
			}
			// As with the large buffer, the rewind keeps the next put within capacity.
			smallSizeBuffer.put(smallSizeVertices);
			smallSizeBuffer.position(0);
		}
	}
}
