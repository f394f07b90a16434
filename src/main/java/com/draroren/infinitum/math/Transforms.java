/*
 * Routines treat Matrix4 as a 3x3 block; everything written through multiplyInto gets identity in
 * the fourth row and column, dropping any translation. Each rotation method builds a rotation into
 * out, copies the input into the static scratchB, then overwrites the input with input × rotation,
 * so the input ends up rotated and out holds the bare rotation. Since scratchB is one shared
 * instance, rotation calls must not overlap across threads.
 */
package com.draroren.infinitum.math;

/**
 * In-place counterparts of Matrix4's static methods that write into caller-supplied objects
 * instead of allocating.
 */
public class Transforms {

    /**
     * Snapshot of the matrix being rotated, needed because multiplyInto cannot read and write the
     * same object.
     */
    private static final Matrix4 scratchB = new Matrix4();

    /**
     * Rotates by angle radians about the axis in row 1 of in (m10, m11, m12) with the axis-angle
     * formula, a proper rotation only for a unit-length axis. in and out must differ: with one
     * object, out's writes replace the axis row before the copy and the result becomes the
     * rotation squared. Axis (0, 1, 0) at π/2 gives m00 = 0, m02 = 1, m20 = -1, m22 = 0, the same
     * matrix applyRotationY builds.
     */
    public static void applyRotationAboutSecondRow(float angle, Matrix4 in, Matrix4 out) {
        float x = in.m10;
        float y = in.m11;
        float z = in.m12;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        out.m00 = (float) ((x * x) + ((1.0f - (x * x)) * cos));
        out.m01 = (float) (((x * y) * (1.0d - cos)) - (z * sin));
        out.m02 = (float) (((x * z) * (1.0d - cos)) + (y * sin));
        out.m03 = 0;
        out.m10 = (float) (((x * y) * (1.0d - cos)) + (z * sin));
        out.m11 = (float) ((y * y) + ((1.0f - (y * y)) * cos));
        out.m12 = (float) (((y * z) * (1.0d - cos)) - (x * sin));
        out.m13 = 0;
        out.m20 = (float) (((x * z) * (1.0d - cos)) - (y * sin));
        out.m21 = (float) (((y * z) * (1.0d - cos)) + (x * sin));
        out.m22 = (float) ((z * z) + ((1.0f - (z * z)) * cos));
        out.m23 = 0;
        out.m30 = 0;
        out.m31 = 0;
        out.m32 = 0;
        out.m33 = 1;

        // At angle 0 the rotation is identity, so only in's fourth row and column change.
        copyMatrix(in, scratchB);
        multiplyInto(scratchB, out, in);
    }

    public static void copyMatrix(Matrix4 in, Matrix4 out) {
        out.m00 = in.m00;
        out.m01 = in.m01;
        out.m02 = in.m02;
        out.m03 = in.m03;
        out.m10 = in.m10;
        out.m11 = in.m11;
        out.m12 = in.m12;
        out.m13 = in.m13;
        out.m20 = in.m20;
        out.m21 = in.m21;
        out.m22 = in.m22;
        out.m23 = in.m23;
        out.m30 = in.m30;
        out.m31 = in.m31;
        out.m32 = in.m32;
        out.m33 = in.m33;
    }

    /**
     * Multiplies the upper-left 3x3 blocks, out = a × b. out must not be a or b, because later
     * entries read elements earlier writes would already have replaced.
     */
    public static void multiplyInto(Matrix4 a, Matrix4 b, Matrix4 out) {
        out.m00 = (a.m00 * b.m00) + (a.m01 * b.m10) + (a.m02 * b.m20);
        out.m01 = (a.m00 * b.m01) + (a.m01 * b.m11) + (a.m02 * b.m21);
        out.m02 = (a.m00 * b.m02) + (a.m01 * b.m12) + (a.m02 * b.m22);
        out.m03 = 0.0f;
        out.m10 = (a.m10 * b.m00) + (a.m11 * b.m10) + (a.m12 * b.m20);
        out.m11 = (a.m10 * b.m01) + (a.m11 * b.m11) + (a.m12 * b.m21);
        out.m12 = (a.m10 * b.m02) + (a.m11 * b.m12) + (a.m12 * b.m22);
        out.m13 = 0.0f;
        out.m20 = (a.m20 * b.m00) + (a.m21 * b.m10) + (a.m22 * b.m20);
        out.m21 = (a.m20 * b.m01) + (a.m21 * b.m11) + (a.m22 * b.m21);
        out.m22 = (a.m20 * b.m02) + (a.m21 * b.m12) + (a.m22 * b.m22);
        out.m23 = 0.0f;
        out.m30 = 0.0f;
        out.m31 = 0.0f;
        out.m32 = 0.0f;
        out.m33 = 1.0f;
    }

    /**
     * Each output component is one row of m dotted with v, treating v as a column. out must differ
     * from v, since out.x is written before v.x is read again.
     */
    public static void transformVectorInto(Vector3 v, Matrix4 m, Vector3 out) {
        out.x = (v.x * m.m00) + (v.y * m.m01) + (v.z * m.m02);
        out.y = (v.x * m.m10) + (v.y * m.m11) + (v.z * m.m12);
        out.z = (v.x * m.m20) + (v.y * m.m21) + (v.z * m.m22);
    }

    /**
     * (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8). result may be v itself, as the length is
     * taken first and each component is read before its own write. A zero vector gives 0 / 0, so
     * every component becomes NaN.
     */
    public static void normalizeVector(Vector3 v, Vector3 result) {
        float vectorLength = (float) Math.sqrt((v.x * v.x) + (v.y * v.y) + (v.z * v.z));
        result.x = v.x / vectorLength;
        result.y = v.y / vectorLength;
        result.z = v.z / vectorLength;
    }

    /**
     * (1, 0, 0) × (0, 1, 0) gives (0, 0, 1). result must differ from u and v, since result.x is
     * written before u.x and v.x are read again.
     */
    public static void crossProduct(Vector3 u, Vector3 v, Vector3 result) {
        result.x = (u.y * v.z) - (u.z * v.y);
        result.y = (u.z * v.x) - (u.x * v.z);
        result.z = (u.x * v.y) - (u.y * v.x);
    }

    /**
     * Same path as the row-axis methods but about the fixed Y axis: m becomes m × rotation, and m
     * and out must be different objects.
     */
    public static void applyRotationY(float angle, Matrix4 m, Matrix4 out) {
        double sin = Math.sin(angle);
        float sinf = (float) sin;
        double cos = Math.cos(angle);
        float cosf = (float) cos;
        out.m00 = cosf;
        out.m01 = 0;
        out.m02 = sinf;
        out.m03 = 0;
        out.m10 = 0;
        out.m11 = 1;
        out.m12 = 0;
        out.m13 = 0;
        out.m20 = -sinf;
        out.m21 = 0;
        out.m22 = cosf;
        out.m23 = 0;
        out.m30 = 0;
        out.m31 = 0;
        out.m32 = 0;
        out.m33 = 1;

        copyMatrix(m, scratchB);
        multiplyInto(scratchB, out, m);
    }

    /**
     * Same sixteen-element copy as copyMatrix, fourth row and column included.
     */
    public static void copyMatrix2(Matrix4 in, Matrix4 out) {
        out.m00 = in.m00;
        out.m01 = in.m01;
        out.m02 = in.m02;
        out.m03 = in.m03;
        out.m10 = in.m10;
        out.m11 = in.m11;
        out.m12 = in.m12;
        out.m13 = in.m13;
        out.m20 = in.m20;
        out.m21 = in.m21;
        out.m22 = in.m22;
        out.m23 = in.m23;
        out.m30 = in.m30;
        out.m31 = in.m31;
        out.m32 = in.m32;
        out.m33 = in.m33;
    }

    /**
     * As applyRotationAboutSecondRow, but the axis is row 0 of in (m00, m01, m02).
     */
    public static void applyRotationAboutFirstRow(float angle, Matrix4 in, Matrix4 out) {
        float x = in.m00;
        float y = in.m01;
        float z = in.m02;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        out.m00 = (float) ((x * x) + ((1.0f - (x * x)) * cos));
        out.m01 = (float) (((x * y) * (1.0d - cos)) - (z * sin));
        out.m02 = (float) (((x * z) * (1.0d - cos)) + (y * sin));
        out.m03 = 0;
        out.m10 = (float) (((x * y) * (1.0d - cos)) + (z * sin));
        out.m11 = (float) ((y * y) + ((1.0f - (y * y)) * cos));
        out.m12 = (float) (((y * z) * (1.0d - cos)) - (x * sin));
        out.m13 = 0;
        out.m20 = (float) (((x * z) * (1.0d - cos)) - (y * sin));
        out.m21 = (float) (((y * z) * (1.0d - cos)) + (x * sin));
        out.m22 = (float) ((z * z) + ((1.0f - (z * z)) * cos));
        out.m23 = 0;
        out.m30 = 0;
        out.m31 = 0;
        out.m32 = 0;
        out.m33 = 1;

        copyMatrix(in, scratchB);
        multiplyInto(scratchB, out, in);
    }

    /**
     * As applyRotationAboutSecondRow, but the axis is row 2 of in (m20, m21, m22).
     */
    public static void applyRotationAboutThirdRow(float angle, Matrix4 in, Matrix4 out) {
        float x = in.m20;
        float y = in.m21;
        float z = in.m22;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        out.m00 = (float) ((x * x) + ((1.0f - (x * x)) * cos));
        out.m01 = (float) (((x * y) * (1.0d - cos)) - (z * sin));
        out.m02 = (float) (((x * z) * (1.0d - cos)) + (y * sin));
        out.m03 = 0;
        out.m10 = (float) (((x * y) * (1.0d - cos)) + (z * sin));
        out.m11 = (float) ((y * y) + ((1.0f - (y * y)) * cos));
        out.m12 = (float) (((y * z) * (1.0d - cos)) - (x * sin));
        out.m13 = 0;
        out.m20 = (float) (((x * z) * (1.0d - cos)) - (y * sin));
        out.m21 = (float) (((y * z) * (1.0d - cos)) + (x * sin));
        out.m22 = (float) ((z * z) + ((1.0f - (z * z)) * cos));
        out.m23 = 0;
        out.m30 = 0;
        out.m31 = 0;
        out.m32 = 0;
        out.m33 = 1;

        copyMatrix(in, scratchB);
        multiplyInto(scratchB, out, in);
    }
}
