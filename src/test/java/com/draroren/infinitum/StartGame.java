package com.draroren.infinitum;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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
	boolean pressed = false;
	boolean asked = false;
	boolean breakOff = false;
	Body lastTarget;
	float lastX, lastY, lastZ;
	String lastMusic = "";
	boolean fired = false;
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
				if (aimFrames == 0) game.touch(MotionEvent.ACTION_UP, 400, 240);
			}
			game.frames(1);
			report(i);
		}
		savePreferences();
	}

	void deliver(String event, int frame) throws Exception {
		String[] part = event.split(":", -1);
		if (part.length < 2 || Integer.parseInt(part[0]) != frame) return;
		String arg = part.length > 2 ? part[2] : "0";
		System.out.println("frame " + frame + " input " + event);
		switch (part[1]) {
			case "tap": touch(MotionEvent.ACTION_DOWN, arg); touch(MotionEvent.ACTION_UP, arg); break;
			case "down": touch(MotionEvent.ACTION_DOWN, arg); break;
			case "move": touch(MotionEvent.ACTION_MOVE, arg); break;
			case "up": touch(MotionEvent.ACTION_UP, arg); break;
			case "key":
				game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(arg)));
				game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(arg)));
				if (shadowOf(game.activity).isTaskMovedToBack()) System.out.println("frame " + frame + " the game was sent to the background");
				break;
			case "check": checkBox().performClick(); break;
			case "fire": game.secondFinger(); fired = true; break;
			case "aim": aimFrames = Integer.parseInt(arg); break;
			case "name":
			case "noname":
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog == null || !dialog.isShowing()) {
					System.out.println("frame " + frame + " no name dialog is open");
					break;
				}
				if (part[1].equals("name")) SaveTest.nameField(dialog.getWindow().getDecorView()).setText(arg);
				dialog.getButton(part[1].equals("name") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				ShadowLooper.idleMainLooper();
				System.out.println("frame " + frame + " the high score shows the name \"" + preferences().getString("NAME", "") + "\"");
				break;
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

	/**
	 * A touch at "X,Y" on the 800 x 480 screen.
	 */
	void touch(int action, String at) {
		String[] xy = at.split(",");
		game.touch(action, Float.parseFloat(xy[0]), xy.length > 1 ? Float.parseFloat(xy[1]) : 0);
	}

	void report(int frame) throws Exception {
		GameScene scene = game.scene;
		String script = currentScript();
		if (!script.equals(lastScript)) {
			System.out.println("frame " + frame + " script " + script + " level " + scene.levelBanner.level + " check box " + visibility());
			lastScript = script;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boolean asking = dialog != null && dialog.isShowing();
		if (asking && !asked) System.out.println("frame " + frame + " the name dialog is open");
		asked = asking;
		int target = scene.missile.targetIndex;
		if (fired) System.out.println("frame " + frame + (target >= 0 ? " a missile was launched at alien " + target : " no missile was launched"));
		fired = false;
		if (scene.missile.cooldown == 200) {
			target = scene.missile.lastTarget;
			System.out.println("frame " + frame + " the missile reached alien " + target + (scene.enemyShips.ships[target].timer != -100 ? ", which fell" : "") + "; aliens left " + scene.enemyShips.remaining);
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
					frame, scene.cameraController.camera.x, scene.cameraController.camera.y, scene.cameraController.camera.z,
					scene.cameraController.getPhase(), scene.playerShip.bodies[0].x, scene.playerShip.bodies[0].y,
					scene.playerShip.bodies[0].z, scene.playerShip.getEnergy(), scene.gameState.getState(),
					scene.enemyShips.remaining, scene.boss.parts[0].health, scene.waveTimer.getSecondsRemaining());
		}
	}

	/**
	 * Touches the screen where a player would to turn the ship toward the nearest live target of
	 * the level that is on: the further the target lies to one side of the heading, the further
	 * from the centre, and a target behind the ship takes a full turn, the finger in the corner
	 * toward it. Close to the target (near) the player veers off until it is behind, flies on to
	 * gain room (room times near), then turns back. With no live target the finger is lifted, and
	 * it taps when the game shows its tap prompt. The first touch presses, the others move.
	 */
	void aim() {
		GameScene scene = game.scene;
		Body[] targets = null;
		float near = 100;
		float room = 2.5f;
		if (scene.isLevelRunning()) {
			targets = scene.enemyShips.ships;
		} else if (scene.isBossSceneOn() && scene.isBossOn()) {
			targets = scene.cannonRenderer.cannons;
			near = 150;
		} else if (scene.isBossSceneOn()) {
			// Flying into the boss costs energy, so it is given a wider berth.
			targets = scene.boss.parts;
			near = 300;
		} else if (scene.isMissileOn()) {
			// The slow missile is passed close and turned on soon after, for more passes in its time.
			targets = scene.earthMissile.missiles;
			near = 50;
			room = 5;
		} else if (scene.isCloudOn()) {
			targets = scene.orbitEnemies.enemies;
		}
		Body ship = scene.playerShip.bodies[0];
		Body target = null;
		float nearest = Float.MAX_VALUE;
		for (int i = 0; targets != null && i < targets.length; i++) {
			float d = Math.abs(targets[i].x - ship.x) + Math.abs(targets[i].y - ship.y) + Math.abs(targets[i].z - ship.z);
			if (targets[i].timer == -100 && d < nearest) {
				target = targets[i];
				nearest = d;
			}
		}
		float turnX = 0;
		float turnY = 0;
		if (target != null) {
			// The way to the target in heading space, where a heading (x, y, z) moves by
			// (-x, -y, +z), led by the way a moving target went since the last frame over half the
			// time a shot takes to reach it: the lasers fire only while the target itself is in
			// their sights.
			float dx = ship.x - target.x;
			float dy = ship.y - target.y;
			float dz = target.z - ship.z;
			float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (target == lastTarget) {
				float lead = length / SHOT_SPEED / 2;
				dx -= (target.x - lastX) * lead;
				dy -= (target.y - lastY) * lead;
				dz += (target.z - lastZ) * lead;
				length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			}
			lastTarget = target;
			lastX = target.x;
			lastY = target.y;
			lastZ = target.z;
			Matrix4 m = ship.rotation;
			float side = (m.m00 * dx + m.m01 * dy + m.m02 * dz) / length;
			float up = (m.m10 * dx + m.m11 * dy + m.m12 * dz) / length;
			float ahead = (m.m20 * dx + m.m21 * dy + m.m22 * dz) / length;
			if (length < near) breakOff = true;
			if (length > near * room) breakOff = false;
			if (!breakOff && ahead < 0) {
				turnX = side < 0 ? 1 : -1;
				turnY = up < 0 ? -1 : 1;
			} else if (!breakOff) {
				turnX = Math.max(-1, Math.min(1, -side * 4));
				turnY = Math.max(-1, Math.min(1, up * 4));
			} else if (ahead > 0) {
				turnX = 1;
			}
			if (game.activity.isInvertControls()) turnY = -turnY;
		} else {
			if (pressed || scene.tapPromptOn) game.touch(pressed ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN, 400, 240);
			pressed = !pressed && scene.tapPromptOn;
			return;
		}
		game.touch(pressed ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, 400 * (1 + turnX), 240 * (1 + turnY));
		pressed = true;
	}

	/**
	 * How far a laser shot flies per frame: 7 units every second frame.
	 */
	static final float SHOT_SPEED = 3.5f;

	String currentScript() throws Exception {
		Field field = ScriptPlayer.class.getDeclaredField("script");
		field.setAccessible(true);
		Object current = field.get(game.scene.scriptPlayer);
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
