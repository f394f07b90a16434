/*
 * Checks the game's sounds: the looping alarm at the killer planets, played through the bound
 * service's sound pool, and the music track each script chooses. It also checks that the music
 * player survives a pause and resume. The tests read playbacks from the shadow sound pool and
 * state from the shadow media player, and one test swaps the running script by reflection.
 */
package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@Test
	public void theKillerPlanetsAlarmLoopsThroughTheBoundService() throws Exception {
		Harness.save(5, 80, (5 + 80) ^ 54);
		Harness game = new Harness().start();
		game.load();
		// The alarm must not sound while level 5 loads, only once the cloud and the wave timer are
		// on. It is then played exactly once, with loop -1, which SoundPool repeats until stopped.
		assertFalse(shadowOf(game.soundPool()).wasResourcePlayed(R.raw.flmetaballss18kpcm));
		assertTrue(game.until(() -> game.scene.waveTimerOn && game.scene.isCloudOn(), 3000));
		java.util.List<ShadowSoundPool.Playback> plays = shadowOf(game.soundPool()).getResourcePlaybacks(R.raw.flmetaballss18kpcm);
		assertEquals(1, plays.size());
		assertEquals(-1, plays.get(0).loop);
	}

	@Test
	public void eachScriptPlaysItsTrackOnALoop() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.frames(1);
		assertEquals(R.raw.infinitumtitle11, ChainTest.playing(game));
		assertTrue(game.scene.musicPlayer.player.isPlaying());
		assertTrue(game.scene.musicPlayer.player.isLooping());
		// The tap leaves the title, and two frames later the next script's track is playing.
		game.tap(400, 240);
		game.frames(2);
		assertEquals(R.raw.afterburn5, ChainTest.playing(game));
		assertTrue(game.scene.musicPlayer.player.isPlaying());
	}

	/**
	 * SCRIPT_24, the only script without OP_PLAY_MUSIC, leaves the music flag off.
	 */
	@Test
	public void aScriptThatPlaysNoMusicStopsTheTrack() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.frames(1);
		assertTrue(game.scene.musicPlayer.player.isPlaying());
		java.lang.reflect.Field script = ScriptPlayer.class.getDeclaredField("script");
		java.lang.reflect.Field stepDone = ScriptPlayer.class.getDeclaredField("stepDone");
		java.lang.reflect.Field silent = ScriptPlayer.class.getDeclaredField("SCRIPT_24");
		script.setAccessible(true);
		stepDone.setAccessible(true);
		silent.setAccessible(true);
		// Making SCRIPT_24 the current script and clearing stepDone makes the next frame run it,
		// which must switch off both the music flag and the player.
		script.set(game.scene.scriptPlayer, silent.get(null));
		stepDone.set(game.scene.scriptPlayer, false);
		game.frames(1);
		assertFalse(game.scene.musicPlaying);
		assertFalse(game.scene.musicPlayer.player.isPlaying());
	}

	@Test
	public void pausingAndResumingTheActivityKeepsTheTrackWhereItWas() throws Exception {
		Harness game = new Harness().start();
		game.load();
		game.frames(1);
		// Idling the main looper for 2500 ms advances the shadow player's position at least that
		// far.
		ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
		int position = game.scene.musicPlayer.player.getCurrentPosition();
		assertTrue(position >= 2500);
		game.controller.pause();
		MediaPlayer stopped = game.scene.musicPlayer.player;
		assertFalse(stopped.isPlaying());
		game.controller.resume();
		ShadowLooper.idleMainLooper();
		MediaPlayer resumed = game.scene.musicPlayer.player;
		assertTrue(resumed.isPlaying());
		// After resuming, a new player is playing the same title track, within 50 ms of where the
		// old one stopped.
		assertEquals(position, resumed.getCurrentPosition(), 50);
		assertEquals(R.raw.infinitumtitle11, ChainTest.playing(game));
		// The stopped player is released, and a second resume starts no second track.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
		game.scene.resumeMusic();
		assertSame(resumed, game.scene.musicPlayer.player);
	}
}
