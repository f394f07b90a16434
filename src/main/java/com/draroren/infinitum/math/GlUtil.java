package com.draroren.infinitum.math;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shader helpers shared by every renderer: reads a shader from the assets, compiles and links a
 * program, and reports GL errors.
 */
public class GlUtil {

    private static final String TAG = "GlUtil";

    /**
     * Throws when the last GL call left an error, naming op.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Returns the program handle, or 0 when a shader does not compile or the program does not link.
     */
    public static int createProgram(String tag, String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(tag, GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(tag, GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(tag, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(String tag, int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(tag, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Reads the whole asset at path as text.
     */
    public static String loadShaderAsset(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                text.append(new String(buffer, 0, n, "UTF-8"));
            }
            return text.toString();
        } catch (IOException e) {
            throw new RuntimeException("Cannot read shader " + path, e);
        }
    }

}
