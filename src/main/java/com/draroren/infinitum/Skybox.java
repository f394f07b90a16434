/*
 * Draws a textured cube of six quads, each 5000 units from the origin on its axis, with its own
 * bitmap, through a shader program read from assets. init must run first, on the thread that owns
 * the GL context, after scene and context are stored: it builds the program with up to ten tries,
 * fills direct float buffers, uploads the six bitmaps and looks up the shader's attribute and
 * uniform locations. draw returns early until the sixth texture is uploaded and a program exists.
 * It then builds the MVP from the camera pose and the scene projection, draws each face as a
 * four-vertex triangle strip and unbinds what it bound. modelMatrix and mvpMatrix are scratch
 * arrays that draw rewrites on every call.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.draroren.infinitum.math.Matrix4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Skybox
{
	/**
	 * Used as the Android log tag, and also passed to glUtil.createProgram.
	 */
	private static String TAG = "Alex in space";
	Context context;
	private int program;
	private final String vertexShaderPath = "shaders/spacebox/tex.vert";
	private final String fragmentShaderPath = "shaders/spacebox/tex.frag";
	private int textureHandle;
	private int positionHandle;
	private int mvpHandle;
	/**
	 * Set only when the sixth face's bitmap has been uploaded; draw renders nothing while it is
	 * false.
	 */
	boolean ready = false;

	/**
	 * Scratch 16-float matrix that loadMatrix, loadMatrixTransposed and loadIdentity overwrite;
	 * copyToMvp copies it into mvpMatrix.
	 */
	private float[] modelMatrix = new float[16];

	// Transformation Matrices
	private float[] mvpMatrix = new float[16];

	Matrix4 matrix = new Matrix4();

	/**
	 * Texture names from glGenTextures, indexed like faceResources: front, left, back, right, top,
	 * bottom. draw binds them in that same order, paired with the matching vertex buffer.
	 */
	int[] textures = new int[6]; // Store The Textures
	private Bitmap[] bitmaps = new Bitmap[6];

	/**
	 * Index i here must stay the same face as textures[i] and as the i-th buffer drawn in draw.
	 */
	private int[] faceResources = {R.drawable.space11front, R.drawable.space11left, R.drawable.space11back, R.drawable.space11right,
	                               R.drawable.space11top, R.drawable.space11bottom};

	/**
	 * Four xyz corners per face (12 floats), all with z = +5000 here: bottom-left, bottom-right,
	 * top-left, top-right. The other five faces use the same corner order, so one shared texCoords
	 * array lines up with every face.
	 */
	private float[] frontVertices = {-5000.0f, -5000.0f, 5000.0f, 5000.0f, -5000.0f, 5000.0f, -5000.0f, 5000.0f, 5000.0f, 5000.0f, 5000.0f,
	                                 5000.0f};
	private FloatBuffer frontBuffer = null;
	private float[] leftVertices = {-5000.0f, -5000.0f, -5000.0f, -5000.0f, -5000.0f, 5000.0f, -5000.0f, 5000.0f, -5000.0f, -5000.0f,
	                                5000.0f, 5000.0f};
	private FloatBuffer leftBuffer = null;
	private float[] backVertices = {5000.0f, -5000.0f, -5000.0f, -5000.0f, -5000.0f, -5000.0f, 5000.0f, 5000.0f, -5000.0f, -5000.0f, 5000.0f,
	                                -5000.0f};
	private FloatBuffer backBuffer = null;
	private float[] rightVertices = {5000.0f, -5000.0f, 5000.0f, 5000.0f, -5000.0f, -5000.0f, 5000.0f, 5000.0f, 5000.0f, 5000.0f, 5000.0f,
	                                 -5000.0f};
	private FloatBuffer rightBuffer = null;
	private float[] topVertices = {5000.0f, 5000.0f, -5000.0f, -5000.0f, 5000.0f, -5000.0f, 5000.0f, 5000.0f, 5000.0f, -5000.0f, 5000.0f,
	                               5000.0f};
	private FloatBuffer topBuffer = null;
	private float[] bottomVertices = {5000.0f, -5000.0f, 5000.0f, -5000.0f, -5000.0f, 5000.0f, 5000.0f, -5000.0f, -5000.0f, -5000.0f,
	                                  -5000.0f, -5000.0f};
	private FloatBuffer bottomBuffer = null;
	/**
	 * One (s, t) pair per strip vertex, shared by all six faces. t = 0 is the first row of the
	 * uploaded bitmap, its top, so the top corners use t = 0 and the bottom ones t = 1.
	 */
	float[] texCoords = {0.0f,
	                     1.0f, /* bottom left */
	                     1.0f, 1.0f, /* bottom right */
	                     0.0f, 0.0f, /* top left */
	                     1.0f, 0.0f, /* top right */
	};
	private FloatBuffer texCoordBuffer = null;

	GameScene scene = null;

	int mode = 0;

	/**
	 * Reloads both shader sources through scene.glUtil on each of up to ten attempts and keeps the
	 * first nonzero program handle. scene and context must already be set. If all ten attempts
	 * return 0, the field is set to 0 and a RuntimeException is thrown.
	 */
	private int createProgram(String vertePath, String fragmentPath)
	{
		int checkProgram = 0;

		for(int i=0;i<10;i++)
		{
			String vertexShaderCode = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
			String fragmentShaderCode = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);
			int checkProgram2 = scene.glUtil.createProgram(TAG, vertexShaderCode, fragmentShaderCode);

			if(checkProgram2 != 0)
			{
				checkProgram = checkProgram2;
				break;
			}
		}

		this.program = checkProgram;

		if(checkProgram == 0)
		{
			throw new RuntimeException(":glError  create program");
		}

		return checkProgram;
	}

	/**
	 * Builds all six position buffers together. The frontBuffer null check makes a repeat call
	 * leave the existing buffers untouched.
	 */
	private void initVertexBuffers()
	{
		if(frontBuffer == null)
		{
			// 12 floats × 4 bytes = 48 bytes. GL reads vertex data from native memory, so the
			// buffer is direct and uses the platform byte order.
			ByteBuffer bb = ByteBuffer.allocateDirect(frontVertices.length * 4);
			bb.order(ByteOrder.nativeOrder());

			frontBuffer = bb.asFloatBuffer();
			frontBuffer.put(frontVertices);
			// put advances the position to 12. glVertexAttribPointer starts reading at the
			// buffer's position, so it is rewound to 0.
			frontBuffer.position(0);

			ByteBuffer cc = ByteBuffer.allocateDirect(leftVertices.length * 4);
			cc.order(ByteOrder.nativeOrder());

			leftBuffer = cc.asFloatBuffer();
			leftBuffer.put(leftVertices);
			leftBuffer.position(0);

			ByteBuffer db = ByteBuffer.allocateDirect(backVertices.length * 4);
			db.order(ByteOrder.nativeOrder());

			backBuffer = db.asFloatBuffer();
			backBuffer.put(backVertices);
			backBuffer.position(0);

			ByteBuffer eb = ByteBuffer.allocateDirect(rightVertices.length * 4);
			eb.order(ByteOrder.nativeOrder());

			rightBuffer = eb.asFloatBuffer();
			rightBuffer.put(rightVertices);
			rightBuffer.position(0);

			ByteBuffer fb = ByteBuffer.allocateDirect(topVertices.length * 4);
			fb.order(ByteOrder.nativeOrder());

			topBuffer = fb.asFloatBuffer();
			topBuffer.put(topVertices);
			topBuffer.position(0);

			ByteBuffer gb = ByteBuffer.allocateDirect(bottomVertices.length * 4);
			gb.order(ByteOrder.nativeOrder());

			bottomBuffer = gb.asFloatBuffer();
			bottomBuffer.put(bottomVertices);
			bottomBuffer.position(0);
		}
	}

	/**
	 * Copies the sixteen fields in m00, m01, … m33 order into consecutive slots, with no
	 * reordering.
	 */
	private void loadMatrix(Matrix4 m2)
	{
		modelMatrix[0] = m2.m00;
		modelMatrix[1] = m2.m01;
		modelMatrix[2] = m2.m02;
		modelMatrix[3] = m2.m03;
		modelMatrix[4] = m2.m10;
		modelMatrix[5] = m2.m11;
		modelMatrix[6] = m2.m12;
		modelMatrix[7] = m2.m13;
		modelMatrix[8] = m2.m20;
		modelMatrix[9] = m2.m21;
		modelMatrix[10] = m2.m22;
		modelMatrix[11] = m2.m23;
		modelMatrix[12] = m2.m30;
		modelMatrix[13] = m2.m31;
		modelMatrix[14] = m2.m32;
		modelMatrix[15] = m2.m33;
	}

	/**
	 * Like the other check methods, this throws on the first pending error code after logging it.
	 * So at most one code is reported, and any other error flags stay pending for the next
	 * glGetError.
	 */
	private void checkDrawError(String op)
	{
		// Must call this after each glDrawArrays call
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * 8 floats × 4 bytes = 32 bytes, direct and native-ordered for GL, then rewound to 0. It is
	 * built only once.
	 */
	private void initTexCoordBuffer()
	{
		if(texCoordBuffer == null)
		{
			ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 4);
			bb.order(ByteOrder.nativeOrder());

			texCoordBuffer = bb.asFloatBuffer();
			texCoordBuffer.put(texCoords);
			texCoordBuffer.position(0);
		}
	}

	// Loads the matrix with its upper 3x3 part transposed
	private void loadMatrixTransposed(Matrix4 m2)
	{
		// Only the nine elements of the upper 3×3 block swap places, e.g. slot 1 takes m10 instead
		// of m01. Slots 3, 7, 11 and 12–15 keep the same fields as in loadMatrix. For a pure
		// rotation this block transpose is its inverse.
		modelMatrix[0] = m2.m00;
		modelMatrix[1] = m2.m10;
		modelMatrix[2] = m2.m20;
		modelMatrix[3] = m2.m03;
		modelMatrix[4] = m2.m01;
		modelMatrix[5] = m2.m11;
		modelMatrix[6] = m2.m21;
		modelMatrix[7] = m2.m13;
		modelMatrix[8] = m2.m02;
		modelMatrix[9] = m2.m12;
		modelMatrix[10] = m2.m22;
		modelMatrix[11] = m2.m23;
		modelMatrix[12] = m2.m30;
		modelMatrix[13] = m2.m31;
		modelMatrix[14] = m2.m32;
		modelMatrix[15] = m2.m33;
	}

	private void checkUseProgramError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Copies modelMatrix into mvpMatrix, which draw then multiplies by the projection.
	 */
	private void copyToMvp()
	{
		for(int i = 0;i<16;i++) {
			mvpMatrix[i] = modelMatrix[i];
		}
	}

	private void checkPositionAttribError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Sets mvpMatrix to identity. In init this runs before any pose is known; draw overwrites it
	 * each frame.
	 */
	private void setMvpIdentity()
	{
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
		mvpMatrix[13] = 0.0f;
		mvpMatrix[14] = 0.0f;
		mvpMatrix[15] = 1.0f;
	}

	private void checkTextureAttribError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	private void loadIdentity()
	{
		modelMatrix[0] = 1.0f;
		modelMatrix[1] = 0.0f;
		modelMatrix[2] = 0.0f;
		modelMatrix[3] = 0.0f;

		modelMatrix[4] = 0.0f;
		modelMatrix[5] = 1.0f;
		modelMatrix[6] = 0.0f;
		modelMatrix[7] = 0.0f;

		modelMatrix[8] = 0.0f;
		modelMatrix[9] = 0.0f;
		modelMatrix[10] = 1.0f;
		modelMatrix[11] = 0.0f;

		modelMatrix[12] = 0.0f;
		modelMatrix[13] = 0.0f;
		modelMatrix[14] = 0.0f;
		modelMatrix[15] = 1.0f;
	}

	private void checkUniformError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	private void checkEnableAttribError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	private void checkEnableTextureError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	private void checkVertexPointerError(String op)
	{
		int error;
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Gives each face its own texture unit during upload and reads each bitmap from a raw
	 * resource. If closing a stream fails, that face is not uploaded, the next loop pass returns,
	 * and ready stays false.
	 */
	public void loadTextures(Context context)
	{
		boolean sucess = true;
		// Six names are generated up front, one per face, whether or not every upload later
		// succeeds.
		GLES20.glGenTextures(6, textures, 0);

		// Load each face bitmap into its own texture

		for(int i=0;i<6;i++)
		{
			if(sucess == false)
			{
				return;
			}

			// Face i is uploaded on unit GL_TEXTURE0 + i, e.g. the top face (i = 4) on
			// GL_TEXTURE4.
			if(i == 0)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			}

			if(i == 1)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			}

			if(i == 2)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			}

			if(i == 3)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			}

			if(i == 4)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			}

			if(i == 5)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
			}

			// Binding makes the parameter and image calls below apply to textures[i] on the
			// current unit.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]); // Grab The Texture

			// Nearest minification, linear magnification
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			// Together with clamp-to-edge below, a minification filter that uses no mipmaps keeps
			// the texture complete without mipmaps. This also lets OpenGL ES 2.0 sample bitmaps
			// whose sizes are not powers of two.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// Clamp to edge
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			// The stream is closed in the finally block even if decoding throws.
			InputStream is = context.getResources().openRawResource(faceResources[i]);

			try
			{
				bitmaps[i] = BitmapFactory.decodeStream(is);
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					// Only a failed close marks the load as failed; a decoding problem does not
					// change sucess here.
					sucess = false;
				}
			}

			if(sucess)
			{
				// Uploads the decoded bitmap as level 0 of the bound texture. ready flips only
				// after face 5, so a partial set never gets drawn.
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmaps[i], 0);

				if(i == 5)
				{
					ready = true;
				}
			}

			// GL keeps its own copy after texImage2D, so the Java bitmap's pixel memory is
			// released straight away.
			if(bitmaps[i] != null)
			{
				bitmaps[i].recycle();
			}
		}
	}


	/**
	 * Runs the one-time setup. The scene and context fields are assigned first because
	 * createProgram reads both.
	 */
	public void init(GameScene scene, Context context)
	{
		this.scene = scene;
		this.context = context;

		// Throws rather than returning 0, so the calls after it run only with a linked program.
		program = createProgram(vertexShaderPath, fragmentShaderPath);

		initVertexBuffers();

		initTexCoordBuffer();

		setMvpIdentity();

		loadIdentity();

		loadTextures(context);

		if(program == 0)
		{
			System.out.println("Create program error Spacebox!!!");
			return;
		}

		// glGetAttribLocation returns -1 when the linked program has no active attribute of that
		// name. Each lookup turns that into an exception, so draw never gets a -1 handle.
		positionHandle = GLES20.glGetAttribLocation(program, "aVertexPosition");
		checkPositionAttribError("glGetAttribLocation aVertexPosition");
		if (positionHandle == -1)
		{
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}

		textureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		checkTextureAttribError("glGetAttribLocation aTextureCoord");
		if (textureHandle == -1)
		{
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		checkUniformError("glGetUniformLocation uMVPMatrix");
		if (mvpHandle == -1)
		{
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}
	}

	/**
	 * Renders the skybox once with the current camera. Replacing the stored scene each call means
	 * the pose, projection and fallback view come from the caller's scene.
	 */
	public void draw(GameScene scene, GL10 gl)
	{
		this.scene = scene;

		if(ready == false)
		{
			return;
		}

		if(program == 0)
		{
			return;
		}

		GLES20.glUseProgram(program);
		checkUseProgramError("glUseProgram");

		// With the depth test off, the faces neither test nor write depth, so they never hide
		// geometry drawn after them. Clockwise is declared the front winding and back faces are
		// culled, so reversing a face's vertex order would make that face disappear.
		GLES20.glDisable(GL10.GL_DEPTH_TEST);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		// A visible pose takes the transposed-rotation path, using fallbackView once loadComplete
		// is set and the pose transform before that. A pose that is not visible is loaded without
		// the transpose.
		if(scene.cameraController.currentPose.visible)
		{
			if(scene.loadComplete)
				loadMatrixTransposed(scene.fallbackView.getMatrix());
			else
				loadMatrixTransposed(scene.cameraController.currentPose.transform);
		}
		else
		{
			loadMatrix(scene.cameraController.currentPose.transform);
		}

		copyToMvp();

		// Result = projection × model matrix. The transpose argument of glUniformMatrix4fv below
		// must be false in OpenGL ES 2.0.
		Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);

		// Upload the MVP matrix to the shader.
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

		// Every face is drawn with unit 0 active, so each glBindTexture below replaces the texture
		// on unit 0 only.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		GLES20.glEnableVertexAttribArray(positionHandle);
		checkEnableAttribError("glEnableVertexAttribArray maVerticesHandle");
		// The attribute pointer starts at the buffer's current position, so it is rewound before
		// every use.
		texCoordBuffer.position(0);
		// Stride 8 bytes = 2 floats per vertex; the face pointers use 12 bytes = 3 floats.
		GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		checkVertexPointerError("glVertexAttribPointer maTextureHandle");
		GLES20.glEnableVertexAttribArray(textureHandle);
		checkEnableTextureError("glEnableVertexAttribArray maTextureHandle");

		{
			// Each face binds its texture, points the position attribute at its own buffer and
			// draws 4 strip vertices, which make 2 triangles.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]); // Grab The Texture
			frontBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, frontBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			checkDrawError("glDrawArrays"); // check for any gl error

			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]); // Grab The Texture
			leftBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, leftBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			checkDrawError("glDrawArrays"); // check for any gl error

			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[2]); // Grab The Texture
			backBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, backBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			checkDrawError("glDrawArrays"); // check for any gl error

			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[3]); // Grab The Texture
			rightBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, rightBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			checkDrawError("glDrawArrays"); // check for any gl error

			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]); // Grab The Texture
			topBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, topBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			checkDrawError("glDrawArrays"); // check for any gl error

			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[5]); // Grab The Texture
			bottomBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, bottomBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			checkDrawError("glDrawArrays"); // check for any gl error
		}

		// Turns off both attribute arrays so later draws do not read these client buffers.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(textureHandle);

		// Clears units 5 down to 0 so that unit 0 is the active unit afterwards.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);

		// Cull-face stays enabled and the depth test stays disabled on return, so later drawing
		// inherits those settings.
		GLES20.glDisable(GL10.GL_SCISSOR_TEST);
		GLES20.glUseProgram(0);
	}
}
