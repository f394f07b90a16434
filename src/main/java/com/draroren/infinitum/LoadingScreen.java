/*
 * Draws the loading screen with its own GLES 2.0 program: a textured background quad, then, once
 * the scene's fade value passes 0.99, a blended overlay whose drawn vertex count grows with the
 * scene's load progress. initialize compiles the shaders, looks up their attribute and uniform
 * handles and uploads two textures; loadGeometry reads vertex positions and texture coordinates
 * from an asset into native-order direct buffers and resets the model transform. draw needs both
 * to have run with the GL context current, and each frame builds its matrix from the camera
 * rotation, the model transform and the scene's projection matrix. objectMatrix and
 * transformedPosition are scratch arrays shared by the helper methods, so those calls must not
 * interleave.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Attachment;
import com.draroren.infinitum.math.Matrix4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LoadingScreen  
{
	private static String programName = "Pilot in space"; 
	/**
	 * Asset holding two counts, each followed by that many big-endian floats; see loadGeometry.
	 */
	private final String dataFile = "loadingwithbar.3";
	/**
	 * Set by both initialize and loadGeometry; draw does nothing while it is false.
	 */
	public boolean initialized = false;
	/**
	 * Model placement of the loading quad, rebuilt by resetTransform.
	 */
	Attachment transform = new Attachment();
	GameScene game = null;

	private final String vertexShaderPath = "shaders/loading/loading_tex.vert"; 
	private final String fragmentShaderPath = "shaders/loading/loading_tex.frag";
	private int program;
	private int positionHandle;
	private int texCoordHandle;
	private int mvpHandle;
	private int fadeHandle;
	
	private Bitmap loadBitmap;
	private Bitmap loadTextBitmap;
	Context context;
	
	private float[] translateMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] mvpMatrix = new float[16]; 
	private float[] objectMatrix = new float[16];
	@SuppressWarnings("unused")
	private float[] normalMatrix = new float[9]; 
	private float[] transformedPosition = new float[3];
	float[] positionVector = new float[3];
	/**
	 * Texture names from glGenTextures: [0] is the background image, [1] the overlay drawn over
	 * it.
	 */
	int[] textures = new int[2]; 

	int vertexCount = 0;
	int unusedCount = 0;
	int texCoordCount = 0;
	float[] vertices = null;
	 
	private FloatBuffer vertexBuffer = null;
	float[] texCoords = null;
	private FloatBuffer texCoordBuffer = null;
	float[] spare1 = null;
	float[] spare2 = null;
	float[] spare3 = null;
	private FloatBuffer unusedBuffer = null;

	public LoadingScreen()
	{
	}
	
    /**
     * Sets an identity rotation and pushes the quad 3600 units away: draw translates by -offsetZ,
     * so offsets (0, 0, 3600) place the model at z = -3600.
     */
    private void resetTransform()
	{
		transform.transform = new Matrix4();
		
		transform.offsetX = 0;
		transform.offsetY = 0;
		transform.offsetZ = 3600;

		transform.transform.m00 = 1.0000f;
		transform.transform.m01 = 0.0000f; 
		transform.transform.m02 = 0.0000f; 
		transform.transform.m03 = 0.0000f;
		transform.transform.m10 = 0.0000f;
		transform.transform.m11 = 1.0000f; 
		transform.transform.m12 = 0.0000f; 
		transform.transform.m13 = 0.0000f; 
		transform.transform.m20 = 0.0000f;
		transform.transform.m21 = 0.0000f; 
		transform.transform.m22 = 1.0000f; 
		transform.transform.m23 = 0.0000f; 
		transform.transform.m30 = 0.0000f; 
		transform.transform.m31 = 0.0000f; 
		transform.transform.m32 = 0.0000f;
		transform.transform.m33 = 1.0000f; 

		transform.scale = 0;
	}
	
	/**
	 * Copies the matrix into objectMatrix with only the upper 3x3 transposed; slots 3, 7, 11 and
	 * 12 to 15 take m03, m13, m23 and m30 to m33 unchanged. For a pure rotation the transposed 3x3
	 * is its inverse, which turns a camera rotation into a view rotation.
	 */
	private void loadMatrixTransposed(Matrix4 matrix)
	{
		objectMatrix[0]  = matrix.m00;
		objectMatrix[1]  = matrix.m10;
		objectMatrix[2]  = matrix.m20;
		objectMatrix[3]  = matrix.m03;

		objectMatrix[4]  = matrix.m01;
		objectMatrix[5]  = matrix.m11;
		objectMatrix[6]  = matrix.m21;
		objectMatrix[7]  = matrix.m13;

		objectMatrix[8]  = matrix.m02;
		objectMatrix[9]  = matrix.m12;
		objectMatrix[10]  = matrix.m22;
		objectMatrix[11]  = matrix.m23;

		objectMatrix[12]  = matrix.m30;
		objectMatrix[13]  = matrix.m31;
		objectMatrix[14]  = matrix.m32;
		objectMatrix[15]  = matrix.m33;
	}
	
	/**
	 * Multiplies the vector by the upper 3x3 of a column-major array, leaving out the translation
	 * in slots 12 to 14; the result goes to the shared transformedPosition field, not to a return
	 * value.
	 */
	private void transformVector(float vector[], float[] transform)
	{
		transformedPosition[0] = transform[0] * vector[0] + transform[4] * vector[1] + transform[8] * vector[2];
		transformedPosition[1] = transform[1] * vector[0] + transform[5] * vector[1] + transform[9] * vector[2];
		transformedPosition[2] = transform[2] * vector[0] + transform[6] * vector[1] + transform[10] * vector[2];
	}
	
	/**
	 * The float arrays can go once their data sits in the direct buffers, which are what draw
	 * reads.
	 */
	private void releaseArrays()
	{
		texCoords = null;
		vertices = null;
	}
	
	/**
	 * A program id of 0 from createProgram marks failure and returns early, leaving the handles
	 * unchanged. Each name must be an active input of the linked program; GLSL compilers drop
	 * declarations the shaders never use, which also yields -1 and so an exception here.
	 */
	private void loadShaders(Context context)
	{
		String vertexShaderCode = game.glUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentShaderCode = game.glUtil.loadShaderAsset(fragmentShaderPath, context);  
		
		program = game.glUtil.createProgram(programName, vertexShaderCode, fragmentShaderCode);
		if(program == 0)
			return;
			
		positionHandle = GLES20.glGetAttribLocation(program, "aVertexPosition");
		game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (positionHandle == -1)
			throw new RuntimeException("Could not get attrib location for aVertexPosition");

		texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		game.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (texCoordHandle == -1)
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		
		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpHandle == -1)
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		
		fadeHandle = GLES20.glGetUniformLocation(program, "uFadeUpValue");
		game.glUtil.checkGlError("glGetUniformLocation uFadeUpValue");
		if (fadeHandle == -1)
			throw new RuntimeException("Could not get attrib location for muTransparencyHandle");
	}
	
	/**
	 * Straight copy, objectMatrix[4 * i + j] = mij, the counterpart of loadMatrixTransposed.
	 */
	private void loadMatrix(Matrix4 matrix)
	{
		objectMatrix[0]  = matrix.m00;
		objectMatrix[1]  = matrix.m01;
		objectMatrix[2]  = matrix.m02;
		objectMatrix[3]  = matrix.m03;

		objectMatrix[4]  = matrix.m10;
		objectMatrix[5]  = matrix.m11;
		objectMatrix[6]  = matrix.m12;
		objectMatrix[7]  = matrix.m13;

		objectMatrix[8]  = matrix.m20;
		objectMatrix[9]  = matrix.m21;
		objectMatrix[10] = matrix.m22;
		objectMatrix[11] = matrix.m23;

		objectMatrix[12] = matrix.m30;
		objectMatrix[13] = matrix.m31;
		objectMatrix[14] = matrix.m32;
		objectMatrix[15] = matrix.m33;
	}
	
	public void loadTextures(Context context)
	{
		// Creates two texture names, the background bound on unit 0 and the overlay on unit 1.
		GLES20.glGenTextures(2, textures, 0);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0); 
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		
		// A non-mipmap minification filter is needed because GLES 2.0 treats a texture without
		// mipmaps as incomplete under a mipmapping filter, and non-power-of-two sizes also need
		// the clamp-to-edge wrapping set below.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		/* Clamp to edge */
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		
		InputStream textureStream = context.getResources().openRawResource(R.drawable.load3);
		
		try 
		{
			// The stream is closed in finally even if decoding throws; a failure to close is
			// ignored.
			loadBitmap = BitmapFactory.decodeStream(textureStream);
		} 
		finally 
		{
			try 
			{
				textureStream.close();
			} 
			catch (IOException e) {}
		}
		
		// texImage2D copies the pixels into GL, so the bitmap can be recycled right after the
		// upload.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadBitmap, 0);
		loadBitmap.recycle();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1); 
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
		
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		/* Clamp to edge */
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		
		InputStream textStream = context.getResources().openRawResource(R.drawable.loadingtext3);
		
		try 
		{
			loadTextBitmap = BitmapFactory.decodeStream(textStream);
		} 
		finally 
		{
			try 
			{
				textStream.close();
			} 
			catch (IOException e)
			{
			}
		}
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadTextBitmap, 0);
		loadTextBitmap.recycle();
	}

	/**
	 * Must run with the GL context current, since it compiles shaders and uploads textures; the
	 * GameScene is kept for the glUtil, camera, projection and fade values that draw reads.
	 */
	public void initialize(GameScene renderer, Context context)
	{
		game = renderer;

		this.context = context;
		
		loadShaders(this.context);
		loadTextures(this.context);
		
		initialized = true;
	}
	
	public void draw(GameScene renderer, GL10 gl)
	{
		if(initialized == false)
			return;

		GLES20.glUseProgram(program);
		game.glUtil.checkGlError("glUseProgram");

		// All state the pass relies on is set each frame: depth test with LEQUAL, clockwise front
		// faces with back faces culled, and blending off for the opaque background.
		GLES20.glEnable (GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable (GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDisable(GLES20.GL_BLEND);

		// objectMatrix is shared scratch space: here it holds the camera rotation, and later the
		// model transform.
		loadMatrixTransposed(game.cameraController.camera.rotation);
		
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(objectMatrix, 0, 0, 0, 0);
		
		Matrix.multiplyMM(viewMatrix, 0, objectMatrix, 0, viewMatrix, 0);
		
		// Bind the loading image texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		
		((Buffer) vertexBuffer).position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
		GLES20.glEnableVertexAttribArray(positionHandle); // 3*4=12 is the stride
		game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

		((Buffer) texCoordBuffer).position(0);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		game.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
		GLES20.glEnableVertexAttribArray(texCoordHandle); // 2*4=8 is the stride
		game.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

		// Model transform
		loadMatrix(transform.transform);
		
		// With the reset transform this is a translation of (0, 0, -3600) on an identity rotation.
		Matrix.translateM(objectMatrix, 0, transform.offsetX, transform.offsetY, -transform.offsetZ);
		
		Matrix.setIdentityM(translateMatrix, 0);
		Matrix.multiplyMM(translateMatrix, 0, objectMatrix, 0, translateMatrix, 0);
		
		Matrix.setIdentityM(mvpMatrix, 0);
		// mvp = view * model; its translation column is then replaced below.
		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, translateMatrix, 0);
			
		// Transform the camera position relative the model view
		positionVector[0] = -transform.offsetX;
		// The offset, negated in x and y, is rotated by the 3x3 of viewMatrix, and its negation is
		// written into the translation slots. Example: identity camera rotation and offsets (0, 0,
		// 3600) give transformedPosition (0, 0, 3600) and slots 12 to 14 set to (0, 0, -3600).
		positionVector[1] = -transform.offsetY;
		positionVector[2] = transform.offsetZ;
		transformVector(positionVector, viewMatrix);
		
		mvpMatrix[12] = -transformedPosition[0];
		mvpMatrix[13] = -transformedPosition[1];
		mvpMatrix[14] = -transformedPosition[2];
		
		// Projection goes on the left, last, as the column-vector convention of
		// android.opengl.Matrix requires.
		Matrix.multiplyMM(mvpMatrix, 0, game.projectionMatrix, 0, mvpMatrix, 0);
		
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(fadeHandle, game.getFadeAlpha()); 
		game.glUtil.checkGlError("glUniformMatrix3fv muTransparencyHandle");
		game.glUtil.checkGlError("glUniform1f muMetaballsSizeHandle");
		// First six vertices: the background quad as two triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		game.glUtil.checkGlError("glDrawArrays");
	
		// The overlay waits until the fade value exceeds 0.99, then draws at full fade with alpha
		// blending over the background.
		if(game.getFadeAlpha() > 0.99f)
		{
			GLES20.glUniform1f(fadeHandle, 1.0f); 
			game.glUtil.checkGlError("glUniformMatrix3fv muTransparencyHandle");
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
			// Draws from vertex 6 on: 12 vertices at zero progress, plus up to 14 * 6 = 84 more.
			// Example: progress 0.5 gives 12 + 42 = 54 vertices, 18 triangles; a count not
			// divisible by 3 leaves its trailing vertices undrawn.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 6, 12+(int)(game.getLoadProgress() * 14.0f * 6.0f)); // Text field
			game.glUtil.checkGlError("glDrawArrays");
		}
	
		// Disables the arrays, unbinds both texture units, turns blending off and releases the
		// program, so whatever draws next starts from a known state.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		GLES20.glDisable(GLES20.GL_BLEND);
	    
		GLES20.glUseProgram(0);
	}
	
	/**
	 * Reads a vertex float count and its floats, then a texture coordinate count and its floats,
	 * in DataInputStream's big-endian order. The 18 floats that get the larger scale are the six
	 * xyz vertices of the background quad drawn first in draw.
	 */
	public void loadGeometry(GL10 gl, Context context)
	{
		// Load primitives
		try 
		{
			InputStream is = context.getAssets().open(dataFile);
			DataInputStream dis = new DataInputStream(is);

			// Load vertices; the first 18 values use a different scale
			vertexCount = dis.readInt();
			vertices = new float[vertexCount];
			for(int i = 0; i < vertexCount; i++)
				if(i < 18)
					vertices[i] = dis.readFloat()*62.0f;
				else
					vertices[i] = dis.readFloat()*44.0f;
			
			// Load texture coordinates
			texCoordCount = dis.readInt();
			texCoords = new float[texCoordCount];
			for(int i = 0; i < texCoordCount; i++)
				texCoords[i] = dis.readFloat();
			
			dis.close();
			is.close();
		} 
		catch(IOException e) 
		{
			System.out.println("IO error: " + e);
		}
		
		// GL reads vertex data from native memory, so the buffers are direct, in native byte
		// order, four bytes per float; position is reset to 0 after put so reads start at the
		// first value.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		((Buffer) texCoordBuffer).position(0);
		
		releaseArrays();
		
		// Marks the screen ready; draw still depends on initialize for the program and textures.
		resetTransform();
		initialized = true;
	}
}
