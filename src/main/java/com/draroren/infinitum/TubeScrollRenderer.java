/*
 * Renders a scrolling text banner on a 3D tube mesh, drawing the text one glyph at a time into a
 * 1024x1024 offscreen texture and then wrapping that texture around the tube. A caller runs
 * initialize for the shader programs, textures and framebuffer, and loadTubeData for the mesh, the
 * glyph buffers and the default pose; draw reads state from both, so both must run first. Each
 * draw call first binds the framebuffer and clears it once per text (beginFrame), then lets
 * advanceText write the next glyph when its timer runs out, then draws the tube twice with the
 * camera and pose matrices. startText picks one of eight messages by mode and resets all scroll
 * state, and isFinished reports when a message has run to its end.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.GlUtil;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Pose;
import com.draroren.infinitum.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TubeScrollRenderer {
	
	/**
	 * Copied into quadVertexBuffer by loadTubeData; draw never reads that buffer.
	 */
	static float[] quadVertices = {
		1.0f,-1.0f,1.0f,-0.6f,
		-1.0f,-1.0f,1.0f,-0.6f,
		-1.0f,-0.6f,-1.0f,-1.0f
	};
	
	static float[] quadTexCoords = {
		0.0f,0.14257812f,
		0.0f,0.009765625f,
		1.0f,0.14257812f,
		0.0f,0.009765625f,
		1.0f,0.009765625f,
		1.0f,0.14257812f
	};
	
	/**
	 * Passed to GlUtil.createProgram with each shader pair.
	 */
	private static String TAG = "Rex in space - TubeScrollRenderer";
	
	// Shader paths
	private final String scrollVertPath = "shaders/tubescroll/tubescroll.vert";
	/**
	 * Asset paths read through GlUtil.loadShaderAsset; the three vertex/fragment pairs feed the
	 * scroll, character and clear programs.
	 */
	private final String scrollFragPath = "shaders/tubescroll/tubescroll.frag";
	private final String charVertPath = "shaders/tubescroll/2dcharprint.vert";
	private final String charFragPath = "shaders/tubescroll/2dcharprint.frag";
	private final String clearVertPath = "shaders/tubescroll/2dclear.vert";
	private final String clearFragPath = "shaders/tubescroll/2dclear.frag";
	
	// Scene
	GameScene scene = null;
	
	// Pose
	Pose pose = new Pose();
	
	// Handles
	private int scrollProgram;
	/**
	 * Attribute and uniform locations cached by the three load*Program methods; a lookup that
	 * returns -1 throws, so a shader without one of these names stops initialization.
	 */
	private int positionHandle;
	private int texCoordHandle;
	private int mvpHandle;
	private int ySineHandle;
	private int xScrollHandle;
	private int frontSideHandle;
	private int fadeTextureHandle;
	private int charProgram;
	private int charPositionHandle;
	private int charTexCoordHandle;
	private int charXOffsetHandle;
	private int charColorHandle;
	private int clearProgram;
	private int clearPositionHandle;
	private int clearTexCoordHandle;
	private int clearXOffsetHandle;
	
	// Matrices and vectors
	private float[] rotationMatrix = new float[16];
	/**
	 * Scratch matrices in android.opengl.Matrix column-major layout; modelMatrix is shared by
	 * copyToTemp and copyTransposedToTemp, so each use must read it before the next copy
	 * overwrites it.
	 */
	private float[] viewMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] tempVec = new float[3];
	float[] cameraOffset = new float[3];
	
	// State
	boolean ready = false;
	/**
	 * ready is set by both initialize and loadTubeData; draw returns early until it is true.
	 * mirrored swaps the camera-based transform for a fixed one in draw.
	 */
	boolean mirrored = false;
	
	// Tube mesh and textures
	int vertexCount = 0;
	/**
	 * vertexCount and uvCount hold float counts, not vertex counts: draw divides vertexCount by 3
	 * to get the number of vertices.
	 */
	int uvCount = 0;
	float[] rawVertices = null;
	float[] vertices = null;
	private FloatBuffer vertexBuffer = null;
	float[] texCoords = null;
	private FloatBuffer texCoordBuffer = null;
	int[] textureIds = new int[2];
	private Bitmap fontBitmap;
	private Bitmap fadeBitmap;
	
	// Framebuffer
	int fboWidth = 1024;
	/**
	 * Size of the offscreen render target; 1024 is a power of two, which OpenGL ES 2.0 requires
	 * for the REPEAT wrap mode that createFramebuffer sets.
	 */
	int fboHeight = 1024;
	int[] framebufferIds;
	int[] renderbufferIds;
	int[] renderTextureIds;
	IntBuffer pixelBuffer;
	
	// Fullscreen quad
	private FloatBuffer quadTexCoordBuffer = null;
	/**
	 * Filled in loadTubeData from the static quad arrays.
	 */
	private FloatBuffer quadVertexBuffer = null;
	
	// Animation
	private float frontSideOffset = 0.0f;
	/**
	 * ySineOffset stays in [0, 1) and xScrollOffset in (-2, 2] through the wraps in draw; both
	 * speeds are zero until startText sets them, so nothing scrolls before the first startText.
	 */
	private float ySineOffset = 0.0f;
	private float xScrollOffset = 0.0f;
	private float xScrollSpeed = 0.0f;
	private float ySineSpeed = 0.0f;
	float maxY = 0.0f;
	float minY = 1000.0f;
	float maxZ = 0.0f;
	float minZ = 1000.0f;
	float fboFadeOffset = 0.0f;
	private boolean framebufferAttached = false;
	
	// Text printing
	Extent glyph = new Extent();
	/**
	 * Rectangle in font-texture coordinates of the glyph being written, set by setGlyph and read
	 * by updateGlyphQuads and advanceText.
	 */
	int glyphCursor = 0;
	float charTimer = 0.0f;
	private FloatBuffer charVertexBuffer = null;
	private float[] charVertices = new float[12];
	private FloatBuffer charTexCoordBuffer = null;
	private float[] charTexCoords = new float[12];
	private FloatBuffer clearVertexBuffer = null;
	private float[] clearVertices = new float[12];
	private FloatBuffer clearTexCoordBuffer = null;
	private float[] clearTexCoords = new float[] {
		0.0f,0.02f,
		0.0f,0.0f,
		0.02f,0.02f,
		0.0f,0.0f,
		0.02f,0.0f,
		0.02f,0.02f
	};
	/**
	 * textX is the right edge in framebuffer clip space (-1..1) of the next glyph; text is written
	 * leftward from there. clearDone makes beginFrame clear the render target only once per
	 * message.
	 */
	private int textIndex = 0;
	private float textX = -0.98f;
	boolean clearDone = false;
	private int textMode = 0;
	private boolean textFinished = false;
	
	// Text strings
	private String introText = "                                             Use spaceship Infinitum to protect the Earth from alien invaders                                                             Press on screen to start game                                                            ";
	/**
	 * Messages chosen by textMode 0 to 7 in advanceText; the trailing spaces keep drawing blank
	 * glyphs after the words so the text scrolls out before a message restarts.
	 */
	private String stationText = "        Alien station detected, destroy the cannon towers!                                                                        ";
	private String missileText = "        Alien station managed to fire a missile. Destroy the missile!                                                                        ";
	private String fleeingText = "        Aliens are fleeing towards the Earth. They must be stopped!                                                                        ";
	private String killerPlanetsText = "        Earth energy is getting drained by killer planets! Use asteroid lazer system to destroy the killer planets.                                                                       ";
	private String scaredAwayText = "        You have scared away the aliens, they are fleeing.                                                                       ";
	private String earthDestroyedText = "                         Aliens have destroyed Earth, there is nothing more you can do. It's too late!                                                           ";
	private String victoryText = "                         Well done! You have saved the Earth from the alien invasion! People feel safe and can live in peace thanks to you!                                                              ";
	private String greetingText = "Hej hur \ufffdr det idag, hoppas allt \ufffdr bra. Denna scroll skrevs av mig den 21'e Oktober. Lycka till med spelandet och se till att inte spela f\ufffdr mycket. Hoppas ni tycker om spelet, nu startar scrollen om 3 2 1 0";
	
	/**
	 * Only a flag of exactly 1 turns mirroring on; any other value turns it off. While mirrored,
	 * draw overwrites the rotation and translation of the final matrix, so the position set here
	 * changes getPosition but not where the tube is drawn.
	 */
	public void setMirrored(int x, int y, int z, int mirrorFlag) {
		if (mirrorFlag == 1) {
			mirrored = true;
		} else {
			mirrored = false;
		}
		setPosition(x, y, z);
	}
	
	/**
	 * Each glyph takes four consecutive table entries, minU, maxU, minV, maxV, each divided by 512
	 * to give texture coordinates. The index must be at least 0, so advanceText passes the
	 * character code minus 32.
	 */
	public void setGlyph(int index) {
		glyph.minU = GlyphTable.glyphData[index * 4 + 0] / 512.0f;
		glyph.maxU = GlyphTable.glyphData[index * 4 + 1] / 512.0f;
		glyph.minV = GlyphTable.glyphData[index * 4 + 2] / 512.0f;
		glyph.maxV = GlyphTable.glyphData[index * 4 + 3] / 512.0f;
	}
	
	/**
	 * Writes field mij to index 4*i+j; android.opengl.Matrix reads index 4*c+r as column c, row r,
	 * so mij lands in column i, row j.
	 */
	private void copyToTemp(Matrix4 m) {
		modelMatrix[0]=m.m00;
		modelMatrix[1]=m.m01;
		modelMatrix[2]=m.m02;
		modelMatrix[3]=m.m03;
		
		modelMatrix[4]=m.m10;
		modelMatrix[5]=m.m11;
		modelMatrix[6]=m.m12;
		modelMatrix[7]=m.m13;
		
		modelMatrix[8]=m.m20;
		modelMatrix[9]=m.m21;
		modelMatrix[10]=m.m22;
		modelMatrix[11]=m.m23;
		
		modelMatrix[12]=m.m30;
		modelMatrix[13]=m.m31;
		modelMatrix[14]=m.m32;
		modelMatrix[15]=m.m33;		
	}
	
	/**
	 * Transposes only the upper 3x3 block; the fourth row and column stay where copyToTemp would
	 * put them. For a pure rotation the transpose is its inverse, which draw uses to turn the
	 * camera rotation into a view rotation.
	 */
	private void copyTransposedToTemp(Matrix4 m) {
		modelMatrix[0]=m.m00;
		modelMatrix[1]=m.m10;
		modelMatrix[2]=m.m20;
		modelMatrix[3]=m.m03;
		
		modelMatrix[4]=m.m01;
		modelMatrix[5]=m.m11;
		modelMatrix[6]=m.m21;
		modelMatrix[7]=m.m13;
		
		modelMatrix[8]=m.m02;
		modelMatrix[9]=m.m12;
		modelMatrix[10]=m.m22;
		modelMatrix[11]=m.m23;
		
		modelMatrix[12]=m.m30;
		modelMatrix[13]=m.m31;
		modelMatrix[14]=m.m32;
		modelMatrix[15]=m.m33;
	}
	
	/**
	 * Leaves the offscreen framebuffer bound with a 1024x1024 viewport, so the glyph draws in
	 * advanceText land in renderTextureIds[0] rather than on screen.
	 */
	private void beginFrame(GL10 gl) {
		
		// Cycles from 0 to just over 1 and back to 0 in about 101 calls; nothing in this class
		// reads it.
		fboFadeOffset += 0.01f;
		if (fboFadeOffset > 1.0f) {
			fboFadeOffset = 0.0f;
		}
		
		GLES20.glViewport(0, 0, fboWidth, fboHeight);
		
		// The framebuffer is rebound every frame, but the texture and depth attachments are made
		// only on the first call and stay attached afterwards.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
		if (framebufferAttached == false) {
			framebufferAttached = true;
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTextureIds[0], 0);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferIds[0]);
		}
		// An incomplete framebuffer skips the clear only; draw still goes on, and drawChars checks
		// completeness again and skips its own draw.
		int glResult = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (glResult != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			System.out.println("FrameBUFFER problem!");
			return;
		}
        
        // Clear the render target once per text
        if (clearDone == false) {
			// Clearing only when a new text starts lets glyphs written on earlier frames stay in
			// the texture; later glyphs overwrite single columns through drawClear instead.
			GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			
			clearDone = true;
        }
	}
	
	// Rotates vec by the upper 3x3 part of the column-major matrix
	private void transformVector(float[] vec, float[] matrix) {
		// Results go into the shared tempVec, which draw reads right after the call; a second call
		// would overwrite it.
		tempVec[0] = matrix[0] * vec[0] + matrix[4] * vec[1] + matrix[8] * vec[2];
		tempVec[1] = matrix[1] * vec[0] + matrix[5] * vec[1] + matrix[9] * vec[2];
		tempVec[2] = matrix[2] * vec[0] + matrix[6] * vec[1] + matrix[10] * vec[2];
	}
	
	/**
	 * Static, so the color cycle is shared by every instance and keeps its phase across startText
	 * calls.
	 */
	private static float phaseA = 150.0f;
	private static float phaseB = 205.0f;
	private static float colorR = 0;
	private static float colorG = 0;
	private static float colorB = 0;
	
	/**
	 * Compiles the tube shader and caches its six locations. If the program cannot be built, the
	 * method returns without looking up any location, so the handles keep their previous values.
	 */
	private void loadScrollProgram(Context context) {
		// Load the vertex and fragment shader source and compile them into program
		String vs = GlUtil.loadShaderAsset(scrollVertPath, context);
		String fs = GlUtil.loadShaderAsset(scrollFragPath, context);
		scrollProgram = GlUtil.createProgram(TAG, vs, fs);
		// Only this case returns quietly; a missing attribute or uniform in a built program
		// throws.
		if ( 0 == scrollProgram ) {
			// The shader could not be loaded
			return;
		}
		// Get positionhandle
		positionHandle = GLES20.glGetAttribLocation( scrollProgram, "aVertexPosition" );
		GlUtil.checkGlError( "glGetAttribLocation aVertexPosition" );
		if ( positionHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for aVertexPosition" ) );
		}
		// Get texcoordhandle
		texCoordHandle = GLES20.glGetAttribLocation( scrollProgram, "aTextureCoord" );
		GlUtil.checkGlError( "glGetAttribLocation aTextureCoord" );
		if ( texCoordHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for aTextureCoord" ) );
		}
		// Get modelviewprojection matrix handle
		mvpHandle = GLES20.glGetUniformLocation( scrollProgram, "uMVPMatrix" );
		GlUtil.checkGlError( "glGetUniformLocation uMVPMatrix" );
		if ( mvpHandle == -1 ) {
			throw( new RuntimeException( "Could not get uniform location for uMVPMatrix" ) );
		}
		// Get Ysine offset handle
		ySineHandle = GLES20.glGetUniformLocation( scrollProgram, "ysinespeedoffset" );
		GlUtil.checkGlError( "glGetUniformLocation ysinespeedoffset" );
		if ( ySineHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muYSineSpeedOffsetOffsetHandle" ) );
		}
		// Get X offset handle
		xScrollHandle = GLES20.glGetUniformLocation( scrollProgram, "xscrolloffset" );
		GlUtil.checkGlError( "glGetUniformLocation xscrolloffset" );
		if ( xScrollHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muXScrollOffsetHandle" ) );
		}
		// Get Front side handle
		frontSideHandle = GLES20.glGetUniformLocation( scrollProgram, "frontside" );
		GlUtil.checkGlError( "glGetUniformLocation Front Side" );
		if ( frontSideHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muFrontSideHandle" ) );
		}
		// Get fade texture handle
		fadeTextureHandle = GLES20.glGetUniformLocation( scrollProgram, "fadeTexture" );
		GlUtil.checkGlError( "glGetUniformLocation fadeTexture" );
		if ( fadeTextureHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muFadePicHandle" ) );
		}
	}
	
	/**
	 * Works as a countdown: each frame removes twice xScrollSpeed from charTimer, and only when it
	 * drops below zero is the next character of the current message looked up, erased behind with
	 * drawClear and drawn with drawChars into the bound framebuffer.
	 */
	private void advanceText(GL10 gl) {
		
		// With the startText speed of 0.002 the timer falls by 0.004 per frame; a glyph 20/512
		// wide adds 27/512, about 0.053, so a new glyph is drawn roughly every 13 frames.
		charTimer -= (xScrollSpeed * 2.0f);
		if (charTimer < 0.0f) {
			glyphCursor = 0;
			char c = ' ';
			int msgLength = 0;
			// A textMode outside 0 to 7 leaves c as a space and msgLength at 0, so every glyph is
			// a space and the message restarts after each one.
			if (textMode == 0) {
				String msg = introText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 1){
				String msg = stationText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 2){
				String msg = missileText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 3){
				String msg = fleeingText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 4){
				String msg = killerPlanetsText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 5){
				String msg = scaredAwayText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 6){
				String msg = earthDestroyedText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			} else if (textMode == 7){
				String msg = victoryText;
				msgLength = msg.length();
				c = msg.charAt(textIndex);
			}
			// Map characters outside ASCII to the extra glyphs of the font
			if (c > 126) {
				if (c == '\ufffd') {
					c = (char)128;
				} else if (c == '\ufffd') {
					c = (char)129;
				} else if (c == '\ufffd') {
					c = (char)130;
				} else if (c == '\ufffd') {
					c = (char)131;
				} else if (c == '\ufffd') {
					c = (char)132;
				} else if (c == '\ufffd') {
					c = (char)133;
				}
			}
			// Characters below 32 would give a negative index into the glyph table; the glyph
			// quads are rebuilt from the new extent before either draw.
			setGlyph(c-32);
			updateGlyphQuads();
			// The clear quad is drawn before the glyph so the column it occupies is wiped of
			// whatever was written there on the previous pass through the texture.
			drawClear(gl);
			drawChars(gl);
			// Wrap around and draw the glyph again at the other edge
			if (textX - (glyph.maxU - glyph.minU) < -1.0f) {
				// The glyph crosses the left edge, so it is drawn again shifted by the full
				// clip-space width of 2. For example, at textX -0.98 with a glyph 0.039 wide, the
				// first draw covers -1.019 to -0.98 and the second 0.981 to 1.02; clipping keeps
				// the halves that fall inside. textX keeps the shift, so writing continues from
				// the right side.
				textX += 2.0f;
				updateGlyphQuads();
				drawClear(gl);
				drawChars(gl);
			}
			// The advance is the glyph width plus a 7/512 gap, and charTimer gets the same amount,
			// so the time until the next glyph matches the space this one took.
			textX -= ((glyph.maxU - glyph.minU) + 7.0f / 512.0f);
			charTimer += ((glyph.maxU - glyph.minU) + 7.0f /  512.0f);
			textIndex++;
			// textIndex wraps to 0 here, so charAt is never called past the end of the current
			// message.
			if (textIndex >= msgLength) {
				textIndex = 0;
				// startText clears textFinished, so the flag has to be set after this call to
				// survive; it stays true until the next startText.
				startText(textMode);
				textFinished = true;
			}
		}
	}
	
	/**
	 * The world matrix is reset to identity and then replaced by Matrix4.rotationY with -1.57
	 * radians, about -90 degrees. setPosition overrides these offsets.
	 */
	private void initPose() {
		// Offsets are kept apart from worldMatrix and added as a translation in draw, with Z
		// negated. Because loadTubeData calls this method, a setPosition or setMirrored made
		// before loadTubeData is overwritten.
		if (pose.worldMatrix == null) {
			pose.worldMatrix = new Matrix4();
		}
		
		pose.offsetX = 1500.0f;
		pose.offsetY = 2000.0f;
		pose.offsetZ = 3400.0f;
		
		pose.worldMatrix.m00 = 1.0f;
		pose.worldMatrix.m01 = 0.0f;
		pose.worldMatrix.m02 = 0.0f;
		pose.worldMatrix.m03 = 0.0f;
		
		pose.worldMatrix.m10 = 0.0f;
		pose.worldMatrix.m11 = 1.0f;
		pose.worldMatrix.m12 = 0.0f;
		pose.worldMatrix.m13 = 0.0f;
		
		pose.worldMatrix.m20 = 0.0f;
		pose.worldMatrix.m21 = 0.0f;
		pose.worldMatrix.m22 = 1.0f;
		pose.worldMatrix.m23 = 0.0f;
		
		pose.worldMatrix.m30 = 0.0f;
		pose.worldMatrix.m31 = 0.0f;
		pose.worldMatrix.m32 = 0.0f;
		pose.worldMatrix.m33 = 1.0f;
		
		rotatePose();
	}
	
	/**
	 * Compiles the glyph shader and caches its position and texture-coordinate attributes, the X
	 * offset uniform and the color uniform. Returns early without lookups if the program cannot be
	 * built.
	 */
	private void loadCharProgram(Context context) {
		// Load the vertex and fragment shader source and compile them into program
		String vs = GlUtil.loadShaderAsset(charVertPath, context);
		String fs = GlUtil.loadShaderAsset(charFragPath, context);
		charProgram = GlUtil.createProgram( TAG, vs, fs );
		if ( 0 == charProgram ) {
			// The shader could not be loaded
			return;
		}
		// Get positionhandle
		charPositionHandle = GLES20.glGetAttribLocation( charProgram, "aVertexPosition" );
		GlUtil.checkGlError( "glGetAttribLocation aVertexPosition" );
		if ( charPositionHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for aVertexPosition" ) );
		}
		// Get texcoordhandle
		charTexCoordHandle = GLES20.glGetAttribLocation( charProgram, "aTextureCoord" );
		GlUtil.checkGlError( "glGetAttribLocation aTextureCoord" );
		if ( charTexCoordHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for aTextureCoord" ) );
		}
		// Get X offset handle
		charXOffsetHandle = GLES20.glGetUniformLocation( charProgram, "xoffset" );
		GlUtil.checkGlError( "glGetUniformLocation RTT X Offset" );
		if ( charXOffsetHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muRTTXOffsetHandle" ) );
		}
		// Get color handle
		charColorHandle = GLES20.glGetUniformLocation( charProgram, "color" );
		GlUtil.checkGlError( "glGetUniformLocation color" );
		if ( charColorHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muRTTColorHandle" ) );
		}
	}
	
	
	/**
	 * Draws the clear quad from updateGlyphQuads with the clear program, sampling a fixed 0.02 by
	 * 0.02 corner of the font texture, and with depth test, culling and blending off so it
	 * replaces what is under it in the framebuffer.
	 */
	private void drawClear(GL10 gl) {
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);
		
		// Use the shader program
		GLES20.glUseProgram( clearProgram );
		GlUtil.checkGlError( "glUseProgram" );

		// Update offset
		GLES20.glUniform1f(clearXOffsetHandle, 0.0f);
		// The font texture is switched to REPEAT on both axes here, replacing the CLAMP_TO_EDGE
		// that loadTextures set on S; drawChars does the same.
		GlUtil.checkGlError("glUniform1f muRTTCLRXOffsetHandle");

		// Bind the font texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		
		// Assign vertex data and coordinate data
		clearVertexBuffer.position( 0 );
	    // Stride 8 bytes is two floats per vertex, matching the x, y pairs written by
	    // updateGlyphQuads; six vertices make two triangles.
	    GLES20.glVertexAttribPointer( clearPositionHandle, 2, GLES20.GL_FLOAT, false, 8, clearVertexBuffer );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maRTTCLRVerticesHandle" );
	    GLES20.glEnableVertexAttribArray( clearPositionHandle );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maRTTCLRVerticesHandle" );

	 	// Set texture coordinates
	    clearTexCoordBuffer.position( 0 );
	    GLES20.glVertexAttribPointer( clearTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, clearTexCoordBuffer );
	    GlUtil.checkGlError( "glVertexAttribPointer maRTTCLRTextureHandle" );
	    GLES20.glEnableVertexAttribArray( clearTexCoordHandle );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maRTTCLRTextureHandle" );
	    
	    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );
	    GlUtil.checkGlError( "glDrawArrays Problem!" );
	    
		// Unbind vertex attributes
		GLES20.glDisableVertexAttribArray( clearPositionHandle );
		GLES20.glDisableVertexAttribArray( clearTexCoordHandle );
		
		// Unbind texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		
		// Unbind program
		GLES20.glUseProgram( 0 );
	}
	
	
	/**
	 * Replaces worldMatrix with the result of Matrix4.rotationY given the current matrix; initPose
	 * resets the matrix to identity first, so its input is always the identity.
	 */
	private void rotatePose() {
		pose.worldMatrix = Matrix4.rotationY(-1.57f, pose.worldMatrix);
	}
	
	/**
	 * Compiles the clear shader, which drawClear uses to erase the strip for the next glyph; same
	 * early return and exceptions as the other two loaders.
	 */
	private void loadClearProgram(Context context) {
		// Load the vertex and fragment shader source and compile them into program
		String vs = GlUtil.loadShaderAsset(clearVertPath, context);
		String fs = GlUtil.loadShaderAsset(clearFragPath, context);
		clearProgram = GlUtil.createProgram( TAG, vs, fs );
		if ( 0 == clearProgram ) {
			// The shader could not be loaded
			return;
		}
		// Get positionhandle
		clearPositionHandle = GLES20.glGetAttribLocation( clearProgram, "aVertexPosition" );
		GlUtil.checkGlError( "glGetAttribLocation aVertexPosition" );
		if ( clearPositionHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for aVertexPosition" ) );
		}
		// Get texcoordhandle
		clearTexCoordHandle = GLES20.glGetAttribLocation( clearProgram, "aTextureCoord" );
		GlUtil.checkGlError( "glGetAttribLocation aTextureCoord" );
		if ( clearTexCoordHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for aTextureCoord" ) );
		}
		// Get X offset handle
		clearXOffsetHandle = GLES20.glGetUniformLocation( clearProgram, "xoffset" );
		GlUtil.checkGlError( "glGetUniformLocation RTT X Offset" );
		if ( clearXOffsetHandle == -1 ) {
			throw( new RuntimeException( "Could not get attrib location for muRTTXOffsetHandle" ) );
		}
	}
	
	/**
	 * Draws the current glyph quad into the bound framebuffer with the character program, tinted
	 * by a color that changes on every call.
	 */
	private void drawChars(GL10 gl) {
		// Checked again here because beginFrame still returns normally when the framebuffer is
		// incomplete, and draw goes on to advanceText.
		int glResult = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (glResult == GLES20.GL_FRAMEBUFFER_COMPLETE) {
			// Continue the rendering
		} else {
			System.out.println("Framebuffer not complete");
			return;
		}
		
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);
		
		// Use the shader program
		GLES20.glUseProgram( charProgram );
		GlUtil.checkGlError( "glUseProgram" );

		// Update offset
		GLES20.glUniform1f(charXOffsetHandle, 0.0f);
		GlUtil.checkGlError("glUniform1f muRTTXOffsetHandle");
		// Update color
		updateColors();
		// updateColors runs once per glyph draw, not once per frame, so the tint changes only when
		// text is written, twice for a glyph that wraps.
		GLES20.glUniform3f(charColorHandle, colorR, colorG, colorB);
		GlUtil.checkGlError("glUniform1f muRTTColorHandle");

		// Bind the font texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		
		// Assign vertex data and coordinate data
		charVertexBuffer.position( 0 );
	    GLES20.glVertexAttribPointer( charPositionHandle, 2, GLES20.GL_FLOAT, false, 8, charVertexBuffer );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maRTTVerticesHandle" );
	    GLES20.glEnableVertexAttribArray( charPositionHandle );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maRTTVerticesHandle" );

	 	// Set texture coordinates
	    charTexCoordBuffer.position( 0 );
	    GLES20.glVertexAttribPointer( charTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, charTexCoordBuffer );
	    GlUtil.checkGlError( "glVertexAttribPointer maRTTTextureHandle" );
	    GLES20.glEnableVertexAttribArray( charTexCoordHandle );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maRTTTextureHandle" );
	    
	    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );
	    GlUtil.checkGlError( "glDrawArrays Problem!" );
	    
		// Unbind vertex attributes
		GLES20.glDisableVertexAttribArray( charPositionHandle );
		GLES20.glDisableVertexAttribArray( charTexCoordHandle );
		
		// Unbind texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		
		// Unbind program
		GLES20.glUseProgram( 0 );
	}
	
	/**
	 * Creates the GL objects and must run on the thread that owns the GL context. It sets ready,
	 * but draw also needs the buffers that loadTubeData allocates.
	 */
	public void initialize(GameScene gameScene, Context context) {
		// Save scene
		scene = gameScene;
		// Load the scroll program 
		loadScrollProgram(context);
		// Load overlay program
		loadCharProgram(context);
		// Load textures
		loadTextures(context);
		// Create FBO
		createFramebuffer(context);
		// Load clear program
		loadClearProgram(context);
		
		// loadClearProgram runs after createFramebuffer; nothing here depends on that order.
		ready = true;
	}

	/**
	 * Each call draws the next glyph into the offscreen texture, then draws the tube in two passes
	 * that sample that texture on unit 0 and the fade texture on unit 1, with additive blending
	 * (source alpha, one).
	 */
	public void draw(GameScene gameScene, GL10 gl) {
		// Save scene
		scene = gameScene;
		// Before ready, nothing is drawn and none of the animation counters move.
		if ( ready == false ) {
			// Return if not ready yet
			return;
		}
		
		beginFrame(gl);
		
		// Advance text
		advanceText(gl);
		
		// Set back again to render the back buffer
		scene.resetViewport();
		
		// Use the shader program
		GLES20.glUseProgram( scrollProgram );
		// The scene's viewport is restored before this program is set; the depth and cull state
		// below apply to the tube only and are turned off again at the end.
		GlUtil.checkGlError( "glUseProgram" );
		
		// Set back face culling 
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextureIds[0]);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLES20.glUniform1i(fadeTextureHandle, 1);
		GlUtil.checkGlError( "glUniformMatrix1i muFadePicHandle" );
		
		// Build the view matrix from the camera
		copyTransposedToTemp(scene.cameraController.camera.rotation);
		// The view matrix becomes the transposed camera rotation times a translation by the
		// negated camera position, with Z not negated; translateM post-multiplies, so the
		// translation is applied first.
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(modelMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z );
		Matrix.multiplyMM(viewMatrix, 0, modelMatrix, 0, viewMatrix, 0);
		
		// Build the model matrix from the pose
		copyToTemp(pose.worldMatrix);
		// The pose translation is applied in the pose's own frame, with Z negated to match the
		// view translation.
		Matrix.translateM(modelMatrix, 0, pose.offsetX, pose.offsetY, -pose.offsetZ);
		
		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.multiplyMM(rotationMatrix, 0, modelMatrix, 0, rotationMatrix, 0);
		
		Matrix.setIdentityM(mvpMatrix, 0);
    	Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, rotationMatrix, 0);

		// This difference between pose and camera, rotated by the view matrix, replaces the
		// translation column of the combined matrix, so the tube's placement depends only on where
		// it stands relative to the camera.
		cameraOffset[0] = -(pose.offsetX - scene.cameraController.camera.x);
		cameraOffset[1] = -(pose.offsetY - scene.cameraController.camera.y);
		cameraOffset[2] = (pose.offsetZ - scene.cameraController.camera.z);
		
		transformVector(cameraOffset, viewMatrix);
		
		// tempVec holds the rotated offset from transformVector; its negation goes into the
		// translation elements 12 to 14 of the column-major matrix.
		mvpMatrix[12] = -tempVec[0];
		mvpMatrix[13] = -tempVec[1];
		mvpMatrix[14] = -tempVec[2];
		
		// Mirrored mode ignores the camera and pose: the translation is fixed at (0, -50, -400)
		// and the upper 3x3 block is a quarter turn about Y, with column 0 set to (0, 0, -1) and
		// column 2 set to (1, 0, 0).
		if (mirrored) {
			mvpMatrix[12] = 0.0f;
			mvpMatrix[13] = -50.0f;
			mvpMatrix[14] = -400.0f;
			
			mvpMatrix[0] = 0.0f;
			mvpMatrix[1] = 0.0f;
			mvpMatrix[2] = -1.0f;
			
			mvpMatrix[4] = 0.0f;
			mvpMatrix[5] = 1.0f;
			mvpMatrix[6] = 0.0f;
			
			mvpMatrix[8] = 1.0f;
			mvpMatrix[9] = 0.0f;
			mvpMatrix[10] = 0.0f;
		}
		
		// Apply the projection
		Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);
		
		// Only one matrix is uploaded, so the shader gets projection, view and model combined.
		GLES20.glUniformMatrix4fv( mvpHandle, 1, false, mvpMatrix, 0 );
		GlUtil.checkGlError( "glUniformMatrix4fv muMVPMatrixHandle" );
	    // Modify sine offset
		ySineOffset -= ySineSpeed;
		// Adding 1 after the subtraction keeps the offset in [0, 1) while ySineSpeed is below 1;
		// at 0.005 per frame it wraps every 200 frames.
		if (ySineOffset < 0) {
			ySineOffset += 1;
		}
		GLES20.glUniform1f(ySineHandle, ySineOffset);
		GlUtil.checkGlError( "glUniform1f muYSineSpeedOffsetOffsetHandle" );
		// Modify X handle
		xScrollOffset += xScrollSpeed;
		// The offset runs up to 2 and jumps down by 4; at 0.002 per frame it passes 2.0 after 1001
		// frames and becomes -1.998.
		if (xScrollOffset > 2.0f) {
			xScrollOffset -= 4.0f;
		}
		GLES20.glUniform1f(xScrollHandle, xScrollOffset);
		GlUtil.checkGlError( "glUniform1f muXScrollOffsetHandle" );
		
		// Assign vertex data and coordinate data
		vertexBuffer.position( 0 );
	    // Stride 12 bytes is three floats per vertex, matching the x, y, z triples from
	    // loadTubeData; texture coordinates use two floats, stride 8.
	    GLES20.glVertexAttribPointer( positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maVerticesHandle" );
	    GLES20.glEnableVertexAttribArray( positionHandle );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maVerticesHandle" );

	 	// Set texture coordinates
	    texCoordBuffer.position(0);
	    GLES20.glVertexAttribPointer( texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer );
	    GlUtil.checkGlError( "glVertexAttribPointer maTextureHandle" );
	    GLES20.glEnableVertexAttribArray( texCoordHandle );
	    GlUtil.checkGlError( "glEnableVertexAttribArray maTextureHandle" );
	    
	    frontSideOffset += 0.003f;
		if (frontSideOffset > 2.0f) {
			frontSideOffset -= 4.0f;
		}
		// The first pass culls back faces with frontside 0.4, the second culls front faces with
		// frontside 1.0, so the inside and outside of the tube get different shader values. Both
		// passes draw vertexCount / 3 vertices; for example 3000 floats draw 1000 vertices.
		GLES20.glUniform1f(frontSideHandle, 0.4f);
		GlUtil.checkGlError( "glUniform1f muFrontSideHandle" );
	    
	    // First pass with back faces culled
		GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertexCount / 3 );
		GlUtil.checkGlError("glDrawArrays");
		
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_FRONT);
		
		// LEQUAL lets the second pass draw at depths equal to the first without being rejected.
		GLES20.glUniform1f(frontSideHandle, 1.0f);
		GlUtil.checkGlError( "glUniform1f muFrontSideHandle" );
		
		// Second pass with front faces culled
		GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertexCount / 3 );
		GlUtil.checkGlError("glDrawArrays");

		// Unbind vertex attributes
		GLES20.glDisableVertexAttribArray( positionHandle );
		// Unbinding and turning off depth, culling and blending leaves the GL state as the glyph
		// passes expect it on the next frame.
		GLES20.glDisableVertexAttribArray( texCoordHandle );
		
		// Unbind textures
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		
		// Unbind program
		GLES20.glUseProgram( 0 );
		
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	
	/**
	 * Reads the tube mesh from the asset stream as big-endian values: an int float count, that
	 * many floats in x, y, z order, an int UV float count, then that many floats in u, v order.
	 * The vertex loop steps by 3 and the UV loop by 2, so the counts must be multiples of those.
	 * Also allocates the glyph buffers, resets the pose and sets ready.
	 */
	public void loadTubeData(GL10 gl, Context context) {
		try {
			InputStream in = context.getAssets().open("tubescroll3.3");
			DataInputStream input = new DataInputStream(in);
			int verticesSize = input.readInt();
			vertexCount = verticesSize;
			vertices = new float[verticesSize];
			// Read the vertices
			for (int i = 0; i < verticesSize; i+=3) {
				// Read x, y, z
				vertices[i] = input.readFloat() * 2.5f;
				// X and Z are scaled by 2.5 and Y by 3.0 on load; min and max of Y and Z are
				// tracked against starting values of 1000 and 0.
				vertices[i + 1] = input.readFloat() * 3.0f;
				vertices[i + 2] = input.readFloat() * 2.5f;
				if (maxY < vertices[i + 1]) {
					maxY = vertices[i + 1];
				}
				if (minY > vertices[i + 1]) {
					minY = vertices[i + 1];
				}
				if (maxZ < vertices[i + 2]) {
					maxZ = vertices[i + 2];
				}
				if (minZ > vertices[i + 2]) {
					minZ = vertices[i + 2];
				}
			}
			int uvSize = input.readInt();
			uvCount = uvSize;
			texCoords = new float[uvSize];
			// Read the UVs
			for (int i = 0; i < uvSize; i+=2) {
				// Read u, v
				texCoords[i] = 1.0f - input.readFloat();
				texCoords[i + 1] = input.readFloat();
				// V is squeezed into the middle 95 percent of the range: 0 becomes 0.025 and 1
				// becomes 0.975.
				texCoords[i + 1] = (texCoords[i + 1] * 0.95f) + 0.025f;
			}
			input.close();
			in.close();
		} catch (IOException e) {
			System.out.println("IO error: " + e);
		}
		// Allocate float buffer for vertices
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		// Direct buffers in native byte order are required for client-side vertex arrays passed to
		// glVertexAttribPointer; position 0 makes GL read from the first float.
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		// Upload texture coordinates
		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
		// Upload quad
		ByteBuffer vqbb = ByteBuffer.allocateDirect(quadVertices.length * 4);
		vqbb.order(ByteOrder.nativeOrder());
		quadVertexBuffer = vqbb.asFloatBuffer();
		quadVertexBuffer.put(quadVertices);
		quadVertexBuffer.position(0);
		// Upload texture coordinates
		ByteBuffer tbqb = ByteBuffer.allocateDirect(quadTexCoords.length * 4);
		tbqb.order(ByteOrder.nativeOrder());
		quadTexCoordBuffer = tbqb.asFloatBuffer();
		quadTexCoordBuffer.put(quadTexCoords);
		quadTexCoordBuffer.position(0);
		
		// Allocate the character drawing buffers
		allocateBuffers();
		
		// Release the arrays, the data now lives in the buffers
		releaseArrays();
		
		// Initialize the pose
		initPose();
		
		// Signal ready
		ready = true;
	}
	
	/**
	 * FloatBuffer.put copied the data into the direct buffers, so these arrays can be dropped.
	 */
	private void releaseArrays() {
		// Release the vertex and texture coordinates arrays
		rawVertices = null;
		texCoords = null;
		vertices = null;
	}
	
	private void createFramebuffer(Context context) {
		// Only the names and storage are created here; beginFrame attaches the texture and depth
		// buffer to the framebuffer on its first call.
		framebufferIds = new int[1];
		renderbufferIds = new int[1];
		renderTextureIds = new int[1];
		
		GLES20.glGenFramebuffers(1, framebufferIds, 0);
		GLES20.glGenRenderbuffers(1, renderbufferIds, 0);
		
		// Create texture of the rendertarget
		GLES20.glGenTextures(1, renderTextureIds, 0);
		// Linear filtering without mipmaps keeps the texture complete while sampling with a single
		// level.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextureIds[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		// The buffer takes 1024*1024*4 bytes, of which the RGB upload reads 3 per
		// pixel. The direct buffer starts zeroed, so the target starts black.
		pixelBuffer = ByteBuffer.allocateDirect(fboWidth * fboHeight * 4).order(ByteOrder.nativeOrder()).
															asIntBuffer();

		// The pixel data is RGB with no alpha channel, so the framebuffer color target has no
		// alpha.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, fboWidth,  fboHeight, 0,
							GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		
		// Set up the depth buffer
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferIds[0]);
		// A 16-bit depth buffer sized like the color texture; attachments of different sizes would
		// leave the framebuffer incomplete.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, fboWidth,  fboHeight);
	}
	
	private void allocateBuffers() {
		// Each buffer gets twice the 12 floats it needs. updateGlyphQuads resets position to 0
		// after each put, so every put writes from the start and GL reads from the start.
		ByteBuffer cbb = ByteBuffer.allocateDirect(charVertices.length * 4 * 2);
		cbb.order(ByteOrder.nativeOrder());
		charVertexBuffer = cbb.asFloatBuffer();
		charVertexBuffer.put(charVertices);
		charVertexBuffer.position( 0 );
		// Tex coords
		ByteBuffer tbb = ByteBuffer.allocateDirect(charTexCoords.length * 4 * 2);
		tbb.order(ByteOrder.nativeOrder());
		charTexCoordBuffer = tbb.asFloatBuffer();
		charTexCoordBuffer.put(charTexCoords);
		charTexCoordBuffer.position( 0 );
		// Clear buffers
		ByteBuffer ccb = ByteBuffer.allocateDirect(clearVertices.length * 4 * 2);
		ccb.order(ByteOrder.nativeOrder());
		clearVertexBuffer = ccb.asFloatBuffer();
		clearVertexBuffer.put(clearVertices);
		clearVertexBuffer.position( 0 );
		// Tex coords
		ByteBuffer ctb = ByteBuffer.allocateDirect(clearTexCoords.length * 4 * 2);
		ctb.order(ByteOrder.nativeOrder());
		clearTexCoordBuffer = ctb.asFloatBuffer();
		clearTexCoordBuffer.put(clearTexCoords);
		clearTexCoordBuffer.position( 0 );
	}
	
	private void updateGlyphQuads() {
		// The width is negative, so the quad runs leftward from textX; the height is twice the V
		// span and always starts at the bottom edge, y = -1.
		float width = -(glyph.maxU - glyph.minU);
		float height = (glyph.maxV - glyph.minV) * 2.0f;
		// 1 - 3 -4
		charVertices[0] = textX + width;
		charVertices[1] = -1.0f;
		charVertices[2] = textX + width;
		charVertices[3] = -1.0f + height;
		charVertices[4] = textX;
		charVertices[5] = -1.0f;
		// 1 -2 -3
		charVertices[6] = textX + width;
		charVertices[7] = -1.0f + height;
		charVertices[8] = textX;
		charVertices[9] = -1.0f + height;
		charVertices[10] = textX;
		charVertices[11] = -1.0f;
		// Clear vertices
		// 1 - 3 -4
		clearVertices[0] = textX + width;
		// The clear quad shares the glyph's left edge but reaches 7/512 past textX on the right,
		// so it also wipes the gap that advanceText leaves between glyphs.
		clearVertices[1] = -1.0f;
		clearVertices[2] = textX + width;
		clearVertices[3] = -1.0f + height;
		clearVertices[4] = textX + (7.0f / 512.0f);
		clearVertices[5] = -1.0f;
		// 1 -2 -3
		clearVertices[6] = textX + width;
		clearVertices[7] = -1.0f + height;
		clearVertices[8] = textX + (7.0f / 512.0f);
		clearVertices[9] = -1.0f + height;
		clearVertices[10] = textX + (7.0f / 512.0f);
		clearVertices[11] = -1.0f;
		// Tex coords
		// 1 - 3 -4
		charTexCoords[0] = glyph.maxU;
		// V is swapped relative to Y: the bottom vertices take maxV and the top ones minV.
		charTexCoords[1] = glyph.maxV;
		charTexCoords[2] = glyph.maxU;
		charTexCoords[3] = glyph.minV;
		charTexCoords[4] = glyph.minU;
		charTexCoords[5] = glyph.maxV;
		// 1 - 2 - 3
		charTexCoords[6] = glyph.maxU;
		charTexCoords[7] = glyph.minV;
		charTexCoords[8] = glyph.minU;
		charTexCoords[9] = glyph.minV;
		charTexCoords[10] = glyph.minU;
		charTexCoords[11] = glyph.maxV;
		// Buffers
		charVertexBuffer.put(charVertices);
		// Without resetting position after each put, the next put would write after the previous
		// data and the draws would read stale vertices.
		charVertexBuffer.position( 0 );
		clearVertexBuffer.put(clearVertices);
		clearVertexBuffer.position( 0 );
		charTexCoordBuffer.put(charTexCoords);
		charTexCoordBuffer.position( 0 );		
	}
	
	private void updateColors() {
		// The phases count in degrees; 3.14/180 converts to radians. Each channel stays in [0.5,
		// 1.0]; on the first call phaseA is 151.5, sin is about 0.477, so red is about 0.869.
		phaseA += 1.5f;
		phaseB += 2.4f;
		colorR = 0.75f + (float)Math.sin(phaseA * 3.14 / 180.0) * 0.25f;
		colorG = 0.75f + (float)Math.sin(phaseB * 3.14 / 180.0) * 0.25f;
		colorB = 0.75f + (float)Math.sin((phaseB + phaseA) * 3.14 / 180.0) * 0.25f;
	}
	
	/**
	 * Texture-space rectangle of one glyph; an inner class, so each instance belongs to a
	 * renderer.
	 */
	public class Extent {
		float minU, maxU;
		float minV, maxV;
	}
	
	/**
	 * Only the offsets change; worldMatrix keeps the rotation from initPose.
	 */
	public void setPosition(float x, float y, float z) {
		pose.offsetX = x;
		pose.offsetY = y;
		pose.offsetZ = z;
	}

	/**
	 * Where the scroller stands, which the title camera looks at.
	 */
	public Vector3 getPosition() {
		// A new Vector3 is returned on each call, so changing it does not move the pose.
		Vector3 position = new Vector3();
		position.x = pose.offsetX;
		position.y = pose.offsetY;
		position.z = pose.offsetZ;
		return position;
	}
	
	/**
	 * Creates the font texture on unit 0 and the fade texture on unit 1. The min filter is NEAREST
	 * without mipmaps, so each texture is complete with level 0 alone.
	 */
	public void loadTextures(Context context) {
		// Load font file
		GLES20.glGenTextures(2, textureIds, 0);
		// Set GL_TEXTURE0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		// The drawClear and drawChars calls later set both wrap modes of this texture to REPEAT.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		// Assign bitmap
		InputStream is = context.getResources().openRawResource(R.drawable.wholefont512white3);
		try {
			fontBitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				// Ignore
			}
		}
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, fontBitmap, 0);
		// GLUtils.texImage2D has already copied the pixels into GL, so the bitmap can be recycled.
		fontBitmap.recycle();
		
		// Set GL_TEXTURE1
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		// draw switches this texture's wrap modes to REPEAT before binding it to the tube shader.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Assign bitmap
		is = context.getResources().openRawResource(R.drawable.scrollfadepic1px);
		try {
			fadeBitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				// Ignore
			}
		}
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, fadeBitmap, 0);
		fadeBitmap.recycle();
		
	}

	/**
	 * True from the end of a message until the next startText call; advanceText restarts the
	 * message on its own either way.
	 */
	public boolean isFinished() {
		return textFinished;
	}
	
	/**
	 * Returns the font texture, not the offscreen render target that holds the written text.
	 */
	public int getTextureId() {
		return textureIds[0];
	}
	
	/**
	 * Restarts writing from the right side of the render target with the new message; clearing
	 * clearDone makes the next beginFrame wipe the old text. The modes 0 to 7 select the messages
	 * in advanceText.
	 */
	public void startText(int newmode) {
		textMode = newmode;
		textIndex = 0;
		textX = -0.98f;
		charTimer = 0;
		frontSideOffset = 0.0f;
		ySineOffset = 0.0f;
		xScrollOffset = 0.0f;
		// These speeds drive both the glyph timer and the shader offsets; charTimer at 0 means the
		// first glyph is drawn on the first frame after this call.
		xScrollSpeed = 0.002f;
		ySineSpeed = 0.005f;
		clearDone = false;
		textFinished = false;
	}
}
