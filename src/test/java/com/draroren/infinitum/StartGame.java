package com.draroren.infinitum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: runs the game for -Dframes frames, delivers the -Dinput events at
 * their frames and prints what the game did. The preferences are kept in target/start-prefs.properties
 * from one run to the next, as a device keeps them. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	static final File PREFS = new File("target/start-prefs.properties");

	Harness game;
	String lastScript = "";
	int aimFrames = 0;
	String lastMusic = "";
	Map<Integer, Integer> soundsSeen = new java.util.HashMap<>();

	@Test
	public void run() throws Exception {
		int frames = Integer.parseInt(System.getProperty("frames", "2000"));
		String[] input = System.getProperty("input", "").split(";");
		restorePreferences();
		game = new Harness().start();
		System.out.println("Infinitum starts: check box " + visibility());
		int frame = 0;
		while (!game.scene.loadComplete) {
			game.scene.onDrawFrame(null);
			if (frame++ % 5 == 0) System.out.printf("frame %d loading %.0f%%%n", frame, game.scene.getLoadProgress() * 100);
		}
		System.out.println("frame " + frame + " loaded");
		for (int i = 0; i < frames; i++, frame++) {
			for (String event : input) deliver(event.trim(), i);
			if (game.controller == null) return;
			if (aimFrames > 0) {
				aimFrames--;
				aim();
			}
			game.frames(1);
			report(i);
		}
		savePreferences();
	}

	void deliver(String event, int frame) throws Exception {
		String[] part = event.split(":");
		if (part.length < 2 || Integer.parseInt(part[0]) != frame) return;
		String[] xy = part.length > 2 ? part[2].split(",") : new String[] {"0", "0"};
		float x = Float.parseFloat(xy[0]);
		float y = xy.length > 1 ? Float.parseFloat(xy[1]) : 0;
		System.out.println("frame " + frame + " input " + event);
		switch (part[1]) {
			case "tap": game.touch(MotionEvent.ACTION_DOWN, x, y); game.touch(MotionEvent.ACTION_UP, x, y); break;
			case "down": game.touch(MotionEvent.ACTION_DOWN, x, y); break;
			case "move": game.touch(MotionEvent.ACTION_MOVE, x, y); break;
			case "up": game.touch(MotionEvent.ACTION_UP, x, y); break;
			case "key": game.activity.onKeyUp((int) x, new KeyEvent(KeyEvent.ACTION_UP, (int) x)); break;
			case "check": checkBox().performClick(); break;
			case "aim": aimFrames = (int) x; break;
			case "pause": game.controller.pause(); break;
			case "resume": game.controller.resume(); break;
			case "leave":
				game.controller.pause().stop().destroy();
				savePreferences();
				System.out.println("left the game, saved " + preferences().getAll());
				game.controller = null;
				break;
		}
	}

	void report(int frame) throws Exception {
		GameScene scene = game.scene;
		String script = currentScript();
		if (!script.equals(lastScript)) {
			System.out.println("frame " + frame + " script " + script + " level " + scene.levelBanner.level + " check box " + visibility());
			lastScript = script;
		}
		String music = playing();
		if (!music.equals(lastMusic)) {
			System.out.println("frame " + frame + " music " + music);
			lastMusic = music;
		}
		if (frame % 100 == 0) {
			StringBuilder sounds = new StringBuilder();
			SoundPool pool = game.soundPool();
			for (int id : Harness.RAW) {
				int played = shadowOf(pool).getResourcePlaybacks(id).size();
				Integer seen = soundsSeen.put(id, played);
				if (played > (seen == null ? 0 : seen)) {
					sounds.append(' ').append(game.activity.getResources().getResourceEntryName(id)).append(" x").append(played - (seen == null ? 0 : seen));
				}
			}
			if (sounds.length() > 0) System.out.println("frame " + frame + " sound effects" + sounds);
			System.out.printf("frame %d camera (%.0f, %.0f, %.0f) phase %d ship (%.0f, %.0f, %.0f) energy %d state %d aliens left %d boss health %d timer %d%n",
					frame, scene.renderState.camera.x, scene.renderState.camera.y, scene.renderState.camera.z,
					scene.renderState.getPhase(), scene.levelBoard.bodies[0].x, scene.levelBoard.bodies[0].y,
					scene.levelBoard.bodies[0].z, scene.levelBoard.getThrottle(), scene.gameState.getState(),
					scene.enemyShips.remaining, scene.boss.parts[0].health, scene.waveTimer.getSecondsRemaining());
		}
	}

	/**
	 * Lines the ship up on the last live target of the level that is on, as a player would while
	 * the ship is theirs to steer.
	 */
	void aim() {
		GameScene scene = game.scene;
		com.draroren.infinitum.math.Body[] targets = null;
		if (scene.isMusicEnabled()) targets = scene.enemyShips.ships;
		else if (scene.isEffectsEnabled() && scene.isHudEnabled()) targets = scene.cannonRenderer.cannons;
		else if (scene.isEffectsEnabled()) targets = scene.boss.parts;
		else if (scene.isTutorialEnabled()) targets = scene.tutorialGroup.missiles;
		else if (scene.isFinished()) targets = scene.homingLevel.enemies;
		if (targets == null) return;
		for (int i = targets.length - 1; i >= 0; i--) {
			if (targets[i].timer == -100) {
				game.aimAt(targets[i]);
				return;
			}
		}
	}

	String currentScript() throws Exception {
		Field field = ScriptPlayer.class.getDeclaredField("script");
		field.setAccessible(true);
		Object current = field.get(game.scene.saveGame);
		for (Field f : ScriptPlayer.class.getDeclaredFields()) {
			if (f.getName().startsWith("SCRIPT_")) {
				f.setAccessible(true);
				if (f.get(null) == current) return f.getName();
			}
		}
		return "?";
	}

	String playing() throws Exception {
		Field field = MusicPlayer.class.getDeclaredField("resourceId");
		field.setAccessible(true);
		int id = field.getInt(game.scene.musicPlayer);
		if (id == -1) return "none";
		return game.activity.getResources().getResourceEntryName(id) + (game.scene.musicPlayer.player.isPlaying() ? " playing" : " paused");
	}

	CheckBox checkBox() throws Exception {
		Field field = InfinitumMain.class.getDeclaredField("invertCheckBox");
		field.setAccessible(true);
		return (CheckBox) field.get(game.activity);
	}

	String visibility() throws Exception {
		return checkBox().getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	SharedPreferences preferences() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("com.example.infinitum", Context.MODE_PRIVATE);
	}

	void restorePreferences() throws Exception {
		if (!PREFS.exists()) return;
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(PREFS)) {
			saved.load(in);
		}
		SharedPreferences.Editor editor = preferences().edit();
		for (String key : saved.stringPropertyNames()) {
			String value = saved.getProperty(key);
			if (value.startsWith("i:")) editor.putInt(key, Integer.parseInt(value.substring(2)));
			else editor.putString(key, value.substring(2));
		}
		editor.commit();
		System.out.println("preferences kept from the last run: " + preferences().getAll());
	}

	void savePreferences() throws Exception {
		Properties saved = new Properties();
		for (Map.Entry<String, ?> entry : preferences().getAll().entrySet()) {
			Object value = entry.getValue();
			saved.setProperty(entry.getKey(), (value instanceof Integer ? "i:" : "s:") + value);
		}
		try (FileOutputStream out = new FileOutputStream(PREFS)) {
			saved.store(out, "Infinitum start example preferences");
		}
	}
}
