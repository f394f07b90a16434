/*
 * Checks that damage and the HUD agree: cannon fire at a resumed level 2 lowers the ship's energy
 * and moves the energy bar's edge in step, until the ship is destroyed. The other edge of the bar
 * follows the cannons, and the countdown follows the frames. Both tests resume from a save and
 * read bar positions straight from the bar's vertex array.
 */
package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DamageTest {

	/**
	 * Holds the ship still in front of the alien station, in the cannons' line of fire.
	 */
	static void holdBeforeTheStation(Harness game, int frames) {
		// The position is set again before every frame, so the ship never drifts out of the
		// cannons' line of fire.
		for (int i = 0; i < frames; i++) {
			game.scene.playerShip.bodies[0].x = 2500;
			game.scene.playerShip.bodies[0].y = 1800;
			game.scene.playerShip.bodies[0].z = 4000;
			game.scene.onDrawFrame(null);
		}
	}

	static float energyBarEdge(Harness game) {
		// With three floats per vertex this is the x coordinate of vertex 13, the edge that energy
		// moves. For 80 energy it sits at -1.0178572 + 0.8 * 0.8107143, about -0.369.
		return game.scene.energyBar.vertices[3 * 13];
	}

	@Test
	public void cannonFireDrainsTheShipsEnergyDownToGameOver() throws Exception {
		Harness.save(2, 10, (2 + 10) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		float fullEdge = energyBarEdge(game);
		holdBeforeTheStation(game, 100);
		int energy = game.scene.playerShip.getEnergy();
		// After 100 frames the energy lies between 1 and 9 of the saved 10, and the edge must sit
		// exactly where that value puts it.
		assertTrue(energy < 10 && energy > 0);
		assertEquals(-1.0178572f + energy / 100f * 0.8107143f, energyBarEdge(game), 1e-4f);
		assertTrue(energyBarEdge(game) < fullEdge);
		holdBeforeTheStation(game, 400);
		assertTrue(game.scene.playerShip.isDestroyed());
		assertTrue(game.until(() -> game.scene.speedBarOn, 5));
	}

	@Test
	public void theHudShowsEnergyTheEnemysShareAndTheCountdown() throws Exception {
		Harness.save(2, 80, (2 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.waveTimerOn, 5));
		game.frames(2);
		assertEquals(-1.0178572f + 0.8f * 0.8107143f, energyBarEdge(game), 1e-4f);
		assertEquals(1.0178572f - 0.8107143f, game.scene.energyBar.vertices[3 * 18], 1e-4f);
		int seconds = game.scene.waveTimer.getSecondsRemaining();
		assertTrue(seconds >= 99);
		// 122 frames take exactly two seconds off the countdown.
		game.frames(122);
		assertEquals(seconds - 2, game.scene.waveTimer.getSecondsRemaining());
		// Destroying the first cannon moves the other edge, vertex 18, from the 0.8 share to the
		// 0.75 share.
		game.scene.cannonRenderer.cannons[0].health = -1;
		game.frames(2);
		assertEquals(1.0178572f - 0.75f * 0.8107143f, game.scene.energyBar.vertices[3 * 18], 1e-4f);
	}
}
