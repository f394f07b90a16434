package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;

import javax.microedition.khronos.opengles.GL10;

/**
 * Enemy fire: shots the boss cannons and orbit enemies launch along their heading, one every
 * RELOAD frames at most. A shot that comes within reach of the player's ship costs it energy; any
 * shot ends after its lifetime.
 */
public class Projectiles {

	static final int MAX_SHOTS = 20;
	static final int LIFETIME = 100;
	static final float SPEED = 4.0f;
	static final float REACH = 20.0f;
	static final int RELOAD = 20;

	GameScene scene;
	Body[] shots = new Body[MAX_SHOTS];
	int reload = 0;
	SolidModel model = new SolidModel();

	Projectiles(GameScene scene) {
		this.scene = scene;
		for (int i = 0; i < MAX_SHOTS; i++) {
			shots[i] = new Body();
			shots[i].rotation = new Matrix4();
		}
	}

	/**
	 * Fires from bodies[index]; damage is what the shot costs the ship.
	 */
	public void spawn(int index, int damage, Body[] bodies) {
		Body shot = emit(bodies[index].x, bodies[index].y, bodies[index].z, bodies[index].rotation);
		if (shot != null) shot.health = damage;
	}

	/**
	 * Starts a shot at the point along the heading of the given rotation; returns null while
	 * reloading or when every slot is busy.
	 */
	public Body emit(float x, float y, float z, Matrix4 rotation) {
		if (reload > 0) return null;
		for (Body shot : shots) {
			if (shot.timer <= 0) {
				shot.x = x;
				shot.y = y;
				shot.z = z;
				shot.rotation.m20 = rotation.m20;
				shot.rotation.m21 = rotation.m21;
				shot.rotation.m22 = rotation.m22;
				shot.timer = LIFETIME;
				shot.health = 1;
				reload = RELOAD;
				return shot;
			}
		}
		return null;
	}

	public void clear() {
		for (Body shot : shots) {
			shot.timer = 0;
		}
	}

	/**
	 * A shot is a small ball, alike from every side, since its rotation holds only its heading.
	 */
	void load(Context context) {
		model.load(scene, context, "meteorit3.3", 0.08f, R.drawable.enemyshot, false);
	}

	void draw(GameScene scene, GL10 gl) {
		for (Body shot : shots) {
			if (shot.timer > 0) model.draw(shot);
		}
	}

	/**
	 * One frame of flight. Shots stand still while motion is stopped.
	 */
	void update() {
		if ((scene.gameState.getFlags() & 1) == 1) return;
		if (reload > 0) reload--;
		for (Body shot : shots) {
			if (shot.timer <= 0) continue;
			shot.timer--;
			shot.x -= shot.rotation.m20 * SPEED;
			shot.y -= shot.rotation.m21 * SPEED;
			shot.z += shot.rotation.m22 * SPEED;
			float dx = shot.x - scene.playerShip.bodies[0].x;
			float dy = shot.y - scene.playerShip.bodies[0].y;
			float dz = shot.z - scene.playerShip.bodies[0].z;
			if (dx * dx + dy * dy + dz * dz < REACH * REACH) {
				scene.playerShip.applyHit(shot.health, 1);
				shot.timer = 0;
			}
		}
	}

}
