/*
 * Shows a three-digit countdown of seconds as textured glyph quads over the scene. loadAssets
 * reads the quad mesh and starting texture coordinates, then resetTimer sets the count to 199;
 * initialize builds the shader program. Each draw ticks the count while bit 0 of the game state
 * flags is clear, splits the count into digits, looks each one up in GlyphTable through setGlyph
 * and writes its corners into the texture coordinate buffer with writeGlyphVertices. The glyph
 * rectangle in glyphUv is shared between those two, so setGlyph must run before each
 * writeGlyphVertices call.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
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

/*
 * Renders text which shows the remaining time to the user
 */


public class TimerOnScreenRenderer {
	private static String debugLabel = "Kent in space - TimerOnScreenRenderer";

	private GameScene scene = null;

	private final String vertexShaderPath = "shaders/timeronscreen/timeronscreen.vert";
	private final String fragmentShaderPath = "shaders/timeronscreen/timeronscreen.frag";

	/**
	 * Set to 199 by resetTimer; tick never lets it fall below 0.
	 */
	private int secondsRemaining = 0;
	/**
	 * While true, tick leaves both counters alone; setSecondsRemaining sets it back to false.
	 */
	private boolean timerStopped = false;

	Pose camera = new Pose();

	// 4 bytes per float
	private static final int BYTES_PER_FLOAT = 4;
	// Handle to the MVP matrix uniform.
	private int mvpMatrixHandle;
	// Handle to the vertex position attribute.
	private int positionHandle;
	// Handle to the texture coordinate attribute.
	private int texCoordHandle;
	// Program handle for glsl
	private int programHandle;

	// Avoid allocations in drawing routine
	private float[] mvpMatrix = new float[16];
	float[] tmpVector = new float[3];

	boolean ready = false;

	int vertexFloatCount = 0;
	int texFloatCount = 0;

	float[] vertexBufferData = null;
	float[] vertices = null;

	private FloatBuffer vertexBuffer = null;

	float[] texCoords = null;
	private FloatBuffer texCoordBuffer = null;

	int[] tempIntArray = new int[1];

	private float[] glyphVertexData = new float[6 * 6]; // Texture coordinates for three glyphs, six vertices each

	/**
	 * One glyph's rectangle in texture space, filled by setGlyph and read by writeGlyphVertices.
	 */
	public class TexCoords {
		float left;
		float right;
		float top;
		float bottom;
	}

	TexCoords glyphUv = new TexCoords();

	/**
	 * Resets the camera pose to an identity rotation at (1500, 2000, 3400) and the count to 199;
	 * loadAssets calls it last, so loading assets again restarts the count.
	 */
	private void resetTimer() {
		if (camera.worldMatrix == null) {
			camera.worldMatrix = new Matrix4();
		}

		camera.offsetX = 1500.0f;
		camera.offsetY = 2000.0f;
		camera.offsetZ = 3400.0f;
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
		secondsRemaining = 200 -1;
	}

	/**
	 * Same location checks as the energy bar shader, without a texture offset uniform; a program
	 * handle of 0 skips them all.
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
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
	}


	/**
	 * Drops the arrays once loadAssets has put them into the direct buffers; draw reads only the
	 * buffers.
	 */
	private void clearVertices() {
		vertexBufferData = null;
		vertices = null;
	}

	// Writes the texture coordinates of the two triangles of one glyph quad
	private void writeGlyphVertices(int i) {
		// Writes 12 floats from index i: (left, top), (left, bottom), (right, top), then (right,
		// bottom), (right, top), (left, bottom); offsets 0, 12 and 24 fill the 36 floats for three
		// glyphs.
		glyphVertexData[i++] = glyphUv.left;
		glyphVertexData[i++] = glyphUv.top;
		glyphVertexData[i++] = glyphUv.left;
		glyphVertexData[i++] = glyphUv.bottom;
		glyphVertexData[i++] = glyphUv.right;
		glyphVertexData[i++] = glyphUv.top;

		glyphVertexData[i++] = glyphUv.right;
		glyphVertexData[i++] = glyphUv.bottom;
		glyphVertexData[i++] = glyphUv.right;
		glyphVertexData[i++] = glyphUv.top;
		glyphVertexData[i++] = glyphUv.left;
		glyphVertexData[i++] = glyphUv.bottom;
	}

	private void tick() {
		// Bit 0 of the flags set, or a stopped timer, freezes both counters, which also freezes
		// the blink in draw.
		if (((scene.gameState.getFlags() & (1 << 0)) != (1 << 0)) && (!timerStopped)) {
			frameCounter--;
			// Count down one second every 60 frames
			if (frameCounter < 0) {
				// The counter starts at 0, so the first tick already takes a second off; after
				// that it runs 60 down to -1, one second per 61 ticks.
				frameCounter = 60;
				secondsRemaining--;
				if (secondsRemaining < 0) {
					secondsRemaining = 0;
				}
			}
		}
	}

	private int frameCounter = 0;

	/**
	 * Splits the count by integer division: 187 gives hundreds 1, tensAndOnes 87, tens 8 and ones
	 * 7; a count above 999 gives a hundreds value past 9.
	 */
	private void updateTextBuffer() {
		int t = secondsRemaining / 100;
		int x = t * 100;
		int hundreds = t;
		int tensAndOnes = secondsRemaining - x;

		// Adding 48 turns a digit into its ASCII character code, '0' being 48.
		setGlyph(hundreds + 48);
		// Update for glyph layout
		writeGlyphVertices(0);

		t = tensAndOnes / 10;
		x = t * 10;
		int tens = t;

		setGlyph(tens + 48);
		// Update for glyph layout
		writeGlyphVertices(12);

		t = tensAndOnes / 10;
		x = t * 10;
		int ones = tensAndOnes - x;

		setGlyph(ones + 48);
		// Update for glyph layout
		writeGlyphVertices(24);

		// Overwrites only the first 36 floats (18 vertices), so the asset's texFloatCount must be
		// at least 36; later vertices keep their loaded coordinates.
		texCoordBuffer.put(glyphVertexData);
		texCoordBuffer.position(0);
	}

	public TimerOnScreenRenderer() {
	}

	public int getSecondsRemaining() {
		return secondsRemaining;
	}

	/**
	 * Only positive values replace the count; 0 or a negative value leaves it but still restarts a
	 * stopped timer.
	 */
	public void setSecondsRemaining(int seconds) {
		if (seconds > 0) {
			secondsRemaining = seconds;
		}
		timerStopped = false;
	}

	public void onContext(Context context) {
	}
	public void initialize(GameScene scene, Context context) {
		this.scene = scene;
		loadShaders(context);
		onContext(context);
		ready = true;
	}

	/**
	 * Needs loadAssets for the buffers and initialize for the program, since either one alone sets
	 * ready.
	 */
	public void draw(GameScene scene, GL10 unused) {
		this.scene = scene;
		if (ready) {
			// deal with ticking for game
			if ((scene.gameState.getFlags() & (1 << 0)) != (1 << 0)) {
				tick();
			}

			// Blink the timer during the last 20 seconds
			// TODO: Disabling through animation?
			if (frameCounter >= 30 || secondsRemaining >= 20) {

				// Below 20 seconds the digits show only while frameCounter is 30 to 60, about half
				// of each 61-tick second; at 20 or more they are drawn every frame.
				updateTextBuffer();

				GLES20.glUseProgram(programHandle);
				scene.glUtil.checkGlError("glUseProgram");

				//Disable depth test
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glDisable(GLES20.GL_CULL_FACE);

				GLES20.glEnable(GLES20.GL_BLEND);
				// Additive blending (SRC_ALPHA, ONE): glyphs brighten what lies behind them rather
				// than cover it.
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				// Glyph coordinates index into the texture that scene.tubeScroll reports, not one
				// owned by this class.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.tubeScroll.getTextureId());

				// TODO ?MOVE TO INITIALIZE
				mvpMatrix[12] = 0.0f;
				// Aspect scale 1 places the digits at y = -60 + 160 = 100, with z at -500.
				mvpMatrix[13] = -60.0f * scene.getAspectScale() + 160.0f;
				mvpMatrix[14] = -500.0f;
				mvpMatrix[0] = 1.0f;
				mvpMatrix[1] = 0.0f;
				mvpMatrix[2] = 0.0f;
				mvpMatrix[4] = 0.0f;
				mvpMatrix[5] = 1.0f;
				mvpMatrix[6] = 0.0f;

				mvpMatrix[7] = 0.0f;
				mvpMatrix[8] = 0.0f;
				mvpMatrix[9] = 0.0f;
				mvpMatrix[10] = 1.0f;
				mvpMatrix[3] = 0.0f;
				mvpMatrix[7] = 0.0f;
				mvpMatrix[11] = 0.0f;
				mvpMatrix[15] = 1.0f;

				Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
				GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
				scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

				// End moving to initialize

				// Prepare the position data
				vertexBuffer.position(0);
				GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * BYTES_PER_FLOAT, vertexBuffer);
				scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

				// Enable a handle to the vertices
				GLES20.glEnableVertexAttribArray(positionHandle);
				scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

				// Prepare the texturecoordinate data
				texCoordBuffer.position(0);
				GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * BYTES_PER_FLOAT, texCoordBuffer);
				scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
				// Enable generic vertex attribute array
				GLES20.glEnableVertexAttribArray(texCoordHandle);
				scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

				// Draw the triangles
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexFloatCount / 3);
				scene.glUtil.checkGlError("glDrawArrays");

				GLES20.glDisableVertexAttribArray(positionHandle);
				GLES20.glDisableVertexAttribArray(texCoordHandle);

				//Unbind
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

				GLES20.glDisable(GLES20.GL_BLEND);
				GLES20.glUseProgram(0);
			}
		}
	}

	/**
	 * Reads timeron.3 in the same big-endian count-then-floats layout as the energy bar mesh, but
	 * keeps positions unscaled.
	 */
	public void loadAssets(GL10 gl, Context context) {
		// Load asset data
		InputStream is = null;
		try {
			is = context.getAssets().open("timeron.3");
			DataInputStream dis = new DataInputStream(is);
			// Read vertex float count
			vertexFloatCount = dis.readInt();

			vertices = new float[vertexFloatCount];
			for (int i = 0; i < vertexFloatCount; ++i) {
				vertices[i] = dis.readFloat();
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

		// ==================================================
		// Normal geometry
		// ==================================================

		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length*BYTES_PER_FLOAT);
		vertexByteBuffer .order(ByteOrder.nativeOrder());

		vertexBuffer = vertexByteBuffer .asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		//
		// Texture vertex mesh
		//

		ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(texCoords.length*BYTES_PER_FLOAT);
		texByteBuffer.order(ByteOrder.nativeOrder());

		texCoordBuffer = texByteBuffer.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);

		// The buffers are filled before the arrays are cleared, and resetTimer runs last so the
		// count starts at 199 once the mesh is ready.
		clearVertices();
		resetTimer();
		ready = true;
	}

	/**
	 * (glyph - 32) * 4 picks the left, right, top and bottom entries for a character code, so the
	 * table starts at code 32 and the code must be at least 32; for '7' (55) they start at index
	 * 92, and each is divided by 512.
	 */
	public void setGlyph(int glyph) {
		glyphUv.left = GlyphTable.glyphData[(glyph - 32) *4 + 0] / 512.0f;
		glyphUv.right = GlyphTable.glyphData[(glyph - 32) *4 + 1] / 512.0f;
		glyphUv.top = GlyphTable.glyphData[(glyph - 32) *4 + 2] / 512.0f;
		glyphUv.bottom = GlyphTable.glyphData[(glyph - 32) *4 + 3] / 512.0f;
	}
}
