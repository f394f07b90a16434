package com.draroren.infinitum;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

/**
 * The Earth the aliens attack: a placed and inclined body whose size and level of detail the
 * scripts set, and which the intro camera looks at. No renderer of this build draws it.
 */
public class Earth {

	Body body = new Body();
	float size = 1.0f;
	boolean lowDetail = false;

	Earth() {
		body.rotation = new Matrix4();
	}

	public void setEarthSize(float size) {
		this.size = size;
	}

	/**
	 * Straightens the body again; index picks the body and only 0 exists.
	 */
	public void initBody(int index) {
		body.rotation.setIdentity();
	}

	public void setPosition(float x, float y, float z) {
		body.x = x;
		body.y = y;
		body.z = z;
	}

	/**
	 * Tilts the axis by the given number of degrees about the body's first row.
	 */
	public void applyInclination(int degrees) {
		Transforms.applyRotationAboutFirstRow(degrees * 3.14159f / 180.0f, body.rotation, new Matrix4());
	}

	public void setLowDetail(boolean lowDetail) {
		this.lowDetail = lowDetail;
	}

	public Vector3 getPosition() {
		return body.getPosition();
	}

	public Vector3 getDirection() {
		return body.getDirection();
	}

}
