package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * The smoke trail over the burning Earth: a long grey bar where the script places it, which the
 * camera can look at.
 */
public class Trail {

	Body body = new Body();
	boolean started = false;
	SolidModel model = new SolidModel();

	Trail() {
		body.rotation = new Matrix4();
	}

	public void setPosition(int x, int y, int z) {
		body.x = x;
		body.y = y;
		body.z = z;
	}

	public void start() {
		started = true;
	}

	public Vector3 getPosition() {
		return body.getPosition();
	}

	void load(GameScene scene, Context context) {
		model.load(scene, context, "lazershot.3", 12.0f, R.drawable.smoketrail, false);
	}

	void draw(GameScene scene, GL10 gl) {
		model.draw(body);
	}

}
