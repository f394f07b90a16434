package com.draroren.infinitum;

import com.draroren.infinitum.math.Vector3;

/**
 * The planet the ship flies to; it has arrived once the ship is within ARRIVAL_DISTANCE. No
 * renderer of this build draws it.
 */
public class Planet {

	static final float ARRIVAL_DISTANCE = 300.0f;

	GameScene scene;
	Vector3 position = new Vector3();

	Planet(GameScene scene) {
		this.scene = scene;
	}

	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}

	public Vector3 getPosition() {
		Vector3 copy = new Vector3();
		copy.x = position.x;
		copy.y = position.y;
		copy.z = position.z;
		return copy;
	}

	public boolean hasArrived() {
		Vector3 ship = scene.levelBoard.getPosition();
		float dx = ship.x - position.x;
		float dy = ship.y - position.y;
		float dz = ship.z - position.z;
		return dx * dx + dy * dy + dz * dz < ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;
	}

}
