/*
 * Robolectric tests that play the game through a Harness, which starts and loads the scene, taps
 * the screen, steps frames and waits with until for a condition within a frame budget. Each test
 * follows one chain of states: the title to level one, the last ship kills to the boss, the boss
 * falling to the recovery scene, the killer planets won or lost, and running out of energy back to
 * the title. Some tests resume from a save that Harness.save writes before start.
 */
package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChainTest {

	@Test
	public void aTapOnTheTitleStartsTheIntroWhichLeadsToLevelOne() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.frames(1);
		assertTrue(game.scene.speedBarOn);
		game.tap(400, 240);
		game.frames(2);
		assertFalse(game.scene.speedBarOn);
		assertTrue(game.scene.isPlaying());
		assertFalse(game.scene.isLevelRunning());
		assertTrue(game.until(() -> game.scene.isLevelRunning(), 200));
		assertTrue(game.scene.isSoundEnabled());
		assertFalse(game.scene.isBossSceneOn() || game.scene.isMissileOn() || game.scene.isCloudOn());
	}

	@Test
	public void theLastAlienShipsFallLeadsThroughTheFinaleToTheBoss() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isLevelRunning(), 300));
		for (int i = 0; i < EnemyShips.COUNT; i++) {
			// Hits go straight to onTargetHit, three of damage 10 per ship, so the state can be
			// checked before any frame runs.
			for (int hit = 0; hit < 3; hit++) game.scene.enemyShips.onTargetHit(game.scene.enemyShips.ships, 10, i);
		}
		assertEquals(4, game.scene.gameState.getState());
		game.frames(1);
		assertEquals(2, game.scene.cameraController.getPhase());
		assertTrue(game.until(() -> game.scene.gameState.getState() == 6, 1000));
		assertFalse(game.scene.isBossSceneOn());
		assertTrue(game.until(() -> game.scene.isBossSceneOn() && game.scene.isBossOn(), 3000));
		assertEquals(1, game.scene.levelBanner.level);
	}

	@Test
	public void theBossFallingStartsTheRecoveryScene() throws Exception {
		// The third argument comes from the first two: (2 + 80) ^ 54 = 100 here, and
		// atTheKillerPlanets uses the same rule with 5.
		Harness.save(2, 80, (2 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		// Every cannon is marked with health -1 and the state is set by hand, so the test skips
		// the cannon fight.
		for (com.draroren.infinitum.math.Body cannon : game.scene.cannonRenderer.cannons) cannon.health = -1;
		game.scene.cannonRenderer.lastTarget = 0;
		game.scene.gameState.setState(4);
		assertTrue(game.until(() -> game.scene.isBossSceneOn() && !game.scene.isBossOn(), 1500));
		while (game.scene.boss.parts[0].timer == -100) game.scene.lazerShots.onTargetHit(game.scene.boss.parts, 1, 0);
		assertEquals(8, game.scene.gameState.getState());
		assertTrue(game.until(() -> game.scene.isMissileOn(), 5));
		assertFalse(game.scene.isBossSceneOn() && game.scene.isBossOn());
	}

	/**
	 * Resumes at the killer planets and runs until SCRIPT_19, their level, is on.
	 */
	static Harness atTheKillerPlanets() throws Exception {
		Harness.save(5, 80, (5 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.waveTimerOn && game.scene.isCloudOn(), 3000));
		return game;
	}

	/**
	 * True only when none of the first enemyCount enemies has left timer -100; with no enemies it
	 * is true.
	 */
	static boolean enginesWhole(OrbitEnemiesRenderer engines) {
		for (int i = 0; i < engines.enemyCount; i++) {
			if (engines.enemies[i].timer != -100) return false;
		}
		return true;
	}

	@Test
	public void destroyingThePlanetsEnginesWinsAndASecondGameMeetsThemAfresh() throws Exception {
		Harness game = atTheKillerPlanets();
		OrbitEnemiesRenderer engines = game.scene.orbitEnemies;
		assertTrue(enginesWhole(engines));
		game.frames(60);
		assertFalse(game.scene.lettersOn);
		// Each engine gets a budget of 1000 frames to be shot down, starting from the last.
		for (int i = engines.enemyCount - 1; i >= 0; i--) {
			assertTrue(HitTest.shootDown(game, engines.enemies[i], 1000));
		}
		assertTrue(game.until(() -> game.scene.lettersOn, 5));
		assertEquals(R.raw.infinitumend, playing(game));
		assertEquals(100, game.scene.scriptPlayer.getChoice());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Pressing the negative button resets the choice from 100 to 0, which the next assertion
		// checks.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, game.scene.scriptPlayer.getChoice());

		// Queues the same point the save used, so the engines must be whole again for the second
		// game.
		game.scene.scriptPlayer.queueEvent(5, 80);
		assertTrue(game.until(() -> game.scene.waveTimerOn && game.scene.isCloudOn(), 3000));
		assertTrue(enginesWhole(engines));
		game.frames(60);
		assertFalse(game.scene.lettersOn);
	}

	@Test
	public void theEarthIsLostWhenThePlanetsOutlastTheTimer() throws Exception {
		Harness game = atTheKillerPlanets();
		// The budget is 75 * 62 = 4650 frames.
		assertTrue(game.until(() -> game.scene.trailOn, 75 * 62));
		assertTrue(game.scene.waveTimer.getSecondsRemaining() <= 0);
		assertFalse(game.scene.lettersOn);
		assertTrue(game.until(() -> game.scene.speedBarOn, 5000));
	}

	@Test
	public void runningOutOfEnergyReturnsToTheTitle() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isLevelRunning(), 300));
		game.scene.playerShip.applyHit(100, 0);
		assertTrue(game.until(() -> game.scene.speedBarOn, 5));
		assertEquals(R.raw.infinitumtitle11, playing(game));
	}

	/**
	 * Reads MusicPlayer's private resourceId by reflection and throws if the field is missing.
	 */
	static int playing(Harness game) throws Exception {
		java.lang.reflect.Field field = MusicPlayer.class.getDeclaredField("resourceId");
		field.setAccessible(true);
		return field.getInt(game.scene.musicPlayer);
	}
}
