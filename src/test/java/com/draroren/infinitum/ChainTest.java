package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertFalse(game.scene.isMusicEnabled());
		assertTrue(game.until(() -> game.scene.isMusicEnabled(), 200));
		assertTrue(game.scene.isSoundEnabled());
		assertFalse(game.scene.isEffectsEnabled() || game.scene.isTutorialEnabled() || game.scene.isFinished());
	}

	@Test
	public void theLastAlienShipsFallLeadsThroughTheFinaleToTheBoss() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isMusicEnabled(), 300));
		for (int i = 0; i < EnemyShips.COUNT; i++) {
			for (int hit = 0; hit < 3; hit++) game.scene.enemyShips.onTargetHit(game.scene.enemyShips.ships, 10, i);
		}
		assertEquals(4, game.scene.gameState.getState());
		game.frames(1);
		assertEquals(2, game.scene.renderState.getPhase());
		assertTrue(game.until(() -> game.scene.gameState.getState() == 6, 1000));
		assertFalse(game.scene.isEffectsEnabled());
		assertTrue(game.until(() -> game.scene.isEffectsEnabled() && game.scene.isHudEnabled(), 3000));
		assertEquals(1, game.scene.levelBanner.level);
	}

	@Test
	public void theBossFallingStartsTheRecoveryScene() throws Exception {
		Harness.save(2, 80, (2 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		for (com.draroren.infinitum.math.Body cannon : game.scene.cannonRenderer.cannons) cannon.health = -1;
		game.scene.cannonRenderer.lastTarget = 0;
		game.scene.gameState.setState(4);
		assertTrue(game.until(() -> game.scene.isEffectsEnabled() && !game.scene.isHudEnabled(), 1500));
		while (game.scene.boss.parts[0].timer == -100) game.scene.lazerShots.onTargetHit(game.scene.boss.parts, 1, 0);
		assertEquals(8, game.scene.gameState.getState());
		assertTrue(game.until(() -> game.scene.isTutorialEnabled(), 5));
		assertFalse(game.scene.isEffectsEnabled() && game.scene.isHudEnabled());
	}

	@Test
	public void destroyingThePlanetsEnginesEndsTheGame() throws Exception {
		Harness.save(5, 60, (5 + 60) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isReady(), 5));
		assertTrue(game.until(() -> game.scene.waveTimerOn && game.scene.isFinished(), 3000));
		OrbitEnemiesRenderer engines = game.scene.homingLevel;
		for (int i = engines.enemyCount - 1; i >= 0; i--) {
			while (engines.enemies[i].timer == -100) engines.damageEnemy(engines.enemies, 0, i);
		}
		assertTrue(game.until(() -> game.scene.lettersOn, 5));
		assertEquals(R.raw.infinitumend, game.scene.musicPlayer.player == null ? 0 : playing(game));
	}

	@Test
	public void runningOutOfEnergyReturnsToTheTitle() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isMusicEnabled(), 300));
		game.scene.levelBoard.applyHit(100, 0);
		assertTrue(game.until(() -> game.scene.speedBarOn, 5));
		assertEquals(R.raw.infinitumtitle11, playing(game));
	}

	static int playing(Harness game) throws Exception {
		java.lang.reflect.Field field = MusicPlayer.class.getDeclaredField("resourceId");
		field.setAccessible(true);
		return field.getInt(game.scene.musicPlayer);
	}
}
