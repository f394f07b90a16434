package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * The planet the ship flies to; it has arrived once the ship is within ARRIVAL_DISTANCE. It is
 * drawn as a sand-coloured ball while the scripts show it.
 */
public class Planet {

	static final float ARRIVAL_DISTANCE = 300.0f;

	GameScene scene;
	Body body = new Body();
	SolidModel model = new SolidModel();

	Planet(GameScene scene) {
		this.scene = scene;
		body.rotation = new Matrix4();
	}

	public void setPosition(float x, float y, float z) {
		body.x = x;
		body.y = y;
		body.z = z;
	}

	public Vector3 getPosition() {
		return body.getPosition();
	}

	public boolean hasArrived() {
		Vector3 ship = scene.playerShip.getPosition();
		float dx = ship.x - body.x;
		float dy = ship.y - body.y;
		float dz = ship.z - body.z;
		return dx * dx + dy * dy + dz * dz < ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;
	}

	void load(Context context) {
		model.load(scene, context, "meteorit3.3", 4.0f, R.drawable.planet, false);
	}

	void draw(GameScene scene, GL10 gl) {
		model.draw(body);
	}

}
