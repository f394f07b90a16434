package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {

	/**
	 * The flown levels' own view, 60 units behind the ship and 7 above it, keeps the ship drawn in
	 * the middle of the screen, a little below the centre, whichever way it turns.
	 */
	@Test
	public void theShipIsDrawnAheadOfTheCameraThatFollowsIt() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isLevelRunning(), 300));
		game.scene.playerShip.setOrientation(40);
		game.frames(60);
		float[] mvp = game.scene.playerShip.model.mvpMatrix;
		assertEquals(78, mvp[15], 5);
		assertEquals(0, mvp[12] / mvp[15], 0.05f);
		assertEquals(-0.18f, mvp[13] / mvp[15], 0.05f);
	}
}
