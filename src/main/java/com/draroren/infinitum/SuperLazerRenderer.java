/*
 * Renders a blended, scrolling-texture mesh twice per frame, mirrored across x, and runs a
 * strain-and-failure countdown for the body held in transforms[0]. loadModel reads the mesh from
 * an asset, builds smoothed normals and fills direct buffers; initialize compiles the shaders and
 * uploads the texture; draw then runs once per frame. onTouch records drag deltas that
 * updateWobble turns into small rotations of the body. updateStrain compares the body's third
 * rotation row with directions to two HUD bodies, and a sustained overload sets stage to 0, which
 * advanceStage turns into an explosion 58 frames later. Getters return shared Vector3 fields that
 * the next call overwrites.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SuperLazerRenderer
{
	private static String programName = "Rover in space - SuperLazerRenderer";
	private int program;
	private final String vertexShaderPath = "shaders/superlazer/superlazer.vert";
	private final String fragmentShaderPath = "shaders/superlazer/superlazer.frag";
	
	private int positionLocation;
	private int texCoordLocation;
	private int normalLocation;
	private int mvpMatrixLocation;
	private int modelMatrix3x3Location;
	private int texOffsetLocation;
	private int lighteningPosLocation;
	private int transLocation;
	private Bitmap bitmap;
	
	/**
	 * Previous touch coordinates, used by onTouch to turn each event into a delta since the last
	 * one.
	 */
	private int lastTouchX;
	
	private int lastTouchY;
	
	int touchDeltaX;
	
	int touchDeltaY;
	
	GameScene game = null;
	
	/**
	 * A single-element array; every method reads and writes only index 0, which resetTransform
	 * creates if it is null.
	 */
	public Body[] transforms = new Body[1];
	
	Vector3 viewOffset = new Vector3();
	
	private float[] modelMatrix = new float[16];
	
	private float[] rotationMatrix = new float[16];
	
	private float[] mvpMatrix = new float[16];
	
	private float[] translationMatrix = new float[16];
	
	private float[] normalMatrix3x3 = new float[9];
	
	private float[] rotatedOffset = new float[3];
	
	float relativeOffset[] = new float[3];
	
	private float texScroll = 0.0f;
	
	boolean ready = false;
	
	private float lightningStrength = 100.0f;
	
	/**
	 * Frame counter for the failure sequence: advanceStage only counts while it is below 58, so
	 * the starting value of 30000 keeps it idle until updateStrain resets it to 0.
	 */
	private int stage = 30000;
	
	/**
	 * Set by updateStrain to 1 for an X overload or 2 for a Y overload, and handed to the HUD when
	 * stage reaches 58.
	 */
	private int failureType = 0;
	
	int vertexCount = 0;
	
	int texCoordCount = 0;
	
	float[] tempVertices = null;
	
	float vertices[] = null;
	
	private FloatBuffer vertexBuffer = null;
	
	float[] texCoords = null;
	
	private FloatBuffer texCoordBuffer = null;
	
	float[] spareData = null;
	
	float[] faceNormals = null;
	
	float[] vertexNormals = null;
	
	private FloatBuffer normalBuffer = null;
	
	int[] textureIds = new int[1];
	
	Vector3 bodyPosition = new Vector3();
	
	Vector3 modelOrigin = new Vector3();
	
	Vector3 scratchVector = new Vector3();
	
	Matrix4 rotatedMatrix = new Matrix4();
	
	int spareIndexA = 0;
	
	int spareIndexB = 0;

	/**
	 * Index into wobbleTableX, kept in 0..24 by updateWobble; 12 selects 0.0f, which draw treats
	 * as no rotation.
	 */
	int wobbleX = 12;
	
	int maxWobbleX = 12;
	
	/**
	 * 25 symmetric entries, so each index i and 24 - i give opposite values, for example index 0
	 * gives -2.5 and index 24 gives 2.5.
	 */
	float[] wobbleTableX = new float[]
	{
			-2.5f, -2.25f, -2.0f, -1.8f, -1.6f, -1.4f, -1.2f, -1.0f, -0.75f, -0.6f, -0.3f, -0.25f, 0.0f, 0.25f, 0.3f, 0.6f, 0.75f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f, 2.25f, 2.5f
	};
	
	int wobbleY = 12;
	
	int maxWobbleY = 12;
	
	float[] wobbleTableY = new float[]
	{
			-2.5f, -2.25f, -2.0f, -1.8f, -1.6f, -1.4f, -1.2f, -1.0f, -0.75f, -0.6f, -0.3f, -0.25f, 0.0f, 0.25f, 0.3f, 0.6f, 0.75f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f, 2.25f, 2.5f
	};
	
	private boolean touching = false;
	
	/**
	 * Strain values are clamped to 0..10, and each overload counter counts consecutive calls made
	 * while its strain is at the cap.
	 */
	private float strainX = 0.0f;
	
	private float strainY = 0.0f;
	
	private float overloadX = 0.0f;
	
	private float overloadY = 0.0f;
	
	Vector3 lastDir = new Vector3();
	
	Vector3 dir = new Vector3();

	
	/**
	 * Copies m00..m03 into slots 0..3, m10..m13 into 4..7 and so on, element for element with no
	 * transpose, so the row/column meaning of src carries straight into the float array.
	 */
	private void copyToTranslation(Matrix4 src)
	{
		translationMatrix[0] = src.m00;
		translationMatrix[1] = src.m01;
		translationMatrix[2] = src.m02;
		translationMatrix[3] = src.m03;
		translationMatrix[4] = src.m10;
		translationMatrix[5] = src.m11;
		translationMatrix[6] = src.m12;
		translationMatrix[7] = src.m13;
		translationMatrix[8] = src.m20;
		translationMatrix[9] = src.m21;
		translationMatrix[10] = src.m22;
		translationMatrix[11] = src.m23;
		translationMatrix[12] = src.m30;
		translationMatrix[13] = src.m31;
		translationMatrix[14] = src.m32;
		translationMatrix[15] = src.m33;
	}
	
	/**
	 * lastDir holds the direction from 'from' to 'to' as Transforms.normalizeVector leaves it; x
	 * and y are negated and z is not before comparing with the rotation row.
	 */
	private void updateStrain(Vector3 from, Vector3 to, int axis)
	{
		dir.x = to.x - from.x;
		dir.y = to.y - from.y;
		dir.z = to.z - from.z;
		
		Transforms.normalizeVector(dir, lastDir);
		
		float dx = getModelOrigin().x - (-lastDir.x);
		float dy = getModelOrigin().y - (-lastDir.y);
		float dz = getModelOrigin().z - (lastDir.z);
		
		dx = ((dx<0) ? -dx : dx);
		dy = ((dy<0) ? -dy : dy);
		dz = ((dz<0) ? -dz : dz);
		
		// Sum of absolute component differences: 0 when the row matches the adjusted direction
		// exactly, growing as they diverge.
		float total = dx + dy + dz;
		if (axis==0)
		{
			// Close alignment builds strain. For example, total 0.02 adds 0.11 per call, so strain
			// reaches the cap of 10 after about 91 calls, and every call after that adds 1 to the
			// overload counter.
			if (total < 0.12f)
			{
				strainX += (0.13f-total);
				if (strainX > 10.0f)
				{
					strainX = 10.0f;
					overloadX++;
				}
			}
			else
			{
				// Any call outside the 0.12 band decays strain by 0.05 and resets the overload
				// counter, so an overload needs more than 100 consecutive capped calls.
				strainX -= 0.05f;
				if (strainX < 0.0f)
				{
					strainX = 0.0f;
				}
				overloadX = 0.0f;
			}
		}
		else
		{
			if (total < 0.12f)
			{
				strainY += (0.13f-total);
				if (strainY > 10.0f)
				{
					strainY = 10.0f;
					overloadY++;
				}
			}
			else
			{
				strainY -= 0.05f;
				if (strainY < 0.0f)
				{
					strainY = 0.0f;
				}
				overloadY = 0.0f;
			}
		}
		
		// Failure resets every counter and sets stage to 0 to start advanceStage's countdown.
		// lightningStrength is set to 0, and draw raises it back toward 50.
		if (overloadX>100.0f || overloadY>100.0f)
		{
			failureType = (overloadX>100.0f ? 1 : 2);
			overloadX = 0.0f;
			overloadY = 0.0f;
			strainX = 0.0f;
			strainY = 0.0f;
			stage = 0;
			
			lightningStrength = 0.0f;
		}
	}

	
	/**
	 * Multiplies vec by the upper-left 3x3 of a column-major 4x4 matrix (indices 0-2, 4-6, 8-10)
	 * and writes the result to rotatedOffset.
	 */
	private void rotateOffset(float[] vec, float[] matrix)
	{
		rotatedOffset[0] = matrix[0] * vec[0] + matrix[4] * vec[1] + matrix[8] * vec[2];
		rotatedOffset[1] = matrix[1] * vec[0] + matrix[5] * vec[1] + matrix[9] * vec[2];
		rotatedOffset[2] = matrix[2] * vec[0] + matrix[6] * vec[1] + matrix[10] * vec[2];
	}
	
	private void loadShaders(Context context)
	{
		String vertexProgramText = game.glUtil.loadShaderAsset(vertexShaderPath, context);
		String fragmentProgramText = game.glUtil.loadShaderAsset(fragmentShaderPath, context);
		program = game.glUtil.createProgram(programName, vertexProgramText, fragmentProgramText);
		// A program id of 0 means creation failed; the method returns with every location left at
		// its default of 0.
		if (program == 0)
		{
			return;
		}
		
		// Each attribute and uniform must exist in the linked program; any one that is missing
		// (-1) throws a RuntimeException.
		positionLocation = GLES20.glGetAttribLocation(program, "aVertexPosition");
		game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (positionLocation == -1)
		{
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}

		texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
		game.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (texCoordLocation == -1)
		{
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		
		normalLocation = GLES20.glGetAttribLocation(program, "aNormalsPos");
		game.glUtil.checkGlError("glGetAttribLocation aNormalsPos");
		if (normalLocation == -1)
		{
			throw new RuntimeException("Could not get attrib location for aNormalsPos");
		}
		
		mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixLocation == -1)
		{
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}

		modelMatrix3x3Location = GLES20.glGetUniformLocation(program, "uMMatrix3x3");
		game.glUtil.checkGlError("glGetUniformLocation uMMatrix3x3");
		if (modelMatrix3x3Location == -1)
		{
			throw new RuntimeException("Could not get attrib location for uMMatrix3x3");
		}
		
		texOffsetLocation = GLES20.glGetUniformLocation(program, "uTexOffset");
		game.glUtil.checkGlError("glGetUniformLocation uTexOffset");
		if (texOffsetLocation == -1)
		{
			throw new RuntimeException("Could not get uniform location for uTexOffset");
		}
		
		lighteningPosLocation = GLES20.glGetUniformLocation(program, "uLighteningPos");
		game.glUtil.checkGlError("glGetUniformLocation uLighteningPos");
		if (lighteningPosLocation == -1)
		{
			throw new RuntimeException("Could not get uniform location for uLighteningPos");
		}
		
		transLocation = GLES20.glGetUniformLocation(program, "uTrans");
		game.glUtil.checkGlError("glGetUniformLocation uTrans");
		if (transLocation == -1)
		{
			throw new RuntimeException("Could not get uniform location for uTrans");
		}
	}	
	
	
	/**
	 * Treats vertices as a flat triangle list of nine floats per triangle and expects its length
	 * to be a multiple of 9.
	 */
	private void computeFaceNormals()
	{
		faceNormals = new float[vertices.length];
		for (int i=0; i<vertices.length; i+=9)
		{
			// Calculate vectors
			// Vector 1 
			float x1 = vertices[i+3] - vertices[i+0];
			float y1 = vertices[i+4] - vertices[i+1];
			float z1 = vertices[i+5] - vertices[i+2];
			
			// Vector 2
			float x2 = vertices[i+6] - vertices[i+0];
			float y2 = vertices[i+7] - vertices[i+1];
			float z2 = vertices[i+8] - vertices[i+2];
				
			// Calculate cross product
			float crossX = y1 * z2 - z1 * y2;
			float crossY = z1 * x2 - x1 * z2;
			float crossZ = x1 * y2 - y1 * x2;
			
			// Normalize the cross product
			float len = (float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
			crossX /= len;
			crossY /= len;
			crossZ /= len;
				
			// The same face normal is written to all three vertices of the triangle so the array
			// lines up one-to-one with vertices.
			faceNormals[i+0] = crossX;
			faceNormals[i+1] = crossY;
			faceNormals[i+2] = crossZ;
			faceNormals[i+3] = crossX;
			faceNormals[i+4] = crossY;
			faceNormals[i+5] = crossZ;
			faceNormals[i+6] = crossX;
			faceNormals[i+7] = crossY;
			faceNormals[i+8] = crossZ;		
		}
	}
	
	
	/**
	 * Smooths shading by giving each vertex the normalized sum of the face normals of every vertex
	 * with exactly the same position, including itself. The work grows with the square of the
	 * vertex count, since every vertex is compared with all others.
	 */
	private void computeVertexNormals()
	{
		vertexNormals = new float[faceNormals.length];
		for (int i=0; i<faceNormals.length; i+=3)
		{
			float sumX = 0;
			float sumY = 0;
			float sumZ = 0;
			for (int j=0; j<faceNormals.length; j+=3)
			{
				// Positions are compared with exact float equality, so shared corners must have
				// identical coordinates in the model file to be merged.
				if
				(
						vertices[i+0] == vertices[j+0]
						&& vertices[i+1] == vertices[j+1]
						&& vertices[i+2] == vertices[j+2]
				)
				{
					sumX += faceNormals[j+0];
					sumY += faceNormals[j+1];
					sumZ += faceNormals[j+2];
				}
			}
			
			// Normalize
			float len = (float) Math.sqrt(sumX * sumX + sumY * sumY + sumZ * sumZ);
			sumX /= len;
			sumY /= len;
			sumZ /= len;
			vertexNormals[i+0] = sumX;
			vertexNormals[i+1] = sumY;
			vertexNormals[i+2] = sumZ;
		}
		
		// faceNormals is only needed to build vertexNormals, so it is released here.
		faceNormals = null;
	}
	
	
	/**
	 * Runs after the direct buffers are filled; draw reads only the buffers and vertexCount, so
	 * these arrays are no longer needed.
	 */
	private void releaseCpuData()
	{
		tempVertices = null;
		texCoords = null;
		vertices = null;
		faceNormals = null;
		vertexNormals = null;
	}
	
	
	/**
	 * Takes the upper-left 3x3 of the column-major model matrix (indices 0-2, 4-6, 8-10) for the
	 * uMMatrix3x3 uniform.
	 */
	private void buildNormalMatrix()
	{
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
	 * Called once per frame: while touching, each frame moves an index by at most one step; after
	 * release both indices drift back one step per frame toward the neutral index 12.
	 */
	private void updateWobble()
	{
		if (touching)
		{
			if (Math.abs(touchDeltaX) > 3)
			{
				if (touchDeltaX < 0 && wobbleX > 0) wobbleX--;
				if (touchDeltaX > 0 && wobbleX < 24) wobbleX++;
			}
			
			// The vertical threshold scales with screen density: at most 0.75 needs more than 3
			// pixels of movement, at most 1.5 needs more than 6, and above that it needs more than
			// 12.
			int step = 4;
			if (game.getDensity() <= 0.75f)
			{
				step = 1;
			}
			else if (game.getDensity() <= 1.5f)
			{
				step = 2;
			}
			
			if (Math.abs(touchDeltaY) > 3*step)
			{
				if (touchDeltaY < 0 && wobbleY > 0) wobbleY--;
				if (touchDeltaY > 0 && wobbleY < 24) wobbleY++;
			}
		}
		else
		{
			if (wobbleX > 12) wobbleX--;
			if (wobbleX < 12) wobbleX++;
			if (wobbleY > 12) wobbleY--;
			if (wobbleY < 12) wobbleY++;
		}
	}

	
	/**
	 * Counts frames from 0 after a failure; on the frame it reaches 58 it fires the explosion and
	 * hands failureType to the HUD, then stays at 58.
	 */
	private void advanceStage()
	{
		if (stage<58)
		{
			stage++;
			
			if (stage==58)
			{
				game.explosions.addExplosion(2, 0);
				game.hud.setState(failureType);
			}
		}
	}
	
	
	/**
	 * Copies the body position into the shared bodyPosition vector, so the returned object changes
	 * on the next call.
	 */
	public Vector3 getBodyPosition()
	{
		bodyPosition.x = transforms[0].x;
		bodyPosition.y = transforms[0].y;
		bodyPosition.z = transforms[0].z;
		
		return bodyPosition;
	}
	
	
	/**
	 * Restores the body to the origin with an identity rotation, creating the Body and its Matrix4
	 * if they are missing, and sets the view offset to (0, 0, 500).
	 */
	public void resetTransform()
	{
		if (transforms[0] == null) transforms[0] = new Body();
		if (transforms[0].rotation == null) transforms[0].rotation = new Matrix4();
		
		transforms[0].x = 0.0f;
		transforms[0].y = 0.0f;
		transforms[0].z = 0.0f;
		
		transforms[0].rotation.m00 = 1.0f;
		transforms[0].rotation.m01 = 0.0f;
		transforms[0].rotation.m02 = 0.0f;
		transforms[0].rotation.m03 = 0.0f;
		
		transforms[0].rotation.m10 = 0.0f;
		transforms[0].rotation.m11 = 1.0f;
		transforms[0].rotation.m12 = 0.0f;
		transforms[0].rotation.m13 = 0.0f;
		
		transforms[0].rotation.m20 = 0.0f;
		transforms[0].rotation.m21 = 0.0f;
		transforms[0].rotation.m22 = 1.0f;
		transforms[0].rotation.m23 = 0.0f;
		
		transforms[0].rotation.m30 = 0.0f;
		transforms[0].rotation.m31 = 0.0f;
		transforms[0].rotation.m32 = 0.0f;
		transforms[0].rotation.m33 = 1.0f;
		
		setOffset(0.0f, 0.0f, 500.0f);
	}
	
	
	/**
	 * Converts degrees to radians with 3.14 in place of pi; for example 10 degrees becomes about
	 * 0.1744 radians.
	 */
	public void rotateX(float degrees)
	{
		Transforms.applyRotationAboutSecondRow
		(
				degrees * 3.14f / 180.0f,
				transforms[0].rotation,
				rotatedMatrix
		);
	}
	
	
	public void rotateY(float degrees)
	{
		Transforms.applyRotationAboutFirstRow
		(
				degrees * 3.14f / 180.0f,
				transforms[0].rotation,
				rotatedMatrix
		);
	}
	
	
	public void setPosition(float x, float y, float z)
	{
		transforms[0].x = x;
		transforms[0].y = y;
		transforms[0].z = z;
	}
	
	
	public void setOffset(float x, float y, float z)
	{
		viewOffset.x = x;
		viewOffset.y = y;
		viewOffset.z = z;
	}
	
	
	/**
	 * Returns the third row (m20, m21, m22) of the body rotation in the shared modelOrigin vector,
	 * which updateStrain compares with target directions.
	 */
	public Vector3 getModelOrigin()
	{
		modelOrigin.x = transforms[0].rotation.m20;
		modelOrigin.y = transforms[0].rotation.m21;
		modelOrigin.z = transforms[0].rotation.m22;
		
		return modelOrigin;
	}
	
	
	public Vector3 getViewOffset()
	{
		return viewOffset;
	}
	
	
	/**
	 * The texture is left bound to unit 0. REPEAT wrapping lets the scrolling offset in draw run
	 * past 1 without clamping.
	 */
	public void loadTexture(Context context)
	{
		GLES20.glGenTextures(1, textureIds, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		final InputStream is = context.getResources().openRawResource(R.drawable.spacewarp3);
		try
		{
			bitmap = BitmapFactory.decodeStream(is);
		} 
		finally
		{
			try
			{
				is.close();
			} 
			catch(IOException e)
			{
				// Ignore
			}
		}
		
        // Uploads the decoded bitmap as level 0 and builds the mipmap chain that the
        // LINEAR_MIPMAP_LINEAR minifying filter needs; the bitmap is recycled once GL has its
        // copy.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        bitmap.recycle();
    }	
	
	
	/**
	 * The first DOWN or MOVE after a release sets the previous position to the current one, so
	 * that event yields a zero delta.
	 */
	public void onTouch(MotionEvent event, int xpos, int ypos)
	{
		int action = event.getAction();
		boolean foundTouch = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
		if (foundTouch && !touching)
		{
			touching = true;
			lastTouchX = xpos;
			lastTouchY = ypos;
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			touching = false;
		}
		
		// X is previous minus current, so dragging right gives a negative delta; Y is current
		// minus previous, so dragging down gives a positive delta.
		touchDeltaX = lastTouchX - xpos;
		touchDeltaY  = -(lastTouchY - ypos);
		
		lastTouchX = xpos;
		lastTouchY = ypos;
    }
	
	
	/**
	 * Needs a current GL context because it compiles shaders and uploads the texture.
	 */
	public void initialize(GameScene r, Context context)
	{
		game = r;
		loadShaders(context);
		loadTexture(context);
		ready = true;
	}
	
	
	/**
	 * Uses the vertex, texture-coordinate and normal buffers built by loadModel, so loadModel must
	 * have run before the first draw with ready set.
	 */
	public void draw(GameScene r, GL10 unused)
	{
		game = r;
		
		if (ready)
		{
			// bodies[1] drives the X strain and bodies[2] the Y strain.
			updateStrain(getBodyPosition(), game.hud.bodies[1].getPosition(), 0);
			updateStrain(getBodyPosition(), game.hud.bodies[2].getPosition(), 1);
			updateWobble();
			advanceStage();
			
			if (wobbleX != 12)
			{
				// The table value is applied as degrees divided by 4 each frame; for example index
				// 24 gives -0.625 degrees per frame for as long as the index stays there.
				rotateX(-wobbleTableX[wobbleX]/4.0f);
			}
			
			if (wobbleY != 12)
			{
				rotateY(-wobbleTableY[wobbleY]/4.0f);
			}
			
			GLES20.glUseProgram(program);
			game.glUtil.checkGlError("glUseProgram");
			
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);			
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			GLES20.glEnable(GLES20.GL_BLEND);			
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
			
            // The second pass negates x, so the mesh also appears mirrored across x = 0, and both
            // passes share the y - 30 and -z - 50 offsets.
            float posX = transforms[0].x;
            
            // Draw twice, mirrored around the x axis
            for (int i=0; i<2; i++)
            {
            	if (i==1)
            	{
            		posX = -posX;
            	}
            	
            	// rotationMatrix is reset to identity on every pass, so the multiply below and
            	// rotateOffset both leave their inputs unchanged.
            	Matrix.setIdentityM(rotationMatrix, 0);
            	
            	copyToTranslation(GameScene.sharedMatrix);
            	
            	Matrix.translateM
            	(
	        		translationMatrix, 0,
	        		posX,
	        		transforms[0].y-30.0f,
	        		-transforms[0].z-50.0f
			    );
			    Matrix.setIdentityM(modelMatrix, 0);
			    Matrix.multiplyMM(modelMatrix, 0, translationMatrix, 0, modelMatrix, 0);
			    
			    buildNormalMatrix();			    
				GLES20.glUniformMatrix3fv(modelMatrix3x3Location, 1, false, normalMatrix3x3, 0);
				game.glUtil.checkGlError("glUniformMatrix3fv muMMatrixHandle");
		    	
				Matrix.setIdentityM(mvpMatrix, 0);
	            Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, modelMatrix, 0);
	            
	            // The translation column of the MVP is overwritten with the mesh position relative
	            // to the camera. For example, posX 10 with camera.x 4 gives mvpMatrix[12] = 6.
	            relativeOffset[0] = -(posX - game.cameraController.camera.x);
	            relativeOffset[1] = -(transforms[0].y-30.0f - game.cameraController.camera.y);
	            relativeOffset[2] = (transforms[0].z-50.0f - game.cameraController.camera.z);
	            rotateOffset(relativeOffset, rotationMatrix);
	            
	            mvpMatrix[12] = -rotatedOffset[0];
	            mvpMatrix[13] = -rotatedOffset[1];
	            mvpMatrix[14] = -rotatedOffset[2];
	            Matrix.multiplyMM(mvpMatrix, 0, game.projectionMatrix, 0, mvpMatrix, 0);
	            
	            // Mvp matrix
				GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
				game.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");
			
				// Vertices
				vertexBuffer.position(0);
				GLES20.glVertexAttribPointer
				(
						positionLocation,
						3,
						GLES20.GL_FLOAT,
						false,
						12,
						vertexBuffer
				);
				game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
				GLES20.glEnableVertexAttribArray(positionLocation);
				game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
			
				// Tex coords
				texCoordBuffer.position(0);
				GLES20.glVertexAttribPointer
				(
						texCoordLocation,
						2,
						GLES20.GL_FLOAT,
						false, 
						8,
						texCoordBuffer
				);
				game.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
				GLES20.glEnableVertexAttribArray(texCoordLocation);
				game.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");
			
				// Normals
				normalBuffer.position(0);
				GLES20.glVertexAttribPointer
				(
						normalLocation,
						3,
						GLES20.GL_FLOAT,
						false, 
						12,
						normalBuffer
				);
				game.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
				GLES20.glEnableVertexAttribArray(normalLocation);
				game.glUtil.checkGlError("glEnableVertexAttribArray maNormalsHandle");
				
				// Runs once per pass, so the scroll advances 0.014 per frame and wraps back by 2
				// once it passes 2.
				texScroll += 0.007f;
				if (texScroll>2) texScroll -= 2;
				GLES20.glUniform1f(texOffsetLocation, texScroll);
				// Opacity follows the larger strain: 0.2 at strain 0, 0.6 at strain 5 and 1.0 at
				// strain 10.
				GLES20.glUniform1f(transLocation, 0.2f+((strainX>strainY?strainX:strainY)/10.0f)*0.8f);
				GLES20.glUniform1f(lighteningPosLocation, lightningStrength);
				// After a failure sets lightningStrength to 0, each pass adds 0.2 and forces
				// opacity to 1.0, so recovery to 50 takes about 250 passes, or about 125 frames.
				if (lightningStrength<50) {lightningStrength+=0.2f;GLES20.glUniform1f(transLocation, 1.0f);}
				
				// Draw
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
				game.glUtil.checkGlError("glDrawArrays");
				
            }
            
			GLES20.glDisableVertexAttribArray(positionLocation);
			GLES20.glDisableVertexAttribArray(texCoordLocation);
			GLES20.glDisableVertexAttribArray(normalLocation);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			GLES20.glUseProgram(0);
		}
	}
	
	
	/**
	 * Asset format: an int count of position floats followed by those floats, then an int count of
	 * texture-coordinate floats followed by them in pairs. An IOException is only printed, and the
	 * buffer building below still runs on whatever was read.
	 */
	public void loadModel(GL10 unused, Context context)
	{
		try
		{
			InputStream model  = context.getAssets().open("superlazer3.3");
			DataInputStream dis = new DataInputStream(model);
			
			vertexCount = dis.readInt();
			vertices = new float[vertexCount];
			
			for (int i=0; i<vertexCount; i++)
			{
				vertices[i] = dis.readFloat();
			}
			
			texCoordCount = dis.readInt();
			texCoords = new float[texCoordCount];

			// Reads two floats per step, so an odd texCoordCount reads one index past the array.
			for (int i=0; i<texCoordCount; i+=2)
			{
				texCoords[i] = dis.readFloat();
				texCoords[i+1] = dis.readFloat();
			}
			
			dis.close();
			model.close();
		}
		catch (IOException e)
		{
			System.out.println("IO error: " + e);			
		}
		
		// Vertices
		ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = buffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		
		vertexBuffer.position(0);

		// Texcoords
		ByteBuffer texCoordBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
		texCoordBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = texCoordBuf.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		
		texCoordBuffer.position(0);
		
		// Vertex and face normals
		computeFaceNormals();
		computeVertexNormals();
		// Each buffer is a native-order direct buffer with position reset to 0, the form
		// glVertexAttribPointer reads from in draw.
		ByteBuffer normalsBuf = ByteBuffer.allocateDirect(vertexNormals.length * 4);
		normalsBuf.order(ByteOrder.nativeOrder());
		normalBuffer = normalsBuf.asFloatBuffer();
		normalBuffer.put(vertexNormals);
		
		normalBuffer.position(0);
		
		releaseCpuData();
		
		// Resets the body pose and marks the renderer ready once the mesh buffers exist.
		resetTransform();
		
		ready = true;
	}
}
