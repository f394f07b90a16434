package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * The alien ships of the first level: ten bodies circling in a ring ahead of the start point.
 * Lasers and missiles hit them; a destroyed ship counts down from 500, and the last one to fall
 * ends the level with game state 4.
 */
public class EnemyShips {

	static final int COUNT = 10;
	static final float RADIUS = 200.0f;

	GameScene scene;
	Body[] ships = new Body[COUNT];
	int remaining = COUNT;
	int lastTarget = 0;
	float angle = 0;
	SolidModel model = new SolidModel();

	EnemyShips(GameScene scene) {
		this.scene = scene;
		for (int i = 0; i < COUNT; i++) {
			ships[i] = new Body();
			ships[i].rotation = Matrix4.rotationY(3.14159f, new Matrix4());
		}
		reset();
	}

	/**
	 * Brings every ship back to life, three hits from destruction, on its place in the circle.
	 */
	public void reset() {
		for (int i = 0; i < COUNT; i++) {
			ships[i].timer = -100;
			ships[i].health = 2;
			ships[i].hit = false;
		}
		remaining = COUNT;
		lastTarget = 0;
		angle = 0;
		place();
	}

	/**
	 * One frame: the circle turns unless motion is stopped, and the countdowns of destroyed ships
	 * run unless countdowns are stopped.
	 */
	void update() {
		if ((scene.gameState.getFlags() & 1) != 1) {
			angle += 0.0005f;
			place();
		}
		for (int i = 0; i < COUNT; i++) {
			if (ships[i].timer > 0 && (scene.gameState.getFlags() & 4) != 4) ships[i].timer--;
			ships[i].hit = false;
		}
	}

	/**
	 * The ships circle in a ring 700 units ahead of the start point; each was turned to face it
	 * once, when it was made.
	 */
	private void place() {
		for (int i = 0; i < COUNT; i++) {
			float a = angle + i * 6.2832f / COUNT;
			ships[i].x = 1500 + RADIUS * (float) Math.cos(a);
			ships[i].y = 2000 + RADIUS * (float) Math.sin(a);
			ships[i].z = 3700;
		}
	}

	/**
	 * A laser hit: each ship survives as many hits as its health, and falls on the next one.
	 */
	public void onTargetHit(Body[] bodies, int numBodies, int target) {
		damage(1, target);
	}

	public void damage(int amount, int target) {
		if (ships[target].timer != -100) return;
		ships[target].health -= amount;
		if (ships[target].health < 0) {
			ships[target].timer = 500;
			remaining--;
			if (remaining <= 0) {
				lastTarget = target;
				scene.gameState.setState(4);
			}
		} else {
			ships[target].hit = true;
		}
	}

	/**
	 * The ship that fell last, which the camera follows at the end of the level.
	 */
	public int activeIndex() {
		return lastTarget;
	}

	public Vector3 positionOf(int i) {
		return ships[i].getPosition();
	}

	public Vector3 directionOf(int i) {
		return ships[i].getDirection();
	}

	void load(Context context) {
		model.load(scene, context, "orbitalenemy.3", 1.0f, R.drawable.alienship, false);
	}

	/**
	 * The texture the missiles are drawn with as well.
	 */
	public int getTextureId() {
		return model.textureIds[0];
	}

	/**
	 * Draws each ship alive, and each fallen one while its countdown runs.
	 */
	void draw(GameScene scene, GL10 gl) {
		for (Body ship : ships) {
			if (ship.timer == -100 || ship.timer > 0) model.draw(ship);
		}
	}

}
