/*
 * Holds a position and a Matrix4 orientation with plain accessors; setMatrix stores the given
 * reference rather than a copy.
 */
package com.draroren.infinitum;

import com.draroren.infinitum.math.Matrix4;

public class ShotPose {

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public Matrix4 getMatrix() {
		return matrix;
	}

	float x;
	float y;
	float z;
	Matrix4 matrix;
	
	public void setMatrix(Matrix4 matrix) {
	 this.matrix = matrix;
	 
	}


}
