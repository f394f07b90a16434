package com.draroren.infinitum;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Vector3;

/**
 * The planet the ship flies to; it has arrived once the ship is within ARRIVAL_DISTANCE. No
 * renderer of this build draws it.
 */
public class Planet {

	static final float ARRIVAL_DISTANCE = 300.0f;

	GameScene scene;
	Body body = new Body();

	Planet(GameScene scene) {
		this.scene = scene;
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
		Vector3 ship = scene.levelBoard.getPosition();
		float dx = ship.x - body.x;
		float dy = ship.y - body.y;
		float dz = ship.z - body.z;
		return dx * dx + dy * dy + dz * dz < ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;
	}

}
