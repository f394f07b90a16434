package com.draroren.infinitum;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

public class MirrorRenderer {
	
	GameScene scene;
	Body[] sprites = new Body[1];
	float[] relativePosition = new float[3];	// sprite position relative to the camera
	private float[] rotatedOffset = new float[3];	// relative position rotated into view space
	
	public int count;
	private static String tag = "Astronaut in space - Level2MirrorRenderer";
	
	// The texture ids.
	int[] textures;
	int[] framebuffers;
	int[] depthRenderbuffers;
	int[] renderTextures;
	int width, height;
	
	boolean enabled;
	boolean framebufferCleared;
	private int objectProgram;
	private int verticesHandle;
	private int normalsHandle;
	private int mvpMatrixHandle;
	private int textureHandle;
	private int modelMatrixHandle;
	private int whiteProgram;
	private int whiteMvpMatrixHandle;
	private int whiteVerticesHandle;
	private int mirrorProgram;
	private int mirrorVerticesHandle;
	private int mirrorMvpMatrixHandle;
	private int mirrorTextureHandle;
	private int screenProgram;
	private int toScreenVerticesHandle;
	private int toScreenTextureHandle;
	
	// The vertex and texture coord matrices
	int vertexCount;  
	private FloatBuffer vertexBuffer;		// The vertex coordinate buffer
	private FloatBuffer normalBuffer;		// The normals coordinate buffer
	private FloatBuffer textureBuffer;		// The texture coordinate buffer
	private FloatBuffer mirrorTextureBuffer;	// The mirror texture coordinate buffer
	
	int mirrorVertexCount;
	private FloatBuffer mirrorVertexBuffer;
	
	private float[] modelMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	float[] wideQuadVertices;
	float[] tallQuadVertices;

	/**
	 * Scratch 4x4 in OpenGL column-major order, shared by loadMatrix, loadTransposed and the
	 * Matrix.translateM calls. Each load overwrites all 16 entries, so its result must be used
	 * before the next load.
	 */
	private float[] translateMatrix = new float[16];

	private float[] normalMatrix = new float[9];
	
	private FloatBuffer wideScreenVertexBuffer;
	private FloatBuffer tallScreenVertexBuffer;
	private FloatBuffer toScreenTextureBuffer; // The texture coordinate buffer

	private boolean wideBufferDirty = true;
	private boolean tallBufferDirty = true;

	// The camera matrix
	Matrix4 cameraMatrix = new Matrix4();
	Vector3 cameraOffset = new Vector3();
	
	static float[] quadVertices = 
	{-0.9f, 0.3f, -0.9f, 0.9f, -0.3f, 0.3f,	
	  -0.9f, 0.9f, -0.3f, 0.9f, -0.3f, 0.3f};
	static float[] quadColors = {0.01f, 0.01f, 0.01f, 1.0f, 1.0f, 0.01f, 0.01f, 1.0f,
		  1.0f, 1.0f, 1.0f, 0.01f};
	
	/**
	 * Transposes only the upper-left 3x3 and keeps m03/m13/m23 in elements 12-14. For an
	 * orthonormal camera rotation, the transpose is its inverse, which is what the view matrix
	 * needs. Any scale or shear in the camera matrix breaks that.
	 */
	private void loadTransposed(Matrix4 mat)
	{
		translateMatrix[0] = mat.m00;
		translateMatrix[1] = mat.m01;
		translateMatrix[2] = mat.m02;
		translateMatrix[3] = mat.m30;
		translateMatrix[4] = mat.m10;
		translateMatrix[5] = mat.m11;
		translateMatrix[6] = mat.m12;
		translateMatrix[7] = mat.m31;
		translateMatrix[8] = mat.m20;
		translateMatrix[9] = mat.m21;
		translateMatrix[10] = mat.m22;
		translateMatrix[11] = mat.m32;
		translateMatrix[12] = mat.m03;
		translateMatrix[13] = mat.m13;
		translateMatrix[14] = mat.m23;
		translateMatrix[15] = mat.m33;
	}
	
	/**
	 * Prepare the framebuffer for rendering, as we have to bind it
	 * @param gl
	 */
	private void bindFramebuffer(GL10 gl) {

	    // Render to our framebuffer
	    GLES20.glViewport(0,0,width,height);
	    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
	    
	    // Make this texture the target for the color buffer of our framebuffer. This call
	    // links the framebuffer to the texture.
	    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,renderTextures[0], 0);
	    
	    // Connect it all together by setting the depth render buffer as our depth buffer!
	    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthRenderbuffers[0]);	    

	    // On an incomplete framebuffer this only prints and returns, with framebuffers[0] still
	    // bound. draw() goes on to renderScene either way.
	    int testFramebuffer = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
	    if(testFramebuffer != GLES20.GL_FRAMEBUFFER_COMPLETE)
	    {
	    	System.out.println("FrameBUFFER problem!");
	    	return;
	    }
	    
	    // Clear our offscreen texture and depth attachments once
	    if(!framebufferCleared)
	    {
	    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);	    	
	    	// Stays true from here on, so this clear runs only on the first call. renderScene
	    	// clears again on every pass.
	    	framebufferCleared = true;
	    }
	}
	
	/**
	 * Brackets the offscreen pass with setPassActive so the scene can tell it is drawing the
	 * mirror image. The camera is moved after the clear and before the backdrop and board are
	 * drawn.
	 */
	private void renderScene(GL10 gl, int i)
	{
		scene.setPassActive(true);
		
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		updateCamera();
		
		scene.skybox.draw(scene, gl);
		scene.playerShip.draw(scene, gl);
		
		scene.setPassActive(false);
	}
	
	/**
	 * Applies only the upper-left 3x3 of a column-major matrix, so translation is ignored. The
	 * result always goes to rotatedOffset, and both arrays need at least 3 entries.
	 */
	private void transformDirection(float[] direction, float[] matrix)
	{
		rotatedOffset[0] = direction[0]*matrix[0] + direction[1]*matrix[4] + direction[2]*matrix[8];
		rotatedOffset[1] = direction[0]*matrix[1] + direction[1]*matrix[5] + direction[2]*matrix[9];
		rotatedOffset[2] = direction[0]*matrix[2] + direction[1]*matrix[6] + direction[2]*matrix[10];
	}
	
	/**
	 * Column-major copy with no transpose: element[col*4 + row] = m<row><col>. The translation
	 * column m03/m13/m23 ends up in elements 12-14.
	 */
	private void loadMatrix(Matrix4 mat)
	{
		translateMatrix[0] = mat.m00;
		translateMatrix[1] = mat.m10;
		translateMatrix[2] = mat.m20;
		translateMatrix[3] = mat.m30;
		translateMatrix[4] = mat.m01;
		translateMatrix[5] = mat.m11;
		translateMatrix[6] = mat.m21;
		translateMatrix[7] = mat.m31;
		translateMatrix[8] = mat.m02;
		translateMatrix[9] = mat.m12;
		translateMatrix[10] = mat.m22;
		translateMatrix[11] = mat.m32;
		translateMatrix[12] = mat.m03;
		translateMatrix[13] = mat.m13;
		translateMatrix[14] = mat.m23;
		translateMatrix[15] = mat.m33;
	}

	/**
	 * Copies the rotation part of the column-major model matrix. This serves as a normal matrix
	 * only while that 3x3 is a rotation or uniform scale.
	 */
	private void computeNormalMatrix()
	{
		// Upper-left 3x3 of the model matrix
		normalMatrix[0] = modelMatrix[0];
		normalMatrix[1] = modelMatrix[1];
		normalMatrix[2] = modelMatrix[2];
		normalMatrix[3] = modelMatrix[4];
		normalMatrix[4] = modelMatrix[5];
		normalMatrix[5] = modelMatrix[6];	
		normalMatrix[6] = modelMatrix[8];
		normalMatrix[7] = modelMatrix[9];
		normalMatrix[8] = modelMatrix[10];	
	}
	/**
	 * Puts the scene camera at the mirror viewpoint: 100 units from the level board along its own
	 * z axis, turned about 3.14 rad (a half turn to within about 0.0016 rad).
	 */
	private void updateCamera()
	{
		// Camera offset from the level board, in the board's frame
		cameraOffset.x = 0.0f;
		cameraOffset.y = 0.0f;
		cameraOffset.z = -100.0f;
		
		// Transposed transform moves the board-frame offset into world space. For a rotation-only
		// board matrix, this is its inverse.
		cameraOffset = Matrix4.transformVectorTransposed(cameraOffset, scene.playerShip.bodies[0].rotation);
		
		cameraMatrix = Matrix4.rotationAboutSecondRow(3.14f, scene.playerShip.bodies[0].rotation);
		
		cameraMatrix = Matrix4.multiplyMatrices(scene.playerShip.bodies[0].rotation, cameraMatrix);
		
		scene.cameraController.applyMatrix(cameraMatrix);
		
		// z is subtracted while x and y are added, following the same flipped-z convention as the
		// sprite translation.
		scene.cameraController.setPosition(scene.playerShip.getPosition().x + cameraOffset.x, scene.playerShip.getPosition().y + cameraOffset.y,
				scene.playerShip.getPosition().z - cameraOffset.z);
		
	}

	private void drawToScreen() 
	{
		// Depth test, culling and blending are switched off so the textured quad always covers,
		// whatever state earlier passes left.
		GLES20.glUseProgram(screenProgram);
		scene.glUtil.checkGlError("glUseProgram");

		// The enabled features
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextures[0]);
 
        // An aspect scale above 1.0 uses the wide quad. Exactly 1.0 falls to the tall one.
        if(scene.getAspectScale() > 1.0f)
        {
        	if(wideScreenVertexBuffer == null)
        	{
        		updateQuadBuffers();
        	}
        	
        	wideScreenVertexBuffer.position(0);
        	GLES20.glVertexAttribPointer(toScreenVerticesHandle, 2, GLES20.GL_FLOAT, false, 2*4, wideScreenVertexBuffer);        	
        }
        else
        {
        	if(tallScreenVertexBuffer == null)
        	{
        		updateQuadBuffers();
        	}
        	
        	tallScreenVertexBuffer.position(0);
        	GLES20.glVertexAttribPointer(toScreenVerticesHandle, 2, GLES20.GL_FLOAT, false, 2*4, tallScreenVertexBuffer);
        }

        scene.glUtil.checkGlError("glEnableVertexAttribArray maToScreenVerticesHandle");
        GLES20.glEnableVertexAttribArray(toScreenVerticesHandle);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maToScreenVerticesHandle");
        
        toScreenTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(toScreenTextureHandle, 2, GLES20.GL_FLOAT, 
        		false, 2*4, toScreenTextureBuffer);
        scene.glUtil.checkGlError("glVertexAttribPointer maToScreenTextureHandle");
        GLES20.glEnableVertexAttribArray(toScreenTextureHandle);    
        scene.glUtil.checkGlError("glEnableVertexAttribArray maToScreenTextureHandle");
        
        // Six vertices, two triangles of two-float (x, y) positions, with a stride of 2 floats × 4
        // bytes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    	scene.glUtil.checkGlError("glDrawArrays Problem!");

        GLES20.glDisableVertexAttribArray(toScreenVerticesHandle);
        GLES20.glDisableVertexAttribArray(toScreenTextureHandle);
 
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unbind the texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        
        GLES20.glUseProgram(0);
	}

	/**
	 * Builds two triangles centred on the origin. The wide quad is ±0.25 in x and ±0.25·aspect in
	 * y, so aspect 2.0 gives y = ±0.5. A branch refills its buffer only while its dirty flag is
	 * set and then clears the flag, so later calls leave the buffer unchanged until the flag is
	 * raised again.
	 */
	public void updateQuadBuffers() 
	{
		if(scene.getAspectScale() > 1.0f && wideBufferDirty)
		{
			if(wideQuadVertices == null)
			{
				wideQuadVertices = new float[12];
			}
			float heightOffset = 0.25f*scene.getAspectScale();
			wideQuadVertices[0] = -0.25f;
			wideQuadVertices[1] = -heightOffset;
			wideQuadVertices[2] = -0.25f;
				
			wideQuadVertices[3] = heightOffset;
			wideQuadVertices[4] = 0.25f;
			wideQuadVertices[5] = -heightOffset;
			wideQuadVertices[6] = -0.25f;
				
			wideQuadVertices[7] = heightOffset;
			wideQuadVertices[8] = 0.25f;
			wideQuadVertices[9] = heightOffset;
			wideQuadVertices[10] = 0.25f;
			wideQuadVertices[11] = -heightOffset;
			if(wideBufferDirty)
			{
				// glVertexAttribPointer needs a direct buffer in native byte order: 12 floats × 4
				// bytes = 48 bytes.
				ByteBuffer vbb = ByteBuffer.allocateDirect(wideQuadVertices.length * 4);
			    vbb.order(ByteOrder.nativeOrder());
				wideScreenVertexBuffer = vbb.asFloatBuffer();
				wideBufferDirty = false;
			}
			wideScreenVertexBuffer.put(wideQuadVertices);
			wideScreenVertexBuffer.position(0);
		}
		else		
		{	// tall
			if(tallBufferDirty)
			{
				if(tallQuadVertices == null)
				{
					tallQuadVertices = new float[12];
				}		
				// The tall quad is ±0.25/aspect in x and ±0.25 in y. Aspect 0.5 gives x = ±0.5,
				// and aspect 1.0 gives a 0.5 × 0.5 square.
				float widthOffset = 0.25f/(scene.getAspectScale());
				tallQuadVertices[0] = -widthOffset;
				tallQuadVertices[1] = -0.25f;
				tallQuadVertices[2] = -widthOffset;
					
				tallQuadVertices[3] = 0.25f;
				tallQuadVertices[4] = widthOffset;
				tallQuadVertices[5] = -0.25f;
				tallQuadVertices[6] = -widthOffset;
					
				tallQuadVertices[7] = 0.25f;
				tallQuadVertices[8] = widthOffset;
				tallQuadVertices[9] = 0.25f;
				tallQuadVertices[10] = widthOffset;
				tallQuadVertices[11] = -0.25f;
				if(tallBufferDirty)
				{
				    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(tallQuadVertices.length * 4);
				    byteBuffer.order(ByteOrder.nativeOrder());
				    tallScreenVertexBuffer = byteBuffer.asFloatBuffer();
					tallBufferDirty = false;
				}
		    	tallScreenVertexBuffer.put(tallQuadVertices);
		    	tallScreenVertexBuffer.position(0);
			}
		}
    	
	}
	
	/**
	 * Positions with posX inside [-1, 1] are ignored entirely. Accepted positions are pushed 200
	 * units further along z.
	 */
	public void setObjectPosition(float posX, float posY, float posZ)
	{
		if(posX > 1.0f || posX < -1.0f)
		{
			sprites[0].x = posX;
			sprites[0].y = posY;
			sprites[0].z = posZ+200.0f;		
		}
	}
	
    /**
     * Draw draws this object on the OpenGL context.
     * @param gl 
     */
	public void draw(GameScene scene, GL10 gl)
	{
		// Timers do not run while flag 4 of the game state is set
		for(int i = 0; i < 1; i++)
		{
			// A timer of -100 means no countdown. Other timers count down only while positive and
			// while bit 4 of the game-state flags is clear, so they stop at 0.
			if(sprites[i].timer != -100 && (this.scene.gameState.getFlags() & 4) != 4)
			{
				if(sprites[i].timer > 0)
				{
					sprites[i].timer--;					
				}
			}
		}
		
		// this.scene must already be set before the first call, because the timer loop above reads
		// it before drawTexturedObjects stores the parameter. Order: sprites to the current
		// target, then the offscreen mirror pass, then the mirror quad, then the render texture to
		// the screen.
		drawTexturedObjects(scene, gl);
		drawWhiteObjects(scene, gl);
	
		for(int i = 0; i < 1; i++)
		{
			// Binding sets the viewport to width × height of the render texture, and the
			// screen's framebuffer is bound again after the pass.
			bindFramebuffer(gl);

			renderScene(gl, i);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			
			// The offscreen pass set the viewport to the texture size, so it must be restored
			// before drawing to screen size.
			this.scene.resetViewport();
			drawMirror(scene, gl);
		}

		drawToScreen();
	}
	
	/**
	 * Initializes a placeholder for an object to render
	 */
	public void initialize()
	{
		// sprites must be non-null with at least one slot. Only slot 0 is reset, whatever count
		// says.
		count = 4;
		
		// For each sprite, initialize it to inactive and reset the position.
		for(int i = 0; i < 1; i++)
		{
			if(sprites[i] == null)
			{
				sprites[i] = new Body();
			}
			// The position is the identity matrix, so it is in the center of the world
			if(sprites[i].rotation == null)
			{
				sprites[i].rotation = new Matrix4();
			}
			sprites[i].rotation.m00 = 1.0f;
			sprites[i].rotation.m10 = 0.0f;
			sprites[i].rotation.m20 = 0.0f;
			sprites[i].rotation.m30 = 0.0f;
			sprites[i].rotation.m01 = 0.0f;
			sprites[i].rotation.m11 = 1.0f;
			sprites[i].rotation.m21 = 0.0f;
			sprites[i].rotation.m31 = 0.0f;
			sprites[i].rotation.m02 = 0.0f;
			sprites[i].rotation.m12 = 0.0f;
			sprites[i].rotation.m22 = 1.0f;
			sprites[i].rotation.m32 = 0.0f;
			sprites[i].rotation.m03 = 0.0f;
			sprites[i].rotation.m13 = 0.0f;
			sprites[i].rotation.m23 = 0.0f;
			sprites[i].rotation.m33 = 1.0f;

			sprites[i].kind = 4;
			sprites[i].state = 0;
			// -100 is the "no countdown" timer, so the sprite is visible as soon as it is placed.
			sprites[i].timer = -100;
			sprites[i].hit = false;
		}
	}
	
	public void drawWhiteObjects(GameScene scene, GL10 gl)
	{
		// Draw objects in white

		GLES20.glUseProgram(whiteProgram);
		this.scene.glUtil.checkGlError("glUseProgram");
		
		// The enabled features
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDisable(GLES20.GL_BLEND);

		// Load the camera rotation
		loadTransposed(this.scene.cameraController.camera.rotation);
		
		// The view matrix represents the camera view
		Matrix.setIdentityM(viewMatrix, 0);
		// The camera z is added, not subtracted, which matches the -posZ used for sprites. The
		// result is view = R^T * T(-camX, -camY, +camZ).
		Matrix.translateM(translateMatrix, 0, -this.scene.cameraController.camera.x, -this.scene.cameraController.camera.y, this.scene.cameraController.camera.z);			
		Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);
 
		// Load the vertex array, three floats ea vertex, with vertexBuffer as the source of the data
        vertexBuffer.position(0);
    	GLES20.glVertexAttribPointer(whiteVerticesHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);
        this.scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
        GLES20.glEnableVertexAttribArray(whiteVerticesHandle);        
        this.scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");
       

        // Draw the triangles which are white
        for(int i = 0; i < 1; i++)
    	{
    		// A sprite is drawn only with timer -100 or timer ≥ 500. Timers from 0 to 499 hide it,
    		// so a countdown from above 500 shows it for the first part only.
    		if(sprites[i].hit && sprites[i].timer != 0 && 
    				(sprites[i].timer >= 500 || sprites[i].timer == -100))
    		{

    	        // Reset the model position
    	        loadMatrix(sprites[i].rotation);
    			Matrix.translateM(translateMatrix, 0, sprites[i].x, sprites[i].y, -sprites[i].z);	
    			
    			// Set the matrix to identity and add the position offset.
    			// The model matrix maps the vertices in model space into world space    			
    			Matrix.setIdentityM(modelMatrix, 0);
    			Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);
    			
    			// The total model-view-projection matrix is the view matrix multiplied by the model matrix
    			// and then by the projection matrix.
    			Matrix.setIdentityM(mvpMatrix, 0);
    			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
    				
				// position of the sprite relative to the camera, rotated into view space
				relativePosition[0] = -(sprites[i].x - this.scene.cameraController.camera.x);
				relativePosition[1] = -(sprites[i].y - this.scene.cameraController.camera.y);
				relativePosition[2] = sprites[i].z - this.scene.cameraController.camera.z;
				transformDirection(relativePosition, viewMatrix);

				// store the rotated translation in elements [12]-[14] of mvp
				mvpMatrix[12] = -rotatedOffset[0];
				mvpMatrix[13] = -rotatedOffset[1];
				mvpMatrix[14] = -rotatedOffset[2];
				
    			// Apply the projection matrix to get the final rendered output
    			Matrix.multiplyMM(mvpMatrix, 0, this.scene.projectionMatrix, 0, mvpMatrix, 0);
				       		 
    			// Load the uniform with the resultant MVP matrix
    			GLES20.glUniformMatrix4fv(whiteMvpMatrixHandle, 1, false, mvpMatrix, 0);
                
    			// Draw the shape
    			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
                this.scene.glUtil.checkGlError("glDrawArrays");
    		}    		
    	}
        
        // Disable the Vertices attrib array.
        GLES20.glDisableVertexAttribArray(whiteVerticesHandle);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unbind the texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        
        GLES20.glUseProgram(0);
	}
	
	public void drawTexturedObjects(GameScene scene, GL10 gl)
	{
		// The scene is stored before the enabled check, so it is kept even when nothing is drawn.
		this.scene = scene;
		
		if(!enabled)
		{
			return;
		}
		
		GLES20.glUseProgram(objectProgram);
		scene.glUtil.checkGlError("glUseProgram");
		
		// The enabled features
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		
        // Reset the vertex position
		vertexBuffer.position(0);
    	// Three floats per vertex, 12-byte stride. The draw count vertexCount/3 therefore treats
    	// vertexCount as a count of coordinates, not vertices.
    	GLES20.glVertexAttribPointer(verticesHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
        GLES20.glEnableVertexAttribArray(verticesHandle);        
        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

        // Reset the texture position
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, 
        		false, 2*4, textureBuffer);
        scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureHandle);    
        scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");
        
        // Reset the normals position
        normalBuffer.position(0);
    	GLES20.glVertexAttribPointer(normalsHandle, 3, GLES20.GL_FLOAT, false, 3*4, normalBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
        GLES20.glEnableVertexAttribArray(normalsHandle);        
        scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
        
        for(int i = 0; i < 1; i++)
        {
	        // The model matrix maps the vertices in model space into world space.
			if(!sprites[i].hit && sprites[i].timer != 0 && 
    				(sprites[i].timer >= 500 || sprites[i].timer == -100))
    		{
				loadTransposed(scene.cameraController.camera.rotation);
				
				// The view matrix represents the camera view
				Matrix.setIdentityM(viewMatrix, 0);
				Matrix.translateM(translateMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);			
				Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);

    	        // Reset the model position
    	        loadMatrix(sprites[i].rotation);
    			Matrix.translateM(translateMatrix, 0, sprites[i].x, sprites[i].y, -sprites[i].z);	
    			
    			// Set the matrix to identity and add the position offset.
    			// The model matrix maps the vertices in model space into world space    			
    			Matrix.setIdentityM(modelMatrix, 0);
    			Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);

    			// The total model-view-projection matrix is the view matrix multiplied by the model matrix
    			// and then by the projection matrix.
    			Matrix.setIdentityM(mvpMatrix, 0);
    			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
    			
    			// The normal matrix is the rotation part of the model matrix
    			computeNormalMatrix();

                // The 3x3 normal matrix is uploaded through the model-matrix handle, so the shader
                // uniform there must be a mat3.
                GLES20.glUniformMatrix3fv(modelMatrixHandle, 1, false, normalMatrix, 0);
                scene.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");

				// position of the sprite relative to the camera, rotated into view space
				relativePosition[0] = -(sprites[i].x - scene.cameraController.camera.x);
				relativePosition[1] = -(sprites[i].y - scene.cameraController.camera.y);
				relativePosition[2] = sprites[i].z - scene.cameraController.camera.z;
				transformDirection(relativePosition, viewMatrix);

				// store the rotated translation in elements [12]-[14] of mvp
				mvpMatrix[12] = -rotatedOffset[0];
				mvpMatrix[13] = -rotatedOffset[1];
				mvpMatrix[14] = -rotatedOffset[2];

    			// Apply the projection matrix to get the final rendered output
    			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
                
    			// Load the uniform with the resultant MVP matrix
    			GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
    			scene.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");
                
    			// Draw the shape
    			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
                scene.glUtil.checkGlError("glDrawArrays");
    		}    		
    	}        

        
        // Disable the Vertices attrib array.
        GLES20.glDisableVertexAttribArray(verticesHandle);
        GLES20.glDisableVertexAttribArray(textureHandle);
        GLES20.glDisableVertexAttribArray(normalsHandle);
 
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUseProgram(0);
	}

	/**
	 * Draws the mirror geometry with the offscreen render texture bound to unit 0. It uses its own
	 * vertex count and buffers, independent of the sprite geometry.
	 */
	public void drawMirror(GameScene scene, GL10 gl)
	{
		
		this.scene = scene;
		if(!enabled)
		{
			return;
		}
		
		GLES20.glUseProgram(mirrorProgram);
		scene.glUtil.checkGlError("glUseProgram");
		
		// The enabled features
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextures[0]);

        // Reset the vertex position
		mirrorVertexBuffer.position(0);
    	GLES20.glVertexAttribPointer(mirrorVerticesHandle, 3, GLES20.GL_FLOAT, false, 3*4, mirrorVertexBuffer);
        scene.glUtil.checkGlError("glEnableVertexAttribArray maMirrorVerticesHandle");
        GLES20.glEnableVertexAttribArray(mirrorVerticesHandle);        
        scene.glUtil.checkGlError("glEnableVertexAttribArray maMirrorVerticesHandle");

        // Reset the texture position
        mirrorTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mirrorTextureHandle, 2, GLES20.GL_FLOAT, 
        		false, 2*4, mirrorTextureBuffer);
        scene.glUtil.checkGlError("glVertexAttribPointer maMirrorTextureHandle");
        GLES20.glEnableVertexAttribArray(mirrorTextureHandle);    
        scene.glUtil.checkGlError("glEnableVertexAttribArray maMirrorTextureHandle");
        
        // Unlike the sprite passes, this loop has no white or timer check, so slot 0's position
        // places the mirror whenever enabled is true.
        for(int i = 0; i < 1; i++)
        {
	        // The model matrix maps the vertices in model space into world space.
	        
			loadTransposed(scene.cameraController.camera.rotation);
			
			// The view matrix represents the camera view
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.translateM(translateMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);			
			Matrix.multiplyMM(viewMatrix, 0, translateMatrix, 0, viewMatrix, 0);

	        // Reset the model position
	        loadMatrix(sprites[i].rotation);
			Matrix.translateM(translateMatrix, 0, sprites[i].x, sprites[i].y, -sprites[i].z);	
			
			// Set the matrix to identity and add the position offset.
			// The model matrix maps the vertices in model space into world space    			
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0);
			
			// The total model-view-projection matrix is the view matrix multiplied by the model matrix
			// and then by the projection matrix.
			Matrix.setIdentityM(mvpMatrix, 0);
			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
				

			// position of the sprite relative to the camera, rotated into view space
			relativePosition[0] = -(sprites[i].x - scene.cameraController.camera.x);
			relativePosition[1] = -(sprites[i].y - scene.cameraController.camera.y);
			relativePosition[2] = sprites[i].z - scene.cameraController.camera.z;
			transformDirection(relativePosition, viewMatrix);

			// store the rotated translation in elements [12]-[14] of mvp
			mvpMatrix[12] = -rotatedOffset[0];
			mvpMatrix[13] = -rotatedOffset[1];
			mvpMatrix[14] = -rotatedOffset[2];

			// Apply the projection matrix to get the final rendered output
			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
            
			// Load the uniform with the resultant MVP matrix
			GLES20.glUniformMatrix4fv(mirrorMvpMatrixHandle, 1, false, mvpMatrix, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muMirrorMVPMatrixHandle");
            
			// Draw the shape
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mirrorVertexCount/3);
            scene.glUtil.checkGlError("glDrawArrays");
    	}        

        
        // Disable the Vertices attrib array.
        GLES20.glDisableVertexAttribArray(mirrorVerticesHandle);
        GLES20.glDisableVertexAttribArray(mirrorTextureHandle);
 
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUseProgram(0);
	}
}
