package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the three killer planets, purple balls where each was set up; once started, the planets
 * are finished when every engine of the homing level that guards them has been destroyed.
 */
public class PlanetRenderer {

	GameScene scene;
	Body[] planets = {new Body(), new Body(), new Body()};
	boolean started = false;
	SolidModel model = new SolidModel();

	PlanetRenderer(GameScene scene) {
		this.scene = scene;
	}

	public void setup(int x, int y, int z, int index) {
		planets[index].x = x;
		planets[index].y = y;
		planets[index].z = z;
	}

	/**
	 * Each script that shows the planets starts them afresh, with every engine whole again, so
	 * only the engines destroyed since then count.
	 */
	public void start() {
		scene.orbitEnemies.reset();
		started = true;
	}

	public boolean isFinished() {
		if (!started) return false;
		for (int i = 0; i < scene.orbitEnemies.enemyCount; i++) {
			if (scene.orbitEnemies.enemies[i].timer == -100) return false;
		}
		return true;
	}

	/**
	 * The first planet, which the camera looks at.
	 */
	public Vector3 getPosition() {
		return planets[0].getPosition();
	}

	void load(Context context) {
		model.load(scene, context, "meteorit3.3", 1.0f, R.drawable.killerplanet, false);
		for (Body planet : planets) planet.rotation = new Matrix4();
	}

	void draw(GameScene scene, GL10 gl) {
		for (Body planet : planets) model.draw(planet);
	}

}
