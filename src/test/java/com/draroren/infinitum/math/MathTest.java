/*
 * These tests check Matrix4, Transforms and BezierCurve against Android's OpenGL Matrix and
 * against algebraic identities, all within a tolerance EPS. Matrices are read through the rows
 * helper in row-major order. The rotation checks cover a matrix's own rows, multiplication that
 * ignores translation, and a transposed transform that undoes a rotation. The in-place Transforms
 * calls must match their allocating Matrix4 counterparts.
 */
package com.draroren.infinitum.math;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathTest {

	private static final float EPS = 1e-5f;

	/**
	 * Flattens row by row, so index row * 4 + col holds field m<row><col>.
	 */
	private static float[] rows(Matrix4 m) {
		return new float[] {m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
				m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33};
	}

	/**
	 * m[r][c] is row r, column c: the same matrix as OpenGL's column-major element c * 4 + r.
	 */
	@Test
	public void rowMajorNamesMatchOpenGlsColumnMajorMatrix() {
		Matrix4 rotation = Matrix4.rotationY(0.5f, new Matrix4());
		float[] gl = new float[16];
		Matrix.setRotateM(gl, 0, (float) Math.toDegrees(0.5), 0, 1, 0);
		float[] r = rows(rotation);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				assertEquals("m" + row + col, gl[col * 4 + row], r[row * 4 + col], EPS);
			}
		}
	}

	@Test
	public void rotationsTurnAboutTheChosenRowAndKeepItFixed() {
		// Setting the second row to (0, 0, 1) makes rotationAboutSecondRow turn about z: a quarter
		// turn gives m01 = -1 and m10 = 1, and m22 stays 1.
		Matrix4 axisZ = new Matrix4();
		axisZ.m10 = 0;
		axisZ.m11 = 0;
		axisZ.m12 = 1;
		Matrix4 turn = Matrix4.rotationAboutSecondRow((float) (Math.PI / 2), axisZ);
		assertEquals(-1, turn.m01, EPS);
		assertEquals(1, turn.m10, EPS);
		assertEquals(1, turn.m22, EPS);

		Matrix4 body = Matrix4.rotationY(0.3f, new Matrix4());
		// Yawing about body's own second row must leave that row unchanged and keep the third row
		// at unit length.
		Matrix4 yawed = Matrix4.multiplyMatrices(body, Matrix4.rotationAboutSecondRow(0.4f, body));
		assertEquals(body.m10, yawed.m10, EPS);
		assertEquals(body.m11, yawed.m11, EPS);
		assertEquals(body.m12, yawed.m12, EPS);
		assertEquals(1, yawed.m20 * yawed.m20 + yawed.m21 * yawed.m21 + yawed.m22 * yawed.m22, 1e-4f);

		Matrix4 inPlace = Matrix4.rotationY(0.3f, new Matrix4());
		// The in-place variant uses the extra Matrix4 as scratch space and must match the
		// allocating multiply exactly within EPS.
		Transforms.applyRotationAboutFirstRow(0.2f, inPlace, new Matrix4());
		Matrix4 allocated = Matrix4.multiplyMatrices(body, Matrix4.rotationAboutFirstRow(0.2f, body));
		assertArrayEquals(rows(allocated), rows(inPlace));
	}

	@Test
	public void multiplyDropsTranslationAndTransposedTransformUndoesTransform() {
		Matrix4 a = Matrix4.rotationY(1.1f, new Matrix4());
		// Nonzero m30 and m03 check that multiplication leaves these entries at 0 and m33 at 1.
		a.m30 = 5;
		a.m03 = 6;
		Matrix4 product = Matrix4.multiplyMatrices(a, new Matrix4());
		assertEquals(0, product.m30, 0);
		assertEquals(0, product.m03, 0);
		assertEquals(1, product.m33, 0);

		Vector3 v = new Vector3();
		v.x = 1;
		v.y = 2;
		v.z = 3;
		// For a rotation, the transpose is the inverse, so transforming (1, 2, 3) and then
		// transforming back by the transpose returns it.
		Vector3 back = Matrix4.transformVectorTransposed(Matrix4.transformVector(v, a), a);
		assertEquals(1, back.x, EPS);
		assertEquals(2, back.y, EPS);
		assertEquals(3, back.z, EPS);

		Vector3 into = new Vector3();
		Transforms.transformVectorInto(v, a, into);
		Vector3 allocated = Matrix4.transformVector(v, a);
		assertEquals(allocated.x, into.x, EPS);
		assertEquals(allocated.z, into.z, EPS);
	}

	@Test
	public void normalizeAndCrossBuildAnOrthonormalBasis() {
		Vector3 axis = new Vector3();
		axis.x = 3;
		axis.z = 4;
		// (3, 0, 4) has length 5, so normalizing in place gives (0.6, 0, 0.8).
		Transforms.normalizeVector(axis, axis);
		assertEquals(0.6f, axis.x, EPS);
		assertEquals(0.8f, axis.z, EPS);
		Vector3 up = new Vector3();
		up.y = 1;
		Vector3 right = new Vector3();
		// Because axis is a unit vector perpendicular to up, their cross product is perpendicular
		// to axis and has length 1.
		Transforms.crossProduct(axis, up, right);
		assertEquals(0, right.x * axis.x + right.y * axis.y + right.z * axis.z, EPS);
		assertEquals(1, right.x * right.x + right.y * right.y + right.z * right.z, EPS);
	}

	/**
	 * Weights that are all one value give that value back, and a quarter of the way along the
	 * start weight's share is 27/64.
	 */
	@Test
	public void cubicBezierInterpolatesItsWeights() {
		assertEquals(2, BezierCurve.cubicBezier(0.3f, 2, 2, 2, 2), EPS);
		// With only the start weight set, the result is (1 - t)^3 = 0.75^3 = 0.421875.
		assertEquals(0.421875f, BezierCurve.cubicBezier(0.25f, 1, 0, 0, 0), EPS);
	}

	/**
	 * Wraps JUnit's float-array comparison with the shared EPS tolerance.
	 */
	private static void assertArrayEquals(float[] expected, float[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual, EPS);
	}
}
