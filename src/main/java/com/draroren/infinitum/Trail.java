package com.draroren.infinitum;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Vector3;

/**
 * Stand-in for the renderer of the smoke trail over the burning Earth, which this build lacks. It
 * keeps where the trail is placed and whether it has started, so the camera can look at it.
 */
public class Trail {

	Body body = new Body();
	boolean started = false;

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

}
