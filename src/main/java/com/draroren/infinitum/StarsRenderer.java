/*
 * Renders a background star field with additive blending in four passes, each drawing the same
 * star vertices placed at a different point from the camera controller's position history.
 * initialize must run first, with a current GL context: it builds the shader program, looks up its
 * inputs, generates the star buffers and uploads the texture. draw does nothing until that upload
 * sets textureLoaded. Each draw picks a history entry for every pass from a running counter plus
 * the history index, fades the pass near the ends of its 400-step cycle, and afterwards advances
 * the counters when the scene is not busy.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Matrix4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class StarsRenderer {
    private static String rendererName = "Robin in space - StarsRenderer";
	/**
	 * Asset paths read through scene.glUtil in initialize to get the shader sources.
	 */
	private final String vertexShaderPath = "shaders/stars/stars.vert";
	private final String fragmentShaderPath = "shaders/stars/stars.frag";
	
	/**
	 * Set by initialize and replaced on every draw call; its glUtil, cameraController and
	 * projectionMatrix are read while drawing.
	 */
	GameScene scene = null;
	/**
	 * Becomes true only at the end of loadTexture, and draw skips all work while it is false. It
	 * also stays false when initialize returns early after a failed program build.
	 */
	boolean textureLoaded = false;
	
	private Bitmap starBitmap;
	/**
	 * Column-major working matrices reused by every pass instead of being allocated per draw.
	 */
	private float[] viewMatrix = new float[16];
	private float[] starModelMatrix = new float[16];
	private float[] mvMatrix = new float[16]; 
	private float[] cameraMatrix = new float[16];
	
	/**
	 * Receives the single texture name from glGenTextures; element 0 is bound in loadTexture and
	 * in draw.
	 */
	int textureIds[] = new int[1];
	
	/**
	 * Holds data only inside generateStars and is nulled once copied into its direct buffer, as is
	 * sequenceData below.
	 */
	float[] starPositions = null;
	private FloatBuffer positionBuffer = null;
	
	float[] sequenceData = null;
	private FloatBuffer sequenceBuffer = null;
	
	private int verticeNumberHandle;
	private int positionHandle;
	
	/**
	 * Uniform and attribute locations, looked up once in initialize; each lookup is checked for
	 * -1.
	 */
	private int mvpMatrixHandle;
	private int camOffsetHandle;
	private int sequenceHandle;
	
	/**
	 * Output of rotateVector, read right after each call to set a pass's translation.
	 */
	private float[] cameraOffsetVector = new float[3];
	/**
	 * Difference between the chosen history point and the camera: x and y are camera minus
	 * history, and z is history minus camera.
	 */
	float[] starOffset = new float[3];
	
	/**
	 * Per-pass cycle counters in 0..399, started 100 apart by generateStars. advanceOffsets steps
	 * all four together, so the spacing stays 100 modulo 400.
	 */
	private int offsetA, offsetB, offsetC, offsetD;
	
	private int program;
	
	/**
	 * Steps each counter by one and wraps it to 0 on reaching 400. For example, offsetD at 399
	 * goes to 0 while offsetA goes from 99 to 100.
	 */
	private void advanceOffsets() {
		offsetA++;
		if (offsetA >= 400)
			offsetA = 0;
		
		offsetB++;
		if (offsetB >= 400)
			offsetB = 0;
		
		offsetC++;
		if (offsetC >= 400)
			offsetC = 0;
		
		offsetD++;
		if (offsetD >= 400)
			offsetD = 0;
	}

    /**
     * Fills the column-major array that android.opengl.Matrix expects. The rotation block is
     * written transposed from the fields (m00, m10, m20 fill column 0), while m03, m13, m23 and
     * m30..m33 keep their places.
     */
    private void setCameraMatrix (Matrix4 source) {
        cameraMatrix[0] = source.m00;
        cameraMatrix[1] = source.m10;
        cameraMatrix[2] = source.m20;
        cameraMatrix[3] = source.m03;

        cameraMatrix[4] = source.m01;
        cameraMatrix[5] = source.m11;
        cameraMatrix[6] = source.m21;
        cameraMatrix[7] = source.m13;

        cameraMatrix[8] = source.m02;
        cameraMatrix[9] = source.m12;
        cameraMatrix[10] = source.m22;
        cameraMatrix[11] = source.m23;

        cameraMatrix[12] = source.m30;
        cameraMatrix[13] = source.m31;
        cameraMatrix[14] = source.m32;
        cameraMatrix[15] = source.m33;
    }

	/**
	 * Multiplies source by the upper-left 3x3 of the column-major matrix, so the translation in
	 * elements 12 to 14 is ignored. The result goes into cameraOffsetVector rather than being
	 * returned.
	 */
	private void rotateVector (float[] source, float[] matrix) {
		cameraOffsetVector[0] =
			source[0]*matrix[0] + source[1]*matrix[4] + source[2]*matrix[8];
		cameraOffsetVector[1] =
			source[0]*matrix[1] + source[1]*matrix[5] + source[2]*matrix[9];
		cameraOffsetVector[2] =
			source[0]*matrix[2] + source[1]*matrix[6] + source[2]*matrix[10];
	}
	
	private void generateStars() {
		float x, y, z;
		Random generator = new Random();
		starPositions = new float[600*3*3];
		sequenceData = new float[600*3];
		// A fixed seed of 1 gives the same star layout on every run.
		generator.setSeed(1);
		
		for (int loop=0; loop < 600; loop++) {
			// Rejection sampling draws points uniformly in a cube from -750 to 750 on each axis. A
			// point is redrawn while its squared distance from the origin is under 3000, which
			// keeps every star at least about 54.8 units from the centre.
			do {
				x = -750 + 1500*generator.nextFloat();
				y = -750 + 1500*generator.nextFloat();
				z = -750 + 1500*generator.nextFloat();
			} while (((x*x)+(y*y)+(z*z) < 3000));
			// Each star becomes three vertices with the same position, 9 floats per star.
			// sequenceData gives them the numbers 0, 1 and 2, which feed aVerticeNumber so the
			// three copies can be told apart.
			starPositions[loop*9+0] = x;
			starPositions[loop*9+1] = y;
			starPositions[loop*9+2] = z;
			sequenceData[loop*3+0] = 0;
			starPositions[loop*9+3] = x;
			starPositions[loop*9+4] = y;
			starPositions[loop*9+5] = z;
			sequenceData[loop*3+1] = 1;
			starPositions[loop*9+6] = x;
			starPositions[loop*9+7] = y;
			starPositions[loop*9+8] = z;
			sequenceData[loop*3+2] = 2;
		}
		
        // Client-side arrays given to glVertexAttribPointer must be direct buffers in native byte
        // order, sized at 4 bytes per float.
        ByteBuffer vbb = ByteBuffer.allocateDirect(starPositions.length * 4);
        vbb.order(ByteOrder.nativeOrder());
		positionBuffer = vbb.asFloatBuffer();
		positionBuffer.put(starPositions);
		// Rewinds so GL reads from the first float; the same is done for sequenceBuffer and again
		// at the start of every draw.
		positionBuffer.position(0);
		
		ByteBuffer sbb = ByteBuffer.allocateDirect(sequenceData.length * 4);
		sbb.order(ByteOrder.nativeOrder());
		sequenceBuffer = sbb.asFloatBuffer();
		sequenceBuffer.put(sequenceData);
		sequenceBuffer.position(0);
		
		sequenceData = null;
		starPositions = null;
		
		// The counters start a quarter cycle apart, so the passes sit at different history points
		// and fade at different times.
		offsetA = 0;
		offsetB = 100;
		offsetC = 200;
		offsetD = 300;
	}
	
	/**
	 * Creates one texture on unit 0, sets its sampling, uploads the star bitmap with mipmaps and
	 * finally sets textureLoaded; needs a current GL context.
	 */
	public void loadTexture(Context context) {
		InputStream is;
		
		GLES20.glGenTextures(1, textureIds, 0);
	    
	    // texture unit
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    
	    // texture
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

	   
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
       
        // These integer calls replace the filters set by the two float calls just above, since the
        // last setting wins. The mipmapped minification filter relies on the glGenerateMipmap call
        // after the upload.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
			    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR );

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
	   
        // Clamping both axes keeps sampling at the image edges from wrapping to the opposite side.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
       
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         
	    // load bitmap
        is = context.getResources().openRawResource(
        			R.drawable.star264x64);

        // The stream is closed in finally even if decoding throws; an IOException on close is
        // ignored.
        try {
        	starBitmap = BitmapFactory.decodeStream(is);
        } finally {
           try {
               is.close();
           } catch(IOException e) {
               // Ignore.
           }
        }
	
        // Uploads the bitmap as level 0 of the bound texture, then builds the smaller levels the
        // min filter samples. GL keeps its own copy of the pixels, so the bitmap is recycled
        // afterwards.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, starBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        
        // tidy up
        starBitmap.recycle();
        
		// Set last, so draw starts only once the texture is fully uploaded.
		textureLoaded = true;
	}
	
	
	public StarsRenderer() {
		
	}

	
	/**
	 * Must run before draw with a current GL context. It goes in order: shader sources, program,
	 * input handles, star buffers, then texture.
	 */
	public void initialize(GameScene newScene, Context context) {
		scene = newScene;
		
		// load shaders
		String vertexShader = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);

		// build program
		program = scene.glUtil.createProgram(rendererName, vertexShader, fragmentShader);

		// check result
		if (program == 0) {
		    // Returning here leaves textureLoaded false, so draw renders nothing instead of using
		    // a program that failed to build.
		    return;
		}
		
		// get handle to vertex position
		positionHandle = GLES20.glGetAttribLocation(program, "aVertexPosition"); 
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		// GLSL compilers drop inputs a shader never uses, so -1 means the name is absent or
		// unused; every lookup here treats that as fatal.
		if (positionHandle == -1) {
		    throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
	
		// get handle to matrix
		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixHandle == -1) {
		    throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}
	
		// get handle to sequence number
		sequenceHandle = GLES20.glGetUniformLocation(program, "uSequenceNr");
		scene.glUtil.checkGlError("glGetUniformLocation uSequenceNr");
		if (sequenceHandle == -1) {
		    throw new RuntimeException("Could not get attrib location for muSequenceHandle");
		}
	
		// get handle to camera offset
		camOffsetHandle = GLES20.glGetUniformLocation(program, "uCamOffset");
		scene.glUtil.checkGlError("glGetUniformLocation uCamOffset");
		if (camOffsetHandle == -1) {
		    throw new RuntimeException("Could not get attrib location for muCamOffsetHandle");
		}
	
		// get handle to vertice number
		verticeNumberHandle = GLES20.glGetAttribLocation(program, "aVerticeNumber"); 
		scene.glUtil.checkGlError("glGetAttribLocation aVerticeNumber");
		if (verticeNumberHandle == -1) {
		    throw new RuntimeException("Could not get attrib location for aVerticeNumber");
		}
		
		
		generateStars();
		
		loadTexture(context);
	}
	
	
	/**
	 * Sets shared GL state once, then runs four passes. Each pass differs only in its counter, its
	 * uSequenceNr value of 0 to 3 and the history entry it translates to.
	 */
	public void draw(GameScene newScene, GL10 dummy) {
		// vars
		int sequenceNr;
		float camOffset;
		
		scene = newScene;
		
		if (textureLoaded) {
			// set program
			GLES20.glUseProgram(program);
			scene.glUtil.checkGlError("glUseProgram");
			
			// disable depth test and culling
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// With depth test and culling off, stars are neither hidden by one another nor dropped
			// for facing away.
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			
			// enable blend
			GLES20.glEnable(GLES20.GL_BLEND);
			// GL_ONE, GL_ONE adds each fragment's color to what is already drawn, so overlapping
			// stars and layers brighten instead of covering each other.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
	 		
			// attach position buffer
	        positionBuffer.position(0);
	        // A stride of 12 bytes is three floats, one position per vertex. The stride of 4 below
	        // is one float per vertex for the vertex number.
	        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, positionBuffer);
			scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
	        GLES20.glEnableVertexAttribArray(positionHandle);
	        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
	        
	        // attach vertice number buffer
	        sequenceBuffer.position(0);
	        GLES20.glVertexAttribPointer(verticeNumberHandle, 1, GLES20.GL_FLOAT, false, 4, sequenceBuffer);
	        scene.glUtil.checkGlError("glVertexAttribPointer maNumVerticeHandle");
	        GLES20.glEnableVertexAttribArray(verticeNumberHandle);
	        scene.glUtil.checkGlError("glEnableVertexAttribArray maNumVerticeHandle");
	        
	        // bind textures
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        
	        // texture
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);      

	        // now render stars

	        // render first layer
	        sequenceNr = 0;
	        // Index into the camera history: counter plus history index, wrapped once at 400. For
	        // example, offsetA 350 with history index 120 gives 470, then 70. One subtraction
	        // keeps the index in 0..399 only while getHistoryIndex returns less than 400, and
	        // history must hold at least 400 entries.
	        sequenceNr += offsetA+scene.cameraController.getHistoryIndex();
	        if (sequenceNr >= 400)
	        	sequenceNr -= 400;
	        // uSequenceNr receives the pass number, 0 here, not the history index computed above.
	        GLES20.glUniform1f(sequenceHandle, 0);
			scene.glUtil.checkGlError("glUniform1f glUniform1f");
			
			// Fade factor for the pass. It rises from 0 at counter 0 to 0.98 at 49, stays 1 from
			// 50 to 380, then falls from 0.95 at 381 to 0.05 at 399. The layer therefore fades
			// around the point where its counter wraps.
			if (offsetA > 380)
				camOffset = (400-offsetA)/20.0f;
			else if (offsetA < 50)
				camOffset = offsetA/50.0f;
			else
				camOffset = 1;
			
	        GLES20.glUniform1f(camOffsetHandle, camOffset);
	        scene.glUtil.checkGlError("glUniform1f glUniform1f");
	        
	        // set camera first
            setCameraMatrix(scene.cameraController.camera.rotation);
	    	
			Matrix.setIdentityM(viewMatrix, 0);
			// x and y are negated and z is not, matching the model translation below, which
			// negates only the history z. The camera rotation is reloaded before every pass
			// because translateM changes cameraMatrix in place.
			Matrix.translateM(cameraMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
			Matrix.multiplyMM(viewMatrix, 0, cameraMatrix, 0, viewMatrix, 0);
			
			// then stars
			Matrix.setIdentityM(starModelMatrix, 0);
			// Places this star layer at the chosen history point.
			Matrix.translateM(starModelMatrix, 0,
						scene.cameraController.history.get(sequenceNr).x,
						scene.cameraController.history.get(sequenceNr).y,
						-scene.cameraController.history.get(sequenceNr).z);
			Matrix.setIdentityM(mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, starModelMatrix, 0); 
			
			// The translation is recomputed as the view rotation applied to (history x minus
			// camera x, history y minus camera y, camera z minus history z) and written over
			// elements 12 to 14. The result therefore holds only that difference and none of the
			// translation in m30..m32 of the camera rotation.
			starOffset[0] = -(scene.cameraController.history.get(sequenceNr).x-scene.cameraController.camera.x);
			starOffset[1] = -(scene.cameraController.history.get(sequenceNr).y-scene.cameraController.camera.y);
			starOffset[2] = +(scene.cameraController.history.get(sequenceNr).z-scene.cameraController.camera.z);
			rotateVector(starOffset, viewMatrix);
			mvMatrix[12] = -cameraOffsetVector[0];
			mvMatrix[13] = -cameraOffsetVector[1];
			mvMatrix[14] = -cameraOffsetVector[2];
						
			
			// apply projection
	 		Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);
	    	
	    	// pass in the MVP matrix
	        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvMatrix, 0);
	        scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

	        // actual draw :)
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 200*3);
	        // The draw above covers 600 vertices from index 0, which is 200 triangles. These are
	        // the first 200 of the 600 generated stars, the same ones in every pass.
	        scene.glUtil.checkGlError("glDrawArrays");
	        
			
			// render second layer
	        sequenceNr = 0;
	        // Same steps as the first pass, but with offsetB. Since offsetB runs 100 ahead of
	        // offsetA modulo 400, this layer uses a history entry 100 steps further on.
	        sequenceNr += offsetB+scene.cameraController.getHistoryIndex();
	        if (sequenceNr >= 400)
	        	sequenceNr -= 400;
	        GLES20.glUniform1f(sequenceHandle, 1);
			scene.glUtil.checkGlError("glUniform1f glUniform1f");
			
			// For example, offsetB at 390 gives (400-390)/20 = 0.5.
			if (offsetB > 380)
				camOffset = (400-offsetB)/20.0f;
			else if (offsetB < 50)
				camOffset = offsetB/50.0f;
			else
				camOffset = 1;
			
	        GLES20.glUniform1f(camOffsetHandle, camOffset);
	        scene.glUtil.checkGlError("glUniform1f glUniform1f");
	        
	        // set camera first
	        setCameraMatrix(scene.cameraController.camera.rotation);
	    	
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.translateM(cameraMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
			Matrix.multiplyMM(viewMatrix, 0, cameraMatrix, 0, viewMatrix, 0);
			
			// then stars
			Matrix.setIdentityM(starModelMatrix, 0);
			Matrix.translateM(starModelMatrix, 0,
						scene.cameraController.history.get(sequenceNr).x,
						scene.cameraController.history.get(sequenceNr).y,
						-scene.cameraController.history.get(sequenceNr).z);
			Matrix.setIdentityM(mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, starModelMatrix, 0);
			
			
			starOffset[0] = -(scene.cameraController.history.get(sequenceNr).x-scene.cameraController.camera.x);
			starOffset[1] = -(scene.cameraController.history.get(sequenceNr).y-scene.cameraController.camera.y);
			starOffset[2] = +(scene.cameraController.history.get(sequenceNr).z-scene.cameraController.camera.z);
			rotateVector(starOffset, viewMatrix);
			mvMatrix[12] = -cameraOffsetVector[0];
			mvMatrix[13] = -cameraOffsetVector[1];
			mvMatrix[14] = -cameraOffsetVector[2];
						
			
			// apply projection
	 		Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);
	    	
	    	// pass in the MVP matrix
	        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvMatrix, 0);
	        scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

	        // actual draw :)
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 200*3);
	        scene.glUtil.checkGlError("glDrawArrays");
	        
	        
			
			// render third layer
	        sequenceNr = 0;
	        // offsetC starts at 200, half a cycle from offsetA, so this layer's fade never
	        // coincides with the first layer's.
	        sequenceNr += offsetC+scene.cameraController.getHistoryIndex();
	        if (sequenceNr >= 400)
	        	sequenceNr -= 400;
	        GLES20.glUniform1f(sequenceHandle, 2);
			scene.glUtil.checkGlError("glUniform1f glUniform1f");
			
			// For example, offsetC at 25 gives 25/50 = 0.5.
			if (offsetC > 380)
				camOffset = (400-offsetC)/20.0f;
			else if (offsetC < 50)
				camOffset = offsetC/50.0f;
			else
				camOffset = 1;
			
	        GLES20.glUniform1f(camOffsetHandle, camOffset);
	        scene.glUtil.checkGlError("glUniform1f glUniform1f");
	        
	        // set camera first
	        setCameraMatrix(scene.cameraController.camera.rotation);
	    	
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.translateM(cameraMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
			Matrix.multiplyMM(viewMatrix, 0, cameraMatrix, 0, viewMatrix, 0);
			
			// then stars
			Matrix.setIdentityM(starModelMatrix, 0);
			Matrix.translateM(starModelMatrix, 0,
						scene.cameraController.history.get(sequenceNr).x,
						scene.cameraController.history.get(sequenceNr).y,
						-scene.cameraController.history.get(sequenceNr).z);
			Matrix.setIdentityM(mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, starModelMatrix, 0);
			
			
			starOffset[0] = -(scene.cameraController.history.get(sequenceNr).x-scene.cameraController.camera.x);
			starOffset[1] = -(scene.cameraController.history.get(sequenceNr).y-scene.cameraController.camera.y);
			starOffset[2] = +(scene.cameraController.history.get(sequenceNr).z-scene.cameraController.camera.z);
			rotateVector(starOffset, viewMatrix);
			mvMatrix[12] = -cameraOffsetVector[0];
			mvMatrix[13] = -cameraOffsetVector[1];
			mvMatrix[14] = -cameraOffsetVector[2];
						
			
			// apply projection
	 		Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);
	    	
	    	// pass in the MVP matrix
	        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvMatrix, 0);
	        scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

	        // actual draw :)
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 200*3);
	        scene.glUtil.checkGlError("glDrawArrays");
	        
	        
			
			// render fourth layer
	        sequenceNr = 0;
	        // offsetD starts at 300, completing the quarter-cycle spacing of the four layers.
	        sequenceNr += offsetD+scene.cameraController.getHistoryIndex();
	        if (sequenceNr >= 400)
	        	sequenceNr -= 400;
	        GLES20.glUniform1f(sequenceHandle, 3);
			scene.glUtil.checkGlError("glUniform1f glUniform1f");
			
			// offsetD at 380 is not above 380, so it still gets a factor of 1; the fade-out starts
			// at 381.
			if (offsetD > 380)
				camOffset = (400-offsetD)/20.0f;
			else if (offsetD < 50)
				camOffset = offsetD/50.0f;
			else
				camOffset = 1;
			
	        GLES20.glUniform1f(camOffsetHandle, camOffset);
	        scene.glUtil.checkGlError("glUniform1f glUniform1f");
	        
	        // set camera first
	        setCameraMatrix(scene.cameraController.camera.rotation);
	    	
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.translateM(cameraMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
			Matrix.multiplyMM(viewMatrix, 0, cameraMatrix, 0, viewMatrix, 0);
			
			// then stars
			Matrix.setIdentityM(starModelMatrix, 0);
			Matrix.translateM(starModelMatrix, 0,
						scene.cameraController.history.get(sequenceNr).x,
						scene.cameraController.history.get(sequenceNr).y,
						-scene.cameraController.history.get(sequenceNr).z);
			Matrix.setIdentityM(mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, starModelMatrix, 0);
			
			
			starOffset[0] = -(scene.cameraController.history.get(sequenceNr).x-scene.cameraController.camera.x);
			starOffset[1] = -(scene.cameraController.history.get(sequenceNr).y-scene.cameraController.camera.y);
			starOffset[2] = +(scene.cameraController.history.get(sequenceNr).z-scene.cameraController.camera.z);
			rotateVector(starOffset, viewMatrix);
			mvMatrix[12] = -cameraOffsetVector[0];
			mvMatrix[13] = -cameraOffsetVector[1];
			mvMatrix[14] = -cameraOffsetVector[2];
						
			
			// apply projection
	 		Matrix.multiplyMM(mvMatrix, 0, scene.projectionMatrix, 0, mvMatrix, 0);
	    	
	    	// pass in the MVP matrix
	        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvMatrix, 0);
	        scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

	        // actual draw :)
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 200*3);
	        scene.glUtil.checkGlError("glDrawArrays");

	        // disable blend
	        GLES20.glDisable(GLES20.GL_BLEND);
	 		
			// disable things
	        GLES20.glDisableVertexAttribArray(positionHandle);
	        // The attribute arrays, texture binding and program are released, so later renderers
	        // do not inherit this renderer's enabled arrays.
	        GLES20.glDisableVertexAttribArray(verticeNumberHandle);
	        
	        // disable texture
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);        
	        
			// unset program
			GLES20.glUseProgram(0);
			
			// Counters advance at most once per draw, and only when the scene reports its frame is
			// not busy; while it is busy, the layers keep their history positions.
			if (!scene.isFrameBusy())
				advanceOffsets();
		}
	}
}
