package com.draroren.infinitum;

/**
 * The aliens' beam weapon aimed at the Earth. It charges one step per frame from its last reset
 * and counts as charged after CHARGE_FRAMES; a sweep or a burst fires it and spends the charge.
 * No renderer of this build draws it.
 */
public class Beam {

	static final int CHARGE_FRAMES = 300;

	int charge = 0;
	boolean active = false;
	boolean firing = false;
	int targetX, targetY, targetZ;

	public void reset() {
		charge = 0;
		firing = false;
	}

	void update() {
		if (!firing && charge < CHARGE_FRAMES) charge++;
	}

	public boolean isCharged() {
		return charge >= CHARGE_FRAMES;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFiring(boolean firing) {
		this.firing = firing;
	}

	public void setTarget(int x, int y, int z) {
		targetX = x;
		targetY = y;
		targetZ = z;
	}

	public void startSweep() {
		charge = 0;
		firing = true;
	}

	public void startBurst() {
		charge = 0;
		firing = true;
	}

}
