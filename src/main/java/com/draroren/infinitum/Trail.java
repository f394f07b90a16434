package com.draroren.infinitum;

import com.draroren.infinitum.math.Vector3;

/**
 * Stand-in for the renderer of the smoke trail over the burning Earth, which this build lacks. It
 * keeps where the trail is placed and whether it has started, so the camera can look at it.
 */
public class Trail {

	Vector3 position = new Vector3();
	boolean started = false;

	public void setPosition(int x, int y, int z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}

	public void start() {
		started = true;
	}

	public Vector3 getPosition() {
		Vector3 copy = new Vector3();
		copy.x = position.x;
		copy.y = position.y;
		copy.z = position.z;
		return copy;
	}

}
