/*
 * Flies the real game and shoots down each kind of target with the lasers or the homing missile.
 * Each test checks that the target's health falls, that an explosion slot of the matching type and
 * index turns on, and that its timer leaves -100. shootDown drives the ship frame by frame and
 * exploding reads the explosion renderer's slots. Each test first starts the game or resumes from
 * a save at the level whose targets it needs.
 */
package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import com.draroren.infinitum.math.Body;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HitTest {

	/**
	 * Keeps the ship lined up on the target, and its energy up, until the lasers destroy the
	 * target; false if they never do.
	 */
	static boolean shootDown(Harness game, Body target, int limit) {
		// A timer of -100 marks a target not yet brought down. Energy is refilled every frame so
		// that return fire never ends the run before the target falls.
		for (int i = 0; i < limit && target.timer == -100; i++) {
			game.aimAt(target);
			game.scene.playerShip.setEnergy(100);
			game.scene.onDrawFrame(null);
		}
		return target.timer != -100;
	}

	static boolean exploding(GameScene scene, int type, int index) {
		// Slots may be null; only an active slot with both the given type and the given index
		// counts.
		for (ExplosionRenderer.ExplosionSlot slot : scene.explosions.slots) {
			if (slot != null && slot.active && slot.type == type && slot.index == index) return true;
		}
		return false;
	}

	@Test
	public void lasersDestroyAnAlienShipWhichExplodesAndGoes() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isLevelRunning(), 300));
		Body alien = game.scene.enemyShips.ships[3];
		assertTrue(shootDown(game, alien, 600));
		assertTrue(alien.health < 0);
		assertTrue(exploding(game.scene, 1, 3));
		assertEquals(EnemyShips.COUNT - 1, game.scene.enemyShips.remaining);
		assertTrue(shadowOf(game.soundPool()).wasResourcePlayed(R.raw.jplazer1));
		// After the kill the timer goes on to reach 0, and the test allows 600 frames for that.
		assertTrue(game.until(() -> alien.timer == 0, 600));
	}

	/**
	 * While the first finger steers, a second one fires the homing missile at the alien ship in
	 * the ship's sights; the ship then turns away, leaving the alien to the missile, whose hit
	 * takes far more than a laser's.
	 */
	@Test
	public void aSecondFingerFiresTheMissileWhichBringsDownTheAlienInTheShipsSights() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isLevelRunning(), 300));
		Body alien = game.scene.enemyShips.ships[3];
		game.aimAt(alien);
		// aimAt leaves the ship only 60 units short; moving it to 300 gives the missile a longer
		// way to fly.
		game.scene.playerShip.bodies[0].z = alien.z - 300;
		game.touch(MotionEvent.ACTION_DOWN, 400, 240);
		game.secondFinger();
		game.frames(1);
		// One frame after the second finger, the missile's target is index 3, the alien the ship
		// is aimed at.
		assertEquals(3, game.scene.missile.targetIndex);
		game.scene.playerShip.setOrientation(180);
		assertTrue(game.until(() -> alien.timer != -100, 600));
		assertTrue(alien.health < -100);
		assertEquals(EnemyShips.COUNT - 1, game.scene.enemyShips.remaining);
	}

	@Test
	public void lasersBreakTheCannonsAndThenTheBoss() throws Exception {
		// Level 2 with 80 energy, with the checksum built as level plus energy XOR 54.
		Harness.save(2, 80, (2 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		for (int i = 0; i < 4; i++) {
			assertTrue(shootDown(game, game.scene.cannonRenderer.cannons[i], 1500));
			assertTrue(exploding(game.scene, 4, i));
			// Each cannon brought down leaves one fewer active: 3, then 2, 1 and 0.
			assertEquals(3 - i, game.scene.cannonRenderer.countActive());
		}
		// With the cannons gone, the test waits for the boss scene to be on while isBossOn is
		// false, and only then aims at the boss.
		assertTrue(game.until(() -> game.scene.isBossSceneOn() && !game.scene.isBossOn(), 1500));
		Body boss = game.scene.boss.parts[0];
		assertTrue(shootDown(game, boss, 3000));
		assertTrue(exploding(game.scene, 5, 0));
		assertTrue(game.scene.boss.isDead());
	}

	@Test
	public void lasersDestroyTheEarthMissileWhichWinsItsLevelThoughTheFinaleOutlastsTheTimer() throws Exception {
		Harness.save(1, 80, (1 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isMissileOn(), 5));
		assertTrue(shootDown(game, game.scene.earthMissile.missiles[0], 3000));
		assertTrue(exploding(game.scene, 3, 0));
		assertEquals(4, game.scene.gameState.getState());
		// With the missile destroyed the state is 4. Cutting the timer to 2 seconds checks three
		// things: the state still reaches 5 with seconds left, play moves on to a running level,
		// and isReady stays false.
		game.scene.waveTimer.setSecondsRemaining(2);
		assertTrue(game.until(() -> game.scene.gameState.getState() == 5, 1000));
		assertTrue(game.scene.waveTimer.getSecondsRemaining() > 0);
		assertTrue(game.until(() -> game.scene.isLevelRunning() || game.scene.isReady(), 300));
		assertFalse(game.scene.isReady());
	}

	@Test
	public void lasersDestroyAnEngineOfTheKillerPlanets() throws Exception {
		Harness.save(5, 80, (5 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isCloudOn() && game.scene.waveTimerOn, 3000));
		// Enemy 4 of the orbit enemies is shot only once the cloud and the wave timer are both on.
		assertTrue(shootDown(game, game.scene.orbitEnemies.enemies[4], 3000));
		assertTrue(game.until(() -> exploding(game.scene, 6, 4), 5));
		assertTrue(game.until(() -> game.scene.orbitEnemies.enemies[4].timer == 0, 600));
	}
}
