package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
		assertEquals(40, game.scene.levelBoard.getThrottle());
		assertEquals(1252, preferences().getInt("CHECKSUM", 0));
	}

	@Test
	public void aTamperedSaveStartsAtTheTitle() throws Exception {
		Harness.save(2, 90, (2 + 40) ^ 54);
		Harness game = new Harness().start();
		game.load();
		game.frames(5);
		assertTrue(game.scene.speedBarOn);
		assertFalse(game.scene.isBoardEnabled());
		assertEquals(100, game.scene.levelBoard.getThrottle());
	}

	@Test
	public void leavingTheGameSavesTheLevelAndEnergyWithTheirChecksum() throws Exception {
		Harness.save(2, 40, (2 + 40) ^ 54);
		Harness game = new Harness().start();
		game.load();
		assertTrue(game.until(() -> game.scene.isBoardEnabled(), 5));
		game.scene.levelBoard.applyHit(10, 0);
		game.controller.pause().stop().destroy();
		assertEquals(2, preferences().getInt("LEVEL", 0));
		assertEquals(30, preferences().getInt("ENERGY", 0));
		assertEquals((2 + 30) ^ 54, preferences().getInt("CHECKSUM", 0));
	}

	/**
	 * Runs OP_ASK_NAME on the title, through the script player's own path, and returns the dialog.
	 */
	static AlertDialog askName(Harness game) throws Exception {
		Field script = ScriptPlayer.class.getDeclaredField("script");
		script.setAccessible(true);
		script.set(game.scene.saveGame, new int[] {0, 0, 300, 46, -1});
		Field stepDone = ScriptPlayer.class.getDeclaredField("stepDone");
		stepDone.setAccessible(true);
		stepDone.set(game.scene.saveGame, false);
		game.frames(1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static EditText nameField(android.view.View view) {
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
		Harness game = new Harness().start();
		game.load();
		game.frames(1);
		Field stars = HighScoreRenderer.class.getDeclaredField("positionBuffer");
		stars.setAccessible(true);
		Object shown = stars.get(game.scene.saveManager);
		AlertDialog dialog = askName(game);
		assertTrue(dialog.isShowing());
		game.tap(400, 240);
		game.frames(2);
		assertTrue(game.scene.speedBarOn);
		nameField(dialog.getWindow().getDecorView()).setText("Alice");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Alice", preferences().getString("NAME", ""));
		assertNotSame(shown, stars.get(game.scene.saveManager));
		assertFalse(game.scene.nameAsked);
	}

	@Test
	public void anEmptyNameKeepsTheOldOne() throws Exception {
		preferences().edit().putString("NAME", "Bob").commit();
		Harness game = new Harness().start();
		game.load();
		game.frames(1);
		AlertDialog dialog = askName(game);
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("Bob", preferences().getString("NAME", ""));
	}
}
