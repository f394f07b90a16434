package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.draroren.infinitum.math.Body;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One textured mesh in the loaders' .3 layout (a count and the positions, a count and the
 * texture coordinates), drawn in one solid colour. In the world it draws a body with
 * tex_norm_light_col through the scene's projection and camera, z negated as every renderer does;
 * on the screen it draws with the HUD shader at depth 5 in front of the camera.
 */
class SolidModel {

	GameScene scene;
	boolean onScreen;
	int program;
	int positionHandle;
	int normalHandle;
	int texCoordHandle;
	int mvpHandle;
	int normalMatrixHandle;
	int textureYOffsetHandle;
	int[] textureIds = new int[1];
	int vertexCount;
	FloatBuffer vertexBuffer;
	FloatBuffer normalBuffer;
	FloatBuffer texCoordBuffer;
	float[] modelMatrix = new float[16];
	float[] viewMatrix = new float[16];
	float[] mvpMatrix = new float[16];
	float[] normalMatrix = new float[9];

	/**
	 * Reads the mesh with its positions scaled, uploads the texture and links the program; needs
	 * the GL context.
	 */
	void load(GameScene scene, Context context, String mesh, float scale, int drawable, boolean onScreen) {
		this.scene = scene;
		this.onScreen = onScreen;
		float[] vertices;
		float[] texCoords;
		try (DataInputStream in = new DataInputStream(context.getAssets().open(mesh))) {
			vertices = new float[in.readInt()];
			for (int i = 0; i < vertices.length; i++) vertices[i] = in.readFloat() * scale;
			texCoords = new float[in.readInt()];
			for (int i = 0; i < texCoords.length; i++) texCoords[i] = in.readFloat();
		} catch (IOException e) {
			throw new RuntimeException("Cannot read mesh " + mesh, e);
		}
		vertexCount = vertices.length / 3;
		vertexBuffer = toBuffer(vertices);
		normalBuffer = toBuffer(faceNormals(vertices));
		texCoordBuffer = toBuffer(texCoords);

		GLES20.glGenTextures(1, textureIds, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		Bitmap bitmap;
		try (InputStream in = context.getResources().openRawResource(drawable)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read texture " + drawable, e);
		}
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		String shader = onScreen ? "shaders/ui/uitex" : "shaders/tex_norm_light_col";
		program = scene.glUtil.createProgram("Infinitum - " + mesh, scene.glUtil.loadShaderAsset(shader + ".vert", context),
				scene.glUtil.loadShaderAsset(shader + ".frag", context));
		positionHandle = GLES20.glGetAttribLocation(program, "aVertexPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		if (onScreen) {
			textureYOffsetHandle = GLES20.glGetUniformLocation(program, "textureyoffset");
		} else {
			normalHandle = GLES20.glGetAttribLocation(program, "aNormalsPos");
			normalMatrixHandle = GLES20.glGetUniformLocation(program, "uMMatrix3x3");
		}
		scene.glUtil.checkGlError("load " + mesh);
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * One normal per triangle, given to its three corners, so each face is lit flat.
	 */
	private static float[] faceNormals(float[] v) {
		float[] normals = new float[v.length];
		for (int i = 0; i + 8 < v.length; i += 9) {
			float ux = v[i + 3] - v[i], uy = v[i + 4] - v[i + 1], uz = v[i + 5] - v[i + 2];
			float wx = v[i + 6] - v[i], wy = v[i + 7] - v[i + 1], wz = v[i + 8] - v[i + 2];
			float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
			float length = Math.max((float) Math.sqrt(nx * nx + ny * ny + nz * nz), 1e-6f);
			for (int corner = 0; corner < 9; corner += 3) {
				normals[i + corner] = nx / length;
				normals[i + corner + 1] = ny / length;
				normals[i + corner + 2] = nz / length;
			}
		}
		return normals;
	}

	void draw(Body body) {
		draw(body, 1.0f);
	}

	/**
	 * Draws the mesh placed by the body and scaled: its rotation's rows become the model's axes
	 * (the third, the heading, is the mesh's z) and it sits at (x, y, -z).
	 */
	void draw(Body body, float scale) {
		modelMatrix[0] = body.rotation.m00;
		modelMatrix[1] = body.rotation.m01;
		modelMatrix[2] = body.rotation.m02;
		modelMatrix[3] = 0;
		modelMatrix[4] = body.rotation.m10;
		modelMatrix[5] = body.rotation.m11;
		modelMatrix[6] = body.rotation.m12;
		modelMatrix[7] = 0;
		modelMatrix[8] = body.rotation.m20;
		modelMatrix[9] = body.rotation.m21;
		modelMatrix[10] = body.rotation.m22;
		modelMatrix[11] = 0;
		modelMatrix[12] = body.x;
		modelMatrix[13] = body.y;
		modelMatrix[14] = -body.z;
		modelMatrix[15] = 1;
		Matrix.scaleM(modelMatrix, 0, scale, scale, scale);

		// The view is the camera's rotation, rows as the eye axes, after moving the camera to the
		// origin.
		Body camera = scene.cameraController.camera;
		Matrix.setIdentityM(viewMatrix, 0);
		viewMatrix[0] = camera.rotation.m00;
		viewMatrix[1] = camera.rotation.m10;
		viewMatrix[2] = camera.rotation.m20;
		viewMatrix[4] = camera.rotation.m01;
		viewMatrix[5] = camera.rotation.m11;
		viewMatrix[6] = camera.rotation.m21;
		viewMatrix[8] = camera.rotation.m02;
		viewMatrix[9] = camera.rotation.m12;
		viewMatrix[10] = camera.rotation.m22;
		Matrix.translateM(viewMatrix, 0, -camera.x, -camera.y, camera.z);
		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, mvpMatrix, 0);

		for (int column = 0; column < 3; column++) {
			for (int row = 0; row < 3; row++) normalMatrix[column * 3 + row] = modelMatrix[column * 4 + row];
		}

		GLES20.glUseProgram(program);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glUniformMatrix3fv(normalMatrixHandle, 1, false, normalMatrix, 0);
		normalBuffer.position(0);
		GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 12, normalBuffer);
		GLES20.glEnableVertexAttribArray(normalHandle);
		drawArrays();
		GLES20.glDisableVertexAttribArray(normalHandle);
	}

	/**
	 * Draws the mesh flat on the screen: x and y place its centre and width and height scale it,
	 * all in halves of the screen's height from its centre.
	 */
	void drawOnScreen(float x, float y, float width, float height) {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, x * 2.5f, y * 2.5f, -5.0f);
		Matrix.scaleM(modelMatrix, 0, width * 2.5f, height * 2.5f, 1.0f);
		Matrix.multiplyMM(mvpMatrix, 0, scene.projectionMatrix, 0, modelMatrix, 0);

		GLES20.glUseProgram(program);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glUniform1f(textureYOffsetHandle, 0.0f);
		drawArrays();
	}

	/**
	 * The part both draws share: the matrix, the texture, positions and texture coordinates, and
	 * the draw call; culling and blending are off, since every placeholder is solid.
	 */
	private void drawArrays() {
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		scene.glUtil.checkGlError("glDrawArrays");
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}

}
