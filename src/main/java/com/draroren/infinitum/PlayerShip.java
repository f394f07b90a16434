package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * The player's ship. It flies along its heading, the third row of bodies[0].rotation, and turns
 * as the player steers. Hits take its energy down, and at 0 or less the ship
 * is destroyed. Like every mover it follows the flipped-z rule, so a heading (x, y, z) moves it by
 * (-x, -y, +z).
 */
public class PlayerShip {

	static final int TRAIL_POINTS = 31;
	static final float SPEED = 2.0f;

	GameScene scene;
	Body[] bodies = {new Body()};
	int energy = 100;
	float speed = SPEED;
	boolean decelerating = false;
	/**
	 * Turn rates in radians per frame, set by steer and kept until the next call.
	 */
	float yawRate = 0;
	float pitchRate = 0;

	float[] frontTrail = new float[TRAIL_POINTS * 3];
	float[] backTrail = new float[TRAIL_POINTS * 3];
	float[] sideTrail = new float[TRAIL_POINTS * 3];
	float[] topTrail = new float[TRAIL_POINTS * 3];
	SolidModel model = new SolidModel();

	PlayerShip(GameScene scene) {
		this.scene = scene;
		bodies[0].rotation = new Matrix4();
		bodies[0].timer = -100;
		bodies[0].mass = 1.0f;
		resetBody(true);
	}

	/**
	 * Puts the ship back at the start point, facing +z, with its turn rates cleared. true also
	 * restores full speed; false starts the ship from rest, and it speeds up from there.
	 */
	public void resetBody(boolean flying) {
		bodies[0].x = 1500;
		bodies[0].y = 2000;
		bodies[0].z = 3000;
		bodies[0].rotation.setIdentity();
		yawRate = 0;
		pitchRate = 0;
		decelerating = false;
		speed = flying ? SPEED : 0;
		resetTrails();
	}

	public void setPosition(int x, int y, int z) {
		bodies[0].x = x;
		bodies[0].y = y;
		bodies[0].z = z;
		resetTrails();
	}

	/**
	 * Turns the ship to face the given number of degrees about the world's y axis; 0 faces +z.
	 */
	public void setOrientation(int degrees) {
		bodies[0].rotation.setIdentity();
		Matrix4 turn = Matrix4.rotationAboutSecondRow(degrees * 3.14159f / 180.0f, bodies[0].rotation);
		bodies[0].rotation = Matrix4.multiplyMatrices(bodies[0].rotation, turn);
	}

	public void setDecelerating(boolean decelerating) {
		this.decelerating = decelerating;
	}

	/**
	 * Sets the turn rates from the player's input, each -1..1.
	 */
	void steer(float yaw, float pitch) {
		yawRate = yaw * 0.02f;
		pitchRate = pitch * 0.02f;
	}

	/**
	 * One frame of flight: turn, then move along the heading, then record the wing trails.
	 */
	void update() {
		if (isDestroyed()) return;
		if (yawRate != 0) {
			bodies[0].rotation = Matrix4.multiplyMatrices(bodies[0].rotation, Matrix4.rotationAboutSecondRow(yawRate, bodies[0].rotation));
		}
		if (pitchRate != 0) {
			bodies[0].rotation = Matrix4.multiplyMatrices(bodies[0].rotation, Matrix4.rotationAboutFirstRow(pitchRate, bodies[0].rotation));
		}
		if (decelerating) {
			speed *= 0.98f;
		} else if (speed < SPEED) {
			speed += 0.05f;
		}
		Vector3 heading = getDirection();
		bodies[0].x -= heading.x * speed;
		bodies[0].y -= heading.y * speed;
		bodies[0].z += heading.z * speed;
		recordTrail(frontTrail, -8, 0, 0);
		recordTrail(backTrail, 8, 0, 0);
		recordTrail(sideTrail, 0, -2, 6);
		recordTrail(topTrail, 0, 4, 6);
	}

	/**
	 * Shifts the trail back one point and puts the wing point (given in the ship's frame) first,
	 * in drawing space, where z is negated.
	 */
	private void recordTrail(float[] trail, float ox, float oy, float oz) {
		System.arraycopy(trail, 0, trail, 3, trail.length - 3);
		Vector3 p = toWorld(ox, oy, oz);
		trail[0] = p.x;
		trail[1] = p.y;
		trail[2] = -p.z;
	}

	/**
	 * Collapses every trail onto the ship's current position.
	 */
	public void resetTrails() {
		float[][] trails = {frontTrail, backTrail, sideTrail, topTrail};
		for (float[] trail : trails) {
			for (int i = 0; i < trail.length; i += 3) {
				trail[i] = bodies[0].x;
				trail[i + 1] = bodies[0].y;
				trail[i + 2] = -bodies[0].z;
			}
		}
	}

	/**
	 * A point given in the ship's own frame, where -z is ahead, moved to the world.
	 */
	private Vector3 toWorld(float ox, float oy, float oz) {
		Vector3 offset = new Vector3();
		offset.x = ox;
		offset.y = oy;
		offset.z = oz;
		Vector3 world = Matrix4.transformVectorTransposed(offset, bodies[0].rotation);
		world.x = bodies[0].x + world.x;
		world.y = bodies[0].y + world.y;
		world.z = bodies[0].z - world.z;
		return world;
	}

	/**
	 * Returns a new vector each call, so the caller may change it.
	 */
	public Vector3 getPosition() {
		return bodies[0].getPosition();
	}

	public Vector3 getDirection() {
		return bodies[0].getDirection();
	}

	/**
	 * Where the left gun sits, relative to the ship's position.
	 */
	public Vector3 getLeftGun() {
		return toShip(-4, 0, -2);
	}

	public Vector3 getRightGun() {
		return toShip(4, 0, -2);
	}

	/**
	 * Where a missile leaves the ship, relative to its position: below the nose.
	 */
	public Vector3 getLaunchOffset() {
		return toShip(0, -3, -4);
	}

	private Vector3 toShip(float ox, float oy, float oz) {
		Vector3 offset = toWorld(ox, oy, oz);
		offset.x -= bodies[0].x;
		offset.y -= bodies[0].y;
		offset.z -= bodies[0].z;
		return offset;
	}

	/**
	 * True while the camera circles the scene (phases 2, 3 and 7), when the ship is only watched.
	 */
	public boolean isOrbiting() {
		int phase = scene.cameraController.getPhase();
		return phase == 2 || phase == 3 || phase == 7;
	}

	public boolean isDestroyed() {
		return energy <= 0;
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public float getEnergyFraction() {
		return energy > 0 ? energy / 100.0f : 0;
	}

	/**
	 * Takes damage off the energy and shows it on the energy bar. kind is not used.
	 */
	public void applyHit(int damage, int kind) {
		if (isDestroyed()) return;
		energy -= damage;
		bodies[0].hit = true;
		scene.energyBar.setFillLevel(getEnergyFraction());
		if (scene.soundService != null) scene.soundService.playSound(scene.context, 6);
	}

	public float[] getFrontTrail() {
		return frontTrail;
	}

	public float[] getBackTrail() {
		return backTrail;
	}

	public float[] getSideTrail() {
		return sideTrail;
	}

	public float[] getTopTrail() {
		return topTrail;
	}

	/**
	 * The trails fade as the ship slows down.
	 */
	public float getSmokeTransparency() {
		return speed / SPEED;
	}

	void load(Context context) {
		model.load(scene, context, "playership.3", 1.0f, R.drawable.playership, false);
	}

	/**
	 * Draws the ship unless it is destroyed.
	 */
	public void draw(GameScene scene, GL10 gl) {
		if (!isDestroyed()) model.draw(bodies[0]);
	}

}
