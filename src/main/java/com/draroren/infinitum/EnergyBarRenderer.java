/*
 * Draws a two-sided energy bar as a screen overlay. loadAssets reads a mesh and its texture
 * coordinates from an asset into direct buffers, initialize builds the shader program and uploads
 * the bar texture, and draw, once per frame, moves some vertex edges to match the two levels
 * before issuing six draw calls. The levels are plain floats set from outside through
 * setFillLevel, increaseFillLevel, setSecondaryLevel and show, and only updateVertexBuffers reads
 * them. Both initialize and loadAssets set ready, and draw uses the buffers, program and texture
 * the two set up, so both must run before the first draw.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;

// TODO: Padding around bar (for rounder corners)
// TODO: Dynamic bar (from linear -> logartinmic?otherdynamic) depending on mood
// TODO: Possible to increase the guard ring sizes?

public class EnergyBarRenderer {
	private static String debugLabel = "Kent in space - UIRenderer";

	private GameScene scene = null;

	private final String vertexShaderPath = "shaders/ui/uitex.vert";
	private final String fragmentShaderPath = "shaders/ui/uitex.frag";

	/**
	 * Kept at or below 1 by increaseFillLevel; setFillLevel stores any value unchanged.
	 */
	private float fillLevel = 0.0f;
	private float secondaryLevel = 0.0f;

	Pose projection = new Pose();

	private static final int BYTES_PER_FLOAT = 4;
	private int mvpMatrixHandle;
	private int positionHandle;
	private int texCoordHandle;
	private int textureYOffsetHandle;
	/**
	 * Stays 0 when createProgram fails, in which case loadShaders returns before looking up any of
	 * the handles above.
	 */
	private int programHandle;

	private float[] mvpMatrix = new float[16];
	float[] tmpVector = new float[3];

	boolean ready = false;

	/**
	 * Number of floats in vertices, three (x, y, z) per vertex, as read from the asset.
	 */
	int vertexFloatCount = 0;
	/**
	 * Positions with x and y already divided by 28; updateVertexBuffers edits a few x values in
	 * place every frame.
	 */
	float[] vertices = null;

	private FloatBuffer vertexBuffer = null;

	int texFloatCount = 0;
	/**
	 * Two floats per vertex; updateVertexBuffers rewrites the first float of vertices 13, 14, 15,
	 * 18, 22 and 23.
	 */
	float[] texCoords = null;

	private FloatBuffer texCoordBuffer = null;


	float[] segmentUvs = {
			1.00000f, 0.00000f,
			1.00000f, 0.203125f,
			0.00000f, 0.00000f,
			1.00000f, 0.203125f,
			0.00000f, 0.203125f,
			0.00000f, 0.00000f,
	};

	// TODO: Do we want this to be a bit dynamic? Un uv
	// TODO: 20% is kind of constant dealing with the light emitters firing, cant make it this way
	float[] barUvs = {
			0.5f, 0.2f,
			0.5f, 0.0f,
			0.7f, 0.2f,
			0.5f, 0.0f,
			0.7f, 0.0f,
			0.7f, 0.2f,
	};

	// Bad enough that we use temp arrays here, lets see what we can do
	float[] cornerVerts = {
			0.0f, 0.0f,
			2.0f, 0.0f,
			2.0f, 2.0f,
	};

	float[] markerVerts = {
			0.0f, 0.0f,
			0.0f, 0.0f,
			0.0f, 0.0f,
	};

	// TODO: Move this to main drawing program so that higher precision can be done?
	float[] markerColors = {
			1.0f, 1.0f, 0.0f, 1.0f,
			0.0f, 0.0f,
	};

	float[] spareVertices = null;
	float[] spareTexCoords = null;

	/**
	 * Puts projection back to an identity rotation at offset (0, 0, 3600), creating its Matrix4
	 * first if it has none.
	 */
	private void resetProjection() {
		if (projection.worldMatrix == null) {
			projection.worldMatrix = new Matrix4();
		}
		projection.offsetX = 0.0f;
		projection.offsetY = 0.0f;
		projection.offsetZ = 3600.0f;
		projection.worldMatrix.m00 = 1.0f;
		projection.worldMatrix.m01 = 0.0f;
		projection.worldMatrix.m02 = 0.0f;
		projection.worldMatrix.m03 = 0.0f;
		projection.worldMatrix.m10 = 0.0f;
		projection.worldMatrix.m11 = 1.0f;
		projection.worldMatrix.m12 = 0.0f;
		projection.worldMatrix.m13 = 0.0f;
		projection.worldMatrix.m20 = 0.0f;
		projection.worldMatrix.m21 = 0.0f;
		projection.worldMatrix.m22 = 1.0f;
		projection.worldMatrix.m23 = 0.0f;
		projection.worldMatrix.m30 = 0.0f;
		projection.worldMatrix.m31 = 0.0f;
		projection.worldMatrix.m32 = 0.0f;
		projection.worldMatrix.m33 = 1.0f;
	}

	private void releaseResources() {
	}

	/**
	 * A location of -1 means the name is not an active input of the linked program, so each lookup
	 * throws at once instead of leaving a bad handle for draw.
	 */
	private void loadShaders(Context context) {
		String vertexShader = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);
		programHandle = scene.glUtil.createProgram(debugLabel, vertexShader, fragmentShader);
		if (programHandle == 0) {
			return;
		}

		positionHandle = GLES20.glGetAttribLocation(programHandle, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (positionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}

		texCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (texCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}

		textureYOffsetHandle = GLES20.glGetUniformLocation(programHandle, "textureyoffset");
		scene.glUtil.checkGlError("glGetUniformLocation texture y Offset");
		if (textureYOffsetHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muTextureYOffsetHandle");
		}
	}

	private float getFillLevel() {
		return fillLevel;
	}

	private float getSecondaryLevel() {
		return secondaryLevel;
	}

	// Moves the bar edges and their texture coordinates to match the levels
	private void updateVertexBuffers() {
		// Left edge x is -1.0178572 + 0.8107143 * fill, so fill 0.5 gives -0.6125 and fill 1 gives
		// -0.2071429; index 3 * n is the x of vertex n, and the same x goes to vertices 13, 14 and
		// 15.
		float leftX = -1.0178572f;
		leftX = leftX - getFillLevel() * -0.8107143f;
		vertices[3 * 13] = leftX;
		vertices[3 * 14] = leftX;
		vertices[3 * 15] = leftX;

		float v = 0.9556f;
		float width = 0.9084f;
		// At full fill this stays 0.9556; at fill 0 it drops by the whole 0.9084 to 0.0472, so the
		// texture coordinate follows the moving edge.
		v = v - ((1.0f - getFillLevel()) * width);

		//Update for bar layout
		texCoords[2 * (13)] = v;
		texCoords[2 * (14)] = v;
		texCoords[2 * (15)] = v;

		// Secondary
		float rightX = 1.0178572f;
		// Mirrors the left edge but uses the level directly: secondary 1 gives 0.2071429,
		// secondary 0 leaves 1.0178572.
		rightX = rightX - getSecondaryLevel() * 0.8107143f;
		vertices[3 * 18] = rightX;
		vertices[3 * 22] = rightX;
		vertices[3 * 23] = rightX;

		v = 0.9556f;
		width = 0.9103f;
		// Falls as the level rises: secondary 1 gives 0.9556 - 0.9103 = 0.0453, secondary 0 keeps
		// 0.9556.
		v = v - (getSecondaryLevel() * width);

		//Update for bar layout
		texCoords[2 * (18)] = v;
		texCoords[2 * (18 + 4)] = v;
		texCoords[2 * (18 + 5)] = v;

		// Copy data to the buffers
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
	}
	int[] textureHandles = new int[1];

	private Bitmap energyBitmap;
	public void setSecondaryLevel(float secondaryLevel) {
		this.secondaryLevel = secondaryLevel;
	}

	Context context;

	/**
	 * Needs a current GL context on the calling thread; creates and fills the bar texture on unit
	 * 0.
	 */
	public void loadTexture(Context context) {
		GLES20.glGenTextures(1, textureHandles, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);
		// NEAREST minification needs no mipmap levels, and none are generated, so level 0 alone
		// makes the texture complete.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		InputStream in = context.getResources().openRawResource(R.drawable.energylevels2);
		try {
			energyBitmap = BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// texImage2D copies the pixels into GL memory, so the Bitmap can be recycled right after
		// the upload.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, energyBitmap, 0);
		energyBitmap.recycle();
	}

	public EnergyBarRenderer() {
	}

	/**
	 * scene must be stored before loadShaders, since shader loading goes through scene.glUtil.
	 */
	public void initialize(GameScene scene, Context context) {
		this.scene = scene;
		this.context = context;
		loadShaders(this.context);
		resetProjection();

		loadTexture(this.context);

		ready = true;
	}

	public void draw(GameScene scene, GL10 unused) {
		this.scene = scene;
		if (ready) {
			updateVertexBuffers();

			GLES20.glUseProgram(programHandle);
			scene.glUtil.checkGlError("glUseProgram");

			// Depth and face culling are off so the overlay draws over whatever is already in the
			// frame, whatever the triangle winding.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDisable(GLES20.GL_CULL_FACE);

			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);

			// Identity plus a translation in slots 12 to 14, the column-major layout OpenGL
			// expects.
			mvpMatrix[0] = 1.0f;
			mvpMatrix[1] = 0.0f;
			mvpMatrix[2] = 0.0f;
			mvpMatrix[3] = 0.0f;
			mvpMatrix[4] = 0.0f;
			mvpMatrix[5] = 1.0f;
			mvpMatrix[6] = 0.0f;
			mvpMatrix[7] = 0.0f;
			mvpMatrix[8] = 0.0f;
			mvpMatrix[9] = 0.0f;
			mvpMatrix[10] = 1.0f;
			mvpMatrix[11] = 0.0f;
			mvpMatrix[12] = 0.0f;
			// Height follows the screen aspect: aspect scale 1 gives 1 * -0.67 / 1.08 + 2.02 =
			// 1.39963.
			mvpMatrix[13] = scene.getAspectScale() * -0.67f / 1.08f + 2.02f;
			mvpMatrix[14] = -5.0f;
			mvpMatrix[15] = 1.0f;

			// The uploaded matrix is the scene projection times this model matrix.
			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
			GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);

			// Prepare the position data
			vertexBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * BYTES_PER_FLOAT, vertexBuffer);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
			GLES20.glEnableVertexAttribArray(positionHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

			// Prepare the texture coordinate data
			texCoordBuffer.position(0);
			GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * BYTES_PER_FLOAT, texCoordBuffer);
			scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
			GLES20.glEnableVertexAttribArray(texCoordHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

			// The mesh holds four parts of equal size, drawn with different texture offsets
			GLES20.glUniform1f(textureYOffsetHandle, 0.0f);
			scene.glUtil.checkGlError("glUniform1f muTextureYOffsetHandle");
			// Integer division: 288 floats give 96 vertices and 24 per part; leftover vertices
			// beyond four equal parts are not drawn.
			int partVertexCount = vertexFloatCount / 3 / 4;
			// Six calls in this order: part 0, part 2, part 0 again with another textureyoffset,
			// part 1, part 3, part 1 again; later draws blend over earlier ones, so reordering
			// changes the picture.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, partVertexCount);
			scene.glUtil.checkGlError("glDrawArrays");

			GLES20.glUniform1f(textureYOffsetHandle, 0.0f);
			scene.glUtil.checkGlError("glUniform1f muTextureYOffsetHandle");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, partVertexCount * 2, partVertexCount);
			scene.glUtil.checkGlError("glDrawArrays");

			GLES20.glUniform1f(textureYOffsetHandle, 0.63671875f);
			scene.glUtil.checkGlError("glUniform1f muTextureYOffsetHandle");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, partVertexCount);
			scene.glUtil.checkGlError("glDrawArrays");

			GLES20.glUniform1f(textureYOffsetHandle, 0.0f);
			scene.glUtil.checkGlError("glUniform1f muTextureYOffsetHandle");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, partVertexCount, partVertexCount);
			scene.glUtil.checkGlError("glDrawArrays");

			GLES20.glUniform1f(textureYOffsetHandle, 0.0f);
			scene.glUtil.checkGlError("glUniform1f muTextureYOffsetHandle");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, partVertexCount * 3, partVertexCount);
			scene.glUtil.checkGlError("glDrawArrays");

			GLES20.glUniform1f(textureYOffsetHandle, 0.7890625f);
			scene.glUtil.checkGlError("glUniform1f muTextureYOffsetHandle");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, partVertexCount, partVertexCount);
			scene.glUtil.checkGlError("glDrawArrays");

			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glDisableVertexAttribArray(texCoordHandle);

			//Unbind
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

			GLES20.glUseProgram(0);
		}
	}

	/**
	 * Layout of energylevel.3: an int count, that many floats of positions, then a second int
	 * count and the texture coordinate floats, all big-endian as DataInputStream reads them.
	 */
	public void loadAssets(GL10 gl, Context context) {
		// Load asset data
		InputStream is = null;
		try {
			is = context.getAssets().open("energylevel.3");
			DataInputStream dis = new DataInputStream(is);
			// Read vertex float count
			vertexFloatCount = dis.readInt();

			vertices = new float[vertexFloatCount];
			// x and y are scaled down, z is kept
			for (int i = 0; i < vertexFloatCount; i += 3) {
				vertices[i] = dis.readFloat() / 28.0f;
				vertices[i + 1] = dis.readFloat() / 28.0f;
				vertices[i + 2] = dis.readFloat();
			}

			// Read texCoord float count
			texFloatCount = dis.readInt();

			texCoords = new float[texFloatCount];
			for (int i = 0; i < texFloatCount; ++i) {
				texCoords[i] = dis.readFloat();
			}

			dis.close();

			is.close();
		} catch (IOException e) {
			System.out.println("IO error: " + e);
		}

		// glVertexAttribPointer needs direct buffers in native byte order; vertices and texCoords
		// are kept because updateVertexBuffers edits them and puts them again each frame.
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length*BYTES_PER_FLOAT);
		vertexByteBuffer.order(ByteOrder.nativeOrder());

		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(texCoords.length*BYTES_PER_FLOAT);
		texByteBuffer.order(ByteOrder.nativeOrder());

		texCoordBuffer = texByteBuffer.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);

		releaseResources();
		ready = true;
	}

	public void setFillLevel(float fillLevel) {
		this.fillLevel = fillLevel;
	}

	/**
	 * Only the upper end is clamped: 0.9 + 0.25 gives 1.0, but a negative amount can take the
	 * level below zero.
	 */
	public void increaseFillLevel(float amount) {
		fillLevel += amount;
		if (fillLevel > 1.0f) {
			fillLevel = 1.0f;
		}
		setFillLevel(fillLevel);
	}

	/**
	 * Shows the enemy's side of the bar at full strength.
	 */
	public void show() {
		setSecondaryLevel(1.0f);
	}
}
