package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * The Earth the aliens attack: a placed and inclined body whose size and level of detail the
 * scripts set, and which the intro camera looks at. It is drawn as a blue ball, a thousand units
 * across at size 1, always in the world.
 */
public class Earth {

	Body body = new Body();
	float size = 1.0f;
	boolean lowDetail = false;
	SolidModel model = new SolidModel();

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

	void load(GameScene scene, Context context) {
		model.load(scene, context, "meteorit3.3", 14.0f, R.drawable.earth, false);
	}

	void draw(GameScene scene, GL10 gl) {
		model.draw(body, size);
	}

}
