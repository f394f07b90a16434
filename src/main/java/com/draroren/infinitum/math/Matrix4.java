/*
 * Holds a 4x4 float matrix whose fields are named by row and column, and provides static helpers
 * that use only its upper-left 3x3 block: products, axis-angle rotations about one of a matrix's
 * rows, a turn about Y, and vector transforms by a matrix or its transpose. Each helper builds its
 * result in a new Matrix4 or Vector3, and every matrix result has its translation row and last
 * column reset to identity values, so translation in the inputs is dropped.
 */
package com.draroren.infinitum.math;

/**
 * Sixteen floats in row-major order; row 2 is the heading and the translation sits in m30..m32.
 * A new matrix is the identity. The static methods are the allocating counterparts of Transforms:
 * every one returns a new object and only reads its inputs.
 */
public class Matrix4 {

    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public Matrix4() {
        setIdentity();
    }

    /**
     * Overwrites all sixteen fields, so it also clears any translation; the constructor depends on
     * it for its identity start.
     */
    public void setIdentity() {
        m00 = 1; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 1; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 1; m23 = 0;
        m30 = 0; m31 = 0; m32 = 0; m33 = 1;
    }

    /**
     * Entry (i, j) is the sum over k of a[i][k] times b[k][j], over the 3x3 block only, so each
     * result row mixes b's rows by the weights in a's row. Passing the same object as a and b
     * works because both are only read.
     */
    public static Matrix4 multiplyMatrices(Matrix4 a, Matrix4 b) {
        Matrix4 result = new Matrix4();
        result.m00 = (a.m00 * b.m00) + (a.m01 * b.m10) + (a.m02 * b.m20);
        result.m01 = (a.m00 * b.m01) + (a.m01 * b.m11) + (a.m02 * b.m21);
        result.m02 = (a.m00 * b.m02) + (a.m01 * b.m12) + (a.m02 * b.m22);
        result.m03 = 0.0f;
        result.m10 = (a.m10 * b.m00) + (a.m11 * b.m10) + (a.m12 * b.m20);
        result.m11 = (a.m10 * b.m01) + (a.m11 * b.m11) + (a.m12 * b.m21);
        result.m12 = (a.m10 * b.m02) + (a.m11 * b.m12) + (a.m12 * b.m22);
        result.m13 = 0.0f;
        result.m20 = (a.m20 * b.m00) + (a.m21 * b.m10) + (a.m22 * b.m20);
        result.m21 = (a.m20 * b.m01) + (a.m21 * b.m11) + (a.m22 * b.m21);
        result.m22 = (a.m20 * b.m02) + (a.m21 * b.m12) + (a.m22 * b.m22);
        result.m23 = 0.0f;
        result.m30 = 0.0f;
        result.m31 = 0.0f;
        result.m32 = 0.0f;
        result.m33 = 1.0f;
        return result;
    }

    /**
     * Rotates by angle radians about the axis in m's row 1; the terms give a pure rotation only
     * when that row has unit length. Example: axis (0, 1, 0) gives m00 = cos, m02 = sin, m20 =
     * -sin, m22 = cos, the same block rotationY builds. m is not multiplied in; the result is the
     * rotation alone.
     */
    public static Matrix4 rotationAboutSecondRow(float angle, Matrix4 m) {
        Matrix4 result = new Matrix4();
        float x = m.m10;
        float y = m.m11;
        float z = m.m12;
        // The products are computed in double and narrowed to float one element at a time.
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        result.m00 = (float) ((x * x) + ((1.0f - (x * x)) * cos));
        result.m01 = (float) (((x * y) * (1.0d - cos)) - (z * sin));
        result.m02 = (float) (((x * z) * (1.0d - cos)) + (y * sin));
        result.m03 = 0;
        result.m10 = (float) (((x * y) * (1.0d - cos)) + (z * sin));
        result.m11 = (float) ((y * y) + ((1.0f - (y * y)) * cos));
        result.m12 = (float) (((y * z) * (1.0d - cos)) - (x * sin));
        result.m13 = 0;
        result.m20 = (float) (((x * z) * (1.0d - cos)) - (y * sin));
        result.m21 = (float) (((y * z) * (1.0d - cos)) + (x * sin));
        result.m22 = (float) ((z * z) + ((1.0f - (z * z)) * cos));
        result.m23 = 0;
        result.m30 = 0;
        result.m31 = 0;
        result.m32 = 0;
        result.m33 = 1;
        return result;
    }

    /**
     * Each component is one row of m dotted with v, so row 0 yields x; m03..m33 play no part.
     */
    public static Vector3 transformVector(Vector3 v, Matrix4 m) {
        Vector3 result = new Vector3();
        result.x = (v.x * m.m00) + (v.y * m.m01) + (v.z * m.m02);
        result.y = (v.x * m.m10) + (v.y * m.m11) + (v.z * m.m12);
        result.z = (v.x * m.m20) + (v.y * m.m21) + (v.z * m.m22);
        return result;
    }

    /**
     * Returns R times m, so the new row 0 is cos times row 0 plus sin times row 2, the new row 2
     * is minus sin times row 0 plus cos times row 2, and row 1 is kept. At angle 0 the result is
     * m's 3x3 block with translation cleared.
     */
    public static Matrix4 rotationY(float angle, Matrix4 m) {

        Matrix4 transform = new Matrix4();

        double sin = Math.sin(angle);
        float sinf = (float) sin;
        double cos = Math.cos(angle);
        float cosf = (float) cos;
        transform.m00 = cosf;
        transform.m01 = 0;
        transform.m02 = sinf;
        transform.m03 = 0;
        transform.m10 = 0;
        transform.m11 = 1;
        transform.m12 = 0;
        transform.m13 = 0;
        transform.m20 = -sinf;
        transform.m21 = 0;
        transform.m22 = cosf;
        transform.m23 = 0;
        transform.m30 = 0;
        transform.m31 = 0;
        transform.m32 = 0;
        transform.m33 = 1;

        return multiplyMatrices(transform, m);
    }

    /**
     * Dots v with m's columns rather than its rows, which is the transpose times v; for a pure
     * rotation this undoes transformVector.
     */
    public static Vector3 transformVectorTransposed(Vector3 v, Matrix4 m) {
        Vector3 result = new Vector3();
        result.x = (v.x * m.m00) + (v.y * m.m10) + (v.z * m.m20);
        result.y = (v.x * m.m01) + (v.y * m.m11) + (v.z * m.m21);
        result.z = (v.x * m.m02) + (v.y * m.m12) + (v.z * m.m22);
        return result;
    }

    /**
     * Same construction as rotationAboutSecondRow, with the axis taken from m's row 0.
     */
    public static Matrix4 rotationAboutFirstRow(float angle, Matrix4 m) {
        Matrix4 result = new Matrix4();
        float x = m.m00;
        float y = m.m01;
        float z = m.m02;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        result.m00 = (float) ((x * x) + ((1.0f - (x * x)) * cos));
        result.m01 = (float) (((x * y) * (1.0d - cos)) - (z * sin));
        result.m02 = (float) (((x * z) * (1.0d - cos)) + (y * sin));
        result.m03 = 0;
        result.m10 = (float) (((x * y) * (1.0d - cos)) + (z * sin));
        result.m11 = (float) ((y * y) + ((1.0f - (y * y)) * cos));
        result.m12 = (float) (((y * z) * (1.0d - cos)) - (x * sin));
        result.m13 = 0;
        result.m20 = (float) (((x * z) * (1.0d - cos)) - (y * sin));
        result.m21 = (float) (((y * z) * (1.0d - cos)) + (x * sin));
        result.m22 = (float) ((z * z) + ((1.0f - (z * z)) * cos));
        result.m23 = 0;
        result.m30 = 0;
        result.m31 = 0;
        result.m32 = 0;
        result.m33 = 1;
        return result;
    }
}
