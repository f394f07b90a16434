/*
 * Robolectric tests drive the game scene through a Harness one frame at a time. They check that
 * the loader track plays while load progress climbs steadily to one, and that the title track,
 * letters and sparks then start and the camera moves. They check that a device reporting only
 * OpenGL ES 1 leaves the static scene field null through pause and resume. They also check that
 * surface size changes, both before and after loading finishes, update the projection matrix.
 */
package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void gameLoadsBehindTheLoadingScreenThenRunsTheTitle() throws Exception {
		Harness game = new Harness().start();
		assertTrue(game.scene.musicPlayer.player.isPlaying());
		assertEquals(R.raw.kentloader16k, ChainTest.playing(game));
		float progress = 0;
		int frames = 0;
		// Each pass must not lower progress or push it above one, and the 100-frame cap fails the
		// test instead of hanging if loading stalls.
		while (!game.scene.loadComplete) {
			game.scene.onDrawFrame(null);
			assertTrue(game.scene.getLoadProgress() >= progress && game.scene.getLoadProgress() <= 1);
			progress = game.scene.getLoadProgress();
			assertTrue(++frames < 100);
		}
		assertEquals(1, progress, 0);
		assertEquals(1, game.scene.getFadeAlpha(), 0);

		// Two more frames let the scene move past the fully faded load screen into the title.
		game.frames(2);
		assertEquals(R.raw.infinitumtitle11, ChainTest.playing(game));
		assertTrue(game.scene.lettersOn);
		assertTrue(game.scene.sparksOn);
		float cameraX = game.scene.cameraController.camera.x;
		float cameraY = game.scene.cameraController.camera.y;
		game.frames(60);
		assertEquals(8, game.scene.cameraController.getPhase());
		assertNotEquals(cameraX, game.scene.cameraController.camera.x, 0.1f);
		assertNotEquals(cameraY, game.scene.cameraController.camera.y, 0.1f);
	}

	/**
	 * Without OpenGL ES 2.0 the activity makes no game, and pausing and resuming it touch none.
	 */
	@Test
	public void aDeviceWithoutOpenGlEs2StartsPausesAndResumesWithoutAGame() throws Exception {
		ConfigurationInfo gles1 = new ConfigurationInfo();
		// The high 16 bits hold the major version, so this value reports OpenGL ES 1.0.
		gles1.reqGlEsVersion = 0x10000;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles1);
		// Clearing the static field first means a scene left by an earlier test cannot hide the
		// result checked below.
		Harness.sceneField().set(null, null);
		Robolectric.buildActivity(InfinitumMain.class).setup().pause().resume().pause();
		assertNull(Harness.sceneField().get(null));
	}

	@Test
	public void surfaceChangesDuringAndAfterLoadingKeepTheProjectionInStep() throws Exception {
		Harness game = new Harness().start();
		game.frames(30);
		game.scene.onSurfaceChanged(null, 480, 800);
		// A 480x800 surface has width/height 0.6, so element 0 is expected to be 2 / 0.6, about
		// 3.333.
		assertEquals(2 / (480f / 800f), game.scene.projectionMatrix[0], 1e-4f);
		game.load();
		game.scene.onSurfaceChanged(null, 1000, 500);
		// A 1000x500 surface gives aspect 2, and element 0 becomes 2 / 2 = 1.
		assertEquals(2f, game.scene.getAspectScale(), 0);
		assertEquals(1f, game.scene.projectionMatrix[0], 1e-4f);
		game.frames(5);
		assertTrue(game.scene.lettersOn);
	}
}
