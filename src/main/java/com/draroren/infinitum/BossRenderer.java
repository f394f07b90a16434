/*
 * Draws a boss model with OpenGL ES 2.0 in one of three passes: lit and textured, flat white while
 * its hit flag is set, or a growing explosion. It also tests the player ship against fixed
 * collision volumes around the boss. init must run first with a current GL context: it stores the
 * scene, uploads the texture and builds the three shader programs. loadModel then reads the mesh
 * asset, derives face normals, per-triangle average depth and smooth normals, copies everything
 * into direct buffers and places the single body in parts. Each draw advances any scripted move,
 * picks a pass, runs collisions only in the textured case and clears the hit flag; the passes
 * share scratch matrices and vectors held in fields, whose contents are valid only within one
 * draw.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class BossRenderer {
	
	/**
	 * Passed as the tag to createProgram for all three shader programs.
	 */
	private static String renderTag = "Kent in space - Level1BossRenderer";

	/**
	 * Asset read by loadModel; its binary layout is described there.
	 */
	private final String modelAsset = "level1boss.3";
	
	private final String bossVertShader = "shaders/level1boss/lvl1boss_tex_norm_light_col.vert";
	private final String bossFragShader = "shaders/level1boss/lvl1boss_tex_norm_light_col.frag";
	
	private final String whiteVertShader = "shaders/white.vert";
	private final String whiteFragShader = "shaders/white.frag";
	
	private final String expVertShader = "shaders/mainship/mainship_exp.vert";
	private final String expFragShader = "shaders/mainship/mainship_exp.frag";
	
	/**
	 * Program and locations of the lit, textured pass, filled by loadBossShader and read by
	 * drawTextured.
	 */
	private int shaderProgram;
	private int positionHandle;
	private int normalsHandle;
	private int textureHandle;
	private int mvpMatrixHandle;
	private int normalMatrixHandle;
	
	/**
	 * When true, draw uses only the explosion pass; set by startExplosion, cleared by reset or
	 * once explosionScale passes 10.
	 */
	private boolean exploding = false;
	
	/**
	 * Program and locations of the explosion pass, filled by loadExpShader.
	 */
	private int expProgram;
	private int expPositionHandle;
	private int expNormalsHandle;
	private int expPolygonZHandle;
	private int expTextureHandle;
	private int expMvpHandle;
	private int expNormalMatrixHandle;
	private int expMagnitudeHandle;
	
	/**
	 * Program and locations of the flat white pass, which needs only positions and an MVP matrix.
	 */
	private int whiteProgram;
	private int whitePositionHandle;
	private int whiteMvpHandle;
	
	/**
	 * Filled by glGenTextures in loadTextures; the one id is bound to unit 0 by the textured and
	 * explosion passes and returned by getTextureId.
	 */
	int[] textureIds = new int[1];
	
	/**
	 * Counts position floats, three per vertex, not vertices: draws pass vertexCount / 3, so 900
	 * floats give 300 vertices, or 100 triangles.
	 */
	int vertexCount = 0;
	int spareCount = 0;
	/**
	 * Counts texture-coordinate floats, two per vertex.
	 */
	int texCoordCount = 0;
	/**
	 * CPU-side mesh arrays live only during loadModel; once their data is copied into the direct
	 * FloatBuffers, releaseArrays drops them and the passes read only the buffers.
	 */
	float[] vertices = null;
	private FloatBuffer vertexBuffer = null;
	float[] texCoords = null;
	private FloatBuffer texBuffer = null;
	float[] scratch = null;
	float[] normals = null;
	float[] smoothNormals = null;
	float[] averages = null;
	private FloatBuffer faceNormalBuffer = null;
	private FloatBuffer polyZBuffer = null;
	private FloatBuffer smoothNormalBuffer = null;
	
	private Bitmap bossBitmap;
	
	/**
	 * framesLeft counts down from totalFrames in updateMoving, and their ratio is the weight still
	 * given to the start position.
	 */
	private int framesLeft;
	private int totalFrames;
	
	/**
	 * Sent as uExpMagnitude; starts at 0, grows 0.004 per advancing explosion frame and ends the
	 * explosion once above 10.
	 */
	private float explosionScale = 0;
	
	//Temporary arrays to pass to GL calls
	private float[] modelMatrix = new float[16];
    /**
     * viewMatrix, modelMatrix and mvMatrix are rebuilt from scratch by each pass, and mvMatrix
     * ends as the full projection-view-model product sent to the shader; normal3x3 and eyeVector
     * hold the outputs of computeNormal3x3 and transformPoint.
     */
    private float[] viewMatrix = new float[16];
    private float[] mvMatrix = new float[16];
    private float[] tempMatrix = new float[16];
    
    private float[] normal3x3 = new float[9];
    
    private float[] eyeVector = new float[3];
    
    /**
     * Set by init; draw, the passes and the collision checks all dereference it, so init must run
     * before the first draw.
     */
    GameScene scene = null;
    
    boolean loaded = false;
    
    /**
     * Returned by getPosition and refilled on every call, so a caller holding the reference sees
     * later positions.
     */
    Vector3 currentPos = new Vector3();
    Vector3 tempPos = new Vector3();
    
    /**
     * Holds a single body; every loop over parts is bounded by 1, and the white and explosion
     * passes address parts[0] directly.
     */
    Body[] parts = new Body[1];
    
    float[] partRadii = {18000.0f, 12000.0f, 15000.0f, 18000.0f, 21000.0f};
    float[] partOffsets = {1500.0f, -5000.0f, 2200.0f, 1620.0f, 2400.0f};
    /**
     * Degrees per frame for rotatePart; only index 0 is reached, giving 0.12 degrees per advancing
     * frame.
     */
    float[] partSpinRates = {0.12f, 0.16f, 0.26f, 0.17f, 0.14f};
    float[] partDrift = {-0.0015f, -0.0011f, -0.0009f, -0.0008f, -0.0007f};
    
    /**
     * Position x, y, z at indices 0 to 2, the sixteen rotation fields m00 to m33 at 3 to 18
     * forming the identity, and the scale at 19.
     */
    float[] initialState = {1500.0f, -500.0f, 4000.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f};
    
    /**
     * Seeded with 6 in initParts, so the random start angle is the same on every run.
     */
    Random random;
    
    /**
     * Converts the spin rate from degrees to radians with 3.14 for pi, e.g. 0.12 * 3.14 / 180 ≈
     * 0.00209, and stores whatever Matrix4.rotationY returns for that angle and the current
     * rotation as the part's new rotation.
     */
    private void rotatePart(int part) {
		parts[part].rotation = Matrix4.rotationY(partSpinRates[part] * 3.14f / 180.0f, parts[part].rotation);
	}
	
	/**
	 * Differs from setTempMatrix only in the upper-left 3x3 block, which is exchanged across its
	 * diagonal; indices 3, 7, 11 and 12 to 15 receive the same fields in both.
	 */
	private void setTempMatrixTransposed(Matrix4 m) {
		tempMatrix[0] = m.m00; 	tempMatrix[1] = m.m10; 	tempMatrix[2] = m.m20; 	tempMatrix[3] = m.m03;
		tempMatrix[4] = m.m01; 	tempMatrix[5] = m.m11; 	tempMatrix[6] = m.m21; 	tempMatrix[7] = m.m13;
		tempMatrix[8] = m.m02; 	tempMatrix[9] = m.m12; 	tempMatrix[10] = m.m22; 	tempMatrix[11] = m.m23;
		tempMatrix[12] = m.m30; 	tempMatrix[13] = m.m31; 	tempMatrix[14] = m.m32; 	tempMatrix[15] = m.m33;
	}
	
	/**
	 * Lit, textured pass: binds positions, texture coordinates and smooth normals, draws each part
	 * with its own model, normal and MVP matrices, then advances the part's spin. The view matrix
	 * is rebuilt from the camera on each call.
	 */
	private void drawTextured(GL10 gl) {
		// Add program to OpenGL environment
        GLES20.glUseProgram(shaderProgram);
        scene.glUtil.checkGlError("glUseProgram");
        
        // Enable z-buffer test
 		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
 		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
 		
 		 // Enable front face culling
 		 GLES20.glFrontFace(GLES20.GL_CW);
 		 // With clockwise winding as the front and front faces culled, only triangles that appear
 		 // counter-clockwise on screen are drawn; the white and explosion passes use the same
 		 // setting.
 		 GLES20.glEnable(GLES20.GL_CULL_FACE);
 		 GLES20.glCullFace(GLES20.GL_FRONT);
 		 
 		 //Disable blending
		 GLES20.glDisable(GLES20.GL_BLEND);
	     
	     //Copy view matrix according to scene state, transpose to fit OpenGL
	     setTempMatrixTransposed(scene.cameraController.camera.rotation);
	     
	     Matrix.setIdentityM(viewMatrix, 0);
	     // translateM multiplies on the right, so the view is cameraRotation × translate(-x, -y,
	     // +z); camera z keeps its sign while the model translation below negates part z, so world
	     // z enters GL flipped on both sides.
	     Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, 
	    		 							-scene.cameraController.camera.y, 
	    		 							 scene.cameraController.camera.z);
	     // Multiplying by the identity just copies tempMatrix into viewMatrix.
	     Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);
		
		// Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
         
        // Prepare the triangle data
        vertexBuffer.position(0);
 		// A stride of 12 bytes is three tightly packed floats per vertex; texture coordinates
 		// below use 8 bytes for two.
 		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
 		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
 		GLES20.glEnableVertexAttribArray(positionHandle);	
 		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

 		texBuffer.position(0);
 		GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
 		scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
 		GLES20.glEnableVertexAttribArray(textureHandle);
 		scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");
 		
		smoothNormalBuffer.position(0);
		// Smooth per-vertex normals give rounded shading here; the explosion pass uses the flat
		// face normals instead.
		GLES20.glVertexAttribPointer(normalsHandle, 3, GLES20.GL_FLOAT, false, 12, smoothNormalBuffer);   
		scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
		GLES20.glEnableVertexAttribArray(normalsHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
		
		// part starts at 0 and counts down, so the body runs once, for part 0.
		int part = 0;
		while(part >= 0) {
			setTempMatrix(parts[part].rotation);
			Matrix.translateM(tempMatrix, 0, parts[part].x, parts[part].y, -parts[part].z);
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);	
			
			Matrix.setIdentityM(mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
			
			//Normal matrix
	    	computeNormal3x3();
	     	GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normal3x3, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");
			
			//And turn back into camera space
	        tmpVec[0] = - (parts[part].x - scene.cameraController.camera.x);
	    	tmpVec[1] = - (parts[part].y - scene.cameraController.camera.y);
	    	tmpVec[2] = parts[part].z - scene.cameraController.camera.z;
	        transformPoint(tmpVec, viewMatrix);
	        mvMatrix[12] = -eyeVector[0];
			mvMatrix[13] = -eyeVector[1];
			mvMatrix[14] = -eyeVector[2];
			
			// Prepends the projection, leaving the complete MVP in mvMatrix.
			Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);
	
			// Apply a ModelView Projection transformation
	        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvMatrix, 0);
	 
	        // Draw the triangle(s)
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
	        scene.glUtil.checkGlError("glDrawArrays");
	        
	        // Spin advances only when the scene is not busy and bit 0 of the game-state flags is
	        // clear; otherwise the part is drawn again at its last orientation.
	        if ((scene.isFrameBusy() == false) && ((scene.gameState.getFlags() & 1) != 1) ) {
	        	rotatePart(part);
	        }
	        part--;
		}
		
		// Disable vertex arrays
 		GLES20.glDisableVertexAttribArray(positionHandle);	
 		GLES20.glDisableVertexAttribArray(textureHandle);
 		GLES20.glDisableVertexAttribArray(normalsHandle);
		
 		// Set active texture back to Texture 0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		//End drawing
        GLES20.glUseProgram(0);
		
	}

	/**
	 * Endpoints of a scripted move; startMoving sets them and updateMoving blends between them.
	 */
	Vector3 startPos = new Vector3(), targetPos = new Vector3();
	private void setExploding(boolean t) {
		exploding = t;
	}
	
	/**
	 * Multiplies the point by the upper-left 3x3 of a column-major matrix, where indices 0, 4 and
	 * 8 form the first row, ignoring translation. It writes the result into eyeVector rather than
	 * returning it; an identity matrix leaves the point unchanged.
	 */
	private void transformPoint(float[] point, float[] matrix) {
    	
    	eyeVector[0] = matrix[0] * point[0] + matrix[4] * point[1] + matrix[8] * point[2];
    	eyeVector[1] = matrix[1] * point[0] + matrix[5] * point[1] + matrix[9] * point[2];
    	eyeVector[2] = matrix[2] * point[0] + matrix[6] * point[1] + matrix[10] * point[2];
    	
	}
	
	/**
	 * Turns the part's position by a random angle about the Y axis through the origin and writes
	 * it back, leaving its rotation matrix untouched. The built matrix has an identity Y row and
	 * column and no translation. It is called only from initParts, after the seed is set.
	 */
	private void randomizePart(int part) {
		
		Vector3 pos = new Vector3();
		pos.x = parts[part].x;
		pos.y = parts[part].y;
		pos.z = parts[part].z;
		Matrix4 rot = new Matrix4();
		double fRotation = 360.0f * random.nextFloat();
		float s = (float)Math.sin(fRotation);
		float c = (float)Math.cos(fRotation);
		rot.m00 = c; rot.m01 = 0.0f; rot.m02 = s; rot.m03 = 0.0f; 
		rot.m10 = 0.0f; rot.m11 = 1.0f; rot.m12 = 0.0f; rot.m13 = 0.0f; 
		rot.m20 = -s; rot.m21 = 0.0f; rot.m22 = c; rot.m23 = 0.0f; 
		rot.m30 = 0.0f; rot.m31 = 0.0f; rot.m32 = 0.0f; rot.m33 = 1.0f; 
		Vector3 vec1 = Matrix4.transformVector(pos, rot);
		
		//Set new position
		parts[part].x = vec1.x; 
		parts[part].y = vec1.y; 
		parts[part].z = vec1.z;
	}
	
    /**
     * Copies the fields m00 to m33 in that order into indices 0 to 15.
     */
    private void setTempMatrix(Matrix4 m) {
		tempMatrix[0] = m.m00; 	tempMatrix[1] = m.m01; 	tempMatrix[2] = m.m02; 	tempMatrix[3] = m.m03; 
		tempMatrix[4] = m.m10; 	tempMatrix[5] = m.m11; 	tempMatrix[6] = m.m12; 	tempMatrix[7] = m.m13; 
		tempMatrix[8] = m.m20; 	tempMatrix[9] = m.m21; 	tempMatrix[10] = m.m22; 	tempMatrix[11] = m.m23; 
		tempMatrix[12] = m.m30; 	tempMatrix[13] = m.m31; 	tempMatrix[14] = m.m32; 	tempMatrix[15] = m.m33; 
	}
	
	/**
	 * Builds the lit, textured program from its two assets and caches its three attribute and two
	 * uniform locations.
	 */
	private void loadBossShader(Context context) {
		String vertexShaderCode = scene.glUtil.loadShaderAsset( bossVertShader, context );
		String fragmentShaderCode = scene.glUtil.loadShaderAsset( bossFragShader, context );
		
		shaderProgram = scene.glUtil.createProgram( renderTag, vertexShaderCode, fragmentShaderCode );
		// A zero program returns at once, leaving every location at its prior value; a location of
		// -1, which GL also reports for a name the linker dropped as unused, throws instead.
		if (shaderProgram == 0)
			return;
	 
		// get handle to vertex shader's position member
		positionHandle = GLES20.glGetAttribLocation(shaderProgram, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (positionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		
		// get handle to vertex shader's normals position member
		normalsHandle = GLES20.glGetAttribLocation(shaderProgram, "aNormalsPos");
		scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (normalsHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
	
		// get handle to texture coordinate
        textureHandle = GLES20.glGetAttribLocation(shaderProgram, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (textureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		        
		// get handle to shape's transformation matrix
        mvpMatrixHandle = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");
        scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpMatrixHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
        
        // get handle to normal matrix
        normalMatrixHandle = GLES20.glGetUniformLocation(shaderProgram, "uMMatrix3x3");
        scene.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
        if (normalMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
		}
	}
	
	/**
	 * Flat white pass for part 0 only: it uses the same depth and culling state and the same view
	 * build as drawTextured, but binds positions alone and sends only the MVP, with no normal
	 * matrix and no spin.
	 */
	private void drawWhite(GL10 gl) {
		// Add program to OpenGL environment
        GLES20.glUseProgram(whiteProgram);
        scene.glUtil.checkGlError("glUseProgram");
        
        // Enable z-buffer test
 		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
 		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
 		
 		 // Enable front face culling
 		 GLES20.glFrontFace(GLES20.GL_CW);
 		 GLES20.glEnable(GLES20.GL_CULL_FACE);
 		 GLES20.glCullFace(GLES20.GL_FRONT);
 		 
 		 //Disable blending
		 GLES20.glDisable(GLES20.GL_BLEND);
	     
	     //Copy view matrix according to scene state, transpose to fit OpenGL
	     setTempMatrixTransposed(scene.cameraController.camera.rotation);
	     
	     Matrix.setIdentityM(viewMatrix, 0);
	     Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, 
	    		 							-scene.cameraController.camera.y, 
	    		 							 scene.cameraController.camera.z);
	     Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);
	     
	     // Prepare the triangle data
	     vertexBuffer.position(0);
	     GLES20.glVertexAttribPointer(whitePositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
	     scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
	     GLES20.glEnableVertexAttribArray(whitePositionHandle);	
	     scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
	     
	     //Assume only one part for now
	     setTempMatrix(parts[0].rotation);
	     Matrix.translateM(tempMatrix, 0, parts[0].x, parts[0].y, -parts[0].z);
	     Matrix.setIdentityM(modelMatrix, 0);
	     Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);	
	     
	     Matrix.setIdentityM(mvMatrix, 0);
	     Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
			
	     // Same camera-relative translation as in drawTextured, for part 0.
	     tmpVec[0] = - (parts[0].x - scene.cameraController.camera.x);
	     tmpVec[1] = - (parts[0].y - scene.cameraController.camera.y);
	     tmpVec[2] = parts[0].z - scene.cameraController.camera.z;
	     transformPoint(tmpVec, viewMatrix);
	     mvMatrix[12] = -eyeVector[0];
	     mvMatrix[13] = -eyeVector[1];
	     mvMatrix[14] = -eyeVector[2];
			
	     Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);
	
	     // Apply a ModelView Projection transformation
	     GLES20.glUniformMatrix4fv(whiteMvpHandle, 1, false, mvMatrix, 0);
	 
	     // Draw the triangle(s)
	     GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
	     scene.glUtil.checkGlError("glDrawArrays");
	 
	     // Disable drawing
	     GLES20.glDisableVertexAttribArray(whitePositionHandle);	
		
	     // Set active texture back to Texture 0
		 GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		 //End drawing
	     GLES20.glUseProgram(0);
		
	}
	
	 /**
	  * Part 0's offset from the camera, with x and y negated, fed to transformPoint by all three
	  * passes.
	  */
	 float[] tmpVec = new float[3];
	/**
	 * Explosion pass for part 0: uses flat face normals, each triangle's average depth and
	 * explosionScale, so the three vertices of a triangle receive identical normal and depth
	 * values. After drawing it advances the scale and may end the explosion.
	 */
	private void drawExplosion(GL10 gl) {
		
		// Add program to OpenGL environment
        GLES20.glUseProgram(expProgram);
        scene.glUtil.checkGlError("glUseProgram");
        
        // Enable z-buffer test
 		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
 		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
 		
 		 // Enable front face culling
 		 GLES20.glFrontFace(GLES20.GL_CW);
 		 GLES20.glEnable(GLES20.GL_CULL_FACE);
 		 GLES20.glCullFace(GLES20.GL_FRONT);
 		 
		// Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
    	
        /* *
    	 * First translate world relative position to camera coordinates (add camera position),
    	 * then transform to create in-between state. After that, matrices work properly 
    	 * */
        
        //Copy view matrix according to scene state, transpose to fit OpenGL
	    setTempMatrixTransposed(scene.cameraController.camera.rotation);
    	
    	Matrix.setIdentityM(viewMatrix, 0);
	    Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, 
	    		 							-scene.cameraController.camera.y, 
	    		 							 scene.cameraController.camera.z);
	    Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);
        
        //Assume only one part for now
	    setTempMatrix(parts[0].rotation);
	    Matrix.translateM(tempMatrix, 0, parts[0].x, parts[0].y, -parts[0].z);
	    Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);	
			
		Matrix.setIdentityM(mvMatrix, 0);
		Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		
        tmpVec[0] = - (parts[0].x - scene.cameraController.camera.x);
    	tmpVec[1] = - (parts[0].y - scene.cameraController.camera.y);
    	tmpVec[2] = parts[0].z - scene.cameraController.camera.z;
        transformPoint(tmpVec, viewMatrix);
        mvMatrix[12] = -eyeVector[0];
		mvMatrix[13] = -eyeVector[1];
		mvMatrix[14] = -eyeVector[2];
		
		Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);

		// Apply a ModelView Projection transformation
        GLES20.glUniformMatrix4fv(expMvpHandle, 1, false, mvMatrix, 0);
        scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandleExp");
        
        // Called after modelMatrix is built above; it reads only that matrix.
        computeNormal3x3();
        
        // Apply shape's normal matrix
        GLES20.glUniformMatrix3fv(expNormalMatrixHandle, 1, false, normal3x3, 0);
		scene.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandleExp");
        
        // Prepare buffers
	    vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(expPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleExp");
		GLES20.glEnableVertexAttribArray(expPositionHandle);	
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleExp");
		
		//Prepare normals buffer
        faceNormalBuffer.position(0);
		// Flat face normals, identical for all three vertices of a triangle.
		GLES20.glVertexAttribPointer(expNormalsHandle, 3, GLES20.GL_FLOAT, false, 12, faceNormalBuffer);   
		scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandleExp");
		GLES20.glEnableVertexAttribArray(expNormalsHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandleExp");
		
		//Prepare polygon z-position buffer
		polyZBuffer.position(0);
		// One float per vertex, stride 4 bytes, from polyZBuffer.
		GLES20.glVertexAttribPointer(expPolygonZHandle, 1, GLES20.GL_FLOAT, false, 4, polyZBuffer);   
		scene.glUtil.checkGlError("glEnableVertexAttribArray maPolygonZPosAvgExp");
		GLES20.glEnableVertexAttribArray(expPolygonZHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maPolygonZPosAvgExp");
		
		//Prepare texture coordinates buffer
	    texBuffer.position(0);
		GLES20.glVertexAttribPointer(expTextureHandle, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
		scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandleExp");
		GLES20.glEnableVertexAttribArray(expTextureHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandleExp");
		
		//Upload expansion magnitude
		GLES20.glUniform1f(expMagnitudeHandle, explosionScale);
		scene.glUtil.checkGlError("glUniform1f glUniform1f");

		// Draw the triangle(s)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount / 3);
        scene.glUtil.checkGlError("glDrawArrays");
 
        // Disable vertex arrays
    	GLES20.glDisableVertexAttribArray(expPositionHandle);	
    	GLES20.glDisableVertexAttribArray(expTextureHandle);
    	GLES20.glDisableVertexAttribArray(expNormalsHandle);
    	GLES20.glDisableVertexAttribArray(expPolygonZHandle);
		
    	// Set active texture back to Texture 0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		//End drawing
        GLES20.glUseProgram(0);
		
        // Advances only when the scene is not busy and bit 2 (value 4) of the flags is clear. The
        // sound plays on the first advancing frame, while the scale is still 0 after
        // startExplosion or reset. Steps of 0.004 need about 2500 frames to pass 10, when
        // exploding turns off and isFinished becomes true.
        if ((scene.isFrameBusy() == false) && ((scene.gameState.getFlags() & 4) != 4) ) {
	        if (explosionScale < 0.004f && scene.soundService != null)
	        	scene.soundService.playSound(scene.context, 3);
	        explosionScale += 0.004f;
	        if (explosionScale > 10.0f)
	        	exploding = false;
		}
		
	}
	
	/**
	 * Builds the white program, which needs only a position attribute and the MVP uniform; a zero
	 * program returns early as in loadBossShader.
	 */
	private void loadWhiteShader(Context context) {
		String vertexShaderCode = scene.glUtil.loadShaderAsset( whiteVertShader, context );
		String fragmentShaderCode = scene.glUtil.loadShaderAsset( whiteFragShader, context );
		
		whiteProgram = scene.glUtil.createProgram( renderTag, vertexShaderCode, fragmentShaderCode );
		if (whiteProgram == 0)
			return;
	 
		// get handle to vertex shader's position member
		whitePositionHandle = GLES20.glGetAttribLocation(whiteProgram, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (whitePositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		      
		// get handle to shape's transformation matrix
        whiteMvpHandle = GLES20.glGetUniformLocation(whiteProgram, "uMVPMatrix");
        scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (whiteMvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
        
	}
	
	/**
	 * Builds the explosion program and caches four attribute and three uniform locations; any -1
	 * location throws, and a zero program returns early.
	 */
	private void loadExpShader(Context context) {
		String vertexShaderCode = scene.glUtil.loadShaderAsset( expVertShader, context );
		String fragmentShaderCode = scene.glUtil.loadShaderAsset( expFragShader, context );
		
		expProgram = scene.glUtil.createProgram( renderTag, vertexShaderCode, fragmentShaderCode );
		if (expProgram == 0)
			return;
	 
		//get handle to vertex shader's position member
		expPositionHandle = GLES20.glGetAttribLocation(expProgram, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (expPositionHandle == -1)
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		
		//get handle to vertex shader's normals position member
		expNormalsHandle = GLES20.glGetAttribLocation(expProgram, "aNormalsPos");
		scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (expNormalsHandle == -1)
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		
		//get handle to vertex shader's polygon z-position member
		expPolygonZHandle = GLES20.glGetAttribLocation(expProgram, "aPolygonZPosAvg");
		scene.glUtil.checkGlError("glGetAttribLocation aPolygonZPosAvg");
		if (expPolygonZHandle == -1)
			throw new RuntimeException("Could not get attrib location for aPolygonZPosAvg");
	
		// get handle to texture coordinate
        expTextureHandle = GLES20.glGetAttribLocation(expProgram, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (expTextureHandle == -1)
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
      
		// get handle to shape's transformation matrix
        expMvpHandle = GLES20.glGetUniformLocation(expProgram, "uMVPMatrix");
        scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (expMvpHandle == -1)
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        
        // get handle to normal matrix
        expNormalMatrixHandle = GLES20.glGetUniformLocation(expProgram, "uMMatrix3x3");
        scene.glUtil.checkGlError("glGetUniformLocation muMMatrixHandleExp");
        if (expNormalMatrixHandle == -1) 
			throw new RuntimeException("Could not get attrib location for muMMatrixHandleExp");
        
        // get handle to explosion magnitude
        expMagnitudeHandle = GLES20.glGetUniformLocation(expProgram, "uExpMagnitude");
        scene.glUtil.checkGlError("glGetUniformLocation uExpMagnitude");
        if (expMagnitudeHandle == -1) 
			throw new RuntimeException("Could not get attrib location for muExpMagnitudeHandleExp");
        
	}
	
	/**
	 * Takes indices 0 to 2, 4 to 6 and 8 to 10 of the column-major modelMatrix, its first three
	 * columns without translation, with no inversion or transposition. For a pure rotation this
	 * turns normals the same way as positions.
	 */
	private void computeNormal3x3() {
		// Upper-left 3x3 of the model matrix
    	normal3x3[0] = modelMatrix[0];
    	normal3x3[1] = modelMatrix[1];
    	normal3x3[2] = modelMatrix[2];
    	normal3x3[3] = modelMatrix[4];
    	normal3x3[4] = modelMatrix[5];
    	normal3x3[5] = modelMatrix[6];
    	normal3x3[6] = modelMatrix[8];
    	normal3x3[7] = modelMatrix[9];
    	normal3x3[8] = modelMatrix[10];
	}
	
	/**
	 * Expects vertices as triangles of nine floats. Each triangle's mean z goes into all three of
	 * its vertex slots, one value per vertex: z values 3, 6 and 9 give 6, 6, 6. The result is
	 * copied into polyZBuffer and the array dropped.
	 */
	private void buildPolyZ() {
		
		averages = new float[vertices.length / 3];
		for (int i = 0, j = 0; i < vertices.length; j += 3, i += 9) {
			float avgZ = (vertices[i+2] + vertices[i+5] + vertices[i+8]) / 3.0f;
			averages[j] = avgZ;
			averages[j+1] = avgZ;
			averages[j+2] = avgZ;
		}
		
		// Client-side attribute arrays are read from direct buffers in native byte order, as with
		// the other buffers built in loadModel.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(averages.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        polyZBuffer = byteBuf.asFloatBuffer();
        polyZBuffer.put(averages);
        polyZBuffer.position(0);
	    
	    averages = null;
	}
	
	/**
	 * Creates the one body from initialState with health 20 and timer -100, then randomizes its
	 * start position. It is called at the end of loadModel, so each load reseeds and places the
	 * body again.
	 */
	private void initParts() {
		
		random = new Random();
		random.setSeed(6);
		
		for (int i = 0; i < 1; i++) {
			parts[i] = new Body();
			parts[i].rotation = new Matrix4();
			
			// Offsets add i, which is 0 for the only part, so position comes from indices 0 to 2
			// and scale from 19.
			parts[i].x = initialState[i + 0];
			parts[i].y = initialState[i + 1];
			parts[i].z = initialState[i + 2];
			
			parts[i].rotation.m00 = initialState[0 + 3];
			parts[i].rotation.m01 = initialState[1 + 3];
			parts[i].rotation.m02 = initialState[2 + 3];
			parts[i].rotation.m03 = initialState[3 + 3];
			parts[i].rotation.m10 = initialState[4 + 3];
			parts[i].rotation.m11 = initialState[5 + 3];
			parts[i].rotation.m12 = initialState[6 + 3];
			parts[i].rotation.m13 = initialState[7 + 3];
			parts[i].rotation.m20 = initialState[8 + 3];
			parts[i].rotation.m21 = initialState[9 + 3];
			parts[i].rotation.m22 = initialState[10 + 3];
			parts[i].rotation.m23 = initialState[11 + 3];
			parts[i].rotation.m30 = initialState[12 + 3];
			parts[i].rotation.m31 = initialState[13 + 3];
			parts[i].rotation.m32 = initialState[14 + 3];
			parts[i].rotation.m33 = initialState[15 + 3];
			
			parts[i].scale = initialState[19 + i];
			
			// Health 20 is also the divisor in getHealthFraction; reset restores both values.
			parts[i].timer = -100;
			parts[i].health = 20;
			
			//Randomize start position around the Y axis
			randomizePart(i);
		}
		
	}
	
	/**
	 * Clears every part's hit flag; draw calls it after each non-busy frame.
	 */
	private void resetPartFlags() {
		for (int i = 0; i < 1; i++)
			parts[i].hit = false;
	}
	
	/**
	 * Computes one unit normal per triangle as the cross product (v2 - v1) × (v3 - v1) and stores
	 * it for all three vertices. For (0,0,0), (1,0,0), (0,1,0) the edges are (1,0,0) and (0,1,0),
	 * giving (0,0,1). Vertices must come as whole triangles of nine floats.
	 */
	private void computeFaceNormals() {
		// Compute "flat" normal per face (one normal is used for three vertices)
		normals = new float[vertices.length];
		for (int i = 0; i < vertices.length; i += 9) {
			// Compute vectors to create plane
			float v2x = vertices[i + 3] - vertices[i];
			float v2y = vertices[i + 4] - vertices[i + 1];
			float v2z = vertices[i + 5] - vertices[i + 2];
			float v3x = vertices[i + 6] - vertices[i];
			float v3y = vertices[i + 7] - vertices[i + 1];
			float v3z = vertices[i + 8] - vertices[i + 2];
			// Compute normal
			float x = v2y * v3z - v2z * v3y;
			float y = v2z * v3x - v2x * v3z;
			float z = v2x * v3y - v2y * v3x;
			
			// Unit length
			float l = (float) Math.sqrt(x*x + y*y + z*z);
			float x_u = x / l;
			float y_u = y / l;
			float z_u = z / l;
			
			// Insert into vector array
			// 1st
			normals[i] = x_u;
			normals[i + 1] = y_u;
			normals[i + 2] = z_u;
			// 2nd
			normals[i + 3] = x_u;
			normals[i + 4] = y_u;
			normals[i + 5] = z_u;
			// 3rd
			normals[i + 6] = x_u;
			normals[i + 7] = y_u;
			normals[i + 8] = z_u;	
		}
	}
	
	/**
	 * For each vertex, sums the face normals of every vertex with exactly the same coordinates,
	 * itself included, and normalizes the sum. Two faces with normals (0,0,1) and (1,0,0) meeting
	 * at a point give (0.707, 0, 0.707), and normals that cancel to zero give NaN. Every vertex is
	 * compared with every other, so the cost grows with the square of the vertex count.
	 */
	private void computeSmoothNormals() {
		// Compute "smooth" normal per vertex (face normals of all matching vertices are summed)
		smoothNormals = new float[normals.length];
		for (int i = 0; i < normals.length; i += 3) {
			// Sum normals of unique vertex
			float sum_x = 0;
			float sum_y = 0;
			float sum_z = 0;
			for (int j = 0; j < normals.length; j += 3) {
				// Exact float equality: positions that differ by any rounding are not merged, and
				// such a vertex keeps its own face normal.
				if (vertices[i] 	 == vertices[j] && 
					vertices[i + 1] == vertices[j + 1] && 
					vertices[i + 2] == vertices[j + 2]) {
						sum_x += normals[j];
						sum_y += normals[j + 1];
						sum_z += normals[j + 2];
					}
			}
			// Unit length
			float l = (float) Math.sqrt(sum_x*sum_x + sum_y*sum_y + sum_z*sum_z);
			smoothNormals[i] 	 = sum_x / l;
			smoothNormals[i + 1] = sum_y / l;
			smoothNormals[i + 2] = sum_z / l;
		}
		// Face normals are dropped here, so faceNormalBuffer must already hold them, as loadModel
		// arranges.
		normals = null;
	}
	
	/**
	 * FloatBuffer.put copies the data, so once the buffers are filled the arrays can be dropped;
	 * normals were already nulled by computeSmoothNormals.
	 */
	private void releaseArrays() {
		//Release arrays
		texCoords = null;
		vertices = null;
		scratch = null;
		normals = null;
		smoothNormals = null;
	}
	
	/**
	 * Places the body at target − (target − start) × framesLeft / totalFrames. With start 0,
	 * target 100 and 4 frames, x goes 0, 25, 50, 75; then framesLeft is 0 and moving turns off,
	 * leaving the body at 75.
	 */
	private void updateMoving() {
		if (framesLeft > 0) {
			setPosition( targetPos.x - (targetPos.x - startPos.x) * ((float)framesLeft / (float)totalFrames),
					     targetPos.y - (targetPos.y - startPos.y) * ((float)framesLeft / (float)totalFrames), 
					     targetPos.z - (targetPos.z - startPos.z) * ((float)framesLeft / (float)totalFrames) );
			framesLeft--;
		} else
			moving = false;
	}
	
	/**
	 * Each check may call applyHit independently, so one frame can apply up to seven hits: top,
	 * bottom, side and the four cannons.
	 */
	private void checkCollisions() {
		
		checkTopCollision();
		checkBottomCollision();
		checkSideCollision();
		checkSegmentCollisions();
		
	}
	
	/**
	 * Compares the squared distance to a point 68.333336 above the boss centre with 4807.1113,
	 * which makes a sphere of radius about 69.33.
	 */
	private void checkTopCollision() {
		
		if (	
				((getPosition().x - scene.playerShip.getPosition().x) * (getPosition().x - scene.playerShip.getPosition().x) +
				(getPosition().y + 68.333336f - scene.playerShip.getPosition().y) * (getPosition().y + 68.333336f - scene.playerShip.getPosition().y) + 
				(getPosition().z - scene.playerShip.getPosition().z) * (getPosition().z - scene.playerShip.getPosition().z)) < 4807.1113f )
			scene.playerShip.applyHit(2, 0);
		
	}
	
	/**
	 * Same test as the top check, centred 66.666664 below the boss.
	 */
	private void checkBottomCollision() {
		
		if (	
				((getPosition().x - scene.playerShip.getPosition().x) * (getPosition().x - scene.playerShip.getPosition().x) +
				(getPosition().y - 66.666664f - scene.playerShip.getPosition().y) * (getPosition().y - 66.666664f - scene.playerShip.getPosition().y) + 
				(getPosition().z - scene.playerShip.getPosition().z) * (getPosition().z - scene.playerShip.getPosition().z)) < 4807.1113f )
			scene.playerShip.applyHit(2, 0);
		
	}
	
	/**
	 * Applies only while the player is within 15 units of the boss's height. The squared distance
	 * must lie in [14400, 31211.113), a ring from 120 to about 176.67 units: at 150 units, 22500
	 * hits; at 100 units, 10000 does not.
	 */
	private void checkSideCollision() {
		if ((scene.playerShip.getPosition().y > getPosition().y - 15.0f) && (scene.playerShip.getPosition().y < getPosition().y + 15.0f) ) {
			float dist = (getPosition().x - scene.playerShip.getPosition().x) * (getPosition().x - scene.playerShip.getPosition().x) +
						 (getPosition().y - scene.playerShip.getPosition().y) * (getPosition().y - scene.playerShip.getPosition().y) + 
						 (getPosition().z - scene.playerShip.getPosition().z) * (getPosition().z - scene.playerShip.getPosition().z);
			// Hit only within the ring between the inner and outer radius
			if (dist < 31211.113f && !(dist < 14400.0f))
				scene.playerShip.applyHit(2, 0);
		}
	}
	
	/**
	 * Tests the player against four cannons, each as a sphere below its position whose radius
	 * depends on whether the board is enabled.
	 */
	private void checkSegmentCollisions() {
		float offsetY;
		
		// While the board is disabled, cannonRenderer is reset on every call, before the distances
		// are taken.
		if (scene.isBoardEnabled() == false)
			scene.cannonRenderer.reset();
		
		for (int i = 0; i < 4; i++) {
			
			// A cannon with health left is tested 17.333334 below its position, a destroyed one
			// 33.333332 below.
			if (scene.cannonRenderer.cannons[i].health > 0)
				offsetY = 17.333334f;
			else
				offsetY = 33.333332f;
			
			float dist = (scene.cannonRenderer.cannons[i].x - scene.playerShip.getPosition().x) * (scene.cannonRenderer.cannons[i].x - scene.playerShip.getPosition().x) +
			 			 (scene.cannonRenderer.cannons[i].y - offsetY - scene.playerShip.getPosition().y) * (scene.cannonRenderer.cannons[i].y - offsetY - scene.playerShip.getPosition().y) + 
			 			 (scene.cannonRenderer.cannons[i].z - scene.playerShip.getPosition().z) * (scene.cannonRenderer.cannons[i].z - scene.playerShip.getPosition().z);
			// Threshold 900 (radius 30) with the board disabled, 1600 (radius 40) with it enabled.
			if (scene.isBoardEnabled() == false) {
				if (dist < 900.0f) 
					scene.playerShip.applyHit(2, 0);
			} else {
				if (dist < 1600.0f) 
					scene.playerShip.applyHit(2, 0);
			}
		}
	}
	
	/**
	 * Copies part 0's coordinates into the shared currentPos and returns it.
	 */
	public Vector3 getPosition() {
		currentPos.x = parts[0].x;
		currentPos.y = parts[0].y;
		currentPos.z = parts[0].z;
		return currentPos;
	}
	
	/**
	 * Updates nothing when x lies in [-1, 1], so a move passing through that x range holds its
	 * previous position for those frames, y and z included.
	 */
	public void setPosition(float x, float y, float z) {
		if (x > 1.0f || x < -1.0f) {
			parts[0].x = x;
			parts[0].y = y;
			parts[0].z = z;
		}
	}
	
	/**
	 * Coordinates arrive as ints. Setting framesLeft to totalFrames makes the first update land
	 * exactly on the start; a length of 0 makes the first update stop at once without dividing.
	 */
	public void startMoving(int sX, int sY, int sZ, int tX, int tY, int tZ, int length) {
		moving = true;
		startPos.x = sX;
		startPos.y = sY;
		startPos.z = sZ;
		targetPos.x = tX;
		targetPos.y = tY;
		targetPos.z = tZ;
		totalFrames = length;
		framesLeft = totalFrames;
	}
	
	/**
	 * Creates the boss texture on unit 0 from a raw resource, uploads level 0, builds mipmaps and
	 * frees the bitmap; it needs a current GL context.
	 */
	public void loadTextures(Context _context) {
        
    	// Create the actual texture
 		GLES20.glGenTextures(1, textureIds, 0);
 		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
 		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
 		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
 		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
 		// These integer calls replace the float filter settings just above, so the texture uses
 		// trilinear mipmap filtering, which needs the mipmaps generated below.
 		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
 		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
 		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
 		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
 		
 		// Read in the resource
 		InputStream is = _context.getResources().openRawResource(R.drawable.level1boss512);
 		
 		try {
 			// The stream is closed in finally even if decoding throws; a failed close is ignored.
 			bossBitmap = BitmapFactory.decodeStream(is);
 		} finally {
 			try {
 				is.close();
 			} catch(IOException e) {
 				// Ignore.
 			}
 		}
 		
 		// build our texture
 		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bossBitmap, 0);
    	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    	bossBitmap.recycle();
    	
    	loaded = true;
	}
	
	
	/**
	 * Stores the scene first, since every loader calls scene.glUtil. It must run on the thread
	 * that owns the GL context, before draw.
	 */
	public void init(GameScene scene, Context context) {
		
		this.scene = scene;
		
		loadTextures(context);
        loadBossShader(context);
        loadWhiteShader(context);
        loadExpShader(context);
        
	}
	
	/**
	 * Per-frame entry point: advances a scripted move, draws in one pass and clears hit flags.
	 */
	public void draw(GameScene renderer, GL10 gl) {
		
		if ((!scene.isFrameBusy()) && (moving == true)) {
			updateMoving();
		}
		
		// The explosion pass takes priority over the white hit pass, which takes priority over the
		// textured pass.
		if (exploding) {
			drawExplosion(gl);
        } else if (parts[0].hit) {
        	drawWhite(gl);
        } else {
			drawTextured(gl);
		
			//Do collision here
			if (scene.playerShip.getEnergy() >= 0 && scene.gameState.getState() == 2) {
				checkCollisions();
			}
		}
		
		//Reset hit flag each frame
		if (!scene.isFrameBusy())
			resetPartFlags();
	
	}
	
	/**
	 * Reads the mesh asset, derives normals and depth data, fills the direct buffers and places
	 * the body. The asset holds a big-endian int count of position floats, those floats, then an
	 * int count of texture-coordinate floats and those floats.
	 */
	public void loadModel(GL10 gl, Context context) {
        
		try {
			
			//Open model asset
        	InputStream inputStream = context.getAssets().open(modelAsset);
			DataInputStream dataInputStream = new DataInputStream(inputStream);

    		// Load vertices
    		vertexCount = dataInputStream.readInt();
    		vertices = new float[vertexCount];
    		for (int i = 0; i < vertexCount; i++)
    			vertices[i] = dataInputStream.readFloat() / 3.0f;
    		// Load texture coordinates
    		texCoordCount = dataInputStream.readInt();
    		texCoords = new float[texCoordCount];
    		for (int i = 0; i < texCoordCount; i++)
    			texCoords[i] = dataInputStream.readFloat() * 2.0f;
    		dataInputStream.close();
    		inputStream.close();
			
	    } catch (IOException error) {
	    	System.out.println("IO error: " + error);
	    }
                    
        // Order matters. Face normals feed faceNormalBuffer and computeSmoothNormals, and
        // buildPolyZ needs vertices. computeSmoothNormals drops normals, so the buffer must be
        // filled first.
        computeFaceNormals();

		// initialize vertex float buffer for normals
        ByteBuffer fbb6 = ByteBuffer.allocateDirect(normals.length * 4);
        fbb6.order(ByteOrder.nativeOrder());
        faceNormalBuffer = fbb6.asFloatBuffer();
        faceNormalBuffer.put(normals);
        faceNormalBuffer.position(0);
        
        buildPolyZ();
        computeSmoothNormals();
        
        // initialize vertex float buffer for shape coordinates
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        //Create smooth normal buffer
        ByteBuffer fbb7 = ByteBuffer.allocateDirect(smoothNormals.length * 4);
        fbb7.order(ByteOrder.nativeOrder());
        smoothNormalBuffer = fbb7.asFloatBuffer();
        smoothNormalBuffer.put(smoothNormals);
   		smoothNormalBuffer.position(0);
        
        ByteBuffer byteBufTex = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBufTex.order(ByteOrder.nativeOrder());
        texBuffer = byteBufTex.asFloatBuffer();
        texBuffer.put(texCoords);
        texBuffer.position(0);
        
        releaseArrays();
        
        initParts();
        
        loaded = true;
		
	}
	
	/**
	 * Restores health, timer, hit flag and explosion state; position, rotation and any scripted
	 * move are kept.
	 */
	public void reset() {
		
		//Reset each part
		for (int i = 0; i < 1; i++) {
			parts[i].timer = -100;
			parts[i].health = 20;
			
			explosionScale = 0;
			
			parts[i].hit = false;
			setExploding(false);
		}
	
	}
	
	/**
	 * 0 until loadTextures has generated an id.
	 */
	public int getTextureId() {
		return textureIds[0];
	}
	
	/**
	 * Returns part 0's rotation field itself; no copy is made here.
	 */
	public Matrix4 getRotation() {
		return parts[0].rotation;
	}
	
	/**
	 * Set by startMoving and cleared by updateMoving when frames run out or by stopMoving; draw
	 * advances the move only while it is true.
	 */
	private boolean moving = false;
	public void stopMoving() {
		moving = false;
	}

	
	/**
	 * Health at or below 0 counts as dead.
	 */
	public boolean isDead() {
		if (parts[0].health <= 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Scale 0 makes the next advancing explosion frame play the sound.
	 */
	public void startExplosion() {
		setExploding(true);
		explosionScale = 0;
	}
	
	/**
	 * Health divided by 20, with 0 for non-positive health: health 10 gives 0.5.
	 */
	public float getHealthFraction() {
		if (parts[0].health > 0)
			return parts[0].health / 20.0f;
		else
			return 0;
	}

	/**
	 * The heading of the boss, the third row of its rotation.
	 */
	public Vector3 getDirection() {
		return parts[0].getDirection();
	}

	/**
	 * True once a started explosion has run its full length.
	 */
	public boolean isFinished() {
		// With steps of 0.004 this becomes true after about 2500 advancing explosion frames.
		return explosionScale > 10.0f;
	}

}
