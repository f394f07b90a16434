/*
 * Checks how the saved level, energy and checksum in the shared preferences are read at start and
 * written on leaving. It also checks how the ending's name dialog stores the high-score name. Each
 * test writes or reads the preferences directly, runs the real activity through Harness and drives
 * its lifecycle with the controller. atTheEnding and nameField serve the two name tests.
 */
package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.infinitum", Context.MODE_PRIVATE);
	}

	@Test
	public void aValidSaveResumesAtItsLevelAndEnergyOnce() throws Exception {
		Harness.save(2, 40, (2 + 40) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		assertEquals(40, game.scene.playerShip.getEnergy());
		// After resuming, the stored checksum must be 1252. That is no longer (2 + 40) ^ 54, which
		// is 28.
		assertEquals(1252, preferences().getInt("CHECKSUM", 0));
	}

	@Test
	public void aTamperedSaveStartsAtTheTitle() throws Exception {
		// The checksum belongs to energy 40, not the 90 written, so the save is refused. The
		// title's speed bar is on, the board stays off and the energy is the full 100.
		Harness.save(2, 90, (2 + 40) ^ 54);
		Harness game = new Harness().start();
		game.load();
		game.frames(5);
		assertTrue(game.scene.speedBarOn);
		assertFalse(game.scene.isBoardEnabled());
		assertEquals(100, game.scene.playerShip.getEnergy());
	}

	@Test
	public void leavingTheGameSavesTheLevelAndEnergyWithTheirChecksum() throws Exception {
		Harness.save(2, 40, (2 + 40) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		// A hit of 10 takes the energy from 40 to 30, so the save must then hold (2 + 30) ^ 54,
		// which is 22.
		game.scene.playerShip.applyHit(10, 0);
		game.controller.pause().stop().destroy();
		assertEquals(2, preferences().getInt("LEVEL", 0));
		assertEquals(30, preferences().getInt("ENERGY", 0));
		assertEquals((2 + 30) ^ 54, preferences().getInt("CHECKSUM", 0));
	}

	/**
	 * Back leaves the task in the background, where it may be killed without onDestroy, so the
	 * pause that follows saves it.
	 */
	@Test
	public void aGameSentToTheBackgroundIsSavedWhenItPauses() throws Exception {
		Harness.save(2, 40, (2 + 40) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		InputTest.press(game, KeyEvent.KEYCODE_BACK);
		// Pause and stop alone, with no destroy, must already leave the save written.
		game.controller.pause().stop();
		assertEquals(2, preferences().getInt("LEVEL", 0));
		assertEquals(40, preferences().getInt("ENERGY", 0));
		assertEquals((2 + 40) ^ 54, preferences().getInt("CHECKSUM", 0));
	}

	@Test
	public void leavingWithFiveEnergyOrLessKeepsTheSaveThatWasThere() throws Exception {
		// Checksum 999 fits no level and energy, so play starts fresh at 100 energy. A hit of 95
		// leaves 5, and leaving must overwrite none of the three stored values.
		Harness.save(3, 50, 999);
		Harness game = new Harness().start();
		game.load();
		game.tap(400, 240);
		assertTrue(game.until(() -> game.scene.isPlaying(), 5));
		game.scene.playerShip.applyHit(95, 0);
		game.controller.pause().stop().destroy();
		assertEquals(3, preferences().getInt("LEVEL", 0));
		assertEquals(50, preferences().getInt("ENERGY", 0));
		assertEquals(999, preferences().getInt("CHECKSUM", 0));
	}

	/**
	 * Resumes at the ending, whose script asks for the name.
	 */
	static Harness atTheEnding() throws Exception {
		Harness.save(100, 80, (100 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		game.frames(2);
		return game;
	}

	static EditText nameField(android.view.View view) {
		// Searches depth first: returns the first EditText found in the view or among its
		// children, or null if there is none.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = nameField(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void theNameFromTheDialogIsWhatTheHighScoreShows() throws Exception {
		GameScene scene = atTheEnding().scene;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Field stars = HighScoreRenderer.class.getDeclaredField("positionBuffer");
		stars.setAccessible(true);
		// The high score's position buffer is taken before the name is given, so a different
		// buffer object afterwards shows the text was rebuilt.
		Object shown = stars.get(scene.highScore);
		assertTrue(dialog.isShowing());
		// While the dialog is up, the scene reports key 2 as not handled.
		assertFalse(scene.handleKey(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2)));
		nameField(dialog.getWindow().getDecorView()).setText("Alice");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Alice", preferences().getString("NAME", ""));
		assertNotSame(shown, stars.get(scene.highScore));
		// Confirming the name also clears nameAsked and leaves the script's choice at 0.
		assertFalse(scene.nameAsked);
		assertEquals(0, scene.scriptPlayer.getChoice());
	}

	@Test
	public void anEmptyNameKeepsTheOldOne() throws Exception {
		preferences().edit().putString("NAME", "Bob").commit();
		atTheEnding();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Confirming with the field left empty closes the dialog but keeps Bob as the stored name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("Bob", preferences().getString("NAME", ""));
	}
}
