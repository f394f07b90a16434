package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	static CheckBox checkBox(Harness game) throws Exception {
		Field field = InfinitumMain.class.getDeclaredField("invertCheckBox");
		field.setAccessible(true);
		return (CheckBox) field.get(game.activity);
	}

	static Harness inTheIntro() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isPlaying(), 5));
		return game;
	}

	/**
	 * Holds a finger up and to the right of the centre for 40 frames; returns how far the ship
	 * moved in x and y.
	 */
	static float[] steerUpRight(Harness game) {
		game.scene.playerShip.resetBody(true);
		game.touch(MotionEvent.ACTION_DOWN, 700, 100);
		game.frames(40);
		game.touch(MotionEvent.ACTION_UP, 700, 100);
		return new float[] {game.scene.playerShip.bodies[0].x - 1500, game.scene.playerShip.bodies[0].y - 2000};
	}

	@Test
	public void touchSteersTheShipAndTheCheckBoxInvertsItsPitch() throws Exception {
		Harness game = inTheIntro();
		float[] plain = steerUpRight(game);
		assertTrue(plain[0] > 5);
		assertTrue(Math.abs(plain[1]) > 5);

		checkBox(game).performClick();
		assertEquals(1, game.activity.getSharedPreferences("com.example.infinitum", Context.MODE_PRIVATE).getInt("INVERTCONTROLS", 0));
		float[] inverted = steerUpRight(game);
		assertEquals(plain[0], inverted[0], 0.5f);
		assertEquals(-plain[1], inverted[1], 0.5f);
	}

	@Test
	public void theCheckBoxShowsOnTheTitleAndHidesInPlay() throws Exception {
		Harness game = new Harness().start();
		assertEquals(View.INVISIBLE, checkBox(game).getVisibility());
		game.load();
		game.frames(1);
		assertEquals(View.VISIBLE, checkBox(game).getVisibility());
		game.tap(400, 240);
		game.frames(2);
		assertEquals(View.INVISIBLE, checkBox(game).getVisibility());
	}

	/**
	 * The station's script puts the ship back at the start point at rest (OP_SHIP_OFF); it speeds
	 * up from there, so the player can fly to the station, out of reach of the lasers from there.
	 */
	@Test
	public void atTheStationTheShipStartsFromRestAndFliesOn() throws Exception {
		Harness.save(2, 80, (2 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		assertEquals(3000, game.scene.playerShip.bodies[0].z, 1);
		game.frames(200);
		assertTrue(game.scene.playerShip.bodies[0].z > 3300);
	}

	/**
	 * A key press as a device sends it, down then up, through the activity.
	 */
	static void press(Harness game, int keyCode) {
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void viewKeysMoveTheCameraAndBackSendsTheGameToTheBackground() throws Exception {
		Harness game = inTheIntro();
		press(game, KeyEvent.KEYCODE_2);
		game.frames(40);
		assertTrue(game.scene.cameraController.camera.x < game.scene.playerShip.bodies[0].x - 50);
		assertFalse(shadowOf(game.activity).isTaskMovedToBack());
		press(game, KeyEvent.KEYCODE_BACK);
		assertTrue(shadowOf(game.activity).isTaskMovedToBack());
	}
}
