/*
 * Draws and aims the four cannons mounted on a boss, using three OpenGL ES 2.0 shader programs
 * that share one mesh loaded from an asset. loadModel reads the mesh, derives flat and smoothed
 * normals into direct buffers and calls reset. init builds the programs and must come after
 * loadModel, because the explosion loader reads normalBuffer. Each frame, updateAndDraw counts
 * cannon timers down; drawMain then places every cannon around the boss, turns it toward the
 * player ship and may fire, before drawWhite and drawExplosions reuse those placements. The hit
 * flag picks the white pass and is cleared after a non-busy frame.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.opengl.GLES20;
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

import javax.microedition.khronos.opengles.GL10;

/**
 * A cannon's timer acts as its draw state across all passes: -100 is idle and drawn whole, 500 or
 * more is drawn whole, 0 is not drawn at all, and 1 to 499 (or any other negative value) is drawn
 * by the explosion pass.
 */
public class BossCannonRenderer {
    
    /**
     * One name is passed to createProgram for all three programs.
     */
    private static String programName = "Kent in space - Level1BossCannonRenderer";
    
    /** This is a handle to our textured, lit shading program. */
	 private int texProgram;
	 
	 /** These are handles to our textured shader attributes and uniforms. */
	 private int vertexPositionHandle;
	 private int mvpMatrixHandle;		
	 private int normalsHandle;
	 private int textureCoordHandle;
	 /**
	  * Receives the 3x3 from computeNormalMatrix once per cannon in drawMain.
	  */
	 private int normalMatrixHandle;
	 
	 
	 /** This is a handle to our white shader program. */
	 private int whiteProgram;
	 
	 /** These are handles to our white shader attributes and uniforms. */
	 private int whiteVertexHandle;
	 private int whiteMvpHandle;		
	 
	 
	 
	 /** This is a handle to our explosion shader program. */
	 private int explodeProgram;
	 
	 /** These are handles to our explosion shader attributes and uniforms. */
	 private int explodeVertexHandle;
	 private int explodeNormalsHandle;	
	 private int explodeTextureHandle;
	 private int explodeMvpHandle;	
	 /**
	  * Set per cannon from its explodeValue just before each explosion draw.
	  */
	 private int explodeValHandle;
	 
    
    
    
    
    // The owning scene renderer
    GameScene game = null;
    
    
    
 // Various renderer constants
    private final String meshAsset = "level1bosscannon.3";
    /**
     * Shader asset paths, read through game.glUtil.loadShaderAsset when init runs.
     */
    private final String texVertShader = "shaders/level1boss/lvl1boss_tex_norm_light_col.vert";
    private final String texFragShader = "shaders/level1boss/lvl1boss_tex_norm_light_col.frag";
    
    private final String whiteVertShader = "shaders/white.vert";
    private final String whiteFragShader = "shaders/white.frag";
    
    private final String explodeVertShader = "shaders/texexplode.vert";
    private final String explodeFragShader = "shaders/texexplode.frag";

    
    // Render state
    public int state = 0;
    
    // Active cannons
    public int cannonCount = 4;
    /**
     * The cannon that fell last, followed by the camera after the match.
     */
    int lastTarget = 0;
    
    // The cannons
    Body[] cannons = new Body[4];
    /**
     * Yaw of each cannon in degrees, filled by computeAimAngles and consumed by applyAimAngles in
     * the same frame.
     */
    float[] angles = new float[4];
    
    // Various matrices
    private float[] modelMatrix = new float[16];
    /**
     * viewMatrix is rebuilt from the camera in each pass.
     */
    private float[] viewMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    /**
     * Scratch matrix, first loaded with the camera rotation to build the view and then with each
     * cannon's rotation to build its model, so its contents last only until the next load call.
     */
    private float[] translateMatrix = new float[16];
    /**
     * Upper-left 3x3 of modelMatrix, uploaded as the lit shader's normal matrix.
     */
    private float[] normalMatrix3x3 = new float[9];

    /**
     * Output of rotateVector and scratch in updatePositions; it is shared, so one result must be
     * read before the next call overwrites it.
     */
    private float[] tmpVec3 = new float[3];
    /**
     * Camera-relative cannon position with the z sign flipped, fed to rotateVector.
     */
    float[] offset = new float[3];
    
    // Set once the programs or the model are loaded
    boolean ready = false;
    
    
    // Vertice data
    int vertexCount = 0;
    int uvCount = 0;
    int pendingCount = 0;
    float[] tmpVertices = null;
    /**
     * Position floats, three per vertex. vertexCount keeps this length after releaseArrays nulls
     * the array.
     */
    float[] vertices = null;
    private FloatBuffer vertexBuffer = null;
    
    
    // UV data
    float[] uvs = null;
    /**
     * Two floats per vertex, parallel to vertexBuffer.
     */
    private FloatBuffer uvBuffer = null;
    
    // Face normals
    float[] tmpNormals = null;
    /**
     * normals holds the flat per-face normals used by the explosion pass; smoothNormals holds the
     * averaged ones used by the lit pass.
     */
    float[] normals = null;
    float[] smoothNormals = null;
    private FloatBuffer smoothNormalBuffer = null;
    
    
    // Face normal buffer
    private FloatBuffer normalBuffer = null;
    
    // Cannon offsets relative to the boss, as x/z pairs
    float[] cannonPositions = { -289,0, 0,-288, 288,0, 0,288 };
    
    // Boss rotation
    Matrix4 cannonRotation = new Matrix4();
    Matrix4 spareRotation = new Matrix4();
    
    
    
    
    
    
    
    
    // Constructor
    public BossCannonRenderer() {
        
    }
    

    
    
    
    // Rotate cannon around the Y axis
    private void rotateCannon(float angle, int i) {
        // Scales degrees to radians and writes a full 4x4 rotation about the y axis, overwriting
        // all sixteen fields, so no earlier rotation survives. At 0 degrees the result is the
        // identity. sin goes to m02 and minus sin to m20.
        double rads = angle*3.14f/180;
        float sinus = (float)Math.sin(rads);
        float cosinus = (float)Math.cos(rads);
        cannons[i].rotation.m00 = cosinus;
        cannons[i].rotation.m01 = 0;
        cannons[i].rotation.m02 = sinus;
        cannons[i].rotation.m03 = 0;
        cannons[i].rotation.m10 = 0;
        cannons[i].rotation.m11 = 1;
        cannons[i].rotation.m12 = 0;
        cannons[i].rotation.m13 = 0;
        cannons[i].rotation.m20 = -sinus;
        cannons[i].rotation.m21 = 0;
        cannons[i].rotation.m22 = cosinus;
        cannons[i].rotation.m23 = 0;
        cannons[i].rotation.m30 = 0;
        cannons[i].rotation.m31 = 0;
        cannons[i].rotation.m32 = 0;
        cannons[i].rotation.m33 = 1;
    }
    
    
    
    
    

 
    
    
    
    /**
     * Both shader sources load through game.glUtil, so game must already be set.
     */
    private void loadTexProgram(Context context) {
		final String vertexShader = game.glUtil.loadShaderAsset(texVertShader, context);   		
		final String fragmentShader = game.glUtil.loadShaderAsset(texFragShader, context);
		
		texProgram = game.glUtil.createProgram(programName, vertexShader, fragmentShader);
		// A zero program id means creation failed. The loader then returns with its handles left
		// as they were, and init still marks the renderer ready.
		if (texProgram == 0) {
			return;
		}
		
		vertexPositionHandle = GLES20.glGetAttribLocation(texProgram, "aVertexPosition");
		game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
	        
	        // glGetAttribLocation gives -1 when the linked program has no active attribute of that
	        // name. Any missing name throws, so no draw runs with a bad handle.
	        if (vertexPositionHandle == -1) {
	            throw new RuntimeException("Could not get attrib location for aVertexPosition");
	        }
	        
	        normalsHandle = GLES20.glGetAttribLocation(texProgram, "aNormalsPos");
	        game.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
	        
	        if (normalsHandle == -1) {
	            throw new RuntimeException("Could not get attrib location for aNormalsPos");
	        }
	        
	        textureCoordHandle = GLES20.glGetAttribLocation(texProgram, "aTextureCoord");
	        game.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
	        
	        if (textureCoordHandle == -1) {
	            throw new RuntimeException("Could not get attrib location for aTextureCoord");
	        }
		
        mvpMatrixHandle = GLES20.glGetUniformLocation(texProgram, "uMVPMatrix");
        game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        
        if (mvpMatrixHandle == -1) {
            throw new RuntimeException("Could not get uniform location for uMVPMatrix");
        }
        
        normalMatrixHandle = GLES20.glGetUniformLocation(texProgram, "uMMatrix3x3");
        game.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
        
        if (normalMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
        }
        
	}
    
    // Loads the matrix with its 3x3 rotation part transposed
    private void loadMatrixTransposed(Matrix4 m) {
		// Each trailing number is the index that field takes in loadMatrix's straight copy. Only
		// the 3x3 rotation block is swapped across the diagonal; m03, m13, m23 and row 3 stay in
		// place. If the camera matrix is a pure rotation, its transpose is its inverse, which
		// turns world directions into camera directions.
		translateMatrix[0] = m.m00;  // 0
		translateMatrix[1] = m.m10;  // 4
		translateMatrix[2] = m.m20;  // 8
		translateMatrix[3] = m.m03;  // 3
		
		translateMatrix[4] = m.m01;  // 1
		translateMatrix[5] = m.m11;  // 5
		translateMatrix[6] = m.m21;  // 9
		translateMatrix[7] = m.m13;  // 7
		
		translateMatrix[8] = m.m02;  // 2
		translateMatrix[9] = m.m12;  // 6
		translateMatrix[10] = m.m22; // 10
		translateMatrix[11] = m.m23; // 11
		
		translateMatrix[12] = m.m30; // 12
		translateMatrix[13] = m.m31; // 13
		translateMatrix[14] = m.m32; // 14
		translateMatrix[15] = m.m33; // 15
	}
    
    
    /**
     * Multiplies v by the upper-left 3x3 of a column-major matrix (m[0], m[4] and m[8] form row 0)
     * and ignores translation. The result goes to tmpVec3, not v.
     */
    private void rotateVector(float[] v, float[] m) {
		tmpVec3[0] = m[0]*v[0]+m[4]*v[1]+m[8]*v[2];
		tmpVec3[1] = m[1]*v[0]+m[5]*v[1]+m[9]*v[2];
		tmpVec3[2] = m[2]*v[0]+m[6]*v[1]+m[10]*v[2];
	}
    
    
    
    /**
     * The white program needs only positions and an MVP matrix, so no texture or normal inputs are
     * looked up.
     */
    private void loadWhiteProgram(Context context) {
		final String vertexShader = game.glUtil.loadShaderAsset(whiteVertShader, context);   		
		final String fragmentShader = game.glUtil.loadShaderAsset(whiteFragShader, context);
		
		whiteProgram = game.glUtil.createProgram(programName, vertexShader, fragmentShader);
       
		if (whiteProgram == 0) {
          return;
       }
		
		whiteVertexHandle = GLES20.glGetAttribLocation(whiteProgram, "aVertexPosition");
		game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
	        
	        if (whiteVertexHandle == -1) {
	            throw new RuntimeException("Could not get attrib location for aVertexPosition");
	        }
		
	    whiteMvpHandle = GLES20.glGetUniformLocation(whiteProgram, "uMVPMatrix");
	    game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
	        
	        if (whiteMvpHandle == -1) {
	            throw new RuntimeException("Could not get uniform location for uMVPMatrix");
	        }
		
	}
    
    /**
     * Copies the fields in the order m00, m01 … m33 into indices 0 to 15, so in GL's column-major
     * layout m00 to m03 fill column 0. The translateM that follows appends the cannon's position
     * to this matrix.
     */
    private void loadMatrix(Matrix4 m) {
		translateMatrix[0] = m.m00;
		translateMatrix[1] = m.m01;
		translateMatrix[2] = m.m02;
		translateMatrix[3] = m.m03;
		
		translateMatrix[4] = m.m10;
		translateMatrix[5] = m.m11;
		translateMatrix[6] = m.m12;
		translateMatrix[7] = m.m13;
		
		translateMatrix[8] = m.m20;
		translateMatrix[9] = m.m21;
		translateMatrix[10] = m.m22;
		translateMatrix[11] = m.m23;
		
		translateMatrix[12] = m.m30;
		translateMatrix[13] = m.m31;
		translateMatrix[14] = m.m32;
		translateMatrix[15] = m.m33;
	}
    
 // Load the explosion shader program
    private void loadExplodeProgram(Context context) {
    	final String vertexShader = game.glUtil.loadShaderAsset(explodeVertShader, context);
		final String fragmentShader = game.glUtil.loadShaderAsset(explodeFragShader, context);
		
		explodeProgram = game.glUtil.createProgram(programName, vertexShader, fragmentShader);
		if (explodeProgram == 0) {
			return;
		}
		explodeVertexHandle = GLES20.glGetAttribLocation(explodeProgram, "aVertexPosition");
		game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
	        
		if (explodeVertexHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		
		
		
		
        
        
        
		explodeNormalsHandle = GLES20.glGetAttribLocation(explodeProgram, "aNormalsPos");
		game.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
	        
		if (explodeNormalsHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
		// This pointer setup reads normalBuffer, so loadModel must have built it first.
		// drawExplosions sets the same pointer again before drawing.
		normalBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeNormalsHandle, 3, GLES20.GL_FLOAT, false, 4*3, normalBuffer);
		game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
        GLES20.glEnableVertexAttribArray(explodeNormalsHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		
		explodeTextureHandle = GLES20.glGetAttribLocation(explodeProgram, "aTextureCoord");
		game.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
	        
		if (explodeTextureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		
		explodeMvpHandle = GLES20.glGetUniformLocation(explodeProgram, "uMVPMatrix");
		game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
	        
		if (explodeMvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		
		explodeValHandle = GLES20.glGetUniformLocation(explodeProgram, "uExplodeVal");
		game.glUtil.checkGlError("glGetUniformLocation uExplodeVal");
	        
		if (explodeValHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uExplodeVal");
		}
		
    }
    

	/**
	 * Draws each cannon in its explosion range with the explode program, feeding flat face normals
	 * and a growing explodeValue per cannon, with alpha blending on and culling off.
	 */
	private void drawExplosions(GameScene renderer, GL10 gl) {
		//If we have no explosions to show then exit early
		boolean doExplosions = false;
		// The test also admits timer 0. The draw loop below skips timer 0, so a finished cannon
		// still runs the setup without drawing anything.
		for (int i=0;i<4;i++) {
			if (cannons[i].timer < 500 && cannons[i].timer != -100) {
				doExplosions=true;
			}
		}
		
		if (!doExplosions) return;
		
		GLES20.glUseProgram(explodeProgram);
		game.glUtil.checkGlError("glUseExplodeProgram");
        
        GLES20.glEnable( GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        // With culling off, back-facing triangles are drawn too.
        GLES20.glDisable(GLES20.GL_CULL_FACE); 
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
        
        // Load the view matrix
         loadMatrixTransposed(game.cameraController.camera.rotation);
         Matrix.setIdentityM(viewMatrix, 0);
         // Camera x and y are negated but z is not. This matches the model translation, which
         // negates cannon z, so both use the same flipped z axis.
         Matrix.translateM(translateMatrix, 0, -game.cameraController.camera.x, -game.cameraController.camera.y, game.cameraController.camera.z);
         // Multiplying by the identity just copies translateMatrix into viewMatrix.
         Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);
         
         // Bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  		// The boss's texture is bound for the cannon mesh.
  		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, game.boss.getTextureId());
  		
       
        
     // Vertex data
		vertexBuffer.position(0);
		// A stride of 12 bytes is three packed floats per vertex; the UV stride below is 8 bytes
		// for two floats.
		GLES20.glVertexAttribPointer(explodeVertexHandle, 3, GLES20.GL_FLOAT, false, 4*3, vertexBuffer);
		game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");
        GLES20.glEnableVertexAttribArray(explodeVertexHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");
        
        // Texture vectors
        uvBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeTextureHandle, 2, GLES20.GL_FLOAT, false, 4*2, uvBuffer);
		game.glUtil.checkGlError("glVertexAttribPointer maExplodeTextureHandle");
        GLES20.glEnableVertexAttribArray(explodeTextureHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeTextureHandle");
        
        // Vertex normals
     		normalBuffer.position(0);
     		// Explosions use the flat face normals, not the smoothed ones, so each triangle keeps
     		// a single direction.
     		GLES20.glVertexAttribPointer(explodeNormalsHandle, 3, GLES20.GL_FLOAT, false, 4*3, normalBuffer);
     		game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
             GLES20.glEnableVertexAttribArray(explodeNormalsHandle);
             game.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
        
   		for (int i=0;i<4;i++) {
   			
   			
   			// On a non-busy frame where the timer reads 499, the explode value restarts at 0 and
   			// sound 1 plays. The timer drops by one per non-busy frame, so this marks the start of
   			// an explosion. If the timer holds at 499, this repeats on each such frame.
   			if (!game.isFrameBusy() && cannons[i].timer == 499) {
   				cannons[i].explodeValue = 0;
   				
   				// Sound
   				if (game.soundService != null) {
   					game.soundService.playSound(game.context, 1);
   				}
   			 }
   			
   			// If we're actually hit
   			if (cannons[i].timer < 500 && cannons[i].timer != 0 && cannons[i].timer != -100)  {
   				
         			loadMatrix(cannons[i].rotation);
         		// Cannon z is negated to match the view's flipped z.
         		Matrix.translateM(translateMatrix, 0, cannons[i].x, cannons[i].y, -cannons[i].z);
        		 Matrix.setIdentityM(modelMatrix, 0);
        		 Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);
        		 Matrix.setIdentityM(mvpMatrix, 0);
        		 Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

        		 // Replace the translation with the camera-relative, view-rotated offset
        		 offset[0] = -(cannons[i].x-game.cameraController.camera.x); offset[1] = -(cannons[i].y-game.cameraController.camera.y); offset[2] = cannons[i].z-game.cameraController.camera.z;
        		 // Only the view's 3x3 is applied to the offset. Example with identity camera
        		 // rotation, camera at (0,0,0) and a cannon at (100,0,50): the offset is
        		 // (-100,0,50), so the translation becomes (100,0,-50), the same as the full
        		 // product gives.
        		 rotateVector(offset, viewMatrix);
        		 mvpMatrix[12] = -tmpVec3[0];
        		 mvpMatrix[13] = -tmpVec3[1];
        		 mvpMatrix[14] = -tmpVec3[2];
        		 // Projection is multiplied on the left last, so it sees the replaced translation.
        		 Matrix.multiplyMM(mvpMatrix, 0, game.projectionMatrix, 0, mvpMatrix, 0);
        		 
   		         // The transpose argument is false because the array is already column-major.
   		         GLES20.glUniformMatrix4fv(explodeMvpHandle, 1, false, mvpMatrix, 0);
   		         
   		         // Bind a custom value
   		         GLES20.glUniform1f(explodeValHandle, cannons[i].explodeValue);
   		         
   		         
   		         
   				 // vertexCount is the number of floats read, so dividing by three gives the vertex
   				 // count. For example, 1800 floats draw 600 vertices, which is 200 triangles.
   				 GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
   				game.glUtil.checkGlError("glDrawArrays");
   				
   				// The value advances 0.1 per non-busy drawn frame, so ten such frames after the
   				// restart it reaches 1.0.
   				if (!game.isFrameBusy())
   					cannons[i].explodeValue = (float)(cannons[i].explodeValue + 0.1);
   			}
        }
   		
   		// The three attribute indices are left disabled for later passes.
   		GLES20.glDisableVertexAttribArray(explodeVertexHandle);
   		GLES20.glDisableVertexAttribArray(explodeTextureHandle);
   		GLES20.glDisableVertexAttribArray(explodeNormalsHandle);
   		
        GLES20.glDisable(GLES20.GL_BLEND);
        
   		
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        
   		GLES20.glUseProgram(0);
	}
    

    
    
 // Compute normal vectors
 private void computeFaceNormals() {
 	// Treats every nine floats of vertices as one triangle and gives its three vertices the same
 	// unit normal, so vertices.length must be a multiple of 9.
 	normals = new float[vertices.length];
 	
	for (int i=0;i<vertices.length;i+=9) {
		
		// Compute Face normals for the triangle
		float ax = vertices[i+3]-vertices[i];
		float ay = vertices[i+4]-vertices[i+1];
		float az = vertices[i+5]-vertices[i+2];
		
		float bx = vertices[i+6]-vertices[i];
		float by = vertices[i+7]-vertices[i+1];
		float bz = vertices[i+8]-vertices[i+2];
		
		// Cross product of edges (v1 - v0) and (v2 - v0). For counter-clockwise winding, which the
		// passes treat as front-facing, it points out of the front face. Example: v0 (0,0,0), v1
		// (1,0,0), v2 (0,1,0) give a = (1,0,0), b = (0,1,0) and c = (0,0,1).
		float cx = (ay*bz)-(az*by);
		float cy = (az*bx)-(bz*ax);
		float cz = (ax*by)-(ay*bx);
		
		// A zero-area triangle gives a norm of 0, and the divisions below then yield NaN
		// components.
		float norm = (float)Math.sqrt(cx*cx+cy*cy+cz*cz);
		normals[i] = cx/norm;
		normals[i+1] = cy/norm;
		normals[i+2] = cz/norm;
		
		
		normals[i+3] = cx/norm;
		normals[i+4] = cy/norm;
		normals[i+5] = cz/norm;
		
		normals[i+6] = cx/norm;
		normals[i+7] = cy/norm;
		normals[i+8] = cz/norm;
	}
	
	
 }
	
 // Average the face normals of all vertices sharing a position
 private void computeSmoothNormals() {
     // For each vertex, sums the face normals of every vertex at the same position, itself
     // included, and normalizes the sum. The pairwise scan costs n squared comparisons for n
     // vertices; for example, 600 vertices take 360,000.
     smoothNormals = new float[normals.length];
  	
	for (int i=0;i<normals.length;i+=3) {
		float accum_x = 0;
		float accum_y = 0;
		float accum_z = 0;
		
		for (int j=0;j<normals.length;j+=3) {
			// Positions must match by exact float equality, so vertices that differ by rounding
			// are not merged. Example: a corner shared by faces with normals (0,1,0) and (1,0,0)
			// sums to (1,1,0) and normalizes to about (0.707,0.707,0).
			if (vertices[i] == vertices[j] && vertices[i+1] == vertices[j+1] && vertices[i+2] == vertices[j+2]) {
				accum_x += normals[j];
				accum_y += normals[j+1];
				accum_z += normals[j+2];
			}
		}
		
		float norm = (float)Math.sqrt(accum_x*accum_x+accum_y*accum_y+accum_z*accum_z);
		smoothNormals[i] = accum_x/norm;
		smoothNormals[i+1] = accum_y/norm;
		smoothNormals[i+2] = accum_z/norm;
	}
 }
 
 /**
  * Drops the Java arrays once their data is in the direct buffers. After this only the buffers and
  * counts remain, so anything that needs the arrays must run before it.
  */
 private void releaseArrays() {
	 tmpNormals = null;
	 vertices = null;
     uvs = null;
     normals = null;
     smoothNormals = null;
 }
 
 /**
  * Takes the upper-left 3x3 of modelMatrix column by column. modelMatrix here is a cannon rotation
  * plus a translation, so its 3x3 part can turn normals directly.
  */
 private void computeNormalMatrix() {
	 normalMatrix3x3[0] = modelMatrix[0];
	 normalMatrix3x3[1] = modelMatrix[1];
	 normalMatrix3x3[2] = modelMatrix[2];
	 normalMatrix3x3[3] = modelMatrix[4];
	 normalMatrix3x3[4] = modelMatrix[5];
	 normalMatrix3x3[5] = modelMatrix[6];
	 normalMatrix3x3[6] = modelMatrix[8];
	 normalMatrix3x3[7] = modelMatrix[9];
	 normalMatrix3x3[8] = modelMatrix[10];
 }

 
 /**
  * Because hit is cleared after drawing, a cannon shows white only on frames where its flag was
  * set since the last clear.
  */
 private void clearDrawFlags() {
     for (int i = 0;i<4;i++) {
         cannons[i].hit = false;
     }
 }

 
 private void computeAimAngles() {
	 for (int i=0;i<4;i++) {
		 // atan2(dx, dz) measures the heading from the +z axis toward +x, and 57.295826 converts
		 // radians to degrees; height is ignored. Example: a player 10 units along +x from the
		 // cannon gives atan2(10,0), which is 90 degrees; a player directly along +z gives 0.
		 angles[i] = (float)Math.atan2(this.game.playerShip.getPosition().x-cannons[i].x, this.game.playerShip.getPosition().z-cannons[i].z)*57.295826f;
	 }
 }
 
 /**
  * Must follow computeAimAngles in the same frame, since rotateCannon overwrites each cannon's
  * whole matrix.
  */
 private void applyAimAngles() {
	 for (int i=0;i<4;i++) {
		 rotateCannon(angles[i], i);
	 }
 }
 
 private void fireAtNearest() {
	 // -1 means no cannon with health of 0 or more is in range, so no shot is spawned.
	 int i = findNearestCannon();
	 if (i != -1) {
		 game.enemyShots.spawn(i, 1, cannons);
	 }
	 
 }
 
 
 private Vector3 diffSq = new Vector3();
 private Vector3 cannonPos = new Vector3();
 
 /**
  * Returns the index of the cannon with health 0 or more that is closest to the player ship by
  * squared distance, or -1 if none qualifies.
  */
 private int findNearestCannon() {
	 int n = -1;
	 // The starting bound is 10,000,000 squared units, so a cannon farther than about 3,162 units
	 // is never chosen. Example: squared distances of 4,000,000 and 9,000,000 pick the first; a
	 // single distance of 12,000,000 gives -1.
	 double cam_d = 10000000;
	 double curr_d = -1;
	 for (int j=0;j<4;j++) {
		 if (cannons[j].health >= 0) {
			 diffSq = this.game.playerShip.getPosition();
			 cannonPos = cannons[j].getPosition();
			 diffSq.x = (diffSq.x-cannonPos.x)*(diffSq.x-cannonPos.x);
			 diffSq.y = (diffSq.y-cannonPos.y)*(diffSq.y-cannonPos.y);
			 diffSq.z = (diffSq.z-cannonPos.z)*(diffSq.z-cannonPos.z);
			 curr_d = diffSq.x+diffSq.y+diffSq.z;
			 // The strict less-than keeps the lower index on ties.
			 if (curr_d < cam_d) {
				 cam_d = curr_d;
				 n = j;
			 }
		 }
	 }
	 return n;
 }
 
 /**
  * Unlike softReset, this full reset also moves each cannon to (1500, 2000, 3400), and it leaves
  * hit untouched.
  */
 public void reset() {
     for (int i=0;i<4;i++) {
         // Missing bodies and matrices are created here, so reset must run (loadModel calls it)
         // before any pass touches the cannons.
         if (cannons[i] == null) {
             cannons[i] = new Body();
         }
         if (cannons[i].rotation == null)
             cannons[i].rotation = new Matrix4();
         cannons[i].x = 1500;
         cannons[i].y = 2000;
         cannons[i].z = 3400;
         cannons[i].rotation.m00 = 1;
         cannons[i].rotation.m01 = 0;
         cannons[i].rotation.m02 = 0;
         cannons[i].rotation.m03 = 0;
         cannons[i].rotation.m10 = 0;
         cannons[i].rotation.m11 = 1;
         cannons[i].rotation.m12 = 0;
         cannons[i].rotation.m13 = 0;
         cannons[i].rotation.m20 = 0;
         cannons[i].rotation.m21 = 0;
         cannons[i].rotation.m22 = 1;
         cannons[i].rotation.m23 = 0;
         cannons[i].rotation.m30 = 0;
         cannons[i].rotation.m31 = 0;
         cannons[i].rotation.m32 = 0;
         cannons[i].rotation.m33 = 1;
         cannons[i].health = 4;
         cannons[i].counter = 0;
         // -100 is the idle timer value: the cannon is drawn whole and its timer is never
         // decremented.
         cannons[i].timer = -100;
     }
     cannonCount = 4;
 }

    
    /**
     * loadModel must have run first, because loading the explosion program reads normalBuffer.
     * game must be assigned before any program loads, since they use game.glUtil.
     */
    public void init(GameScene renderer, Context context) {
        
        this.game = renderer;
      
        loadTexProgram(context);   
        loadWhiteProgram(context);
    
        // Load explode program
        loadExplodeProgram(context);
        // ready becomes true even when a program failed to build, since the loaders only return
        // early.
        ready = true;
    }

    
    
    public void updateAndDraw(GameScene renderer, GL10 gl) {
        // Update timer
        for (int i = 0; i < 4; i++) {
            // A timer counts down by one per frame only while it is positive, not -100, the frame
            // is not busy and game state flag bit 4 is clear. While bit 4 is set, every timer
            // holds.
            if (cannons[i].timer != -100 && (game.gameState.getFlags()&4) != 4 && 
            		!game.isFrameBusy() && (cannons[i].timer) > 0){
                    (cannons[i].timer)--;
            }
        }
        
        // drawMain comes first because it repositions and re-aims all cannons, and the white and
        // explosion passes use those placements.
        drawMain(renderer, gl);
        
        // Draw the highlighted cannons
        drawWhite(renderer, gl);
        
        // Draw explosions
        drawExplosions(renderer, gl);
        
        if (!game.isFrameBusy()) {
        	clearDrawFlags();
        }
    }

 // Load the cannon mesh from the assets and build the buffers
    public void loadModel(GL10 gl, Context context) {
 	
 	
     int count;

     // X, Y, Z
         try{

             // The asset holds a 4-byte float count, that many floats of x, y, z positions, then a
             // UV float count and the UVs, two per vertex. DataInputStream reads them big-endian.
             InputStream is = context.getAssets().open(meshAsset);
             DataInputStream dis = new DataInputStream(is);
             
             // Read number of floats
             count = dis.readInt();
             vertexCount = count;
             
             // Read the vertex data
             vertices = new float[count];
             for (int i = 0;i<count;i++) {
                 // Positions are doubled on load, so the stored units are half the drawn size.
                 vertices[i] = dis.readFloat()*2;
             }
             
             
             // Read the number of UVs
             count = dis.readInt();
             uvCount = count;
             
             uvs = new float[count];
             for (int i = 0;i<count;i++) {
                 uvs[i] = dis.readFloat();
             }
             
             dis.close();
             is.close();
         } catch (IOException e) {
             // A read error is only printed; the steps below still run on whatever arrays were set
             // before it.
             System.out.println("IO error: " + e);
         }
 
     
     
     
     
     // Calculate and smooth normals
     computeFaceNormals();
     // Smoothing reads the face normals, so it must follow computeFaceNormals.
     computeSmoothNormals();
     
     
     
     
     // The vertex buffer.
     ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
     // glVertexAttribPointer reads from direct buffers in native byte order, at 4 bytes per float.
     bb.order(ByteOrder.nativeOrder());
     vertexBuffer = bb.asFloatBuffer();
     vertexBuffer.put(vertices);
     // The position is set to 0 after put so that reads start at the first vertex; the draw passes
     // also reset it.
     vertexBuffer.position(0);
     
     // Face normals
     ByteBuffer nb = ByteBuffer.allocateDirect(normals.length * 4);
     nb.order(ByteOrder.nativeOrder());
     normalBuffer = nb.asFloatBuffer();
     normalBuffer.put(normals);
     normalBuffer.position(0);
     
     // Smoothed normals
     ByteBuffer snb = ByteBuffer.allocateDirect(smoothNormals.length * 4);
     snb.order(ByteOrder.nativeOrder());
     smoothNormalBuffer = snb.asFloatBuffer();
     smoothNormalBuffer.put(smoothNormals);
     smoothNormalBuffer.position(0);
     
     // The texture buffer
     ByteBuffer tb = ByteBuffer.allocateDirect(uvs.length * 4);
     tb.order(ByteOrder.nativeOrder());
     uvBuffer = tb.asFloatBuffer();
     uvBuffer.put(uvs);
     uvBuffer.position(0);
     
     
     // Arrays are dropped only after all four buffers are filled.
     releaseArrays();
     
     
     
     // Reset cannons
     reset();
     
     
     
     ready = true;
     
 }
 
 
 // Soft reset
 public void softReset() {
     // Restores health, timers, identity rotations and hit flags without moving the cannons.
     // updatePositions places them again on the next drawMain.
     cannonCount = 4;
     for (int i = 0;i<4;i++) {
         if (cannons[i] == null) {
             cannons[i] = new Body();
         }
         if (cannons[i].rotation == null)
             cannons[i].rotation = new Matrix4();
         cannons[i].rotation.m00 = 1;
         cannons[i].rotation.m01 = 0;
         cannons[i].rotation.m02 = 0;
         cannons[i].rotation.m03 = 0;
         cannons[i].rotation.m10 = 0;
         cannons[i].rotation.m11 = 1;
         cannons[i].rotation.m12 = 0;
         cannons[i].rotation.m13 = 0;
         cannons[i].rotation.m20 = 0;
         cannons[i].rotation.m21 = 0;
         cannons[i].rotation.m22 = 1;
         cannons[i].rotation.m23 = 0;
         cannons[i].rotation.m30 = 0;
         cannons[i].rotation.m31 = 0;
         cannons[i].rotation.m32 = 0;
         cannons[i].rotation.m33 = 1;
         cannons[i].health = 4;
         cannons[i].counter = 0;
         cannons[i].timer = -100;
         cannons[i].hit = false;
     }
 }
 
 
 // Draw the highlighted cannons
 public void drawWhite(GameScene renderer, GL10 gl) {
    
	    
	 	// Draws the cannons flagged hit that are still alive by the timer rule, using the white
	 	// program with back-face culling and no blending.
	 	GLES20.glUseProgram(whiteProgram);
        game.glUtil.checkGlError("glUseProgram");
        
        
        GLES20.glEnable( GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glDisable(GLES20.GL_BLEND);
        
        // Load the view matrix
         loadMatrixTransposed(game.cameraController.camera.rotation);
         Matrix.setIdentityM(viewMatrix, 0);
         Matrix.translateM(translateMatrix, 0, -game.cameraController.camera.x, -game.cameraController.camera.y, game.cameraController.camera.z);
         Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);
         
        
        // Render vertex data
		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(whiteVertexHandle, 3, GLES20.GL_FLOAT, false, 4*3, vertexBuffer);
		game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
        GLES20.glEnableVertexAttribArray(whiteVertexHandle);
        game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
		
		
		
        
        // The timer test matches drawMain's, so while it holds, each cannon is drawn in exactly
        // one of the two passes, chosen by hit.
        for (int i=0;i<4;i++) {
     		// Only draw highlighted cannons that are alive
            if (cannons[i].hit && cannons[i].timer != 0 && (cannons[i].timer >= 500 || cannons[i].timer == -100)) {
            	loadMatrix(cannons[i].rotation);
        		Matrix.translateM(translateMatrix, 0, cannons[i].x, cannons[i].y, -cannons[i].z);
        		Matrix.setIdentityM(modelMatrix, 0);
        		Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);
        		Matrix.setIdentityM(mvpMatrix, 0);
        		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

        		// Same camera-relative translation replacement as in drawExplosions.
        		offset[0] = -(cannons[i].x-game.cameraController.camera.x); offset[1] = -(cannons[i].y-game.cameraController.camera.y); offset[2] = cannons[i].z-game.cameraController.camera.z;
        		rotateVector(offset, viewMatrix);
        		mvpMatrix[12] = -tmpVec3[0];
        		mvpMatrix[13] = -tmpVec3[1];
        		mvpMatrix[14] = -tmpVec3[2];
        		Matrix.multiplyMM(mvpMatrix, 0, game.projectionMatrix, 0, mvpMatrix, 0);
        		
   		         GLES20.glUniformMatrix4fv(whiteMvpHandle, 1, false, mvpMatrix, 0);
                 
           	
   				 GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
   				game.glUtil.checkGlError("glDrawArrays");
   				
   				
            }
        }
        // Cleanup
       GLES20.glDisableVertexAttribArray(whiteVertexHandle);
       // This pass binds no texture; these calls leave unit 0 unbound.
       GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
       GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
       GLES20.glUseProgram(0);
    }
 
    
    // Place the cannons around the boss using its rotation and position
    public void updatePositions() {
    	// The field now holds whatever object getRotation returns.
    	cannonRotation = game.boss.getRotation();
     	for (int i=0;i<4;i++) {
     		cannons[i].x = cannonPositions[i*2];
     		// Every cannon sits 15.5 units above the boss origin in the boss's local frame.
     		cannons[i].y = 15.5f;
     		cannons[i].z = cannonPositions[i*2+1];
     		
     		// Rotates the local offset by the boss 3x3 as m00*x + m01*y + m02*z per row, then adds
     		// the boss position. Example: with identity rotation and the boss at (0,0,0), cannon 0
     		// lands at (-289, 15.5, 0).
     		tmpVec3[0] = cannonRotation.m00 * cannons[i].x + cannonRotation.m01 * cannons[i].y + cannonRotation.m02 * cannons[i].z;
     		tmpVec3[1] = cannonRotation.m10 * cannons[i].x + cannonRotation.m11 * cannons[i].y + cannonRotation.m12 * cannons[i].z;
     		tmpVec3[2] = cannonRotation.m20 * cannons[i].x + cannonRotation.m21 * cannons[i].y + cannonRotation.m22 * cannons[i].z;
     		
     		cannons[i].x = tmpVec3[0] + game.boss.getPosition().x;
     		cannons[i].y = tmpVec3[1] + game.boss.getPosition().y;
     		cannons[i].z = tmpVec3[2] + game.boss.getPosition().z;
     	}
     	// Aiming must follow placement, since it reads the new x and z.
     	computeAimAngles();
     	applyAimAngles();
     	
 	}
    
    // Render
    public void drawMain(GameScene renderer, GL10 gl) {
    	// game is taken from the renderer argument on each call.
    	this.game = renderer;
     	// Nothing is updated or drawn until init or loadModel has set ready.
     	if (ready) {
     	
     		updatePositions();
     		
     		
     		// A shot is attempted on each frame that passes these checks.
     		if (!renderer.isFrameBusy()&& !game.overlay.isActive() && !game.playerShip.isDestroyed() && game.playerShip.getEnergy() > 0) {
     			fireAtNearest();
     		}
     	
     	 	GLES20.glUseProgram(texProgram);
            game.glUtil.checkGlError("glUseProgram");
            
            
            GLES20.glEnable( GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glFrontFace(GLES20.GL_CCW);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
            
            // Load texture
     		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
     		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, game.boss.getTextureId());
            
            // Vertex data
    		vertexBuffer.position(0);
    		// (Float.SIZE/8)*3 is 12 bytes, the same stride as 4*3 elsewhere.
    		GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, (Float.SIZE/8)*3, vertexBuffer);
    		game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
            GLES20.glEnableVertexAttribArray(vertexPositionHandle);
            game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
            
            // Texture vectors
            uvBuffer.position(0);
    		GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 4*2, uvBuffer);
    		game.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            game.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");
            
            // Vertex normals
            smoothNormalBuffer.position(0);
    		// The lit pass uses smoothed normals, so corners shared between faces shade
    		// continuously.
    		GLES20.glVertexAttribPointer(normalsHandle, 3, GLES20.GL_FLOAT, false, 4*3, smoothNormalBuffer);
    		game.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
            GLES20.glEnableVertexAttribArray(normalsHandle);
            game.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
            
     		
            // Render each active cannon
     		for (int i=0;i<4;i++) {
     			// Only draw cannons that are alive and not highlighted
         		if (!cannons[i].hit && cannons[i].timer != 0 && (cannons[i].timer >= 500 || cannons[i].timer == -100)) {
         			
         		// Compute view
         		// Load the view matrix
         		 loadMatrixTransposed(this.game.cameraController.camera.rotation);
         		 Matrix.setIdentityM(viewMatrix, 0);
         		 Matrix.translateM(translateMatrix, 0, -this.game.cameraController.camera.x, -this.game.cameraController.camera.y, this.game.cameraController.camera.z);
         		 Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);
         			 
         			 loadMatrix(cannons[i].rotation);
            		Matrix.translateM(translateMatrix, 0, cannons[i].x, cannons[i].y, -cannons[i].z);
            		 Matrix.setIdentityM(modelMatrix, 0);
            		 Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);
            		 Matrix.setIdentityM(mvpMatrix, 0);
            		 Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            		 
            		 // Uploaded per cannon, because each cannon has its own yaw.
            		 computeNormalMatrix();
            		 GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normalMatrix3x3, 0);
            		 game.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");

            		 // Same camera-relative translation replacement as in drawExplosions.
            		 offset[0] = -(cannons[i].x-this.game.cameraController.camera.x); offset[1] = -(cannons[i].y-this.game.cameraController.camera.y); offset[2] = cannons[i].z-this.game.cameraController.camera.z;
            		 rotateVector(offset, viewMatrix);
            		 mvpMatrix[12] = -tmpVec3[0];
            		 mvpMatrix[13] = -tmpVec3[1];
            		 mvpMatrix[14] = -tmpVec3[2];
            		 Matrix.multiplyMM(mvpMatrix, 0, this.game.projectionMatrix, 0, mvpMatrix, 0);
            		 
       		         GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
       		         game.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");
                     
       				 GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
       				game.glUtil.checkGlError("glDrawArrays");
         		}
            }
     		// Cleanup
            
            GLES20.glDisableVertexAttribArray(vertexPositionHandle);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glUseProgram(0);
     	}
     	
     	
     }
    
    
    
    /**
     * Returns the public state field, which this class never assigns.
     */
    public int getState() {
        return state;
    }
    
    /**
     * Clears the hit flags on every call, unlike updateAndDraw, which skips busy frames.
     */
    public void endFrame() {
    	clearDrawFlags();
    }
    
    // Count number of active cannons
    public int countActive() {
    	// Counts cannons with health above 0; isFinished builds on this count.
    	int activeCount = 0;
    	for (int i = 0;i<4;i++) {
            if (cannons[i].health > 0)
                activeCount++;
        }
    	return activeCount;
    }
    
    // Destroy all
    public void destroyAll() {
    	for (int i = 0;i<4;i++) {
            // Health -1 also removes the cannons from findNearestCannon, which needs health 0 or
            // more, and timer 0 keeps every pass from drawing them.
            cannons[i].health = -1;
            cannons[i].timer = 0;
            game.enemyShots.clear();
        }
    }

    /**
     * The heading of cannon 0, the third row of its rotation.
     */
    public Vector3 getDirection() {
        return cannons[0].getDirection();
    }

    /**
     * i must be 0 to 3. Health 0 or below counts as destroyed.
     */
    public boolean isDestroyed(int i) {
        return cannons[i].health <= 0;
    }

    public boolean isFinished() {
        return countActive() == 0;
    }

}
