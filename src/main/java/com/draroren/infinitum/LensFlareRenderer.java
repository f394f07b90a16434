/*
 * Renders a lens flare for one fixed light. init compiles the shader program and uploads the flare
 * texture, and loadGeometry reads a mesh from assets into direct buffers and sets six flare
 * entries. Each frame, draw calls updatePosition, which rotates the light by the camera rotation
 * and projects it to screen coordinates; draw returns early when the light is too far from the
 * centre or behind the camera. Otherwise the same mesh is drawn six times with additive blending,
 * each copy shifted along the line from the light through the screen centre and faded as the light
 * nears the edge. Both init and loadGeometry must run with a GL context current before draw,
 * because draw reads the program, texture, mesh buffers and flare entries they set up.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.draroren.infinitum.math.Keyframe;
import com.draroren.infinitum.math.Matrix4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LensFlareRenderer {
	GameScene scene = null;
	private final String vertexShaderPath = "shaders/lensflare/lensflare.vert";
	private final String fragmentShaderPath = "shaders/lensflare/lensflare.frag";
	private static String TAG = "Kent in space - LensFlareRenderer";
	private int programHandle;
	private int textureCoordHandle;
	private int vertexPositionHandle;
	private int sizeHandle;
	private int sizeMultiplierHandle;
	private int screenOffsetHandle;
	private int alphaHandle;
	private int textureOffsetHandle;
	private Bitmap lensBitmap;
	/**
	 * Only entries 0 to 5 are filled by initFlares and read by draw.
	 */
	private Keyframe[] flares = new Keyframe[10];
	/**
	 * Filled by loadMatrix; only the upper-left 3x3 part (indices 0-2, 4-6, 8-10) is read by
	 * transformVector.
	 */
	private float[] matrix = new float[16];
	/**
	 * Output of transformVector, overwritten on each call.
	 */
	private float[] transformedPos = new float[3];
	float[] lightPosition = new float[3];
	/**
	 * Set by updatePosition and read by draw: the light's screen position, its distance from the
	 * centre, and the step direction along which the flares are spread.
	 */
	float screenX, screenY, screenRadius, flareDirX, flareDirY;
	
	boolean initialized = false;
	/**
	 * Each flag clears once its direct buffer is allocated, so each orientation allocates its
	 * 48-byte buffer only once.
	 */
	private boolean landscapeBufferNew = true;
	private boolean portraitBufferNew = true;
	float[] landscapeCoords = null;
	float[] portraitCoords = null;
	private FloatBuffer landscapeBuffer = null;
	private FloatBuffer portraitBuffer = null;
	/**
	 * Both counts are numbers of floats, not vertices; draw divides vertexCount by 3.
	 */
	int vertexCount = 0, textureCoordCount = 0;
	float[] vertexData = null;
	float[] vertices = null;
	private FloatBuffer vertexBuffer = null;
	float[] textureCoords = null;
	private FloatBuffer textureBuffer = null;
	int[] textureIds = new int[1];

	/**
	 * type goes to order, and xpos goes to qx, which draw sends as texXOffset. distance goes to qz,
	 * which draw uses as the offset distance along the flare direction. sizeMultiplier goes to qw,
	 * which draw sends as uSizeMultiplier.
	 */
	private void setFlare(int index, int type, float xpos, float ypos, float distance, float sizeMultiplier) {
		flares[index].order = type;
		flares[index].qx = xpos;
		flares[index].qy = ypos;
		flares[index].qz = distance;
		flares[index].qw = sizeMultiplier;
	}
	
	private void loadMatrix(Matrix4 m) {
		// Row i of m is laid out at indices i, i+4, i+8; the last column takes m30, m31, m32,
		// which transformVector ignores.
		matrix[0] = m.m00; matrix[4] = m.m01; matrix[8] = m.m02; matrix[12] = m.m30;
		matrix[1] = m.m10; matrix[5] = m.m11; matrix[9] = m.m12; matrix[13] = m.m31;
		matrix[2] = m.m20; matrix[6] = m.m21; matrix[10] = m.m22; matrix[14] = m.m32;
		matrix[3] = m.m03; matrix[7] = m.m13; matrix[11] = m.m23; matrix[15] = m.m33;
	}
	private void transformVector(float[] vec, float[] matrix) {
		// Multiplies by the 3x3 part only, so translation is dropped and the point acts as a
		// direction; the result goes to the field transformedPos rather than a return value.
		transformedPos[0] = (matrix[0] * vec[0]) + (matrix[4] * vec[1]) + (matrix[8] * vec[2]);
		transformedPos[1] = (matrix[1] * vec[0]) + (matrix[5] * vec[1]) + (matrix[9] * vec[2]);
		transformedPos[2] = (matrix[2] * vec[0]) + (matrix[6] * vec[1]) + (matrix[10] * vec[2]);
	}
	private void releaseArrays() {
		vertexData = null; textureCoords = null; vertices = null;
	}
	private void initShaders(Context context) {
		String vertexShader = scene.glUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(fragmentShaderPath, context);
		// A handle of 0 means program creation failed, and the method returns with every location
		// left unset.
		programHandle = scene.glUtil.createProgram(TAG, vertexShader, fragmentShader);
		if (programHandle == 0) {
			return;
		}
		vertexPositionHandle = GLES20.glGetAttribLocation(programHandle, "aVertexPosition");
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		// A value of -1 means the linked program has no active attribute of this name; each lookup
		// below throws in that case.
		if (vertexPositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		textureCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (textureCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		sizeHandle = GLES20.glGetAttribLocation(programHandle, "aSize");
		scene.glUtil.checkGlError("glGetAttribLocation aSize");
		if (sizeHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aSize");
		}
		sizeMultiplierHandle = GLES20.glGetUniformLocation(programHandle, "uSizeMultiplier");
		scene.glUtil.checkGlError("glGetUniformLocation muSizeMultiplierHandle");
		if (sizeMultiplierHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muSizeMultiplierHandle");
		}
		screenOffsetHandle = GLES20.glGetUniformLocation(programHandle, "screenOffset");
		scene.glUtil.checkGlError("glGetUniformLocation muScreenOffsetHandle");
		if (screenOffsetHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muScreenOffsetHandle");
		}
		alphaHandle = GLES20.glGetUniformLocation(programHandle, "alpha");
		scene.glUtil.checkGlError("glGetUniformLocation muAlphaHandle");
		if (alphaHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muAlphaHandle");
		}
		textureOffsetHandle = GLES20.glGetUniformLocation(programHandle, "texXOffset");
		scene.glUtil.checkGlError("glGetUniformLocation muTextureOffsetHandle");
		if (textureOffsetHandle == -1) {
			throw new RuntimeException("Could not get attrib location for muTextureOffsetHandle");
		}
	}
	private void updatePosition() {
		// Only the camera rotation is applied, so the light turns with the view but is not moved
		// by the camera position.
		loadMatrix(scene.cameraController.camera.rotation);
		// Light position in world space
		lightPosition[0]=3832.958f;
		lightPosition[1]=2238.045f;
		lightPosition[2]=2231.4897f;
		
		transformVector(lightPosition,matrix);
		
		// Do projection of position
		float x = (transformedPos[0] * scene.projectionMatrix[0]) + (transformedPos[1] * scene.projectionMatrix[4]) + (transformedPos[2] * scene.projectionMatrix[8]);
		float y = (transformedPos[0] * scene.projectionMatrix[1]) + (transformedPos[1] * scene.projectionMatrix[5]) + (transformedPos[2] * scene.projectionMatrix[9]);
		float z = (transformedPos[0] * scene.projectionMatrix[2]) + (transformedPos[1] * scene.projectionMatrix[6]) + (transformedPos[2] * scene.projectionMatrix[10]);
		
		// Avoid divide by zero
		if (z < 0.0001f && z > -0.0001f) z = 0.0001f;
		// Normalize x and y for rendering and record horizontal and vertical directions
		
		float factor = 1.0f / z;
		
		screenX = (x * factor);
		screenY = (y * factor);
		
		// Distance from the screen centre in the same units as screenX and screenY; draw shows the
		// flare only at 2.0 or less.
		screenRadius = (float)Math.sqrt((screenX * screenX) + (screenY * screenY));
		
		float directionFactor = screenRadius;
		// Clamping the divisor to 2 makes the direction length radius/2 near the centre and at
		// most 1. For screen (0.3, 0.4), the radius is 0.5, the divisor is 2 and the direction is
		// (0.15, 0.2).
		if (directionFactor < 2.0f) directionFactor = 2.0f;
		
		flareDirX = screenX / directionFactor;
		flareDirY = screenY / directionFactor;
				
		// Don't show lens flare if light is behind camera
		if (z > 0) screenRadius = 10.0f;
	}
	private void initFlares(){
		// Keyframes are allocated only on the first call; later calls overwrite the same objects.
		if (flares[0] == null) {
			for (int i = 0; i < 10; ++i) {
				flares[i] = new Keyframe();
			}
		}
		// Each entry sets a texture offset of 0, 0.25, 0.5 or 0.75, a distance along the flare
		// direction, and a size factor.
		setFlare(0, 0, 0.0f,0.0f, 0.6f, 0.4f);
		setFlare(1, 0, 0.25f,0.0f, 0.9f, 0.3f);
		setFlare(2, 0, 0.5f,0.0f, 1.3f, 0.55f);
		setFlare(3, 0, 0.0f,0.0f, 1.9f, 0.3f);
		setFlare(4, 0, 0.75f,0.0f, 2.4f, 0.6f);
		setFlare(5, 0, 0.0f,0.0f, 3.0f, 0.9f);
	}
	
	public void updateBuffers(){
		FloatBuffer b;
		// Only an aspect above 1 counts as landscape, so exactly 1 takes the portrait branch.
		if (scene.getAspectScale() > 1.0f) { // Landscape
			if (landscapeCoords == null) {
				landscapeCoords = new float[12];
			}
			// Every vertex gets the same (s, t) size pair, and the longer axis is scaled by the
			// aspect while the shorter stays 0.2. Aspect 1.5 gives (0.2, 0.3); aspect 0.5 gives
			// (0.4, 0.2) in the portrait branch.
			float s = 0.2f;
			float t = scene.getAspectScale() * 0.2f;
			landscapeCoords[0] = s; landscapeCoords[1] = t;
			landscapeCoords[2] = s; landscapeCoords[3] = t;
			landscapeCoords[4] = s; landscapeCoords[5] = t;
			landscapeCoords[6] = s; landscapeCoords[7] = t;
			landscapeCoords[8] = s; landscapeCoords[9] = t;
			landscapeCoords[10] = s; landscapeCoords[11] = t;
			if (landscapeBufferNew) {
				ByteBuffer sizeBytes = ByteBuffer.allocateDirect(landscapeCoords.length * 4);  // Allocate 4 bytes for each coordinate
			    sizeBytes.order(ByteOrder.nativeOrder());
			    landscapeBuffer = sizeBytes.asFloatBuffer();
			    landscapeBufferNew = false;
			}
			// put writes from the current position, so b.position(0) below rewinds it for the next
			// put and for draw.
			landscapeBuffer.put(landscapeCoords);
			b = landscapeBuffer;
		} else {
			if (portraitCoords == null) {
				portraitCoords = new float[12];
			}
			float s = 0.2f / scene.getAspectScale();
			float t = 0.2f;
			portraitCoords[0] = s; portraitCoords[1] = t;
			portraitCoords[2] = s; portraitCoords[3] = t;
			portraitCoords[4] = s; portraitCoords[5] = t;
			portraitCoords[6] = s; portraitCoords[7] = t;
			portraitCoords[8] = s; portraitCoords[9] = t;
			portraitCoords[10] = s; portraitCoords[11] = t;
			if (portraitBufferNew) {
				ByteBuffer sizeBytes = ByteBuffer.allocateDirect(portraitCoords.length * 4);  // Allocate 4 bytes for each coordinate
			    sizeBytes.order(ByteOrder.nativeOrder());
			    portraitBuffer = sizeBytes.asFloatBuffer();
			    portraitBufferNew = false;
			}
			portraitBuffer.put(portraitCoords);
			b = portraitBuffer;
		}
		b.position(0);
	}
	public void loadTexture(Context context) {
		// generate Textures
		GLES20.glGenTextures(1, textureIds, 0);

		// Bind the texture to texture unit 0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

		// Filtering behavior
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Texture edge clamping
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		InputStream is;
		is = context.getResources().openRawResource(com.draroren.infinitum.R.drawable.lenses2);
        try {
            lensBitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                // Close failures are ignored because the bitmap has already been decoded.
                is.close();
            } catch(IOException e) {
                // Ignore.
            }
        }
        
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lensBitmap, 0);
		// texImage2D has copied the pixels into GL, so the bitmap can be recycled here.
		lensBitmap.recycle();
		
	}
	public void init(GameScene scene, Context context) {
		// scene must be set before initShaders, which uses scene.glUtil.
		this.scene = scene;
		initShaders(context);
		loadTexture(context);
		initialized = true;
	}
	public void draw(GameScene scene, GL10 gl) {
		// The scene passed here replaces the one from init, and updatePosition reads its camera
		// and projection matrix.
		this.scene = scene;
		if (initialized) {
			updatePosition();
	
			// See if the lens flare effect should be used
			if (screenRadius > 2.0f) return;
			
			GLES20.glUseProgram(programHandle);
			scene.glUtil.checkGlError("glUseProgram");
	        
			// Depth testing is switched off so the flares draw over the scene; it stays off when
			// this method returns.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			
			// Load texture
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
			
			
			GLES20.glEnable(GLES20.GL_BLEND);
	        // Source colour times source alpha is added to the framebuffer, so overlapping flares
	        // brighten rather than cover each other.
	        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
	        
			// Bind size data
	        if (scene.getAspectScale() > 1.0f) { // Landscape
	        	// A size buffer is built only when missing, so after an aspect change the old
	        	// sizes remain until updateBuffers is called.
	        	if (landscapeBuffer == null) {
	        		updateBuffers();
	        	}
	        	landscapeBuffer.position(0);
	        	// Two floats per vertex, with an 8-byte stride.
	        	GLES20.glVertexAttribPointer(sizeHandle, 2, GLES20.GL_FLOAT, false, 8, landscapeBuffer);
	        } else {
	        	if (portraitBuffer == null) {
	        		updateBuffers();
	        	}
	        	portraitBuffer.position(0);
	        	GLES20.glVertexAttribPointer(sizeHandle, 2, GLES20.GL_FLOAT, false, 8, portraitBuffer); 
	        }
	        scene.glUtil.checkGlError("glVertexAttribPointer maSizeHandle");
	        GLES20.glEnableVertexAttribArray(sizeHandle);
	        scene.glUtil.checkGlError("glEnableVertexAttribArray maSizeHandle");	
			
	        // Bind vertices
	        vertexBuffer.position(0);
	    	// vertexBuffer and textureBuffer are filled by loadGeometry.
	    	GLES20.glVertexAttribPointer(vertexPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
	    	scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
	        GLES20.glEnableVertexAttribArray(vertexPositionHandle);
	        scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");	
	        
	        // Bind texture coordinates
	        textureBuffer.position(0);
	        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
	        scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
	        GLES20.glEnableVertexAttribArray(textureCoordHandle);
	        scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");	
			
	        // Draw lens flare
	        // for each flare
	        for (int i = 0; i < 6; ++i) {
	            // Set billboard size from key frame data
	        	GLES20.glUniform1f(sizeMultiplierHandle, flares[i].qw);
	            scene.glUtil.checkGlError("glUniform1f muSizeMultiplierHandle");
	
	            // Set offset from key frame data
	            float xoffset = screenX - (flareDirX * flares[i].qz);
	            float yoffset = screenY - (flareDirY * flares[i].qz);
	            GLES20.glUniform2f(screenOffsetHandle, xoffset, yoffset);
	            scene.glUtil.checkGlError("glUniform2f muScreenOffsetHandle");
	            
	            // Alpha is 1 up to radius 0.5, then falls linearly to 0 at radius 2.0; radius 1.25
	            // gives (1.5 - 0.75) / 1.5 = 0.5.
	            float alpha = screenRadius < 0.5f ? 1.0f : (1.5f - (screenRadius - 0.5f)) / 1.5f;
	            
	            // Set alpha
	            GLES20.glUniform1f(alphaHandle, alpha);
	            scene.glUtil.checkGlError("glUniform1f muAlphaHandle");
	
	            GLES20.glUniform1f(textureOffsetHandle, flares[i].qx);
	            scene.glUtil.checkGlError("glUniform1f muAlphaHandle");
	
	            // vertexCount holds 3 floats per vertex, so this passes the vertex count; the size
	            // buffer holds 6 pairs, one per vertex.
	            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
	            scene.glUtil.checkGlError("glDrawArrays");
			}
			GLES20.glDisableVertexAttribArray(vertexPositionHandle);
	        GLES20.glDisableVertexAttribArray(textureCoordHandle);
	        GLES20.glDisableVertexAttribArray(sizeHandle);
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	        GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glUseProgram(0);	
		}
	}
	public void loadGeometry(GL10 gl, Context context) {
		try {
			// The asset is read big-endian by DataInputStream: an int float count and that many
			// position floats, then an int count and that many texture floats as (u, v) pairs.
			InputStream cache = context.getAssets().open("square1.3");
		
			DataInputStream data = new DataInputStream(cache);
			vertexCount = data.readInt();
					
			vertices = new float[vertexCount];
			for(int i = 0; i < vertexCount; i++) {
				vertices[i] = data.readFloat();
			}
			textureCoordCount = data.readInt();
			textureCoords = new float[textureCoordCount];
			// Pairs are read, so textureCoordCount must be even. Each u is divided by 4, matching
			// the quarter steps of the flare offsets passed as texXOffset.
			for(int i = 0; i < textureCoordCount; i = i + 2) {
				textureCoords[i] = data.readFloat() / 4.0f;
				textureCoords[i+1] = data.readFloat();
			}
			data.close();
			cache.close();
		} catch (IOException ex) {
			System.out.println("IO error: " + ex);
		}

		// Direct buffers in native byte order, as glVertexAttribPointer needs for client-side
		// arrays.
		ByteBuffer vBuff = ByteBuffer.allocateDirect(vertices.length*4);
		vBuff.order(ByteOrder.nativeOrder());
		vertexBuffer = vBuff.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		    
		ByteBuffer tBuff = ByteBuffer.allocateDirect(textureCoords.length*4);
		tBuff.order(ByteOrder.nativeOrder());
		textureBuffer = tBuff.asFloatBuffer();
		textureBuffer.put(textureCoords);
		textureBuffer.position(0);
		
		// The float arrays are dropped once copied into the direct buffers; only vertexCount and
		// textureCoordCount remain.
		releaseArrays();
		initFlares();
		// This is the same flag init sets, and draw checks only this flag.
		initialized = true;
	}
}
