/*
 * Draws and moves one missile enemy with three GL programs: a lit, textured pass while it is
 * alive, a position-only pass with the white program on frames where its hit flag is set, and a
 * blended explosion pass while its death timer runs. loadModel reads the mesh asset, builds
 * per-triangle and smoothed per-vertex normals into direct float buffers and calls reset(true).
 * init then stores the scene and links the shaders; loadTexExplodeShader dereferences
 * faceNormalBuffer, so loadModel has to run first. Each draw call moves the body by a linear
 * route, a Bezier path from CurveTable or a follow step along its facing, then runs the three
 * passes, which share the temporary matrices and scratch vectors held in fields. onHit lowers
 * health and, on a fatal hit, starts the timer that hands drawing from the body passes to the
 * explosion.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draroren.infinitum.math.BezierCurve;
import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.CurveTable;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class EarthMissileRenderer {
	/**
	 * Passed to createProgram as its log tag.
	 */
	private static String TAG = "Kent in space - EarthMissileRenderer";

	/**
	 * Set by init; the draw passes, reset() and onHit all read it, so init must have run before
	 * any of them.
	 */
	GameScene scene = null;
	/**
	 * Set by activate (called from init) and by loadModel; draw returns at once until one of them
	 * has run.
	 */
	boolean ready = false;
	private boolean finished = false;

	/* Model */
	Body missiles[] = new Body[1];
	/**
	 * Read in order by reset(true): position x, y, z, then the sixteen rotation entries m00..m33
	 * (identity here), then the scale at index 19.
	 */
	float[] initialState = {
	//   pos x     pos y    pos z   
			1500, -500, 4000,		
    //	 m0 m1 m2 m3  m4 m5 m6 m7  m8 m9 m10 m11 m12 m13 m14 m15 scale
		1,0,0,0,     0,1,0,0,     0,0,1,0,     0,0,0,1,        1
	};
	/**
	 * Distance per counted frame that updateFollow moves along getTarget(); it starts at 0.4 and
	 * grows by followDelta on each follow step.
	 */
	private float followFactor = 0.4f;
	/**
	 * Set by setDamping in thousandths and zeroed by reset().
	 */
	private float followDelta; 
	private final String modelAsset = "earthmissile.3";
	private final String bossVertShaderPath = "shaders/level1boss/lvl1boss_tex_norm_light_col.vert";
	private final String bossFragShaderPath = "shaders/level1boss/lvl1boss_tex_norm_light_col.frag";
	private final String whiteVertShaderPath = "shaders/white.vert";
	private final String whiteFragShaderPath = "shaders/white.frag";
	private final String explodeVertShaderPath = "shaders/texexplode.vert";
	private final String explodeFragShaderPath = "shaders/texexplode.frag";	
	
	/* Shading */
	private int mainProgram;
	/**
	 * Attribute and uniform locations in mainProgram, filled by loadMainShader.
	 */
	private int positionHandle;
	private int texCoordHandle;
	private int normalHandle;
	private int normalMatrixHandle;
	private int mvpHandle;
	/**
	 * whiteProgram and its two locations, filled by loadWhiteShader.
	 */
	private int whiteProgram;
	private int whitePositionHandle;
	private int whiteMvpHandle;
	/**
	 * explodeProgram and its locations, filled by loadTexExplodeShader.
	 */
	private int explodeProgram;	
	private int explodePositionHandle;
	private int explodeNormalHandle;
	private int explodeTexCoordHandle;
	private int explodeMvpHandle;
	private int explodeValHandle;

	
	/* Missiles still alive */
	private int aliveCount;	
	
	/* Route interpolation */
	private int routeFrames;
	/**
	 * Counts down from routeFrames to 0 in updateRoute; routeRemaining/routeFrames is the share of
	 * the route still ahead.
	 */
	private int routeRemaining;
	
	/* Model data */
	int vertexCount = 0;
	int unusedCount = 0;
	int texCoordCount = 0;
	float[] vertices = null;
	private FloatBuffer vertexBuffer = null;
	float[] texCoords = null;
	private FloatBuffer texCoordBuffer = null;
	float[] tangents = null;
	/**
	 * Each triangle's flat normal repeated for its three vertices, in the same layout as vertices;
	 * only the explosion pass reads them.
	 */
	float[] faceNormals = null;
	/**
	 * Smoothed normals, averaged over vertices that share a position; the lit body pass reads
	 * them.
	 */
	float[] vertexNormals = null;
	private FloatBuffer vertexNormalBuffer = null;
	private FloatBuffer faceNormalBuffer = null;

	/* Temporary transform matrices */
	private float[] modelMatrix = new float[16];	
	private float[] viewMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] tempMatrix = new float[16];
	private float[] normalMatrix3 = new float[9];
	/**
	 * Output of transformNormal; each pass reads it right after the call to build its translation
	 * column.
	 */
	private float[] rotatedOffset = new float[3];	
	
	/* Shared temporary vector */
	float[] scratchVector = new float[3];

	/* Misc state */
	public int missileIndex = 0;

	/**
	 * Reseeded with 6 on every reset, so its sequence repeats from the start each time.
	 */
	Random random;
	

	/**
	 * Reused by every getPosition call, so a returned reference changes on the next call.
	 */
	Vector3 position = new Vector3();
	/**
	 * Reused by every getTarget call, with the same sharing as position.
	 */
	Vector3 target = new Vector3();
	
	/**
	 * Evaluates one cubic Bezier per axis at progress, taking x, y and z from consecutive floats
	 * and the four control triples at offsets 0, 6, 12 and 9 from row, passed in that order.
	 * Results land in sampledX, sampledY and sampledZ, and row+14 must stay inside
	 * curveSamplesExtended.
	 */
	private void sampleCurve( int row, float progress) {
		sampledX = BezierCurve.cubicBezier(progress, 
				CurveTable.curveSamplesExtended[row  ], 
				CurveTable.curveSamplesExtended[row + 3*2], 
				CurveTable.curveSamplesExtended[row + 3*4],
				CurveTable.curveSamplesExtended[row + 3*3]);
		sampledY = BezierCurve.cubicBezier(progress,
				CurveTable.curveSamplesExtended[row+1 ],
				CurveTable.curveSamplesExtended[row + 1 + 3*2], 
				CurveTable.curveSamplesExtended[row + 1 + 3*4],
				CurveTable.curveSamplesExtended[row + 1 + 3*3]);
		sampledZ = BezierCurve.cubicBezier(progress,
				CurveTable.curveSamplesExtended[row+2 ],
				CurveTable.curveSamplesExtended[row + 2 + 3*2], 
				CurveTable.curveSamplesExtended[row + 2 + 3*4],
				CurveTable.curveSamplesExtended[row + 2 + 3*3]);
	}
	private boolean started = false;
	/**
	 * Set by setRoute and cleared when updateRoute runs out of frames or stop is called; draw
	 * checks it before onPath.
	 */
	private boolean routing = false;
	
	Vector3 routeOrigin = new Vector3();
	Vector3 routeTarget = new Vector3();
	
	/**
	 * Scratch vectors for aimAt; side, up and -forward end up as the three rows of the missile
	 * rotation.
	 */
	Vector3 forward = new Vector3();
	Vector3 up = new Vector3();
	Vector3 spare = new Vector3();
	Vector3 side = new Vector3();
	Vector3 negated = new Vector3();

	/**
	 * Fills tempMatrix like copyMatrix except that the 3x3 rotation block is transposed, so
	 * tempMatrix[1] takes m10 where copyMatrix puts m01; the fourth column and row go in
	 * unchanged. For an orthonormal camera rotation the transpose is its inverse, which is the
	 * rotation a view matrix uses.
	 */
	private void copyModelMatrix(Matrix4 matrix4) {
		// Transpose the rotation part
		tempMatrix[0] = matrix4.m00;
		tempMatrix[1] = matrix4.m10;
		tempMatrix[2] = matrix4.m20;
		tempMatrix[3] = matrix4.m03;
		
		tempMatrix[ 4] = matrix4.m01;
		tempMatrix[ 5] = matrix4.m11;
		tempMatrix[ 6] = matrix4.m21;
		tempMatrix[ 7] = matrix4.m13;
		
		tempMatrix[ 8] = matrix4.m02;
		tempMatrix[ 9] = matrix4.m12;
		tempMatrix[10] = matrix4.m22;
		tempMatrix[11] = matrix4.m23;
		
		tempMatrix[12] = matrix4.m30;
		tempMatrix[13] = matrix4.m31;
		tempMatrix[14] = matrix4.m32;
		tempMatrix[15] = matrix4.m33;;
	}
	
	/**
	 * Multiplies vec by the upper-left 3x3 of a column-major 4x4 (entries 0..2, 4..6, 8..10) and
	 * ignores its translation. Example: with matr4[1] = 1, matr4[4] = -1, matr4[0] = matr4[5] = 0
	 * and matr4[10] = 1, the vector (1, 0, 0) comes out as (0, 1, 0).
	 */
	private void transformNormal(float[] vec, float[] matr4) {
		rotatedOffset[0] = matr4[0]*vec[0]+matr4[4]*vec[1]+matr4[8]*vec[2];
		rotatedOffset[1] = matr4[1]*vec[0]+matr4[5]*vec[1]+matr4[9]*vec[2];
		rotatedOffset[2] = matr4[2]*vec[0]+matr4[6]*vec[1]+matr4[10]*vec[2];
	}

	/**
	 * Builds a basis from the direction (-baseX, -baseY, baseZ) and world up (0, 1, 0): side comes
	 * from forward and up, and up is rebuilt from side and forward, each normalized. The third row
	 * holds -forward, so getTarget returns (baseX, baseY, -baseZ) normalized. Example: aimAt(3, 0,
	 * 4) gives forward (-0.6, 0, 0.8) and getTarget (0.6, 0, -0.8); the z flip matches the negated
	 * z of the model translation.
	 */
	private void aimAt(float baseX, float baseY, float baseZ) {
		negated.x = -baseX;
		negated.y = -baseY;
		negated.z = baseZ;
		Transforms.normalizeVector(negated, forward);
		up.x = 0;
		up.y = 1;
		up.z = 0;
		Transforms.crossProduct(forward, up, side);
		Transforms.normalizeVector(side, side);
		Transforms.crossProduct(side, forward, up);
		Transforms.normalizeVector(up,up);
		
		missiles[0].rotation.m00 = side.x;
		missiles[0].rotation.m01 = side.y;
		missiles[0].rotation.m02 = side.z;
		missiles[0].rotation.m03 = 0;
		
		missiles[0].rotation.m10 = up.x;
		missiles[0].rotation.m11 = up.y;
		missiles[0].rotation.m12 = up.z;
		missiles[0].rotation.m13 = 0;
		
		missiles[0].rotation.m20 = -forward.x;
		missiles[0].rotation.m21 = -forward.y;
		missiles[0].rotation.m22 = -forward.z;
		missiles[0].rotation.m23 = 0;
		
		missiles[0].rotation.m30 = 0;
		missiles[0].rotation.m31 = 0;
		missiles[0].rotation.m32 = 0;
		missiles[0].rotation.m33 = 1;
	}
	
	/**
	 * Links the lit textured program and looks up its three attributes and two uniforms. A failed
	 * link (program 0) returns early and leaves the handles at their earlier values; a missing
	 * input throws.
	 */
	private void loadMainShader(Context context) {
		String vertexShader = scene.glUtil.loadShaderAsset(bossVertShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(bossFragShaderPath, context);
		mainProgram = scene.glUtil.createProgram(TAG, vertexShader, fragmentShader);
		if (0 == mainProgram)
			return;
		
		positionHandle = GLES20.glGetAttribLocation(mainProgram, "aVertexPosition");    
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (positionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		normalHandle = GLES20.glGetAttribLocation(mainProgram, "aNormalsPos");    
		scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (normalHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
		texCoordHandle = GLES20.glGetAttribLocation(mainProgram, "aTextureCoord");    
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (texCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		mvpHandle = GLES20.glGetUniformLocation(mainProgram, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		normalMatrixHandle = GLES20.glGetUniformLocation(mainProgram, "uMMatrix3x3");
		scene.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
		if (normalMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
		}
	}
	/**
	 * Copies the 4x4 entries row by row, m00..m03 into tempMatrix[0..3] and so on.
	 */
	private void copyMatrix(Matrix4 matrix4) {
		tempMatrix[0] = matrix4.m00;
		tempMatrix[1] = matrix4.m01;
		tempMatrix[2] = matrix4.m02;
		tempMatrix[3] = matrix4.m03;
		
		tempMatrix[ 4] = matrix4.m10;
		tempMatrix[ 5] = matrix4.m11;
		tempMatrix[ 6] = matrix4.m12;
		tempMatrix[ 7] = matrix4.m13;
		
		tempMatrix[ 8] = matrix4.m20;
		tempMatrix[ 9] = matrix4.m21;
		tempMatrix[10] = matrix4.m22;
		tempMatrix[11] = matrix4.m23;
		
		tempMatrix[12] = matrix4.m30;
		tempMatrix[13] = matrix4.m31;
		tempMatrix[14] = matrix4.m32;
		tempMatrix[15] = matrix4.m33;;
	}
	
	/**
	 * Links the white program and looks up its position attribute and MVP uniform, with the same
	 * early return and throws as loadMainShader.
	 */
	private void loadWhiteShader(Context context) {
		String vertexShader = scene.glUtil.loadShaderAsset(whiteVertShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(whiteFragShaderPath, context);

		whiteProgram = scene.glUtil.createProgram(TAG, vertexShader, fragmentShader);
		if (0 == whiteProgram)
			return;
		
		whitePositionHandle = GLES20.glGetAttribLocation(whiteProgram, "aVertexPosition");    
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (whitePositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		whiteMvpHandle = GLES20.glGetUniformLocation(whiteProgram, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (whiteMvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
	}
	
	/**
	 * Links the explosion program and looks up its three attributes and the MVP and uExplodeVal
	 * uniforms, throwing if any is missing. It repositions faceNormalBuffer, which only loadModel
	 * creates, so loadModel has to run before init calls this.
	 */
	private void loadTexExplodeShader(Context context) {
		String vertexShader = scene.glUtil.loadShaderAsset(explodeVertShaderPath, context);
		String fragmentShader = scene.glUtil.loadShaderAsset(explodeFragShaderPath, context);
		explodeProgram = scene.glUtil.createProgram(TAG, vertexShader, fragmentShader);
		if (0 == explodeProgram)
			return;
		
		explodePositionHandle = GLES20.glGetAttribLocation(explodeProgram, "aVertexPosition");    
		scene.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (explodePositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		
		faceNormalBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeNormalHandle, 3, GLES20.GL_FLOAT,
				false, 3 * 4, faceNormalBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		GLES20.glEnableVertexAttribArray(explodeNormalHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		
		explodeNormalHandle = GLES20.glGetAttribLocation(explodeProgram, "aNormalsPos");    
		scene.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (explodeNormalHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
		explodeTexCoordHandle = GLES20.glGetAttribLocation(explodeProgram, "aTextureCoord");    
		scene.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (explodeTexCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		explodeMvpHandle = GLES20.glGetUniformLocation(explodeProgram, "uMVPMatrix");
		scene.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (explodeMvpHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		explodeValHandle = GLES20.glGetUniformLocation(explodeProgram, "uExplodeVal");
		scene.glUtil.checkGlError("glGetUniformLocation uExplodeVal");
		if (explodeValHandle == -1) {
			throw new RuntimeException("Could not get uniform location for uExplodeVal");
		}
	}	
	
	private void drawExplosion(GameScene gameScene, GL10 gl) {
		// The explosion runs once a fatal hit has brought timer below 500; -100 means not
		// destroyed.
		boolean drawExplode = (missiles[0].timer < 500 && missiles[0].timer != -100);

		// The sound plays only on a non-busy frame while explodeValue is still near zero, which
		// is before the first draw below increments it.
		if (drawExplode && !this.scene.isFrameBusy() && missiles[0].explodeValue < 0.001f && this.scene.soundService != null) {
			this.scene.soundService.playSound(this.scene.context,3);
		}	
		/* Don't do anything if not required */
		if (!drawExplode) { 
			return;
		}

		/* Enable shader program */
		GLES20.glUseProgram(explodeProgram);        
		scene.glUtil.checkGlError("glUseExplodeProgram");

		/* Set GL state */
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDisable(GLES20.GL_CULL_FACE);	
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// View matrix: the transposed camera rotation from copyModelMatrix, post-multiplied by
		// translateM with the camera x and y negated and its z kept positive, which matches the
		// negated z the model translation uses.
		copyModelMatrix(scene.cameraController.camera.rotation);
		
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0); /* C */

		/* Bind texture */
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.enemyShips.getTextureId());

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(explodePositionHandle, 3, GLES20.GL_FLOAT,
				false, 3 * 4, vertexBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");	  
		GLES20.glEnableVertexAttribArray(explodePositionHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeVerticesHandle");

		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeTexCoordHandle, 2, GLES20.GL_FLOAT,
				false, 2 * 4, texCoordBuffer);
		scene.glUtil.checkGlError("glVertexAttribPointer maExplodeTextureHandle");	   
		GLES20.glEnableVertexAttribArray(explodeTexCoordHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeTextureHandle");
		
		faceNormalBuffer.position(0);
		GLES20.glVertexAttribPointer(explodeNormalHandle, 3, GLES20.GL_FLOAT,
				false, 3 * 4, faceNormalBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
		GLES20.glEnableVertexAttribArray(explodeNormalHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maExplodeNormalsHandle");
			
		// Each frame drawn while timer is 499 resets explodeValue to 0, and it then grows by 0.1
		// per drawn frame, so ten draws after that it reads 1.0.
		if (missiles[0].timer == 499) {
			missiles[0].explodeValue = 0;
		}
		// Skipped when timer is 0. explodeValue grows by 0.1 per drawn frame, including
		// busy frames on which timer does not move.
		if (missiles[0].timer < 500 && missiles[0].timer != 0 && missiles[0].timer != -100) {
			copyMatrix(missiles[0].rotation);

			Matrix.translateM(tempMatrix, 0,  missiles[0].x,  missiles[0].y,  -missiles[0].z);

			Matrix.setIdentityM(modelMatrix, 0);        
			Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0); /* M */

			/* Calculate MVP matrix */
			Matrix.setIdentityM(mvpMatrix, 0);        
			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0); /* CM */

			// The translation column of view*model is replaced by the camera-relative offset
			// (missile minus camera, with z negated), rotated by the view's 3x3 through
			// transformNormal. Example: camera at the origin with identity rotation and missile at
			// (1500, -500, 4000) give (1500, -500, -4000).
			scratchVector[0] = -( missiles[0].x - scene.cameraController.camera.x );
			scratchVector[1] = -( missiles[0].y - scene.cameraController.camera.y );
			scratchVector[2] = ( missiles[0].z - scene.cameraController.camera.z );

			transformNormal(scratchVector, viewMatrix);

			mvpMatrix[12] = -rotatedOffset[0];
			mvpMatrix[13] = -rotatedOffset[1];
			mvpMatrix[14] = -rotatedOffset[2];

			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0); /* GCM */

			GLES20.glUniformMatrix4fv(explodeMvpHandle, 1, false, mvpMatrix, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muExplodeMVPMatrixHandle");

			GLES20.glUniform1f(explodeValHandle, missiles[0].explodeValue);
			scene.glUtil.checkGlError("glUniform1f muExplodeValHandle");
			
			/* Draw the thing */
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
			scene.glUtil.checkGlError("glDrawArrays");

			missiles[0].explodeValue += 0.1;

		}

		GLES20.glDisableVertexAttribArray(explodePositionHandle);        
		GLES20.glDisableVertexAttribArray(explodeTexCoordHandle);

		GLES20.glDisableVertexAttribArray(explodeNormalHandle);
		GLES20.glDisable(GLES20.GL_BLEND);        

		/* Unbind texture */
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		/* Disable shader program */
		GLES20.glUseProgram(0);       			
	}
	
	/**
	 * Unless flag value 1 is set in the game state, moves by followFactor along getTarget(),
	 * adding the z part where x and y are subtracted to match aimAt's z flip, then adds
	 * followDelta. Example: target (0, 0, -1) and followFactor 0.4 move z by -0.4; after
	 * setDamping(50) the next steps are 0.45, then 0.5.
	 */
	private void updateFollow() {
		/* Move along the facing direction */
		if ((scene.gameState.getFlags() & 1) != 1) {
			float cx = getPosition().x - getTarget().x * followFactor;
			float cy = getPosition().y - getTarget().y * followFactor;
			float cz = getPosition().z + getTarget().z * followFactor;
			setPosition(cx, cy, cz);
			followFactor += followDelta;
		}
	}
	private void clearHit() {
		missiles[0].hit = false;
	}
	/**
	 * Copies the upper-left 3x3 of the column-major modelMatrix into normalMatrix3 for the
	 * uMMatrix3x3 uniform, dropping the translation; it has to run after modelMatrix is built for
	 * the current body.
	 */
	private void buildNormalMatrix() {
		normalMatrix3[0] = modelMatrix[0];
		normalMatrix3[1] = modelMatrix[1];
		normalMatrix3[2] = modelMatrix[2];
		
		normalMatrix3[3] = modelMatrix[4];
		normalMatrix3[4] = modelMatrix[5];
		normalMatrix3[5] = modelMatrix[6];
		
		normalMatrix3[6] = modelMatrix[8];
		normalMatrix3[7] = modelMatrix[9];
		normalMatrix3[8] = modelMatrix[10];
	}

	/**
	 * For each triangle of nine floats, crosses (v1 - v0) with (v2 - v0), normalizes and writes
	 * the result for all three vertices. Example: (0,0,0), (1,0,0), (0,1,0) give edges (1,0,0) and
	 * (0,1,0) and normal (0,0,1). The float count must be a multiple of 9, and a degenerate
	 * triangle gives length 0 and NaN components.
	 */
	private void computeFaceNormals() {
		faceNormals = new float[vertices.length];

		for (int i = 0; i < vertices.length; i += 9) {
			/* Calculate vector A */
			float ax,ay,az,bx,by,bz,cx,cy,cz,distance;		
			ax = vertices[i+3] - vertices[i];
			ay = vertices[i+4] - vertices[i+1];
			az = vertices[i+5] - vertices[i+2];

			/* Calculate vector B */
			bx = vertices[i+6] - vertices[i];
			by = vertices[i+7] - vertices[i+1];
			bz = vertices[i+8] - vertices[i+2];

			/* Calculate cross */
			cx = ay * bz - az * by;
			cy = az * bx - ax * bz;
			cz = ax * by - ay * bx;

			/* Normalize */
			distance = (float) Math.sqrt(cx*cx + cy*cy + cz*cz);
			faceNormals[i]   = cx / distance;
			faceNormals[i+1] = cy / distance;
			faceNormals[i+2] = cz / distance;

			faceNormals[i+3] = cx / distance;
			faceNormals[i+4] = cy / distance;
			faceNormals[i+5] = cz / distance;

			faceNormals[i+6] = cx / distance;
			faceNormals[i+7] = cy / distance;
			faceNormals[i+8] = cz / distance;
		}  
	}
	/**
	 * For each vertex, sums the face normals of every vertex with exactly equal coordinates,
	 * itself included, and normalizes the sum. Example: one position in two triangles with normals
	 * (0,0,1) and (1,0,0) gets about (0.707, 0, 0.707) in both copies. Positions that differ by
	 * rounding are not merged, the cost grows with the square of the vertex count, and sums that
	 * cancel to zero give NaN.
	 */
	private void computeVertexNormals() {
		vertexNormals = new float[ faceNormals.length ];
		float x,y,z,distance;
		for (int i = 0; i < faceNormals.length; i+=3) {
			x = 0.0f;
			y = 0.0f;
			z = 0.0f;
			for (int j = 0; j < faceNormals.length; j+=3) {
				if ((vertices[i] == vertices[j]) && (vertices[i+1] == vertices[j+1]) &&
						(vertices[i+2] == vertices[j+2])) {
					x += faceNormals[j];
					y += faceNormals[j+1];
					z += faceNormals[j+2];
				}
			}
			distance = (float) Math.sqrt(x*x + y*y + z*z);
			vertexNormals[i] = x / distance;
			vertexNormals[i+1] = y / distance;
			vertexNormals[i+2] = z / distance;
		}  
	}
	/**
	 * Drops the float arrays once their data sits in the FloatBuffers; vertexCount and
	 * texCoordCount keep their values, and the normals cannot be rebuilt without another
	 * loadModel.
	 */
	private void releaseBuffers() {
		/* Release CPU model buffers */
		texCoords= null;
		vertices = null;
		tangents = null;
		faceNormals = null;
		vertexNormals = null;
	}
	/**
	 * Interpolates linearly: position = target - (target - origin) * remaining / frames, then
	 * counts down. Example: x from 20 to 100 in 4 steps gives 20, 40, 60, 80; at remaining 0
	 * routing only ends, so x stays at 80. With steps 0 the route ends on its first update without
	 * moving.
	 */
	private void updateRoute() {
		if (routeRemaining > 0) {
			setPosition(
					routeTarget.x - (routeTarget.x - routeOrigin.x) * ((float) routeRemaining / (float) routeFrames),
					routeTarget.y - (routeTarget.y - routeOrigin.y) * ((float) routeRemaining / (float) routeFrames),
					routeTarget.z - (routeTarget.z - routeOrigin.z) * ((float) routeRemaining / (float) routeFrames));
			routeRemaining--;
		} else {
			routing = false;
		}		
	}
	
	/**
	 * Most recent curve sample in world axis order: sampledY, the table's second component, goes
	 * to lastZ, and sampledZ goes to lastY.
	 */
	float lastX, lastY, lastZ;
	float sampledX, sampledZ, sampledY;
	
	/**
	 * Seeds the last sample with the curve start, segment 0 at t = 0, using the same y/z swap as
	 * updateOnPath.
	 */
	private void snapToCurrent() {
		sampleCurve(0, 0.0f);
		lastX = sampledX;
		lastY = sampledZ;
		lastZ = sampledY;
	}
	
	/**
	 * Samples the curve three times from pathProgress, advances by two steps, turns the missile
	 * along the line from the previous frame's last sample to the new one and moves it pathSpeed
	 * units that way.
	 */
	private void updateOnPath() {
		int i;
		float oldX, oldY, oldZ;
		oldX = lastX;
		oldY = lastY;
		oldZ = lastZ;
		
		// Step through three samples ahead of the current progress
		float nx;
		float ny;
		float nz;
		float samplePos = pathProgress;
		float distAccum = 0;
		for (i=0; i < 3; i++) {
			// Each whole unit of samplePos is one segment nine floats long, so samplePos 2.25
			// reads from index 18 at t = 0.25. A value above 99999 at index+9 marks the table's
			// end; meeting it inside this loop restarts the path at pathStep and stays in path
			// mode.
			int curveIndex = ((int)samplePos) * 3 * 3;
			if (CurveTable.curveSamplesExtended[curveIndex+9] > 99999) {
				pathProgress = pathStep;
				onPath = true;
				snapToCurrent();
				return;
			}
			sampleCurve(curveIndex, samplePos%1.0f);
			nx = sampledX;
			ny = sampledZ;
			nz = sampledY;
			// Calculate arclength
			float dx = lastX - nx;
			float dy = lastY - ny;
			float dz = lastZ - nz;
			float dist = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
			distAccum += dist;
			
			samplePos += pathStep;
			lastX = nx;
			lastY = ny;
			lastZ = nz;
		}
		// The samples cover pathProgress, +step and +2*step, and progress moves by two steps, so
		// one frame's last sample is the next frame's first. Example: step 0.25 from 0.25 samples
		// 0.25, 0.5, 0.75 and ends at 0.75.
		pathProgress += pathStep*2;
		
	    // Meeting the end marker at the new progress leaves path mode, so the next counted frame
	    // falls back to updateFollow.
	    if (CurveTable.curveSamplesExtended[((int)pathProgress) * 3 * 3 + 9] > 99999) {
	    	onPath = false;
	    	pathProgress = pathStep;
	    } else {
			int curveIndex = ((int)pathProgress) * 3 * 3;
			sampleCurve(curveIndex, pathProgress % 1.0f);
			// aimAt gets old minus new, so getTarget points from the new sample back toward the
			// old one; the update below subtracts target x and y and adds target z, moving the
			// missile pathSpeed units in the direction from the old sample to the new one.
			aimAt(oldX - sampledX, oldY - sampledZ, oldZ - sampledY);
			lastX = sampledX;
			lastY = sampledZ;
			lastZ = sampledY;
			
		    float cx = getPosition().x - getTarget().x * pathSpeed;
		    float cy = getPosition().y - getTarget().y * pathSpeed;
		    float cz = getPosition().z + getTarget().z * pathSpeed;
			setPosition(cx, cy, cz);
	    }
	}
	/**
	 * Compares squared distance with 500, about 22.36 units. Example: an offset of (20, 10, 0)
	 * gives 500 and hits, while (20, 12, 0) gives 544 and misses. applyHit runs on each counted
	 * frame the player stays within range.
	 */
	private void checkPlayerCollision() {
		float xdiff = scene.playerShip.getPosition().x - getPosition().x;
		float ydiff = scene.playerShip.getPosition().y - getPosition().y;
		float zdiff = scene.playerShip.getPosition().z - getPosition().z;	
	
		if (xdiff * xdiff + ydiff * ydiff + zdiff * zdiff <= 500) {
			scene.playerShip.applyHit(2, 0);
		}
	}
	
	public EarthMissileRenderer() {	}

	/**
	 * Returns the third rotation row, which aimAt fills with -forward.
	 */
	public Vector3 getTarget() {
		target.x = missiles[0].rotation.m20;
		target.y = missiles[0].rotation.m21;
		target.z = missiles[0].rotation.m22;
		return target;
	}	

	/**
	 * The whole update is dropped when the new x lies in [-1, 1]: setPosition(0.5, 7, 9) leaves
	 * all three coordinates as they were.
	 */
	public void setPosition(float cx, float cy, float cz) {
		if (cx > 1 || cx < -1) {
			missiles[0].x = cx;
			missiles[0].y = cy;
			missiles[0].z = cz;
		}
	}

	/**
	 * Enters path mode at t = step on segment 0 and seeds the last sample from t = 0; speed is the
	 * distance moved per counted frame. An active route still runs first in draw.
	 */
	public void startPath(float step, int routeLimit, float speed) {
		startX = getPosition().x;
		startY = getPosition().y;
		startZ = getPosition().z;
	    pathStep = step;
	    pathProgress = pathStep;
	    pathSpeed = speed;
	    onPath = true;
	    snapToCurrent();
	}

	/**
	 * Starts a linear move from (x1, y1, z1) to (x2, y2, z2) that updateRoute spreads over steps
	 * counted frames; until it ends, draw skips path and follow movement.
	 */
	public void setRoute(int x1, int y1, int z1, int x2, int y2, int z2, int steps) {
		routing = true;

		routeOrigin.x = x1;
		routeOrigin.y = y1;
		routeOrigin.z = z1;
		routeTarget.x = x2;
		routeTarget.y = y2;
		routeTarget.z = z2;

		routeFrames = steps;
		routeRemaining = steps;
	}	
	
	/**
	 * Fixed-point thousandths into the 3x3 rotation only: 707 becomes 0.707. m03, m13, m23 and
	 * m30..m33 keep their values.
	 */
	public void setTransform(int cm0, int cm1, int cm2, int cm4, int cm5, int cm6, int cm8, int cm9, int cm10) {
		missiles[0].rotation.m00 = cm0 / 1000.0f;
		missiles[0].rotation.m01 = cm1 / 1000.0f;
		missiles[0].rotation.m02 = cm2 / 1000.0f;

		missiles[0].rotation.m10 = cm4 / 1000.0f;
		missiles[0].rotation.m11 = cm5 / 1000.0f;
		missiles[0].rotation.m12 = cm6 / 1000.0f;

		missiles[0].rotation.m20 = cm8 / 1000.0f;
		missiles[0].rotation.m21 = cm9 / 1000.0f;
		missiles[0].rotation.m22 = cm10 / 1000.0f;
	}	
	
	/**
	 * Only sets ready; the context is not read.
	 */
	public void activate(Context context) {
		ready = true;
	}
	/**
	 * activate sets ready before the three programs are linked, and loadTexExplodeShader needs the
	 * buffers from loadModel.
	 */
	public void init(GameScene gameScene, Context context) {
		scene = gameScene;
		activate(context);
		loadMainShader(context);
		loadWhiteShader(context);
		loadTexExplodeShader(context);
	}	

	/**
	 * Motion and timer advance only on frames where the scene is not busy; the three passes
	 * draw every frame. The hit flag is cleared after drawing, so a hit shows as one white frame.
	 * Movement priority is route, then curve path, then follow.
	 */
	public void draw(GameScene gameScene, GL10 gl) {
		if (!ready) {
			return;
		}
		if (!scene.isFrameBusy()) {
			if (routing) {
				updateRoute();
			} else if (onPath) {
				updateOnPath();
			} else {
				updateFollow();
			}
			// timer stays at -100 until a fatal hit sets it. After that it falls by one per
			// counted frame while the game state flag with value 4 is clear.
			if (missiles[0].timer != -100 && (scene.gameState.getFlags() & 4) != 4) {
				missiles[0].timer--;
			}
		}
		drawBody(gameScene, gl);
		drawWhite(gameScene, gl);
		drawExplosion(gameScene, gl);
		// The flag is cleared only after all three passes have read it and only on counted frames,
		// so a hit that lands during busy frames keeps the white pass drawn until the next counted
		// one.
		if (!scene.isFrameBusy()) {
			clearHit();
		}
		// Contact damage applies only while the player's energy is not negative, the game state is
		// 2 and the missile is not following the curve path.
		if (!scene.isFrameBusy() && scene.playerShip.getEnergy() >= 0 && scene.gameState.getState() == 2 && !onPath) {
			checkPlayerCollision();
		}
	}

	/**
	 * The asset holds a big-endian int float count, that many position floats (each scaled by 0.3
	 * on read), then an int count and that many texture-coordinate floats. On an IOException the
	 * error is printed and loading continues, so a read that fails before the arrays exist leaves
	 * vertices null for computeFaceNormals.
	 */
	public void loadModel(GL10 gl, Context context) {
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(modelAsset);
			DataInputStream dis = new DataInputStream(is);
			vertexCount = dis.readInt();
			vertices = new float[vertexCount];
			for (int i = 0; i < vertexCount; i++) {
				vertices[i] = dis.readFloat() * .3f;
			}

			texCoordCount = dis.readInt();	
			texCoords = new float[texCoordCount];
			for (int i = 0; i < texCoordCount; i++) {
				texCoords[i] = dis.readFloat();
			}

			dis.close();
			is.close();
		} catch (IOException e) {
			System.out.println("IO error: " + e);
		}

		// Face normals come first because computeVertexNormals sums them.
		computeFaceNormals();
		computeVertexNormals();

		/* Convert to vertex buffers */
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		// Direct buffers in native byte order, four bytes per float, as GLES20 client-side
		// attribute arrays need.
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer= vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		/* Sent in the same order as vertices */
		/* Start of explode normals buffer */
		vbb = ByteBuffer.allocateDirect(faceNormals.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		faceNormalBuffer= vbb.asFloatBuffer();
		faceNormalBuffer.put(faceNormals);
		faceNormalBuffer.position(0);

		vbb = ByteBuffer.allocateDirect(vertexNormals.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexNormalBuffer = vbb.asFloatBuffer();
		vertexNormalBuffer.put(vertexNormals);
		vertexNormalBuffer.position(0);	

		vbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = vbb.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);

		// The arrays can go only after all four buffers hold their data.
		releaseBuffers();
		
		// Creates the body on first load, which draw and the getters index as missiles[0].
		reset(true);
		ready = true;
	}	
	
	/**
	 * With fullReset, position and rotation return to initialState; either way health goes back to
	 * 50, the hit flag clears, timer returns to -100 and followFactor to 0.4. The body is created
	 * the first time.
	 */
	public void reset(boolean fullReset) {
		if (random == null) {
			random = new Random();
		}
		random.setSeed(6);
		
		for (int i = 0; i < 1; i++) {
			if (missiles[i] == null) {
				missiles[i] = new Body();
				missiles[i].rotation = new Matrix4();
			}

			int o = 0;

			if (fullReset) {
				missiles[i].x = initialState[o++];
				missiles[i].y = initialState[o++];
				missiles[i].z = initialState[o++];
				missiles[i].rotation.m00 = initialState[o++];
				missiles[i].rotation.m01 = initialState[o++];
				missiles[i].rotation.m02 = initialState[o++];
				missiles[i].rotation.m03 = initialState[o++];
				missiles[i].rotation.m10 = initialState[o++];
				missiles[i].rotation.m11 = initialState[o++];
				missiles[i].rotation.m12 = initialState[o++];
				missiles[i].rotation.m13 = initialState[o++];
				missiles[i].rotation.m20 = initialState[o++];
				missiles[i].rotation.m21 = initialState[o++];
				missiles[i].rotation.m22 = initialState[o++];
				missiles[i].rotation.m23 = initialState[o++];
				missiles[i].rotation.m30 = initialState[o++];
				missiles[i].rotation.m31 = initialState[o++];
				missiles[i].rotation.m32 = initialState[o++];
				missiles[i].rotation.m33 = initialState[o++];
			}

			// After the full copy o is 19, the scale entry.
			missiles[i].scale = initialState[o];
		
			missiles[i].health = 50;
			missiles[i].counter = 0;
			// -100 marks a missile not destroyed; drawExplosion, isActive and the countdown in
			// draw test for it.
			missiles[i].timer = -100;
			missiles[i].hit = false;

			/* Set starting follow factor */
			followFactor = .4f;
		}
	}
	/**
	 * health starts at 50 and only a drop below zero is fatal, so the 51st hit destroys the
	 * missile. The health bar gets health/50: ten hits show 0.8, and the fatal hit passes
	 * -0.02. Non-fatal hits set the hit flag for the white pass.
	 */
	public void onHit(Body bodies[], int pointerId, int number) {
		bodies[number].health--;
		if (bodies[number].health < 0) {
			// 500 keeps the body passes drawing until the first counted frame in draw takes it to
			// 499, where the explosion begins. If onHit is called again after a fatal hit, health
			// keeps falling and this sets the timer back to 500.
			bodies[number].timer = 500;
			// reset() sets aliveCount to 1, so the first fatal hit finishes the stage and records
			// number for getIndex.
			aliveCount--;
			if (aliveCount <= 0) {
				finished = true;
				missileIndex = number;
				scene.gameState.setState(4);
			}
		} else {
			bodies[number].hit = true;
		}
		scene.energyBar.setSecondaryLevel(bodies[number].health / 50.0f);
	}
	/**
	 * True once a fatal hit has set timer, false while it holds -100.
	 */
	public boolean isActive(int i) {
		return missiles[i].timer != -100;
	}	
	public Vector3 getPosition() {
		position.x = missiles[0].x;
		position.y = missiles[0].y;
		position.z = missiles[0].z;
		return position;
	}

	/**
	 * Sets the per-step change of followFactor. Example: setDamping(-100) takes 0.4 to 0.3, 0.2,
	 * 0.1 and 0; after that the factor is negative and the missile moves against its facing.
	 */
	public void setDamping(int thousandths) {
		followDelta = thousandths/1000.0f;
	}
	/**
	 * Set by startPath, cleared by stop or at the curve's end.
	 */
	boolean onPath = false;
	
	/* Start point */
	float startX=0.0f,startY=0.0f,startZ=0.0f;
	/**
	 * Curve parameter advance per sample; whole units select the segment.
	 */
	private float pathStep = 0.0f;
	
	/**
	 * Curve position as segment index plus fraction within it.
	 */
	float pathProgress = 0.0f;
	/**
	 * Distance moved along the facing per counted frame on the path.
	 */
	float pathSpeed = 0.0f;	
	
	public void drawBody(GameScene gameScene, GL10 gl) {
		// drawBody and drawWhite are exclusive on the hit flag, and both skip the explosion range
		// (timer below 500, other than -100). At most one of the three passes draws the
		// missile per frame.
		boolean showBoss = !missiles[0].hit && missiles[0].timer != 0;

		if (!showBoss) {
			return;
		}
		
		/* Don't do anything if not required */
		if (missiles[0].timer < 500 && missiles[0].timer != -100) {
			return;
		}

		/* Enable shader program */
		GLES20.glUseProgram(mainProgram);        
		scene.glUtil.checkGlError("glUseProgram");

		/* Set GL state */
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CCW);
		// With GL_CCW as front, triangles whose vertices appear clockwise on screen are skipped.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDisable(GLES20.GL_BLEND);

		copyModelMatrix(scene.cameraController.camera.rotation);
		
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0); /* C */

		/* Bind texture */
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.enemyShips.getTextureId());

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT,
				false, 3 * 4, vertexBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");	  
		GLES20.glEnableVertexAttribArray(positionHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");

		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,
				false, 2 * 4, texCoordBuffer);
		scene.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");	   
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

		vertexNormalBuffer.position(0);
		GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT,
				false, 3 * 4, vertexNormalBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");	   
		GLES20.glEnableVertexAttribArray(normalHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");	    
		// Runs once, with i = 0.
		for (int i = 0; i >= 0; i--) {
			copyMatrix(missiles[i].rotation);

			Matrix.translateM(tempMatrix, 0, missiles[i].x, missiles[i].y, -missiles[i].z);

			Matrix.setIdentityM(modelMatrix, 0);        
			Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0); /* M */

			/* Calculate MVP matrix */
			Matrix.setIdentityM(mvpMatrix, 0);        
			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0); /* CM */

			// Needs modelMatrix for this body, built just above.
			buildNormalMatrix();
			GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normalMatrix3, 0);
			scene.glUtil.checkGlError("glUniformMatrix4fv muMMatrixHandle");			

			scratchVector[0] = -( missiles[i].x - scene.cameraController.camera.x );
			scratchVector[1] = -( missiles[i].y - scene.cameraController.camera.y );
			scratchVector[2] = ( missiles[i].z - scene.cameraController.camera.z );

			transformNormal(scratchVector, viewMatrix);

			mvpMatrix[12] = -rotatedOffset[0];
			mvpMatrix[13] = -rotatedOffset[1];
			mvpMatrix[14] = -rotatedOffset[2];

			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0); /* GCM */

			GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

			/* Draw the thing */
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
			scene.glUtil.checkGlError("glDrawArrays");
		}

		GLES20.glDisableVertexAttribArray(positionHandle);        
		GLES20.glDisableVertexAttribArray(texCoordHandle);

		GLES20.glDisableVertexAttribArray(normalHandle);

		/* Unbind texture */
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);		

		/* Disable shader program */
		GLES20.glUseProgram(0);
	}
	/**
	 * Body index from the onHit call that finished the stage; 0 until then.
	 */
	public int getIndex() {
		return missileIndex;
	}

	/**
	 * Draws positions only with the white program, with no texture or normal arrays bound, while
	 * the hit flag is set and the missile is neither exploding nor at timer 0.
	 */
	public void drawWhite(GameScene gameScene, GL10 gl) {
		boolean showBoss = missiles[0].hit && missiles[0].timer != 0;

		if (!showBoss) {
			return;
		}
		
		/* Don't do anything if not required */
		if (missiles[0].timer < 500 && missiles[0].timer != -100) {
			return;
		}

		/* Enable shader program */
		GLES20.glUseProgram(whiteProgram);        
		scene.glUtil.checkGlError("glUseProgram");

		/* Set GL state */
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDisable(GLES20.GL_BLEND);

		copyModelMatrix(scene.cameraController.camera.rotation);
		
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -scene.cameraController.camera.x, -scene.cameraController.camera.y, scene.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0); /* C */

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(whitePositionHandle, 3, GLES20.GL_FLOAT,
				false, 3 * 4, vertexBuffer);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");	  
		GLES20.glEnableVertexAttribArray(whitePositionHandle);
		scene.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandleWhite");

		if (missiles[0].hit && missiles[0].timer != 0
				&& (missiles[0].timer >= 500 || missiles[0].timer == -100)) {
			copyMatrix(missiles[0].rotation);

			Matrix.translateM(tempMatrix, 0, missiles[0].x, missiles[0].y, -missiles[0].z);

			Matrix.setIdentityM(modelMatrix, 0);        
			Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0); /* M */

			/* Calculate MVP matrix */
			Matrix.setIdentityM(mvpMatrix, 0);        
			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0); /* CM */

			scratchVector[0] = -( missiles[0].x - scene.cameraController.camera.x );
			scratchVector[1] = -( missiles[0].y - scene.cameraController.camera.y );
			scratchVector[2] = ( missiles[0].z - scene.cameraController.camera.z );

			transformNormal(scratchVector, viewMatrix);
			
			mvpMatrix[12] = -rotatedOffset[0];
			mvpMatrix[13] = -rotatedOffset[1];
			mvpMatrix[14] = -rotatedOffset[2];

			Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0); /* GCM */

			GLES20.glUniformMatrix4fv(whiteMvpHandle, 1, false, mvpMatrix, 0);

			/* Draw the thing */
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
			scene.glUtil.checkGlError("glDrawArrays");
		}
		
		GLES20.glDisableVertexAttribArray(whitePositionHandle);        

        /* Unbind texture */
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        /* Disable shader program */
        GLES20.glUseProgram(0);
	}

	/**
	 * Starts a new round: aliveCount back to 1, health and timer refilled and the hit flag
	 * cleared, with position and rotation left where they are. The energy bar goes back to full
	 * and followDelta to 0, so follow speed stays at 0.4 until setDamping is called. Needs init to
	 * have set scene.
	 */
	public void reset() {
		aliveCount = 1;
		finished = false;

		reset(false);

		missiles[0].health = 50;
		missiles[0].counter = 0;
		missiles[0].timer = -100;
		missiles[0].hit = false;

		clearMissileFlags();
		if (scene.energyBar != null)
			scene.energyBar.setSecondaryLevel(1.0f);

		followFactor = .4f;
		followDelta = 0.0f;
	}
	public void clearMissileFlags() {
		clearHit();
	}
	/**
	 * Leaves route and path modes, so the next counted frame moves by updateFollow.
	 */
	public void stop() {
		routing = false;
		started = false;
		onPath = false;
	}

	/**
	 * Set when aliveCount reaches zero in onHit and cleared by reset().
	 */
	public boolean isFinished() {
		return finished;
	}

	
}
