/*
 * Draws the player ship's four smoke trails as additively blended GL line strips. The owner
 * constructs it, calls bindScene to compile the shader program and look up its attribute and
 * uniform locations, then calls setup to allocate direct buffers sized from the ship's current
 * trail arrays. Draw does nothing until setup has set ready. Each draw builds one MVP matrix from
 * the camera and the scene projection. If the ship's smoke transparency is above 0.01, it then
 * refills each trail buffer from the ship and draws 31 vertices per strip with a shared per-vertex
 * fade value.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;
import com.draroren.infinitum.math.Vector3;

public class WingSmokeRenderer {

    	private final String vertexShaderPath = "shaders/wingsmoke/wingsmoke.vert";
    	private final String fragmentShaderPath = "shaders/wingsmoke/wingsmoke.frag";
    	GameScene scene = null;
    	private static String programKey = "Space Game - WingSmoke";
    	private int programHandle;
    	private int vertexPositionHandle;
    	private int mvpMatrixHandle;

    	private int fadeAmountHandle;
    	private int transparentHandle;
    	
    	int stateA = 0;
    	int stateB = 0;
    	
    	// The buffer holding the vertices
    	private FloatBuffer frontBuffer = null;
    	private FloatBuffer backBuffer = null;
    	private FloatBuffer sideBuffer = null;
    	private FloatBuffer topBuffer = null;
    	private FloatBuffer fadeBuffer = null;
    	
    	boolean ready = false;
    	
    	private float[] modelMatrix = new float[16];
    	private float[] viewMatrix = new float[16];
    	private float[] mvpMatrix = new float[16];
    	private float[] tempMatrix = new float[16];
    	private float[] offsetVector = new float[3];
    	float[] cameraOffset = new float[3];
    	
    	private float lineWidth = 12f;
    	
    	Vector3 smokeSource = new Vector3();
    	
    	LinkedList<Pose> smokePuffs = new LinkedList<Pose>();
    	
    	private void resetTempMatrix() {
    		tempMatrix[0] = 1f; 
    	        tempMatrix[1] = 0f; 
    	        tempMatrix[2] = 0f; 
    	        tempMatrix[3] = 0f; 
    	        
    	        tempMatrix[4] = 0f; 
    	        tempMatrix[5] = 1f; 
    	        tempMatrix[6] = 0f; 
    	        tempMatrix[7] = 0f; 
    	        
    	        tempMatrix[8] = 0f; 
    	        tempMatrix[9] = 0f; 
    	        tempMatrix[10] = 1f; 
    	        tempMatrix[11] = 0f; 
    	        
    	        tempMatrix[12] = 0f; 
    	        tempMatrix[13] = 0f; 
    	        tempMatrix[14] = 0f; 
    	        tempMatrix[15] = 1f; 	
    	}
    	
    	public WingSmokeRenderer(GameScene scene) {
		super();
		this.scene = scene;
		// The resource integer replaces the 12f default; it is read once here and passed to
		// glLineWidth on every draw.
		lineWidth = this.scene.context.getResources().getInteger(R.integer.wingsmoke_width);
	}

	private void loadShaders(Context context) {
    		String vertexShaderCode = "";
    		String fragmentShaderCode = "";
    		vertexShaderCode = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
    		fragmentShaderCode = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);   
    		
    		// Program creation goes through scene.glUtil keyed by programKey. A zero handle means
    		// it failed, and the method returns before any location lookup, leaving every handle
    		// at 0.
    		programHandle = scene.glUtil.createProgram(programKey, vertexShaderCode, fragmentShaderCode);
    	
        	if (programHandle == 0)
        	{
        		return;
        	}
        	
		vertexPositionHandle = GLES20.glGetAttribLocation(programHandle, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		// A -1 location, which GL also returns for a variable the shader compiler dropped as
		// unused, aborts with an exception here.
		if (vertexPositionHandle == -1) 
		{
		    throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		
		mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
		       scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixHandle == -1) 
		{
		    throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}
		
		fadeAmountHandle = GLES20.glGetAttribLocation(programHandle, "aFadeAmount");
		       scene.glUtil.checkGlError("glGetAttribLocation aFadeAmount");
		if (fadeAmountHandle == -1) 
		{
		    throw new RuntimeException("Could not get attrib location for aFadeAmount");
		}		

		transparentHandle = GLES20.glGetUniformLocation(programHandle, "uTransparentVal");
		       scene.glUtil.checkGlError("glGetUniformLocation uTransparentVal");
		if (transparentHandle == -1) 
		{
		    throw new RuntimeException("Could not get uniform location for uTransparentVal");
		}		
    	}
    
    	/**
    	 * Entries m00 to m22 land at indices 0-2, 4-6 and 8-10, with the first digit giving the
    	 * place within each group of four. m03, m13 and m23 go to indices 3, 7 and 11, and m30,
    	 * m31 and m32 go to 12, 13 and 14.
    	 */
    	private void setTempMatrix(Matrix4 matrix) {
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
    	 * Multiplies the upper-left 3x3 of a column-major matrix by vector, ignoring translation.
    	 * The result goes into offsetVector rather than being returned, so callers read that field
    	 * right after.
    	 */
    	private void rotateVector(float[] vector, float[] matrix) {
    		offsetVector[0] = matrix[0] * vector[0] + matrix[4] * vector[1] + matrix[8] * vector[2];
    		offsetVector[1] = matrix[1] * vector[0] + matrix[5] * vector[1] + matrix[9] * vector[2];
    		offsetVector[2] = matrix[2] * vector[0] + matrix[6] * vector[1] + matrix[10] * vector[2];
	}
	
	/**
	 * Needs scene.playerShip, so it must run after bindScene. Trail contents are rewritten on
	 * every draw, so only the sizes chosen here persist.
	 */
	private void createBuffers()
    	{
    	    	ByteBuffer vCubeLinesByteBuffer;
   
    	    	
    	    	// Bytes are floats * 4 * 2, so each FloatBuffer holds twice the trail length. A
    	    	// 93-float trail gives 744 bytes and capacity 186, and later puts in draw fit only
    	    	// while the trail stays within that capacity.
    	    	vCubeLinesByteBuffer = ByteBuffer.allocateDirect(scene.playerShip.getFrontTrail().length * 4 * 2); 
    	    	vCubeLinesByteBuffer.order(ByteOrder.nativeOrder());
    	    	frontBuffer = vCubeLinesByteBuffer.asFloatBuffer();
    	    	frontBuffer.put(scene.playerShip.getFrontTrail());
    	    	((Buffer) frontBuffer).position(0);
    	    	
    	    	vCubeLinesByteBuffer = ByteBuffer.allocateDirect(scene.playerShip.getBackTrail().length * 4 * 2); 
    	    	vCubeLinesByteBuffer.order(ByteOrder.nativeOrder());
    	    	backBuffer = vCubeLinesByteBuffer.asFloatBuffer();
    	    	backBuffer.put(scene.playerShip.getBackTrail());
    	    	((Buffer) backBuffer).position(0);
    	    	
    	    	vCubeLinesByteBuffer = ByteBuffer.allocateDirect(scene.playerShip.getSideTrail().length * 4 * 2); 
    	    	vCubeLinesByteBuffer.order(ByteOrder.nativeOrder());
    	    	sideBuffer = vCubeLinesByteBuffer.asFloatBuffer();
    	    	sideBuffer.put(scene.playerShip.getSideTrail());
    	    	((Buffer) sideBuffer).position(0);
    	    	
    	    	vCubeLinesByteBuffer = ByteBuffer.allocateDirect(scene.playerShip.getTopTrail().length * 4 * 2); 
    	    	vCubeLinesByteBuffer.order(ByteOrder.nativeOrder());
    	    	topBuffer = vCubeLinesByteBuffer.asFloatBuffer();
    	    	topBuffer.put(scene.playerShip.getTopTrail());
    	    	((Buffer) topBuffer).position(0);
    	    	
    	    	
    	    	// Filled once and never rewritten, because fadeArray does not change.
    	    	vCubeLinesByteBuffer = ByteBuffer.allocateDirect(fadeArray.length * 4); 
    	    	vCubeLinesByteBuffer.order(ByteOrder.nativeOrder());
    	    	fadeBuffer = vCubeLinesByteBuffer.asFloatBuffer();
    	    	fadeBuffer.put(fadeArray);
    	    	((Buffer) fadeBuffer).position(0);
    	}
    	
    	/**
    	 * One fade factor per vertex: it ramps from 0.1 to 1.0 over the first eight, stays at 1.0
    	 * for sixteen and ramps back to 0.1 over the last eight. Draws read only the first 31
    	 * values, so each strip ends at 0.3.
    	 */
    	private float[] fadeArray = {
    			0.1f, 0.3f,  0.5f,  0.6f, 0.7f,  0.8f,  0.9f,  1.0f, 
    			1.0f, 1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  
    			1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  
    			1.0f,  0.9f,  0.8f,  0.7f,  0.6f,  0.5f,  0.3f,  0.1f,   
    	};
    	
    	/**
    	 * Needs a current GL context and must precede setup, which reads the stored scene's
    	 * playerShip.
    	 */
    	public void bindScene(GameScene scene, Context context)
    	{
    		this.scene = scene;
    		loadShaders(context);
    	}

	/**
	 * Each call replaces the stored scene with the one passed in, even when the early return
	 * follows.
	 */
	public void draw(GameScene scene, GL10 unused) {
		this.scene = scene;
		
		// Until setup has allocated the buffers, no GL state is touched.
		if (!ready) return;
		
		GLES20.glUseProgram(programHandle);
		scene.glUtil.checkGlError("glUseProgram");


		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		
        GLES20.glLineWidth(lineWidth);
        
        // GL_ONE, GL_ONE adds each fragment's color to the framebuffer, so overlapping strips
        // brighten instead of covering each other.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
      

		// Copy camera matrix to temp matrix.
		setTempMatrix(this.scene.cameraController.camera.rotation);

		Matrix.setIdentityM(modelMatrix, 0);
		// translateM adds the rotated offset (-x, -y, +z) into tempMatrix's translation column.
		// The z sign is opposite to x and y here and in cameraOffset below.
		Matrix.translateM(tempMatrix, 0,
				-this.scene.cameraController.camera.x,
				-this.scene.cameraController.camera.y,
				this.scene.cameraController.camera.z
				);
		Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);

		// Set a temp matrix to the object transformation matrix
		resetTempMatrix();
		// Translating the identity by zero leaves it unchanged, so viewMatrix ends as the identity
		// and mvpMatrix equals modelMatrix before the offset is written.
		Matrix.translateM(tempMatrix, 0, 0, 0, -0f);


		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);

		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, modelMatrix, 0, viewMatrix, 0);
		
		// cameraOffset holds (x, y, -z). For a camera at (2, 3, 5) it is (2, 3, -5), which
		// rotateVector then turns by the 3x3 part of modelMatrix.
		cameraOffset[0] = -(0 - scene.cameraController.camera.x);
		cameraOffset[1] = -(0 - scene.cameraController.camera.y);
		cameraOffset[2] = (0 - scene.cameraController.camera.z);
		
		rotateVector(cameraOffset, modelMatrix);
		
		// The translation column of mvpMatrix is overwritten with the negated rotated offset
		// before the projection is multiplied on the left.
		mvpMatrix[12] = -offsetVector[0];
		mvpMatrix[13] = -offsetVector[1];
		mvpMatrix[14] = -offsetVector[2];
		
		// The result is projection * mvpMatrix, and this one matrix serves all four strips.
		Matrix.multiplyMM(mvpMatrix, 0, this.scene.projectionMatrix, 0, mvpMatrix, 0);
		
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		
		float transparency = scene.playerShip.getSmokeTransparency();
		
		// At 0.01 or below nothing is drawn, but blending is still disabled and the program
		// unbound below.
		if (transparency > 0.01f)
		{
			GLES20.glUniform1f(this.transparentHandle, transparency);
		
			// Stride 4 means one float per vertex. This pointer is set once and reused by every
			// strip, so all four share the same fade profile.
			GLES20.glVertexAttribPointer(fadeAmountHandle, 1, GLES20.GL_FLOAT, false, 4, fadeBuffer);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maFadeArrayHandle");
			GLES20.glEnableVertexAttribArray(fadeAmountHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maFadeArrayHandle");
		
		
			// put starts at position 0, left there by the previous reset, and copies the whole
			// trail; position is reset again so GL reads from the start. Stride 12 is three floats
			// per vertex, so drawing 31 vertices reads 93 floats, and each trail must hold at
			// least that many.
			frontBuffer.put(scene.playerShip.getFrontTrail());
			((Buffer) frontBuffer).position(0);
			GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, frontBuffer);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");	
			GLES20.glEnableVertexAttribArray(vertexPositionHandle);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 31);
			scene.glUtil.checkGlError("glDrawArrays");
    	    	
    	    			// Only the vertex pointer changes for the remaining strips; both attribute
    	    			// arrays stay enabled from the first strip.
    	    			backBuffer.put(scene.playerShip.getBackTrail());
    	    			((Buffer) backBuffer).position(0);
    	    			GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, backBuffer);
    	    			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 31);
    	    			scene.glUtil.checkGlError("glDrawArrays");
    	    	
    	    			{
    	    			topBuffer.put(scene.playerShip.getTopTrail());
    	    			((Buffer) topBuffer).position(0);
    	    			GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, topBuffer);
    	    			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 31);
    	    			scene.glUtil.checkGlError("glDrawArrays");
    	    			}
    	    	
    	    			{
    	    			sideBuffer.put(scene.playerShip.getSideTrail());
    	    			((Buffer) sideBuffer).position(0);
    	    			GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, sideBuffer);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 31);
			scene.glUtil.checkGlError("glDrawArrays");
			}
		}
		
		
		
		// Runs on every path past the ready check, so later draws are not blended additively.
		GLES20.glDisable(GLES20.GL_BLEND);
		

		
		GLES20.glDisableVertexAttribArray(vertexPositionHandle);
		
		GLES20.glUseProgram(0);	
	}

	/**
	 * ready is set only after createBuffers returns, so an exception there leaves draw disabled.
	 */
	public void setup(GL10 unused, Context context) {

		createBuffers();
		ready = true;
		
	}
}
