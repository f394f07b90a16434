package com.draroren.infinitum;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the real InfinitumMain in Robolectric and does the GL thread's part that Robolectric
 * lacks: the renderer's surface calls and its frames. Robolectric's media shadow is told about
 * the raw resources, bindService about the sound service and the device about its OpenGL ES 2.0
 * support, as a device would provide them.
 */
class Harness {

	static final int[] RAW = {R.raw.afterburn5, R.raw.enemyexplosion2, R.raw.flmetaballss18kpcm, R.raw.infinitumend,
			R.raw.infinitumtitle11, R.raw.jpearthexplode, R.raw.jphitship2, R.raw.jplazer1, R.raw.kentloader16k};

	ActivityController<InfinitumMain> controller;
	InfinitumMain activity;
	GameScene scene;
	SoundPoolBoundService service;

	Harness start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int id : RAW) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		ConfigurationInfo gles2 = new ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		service = Robolectric.buildService(SoundPoolBoundService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundPoolBoundService.class), service.onBind(null));
		sceneField().set(null, null);
		controller = Robolectric.buildActivity(InfinitumMain.class).setup();
		activity = controller.get();
		scene = (GameScene) sceneField().get(null);
		loadSounds();
		scene.onSurfaceCreated(null, null);
		scene.onSurfaceChanged(null, 800, 480);
		return this;
	}

	/**
	 * Has the game's bound service create its sound pool with the game's context, as its first
	 * sound does, then completes the pool's chain of sample loads, which a device does in the
	 * background. ShadowSoundPool.notifyResourceLoaded cannot do this: it reports every sample of
	 * the resource loaded, and the chain loads jplazer1 twice and enemyexplosion2 three times while
	 * filling the service's slots in the order the loads complete, so no order of those calls fills
	 * them as a device does. Each load is completed through the pool's listener instead.
	 */
	void loadSounds() throws Exception {
		scene.soundService.playSound(scene.context, -1);
		Field field = ShadowSoundPool.class.getDeclaredField("listener");
		field.setAccessible(true);
		SoundPool.OnLoadCompleteListener listener = (SoundPool.OnLoadCompleteListener) field.get(shadowOf(soundPool()));
		for (int sample = 1; sample <= 8; sample++) listener.onLoadComplete(soundPool(), sample, 0);
	}

	SoundPool soundPool() throws Exception {
		Field field = SoundPoolBoundService.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(service);
	}

	static Field sceneField() throws Exception {
		Field field = InfinitumMain.class.getDeclaredField("renderer");
		field.setAccessible(true);
		return field;
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			scene.onDrawFrame(null);
		}
		ShadowLooper.idleMainLooper();
	}

	void load() {
		while (!scene.loadComplete) scene.onDrawFrame(null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Leaves a save of the given level and energy, as the activity writes it when destroyed.
	 */
	static void save(int level, int energy, int checksum) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.example.infinitum", Context.MODE_PRIVATE).edit()
				.putInt("LEVEL", level).putInt("ENERGY", energy).putInt("CHECKSUM", checksum).commit();
	}

	/**
	 * Runs frames until the condition holds, at most limit of them; false if it never did.
	 */
	boolean until(java.util.function.BooleanSupplier condition, int limit) {
		for (int i = 0; i < limit; i++) {
			if (condition.getAsBoolean()) return true;
			scene.onDrawFrame(null);
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/**
	 * Puts the ship 60 units in front of the body, facing it, as a player lining up a shot does.
	 */
	void aimAt(com.draroren.infinitum.math.Body target) {
		scene.playerShip.bodies[0].x = target.x;
		scene.playerShip.bodies[0].y = target.y;
		scene.playerShip.bodies[0].z = target.z - 60;
		scene.playerShip.bodies[0].rotation.setIdentity();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.onTouchEvent(event);
		event.recycle();
		fingerX = x;
		fingerY = y;
	}

	float fingerX = 400, fingerY = 240;

	/**
	 * A second finger pressed at the centre and lifted, while the first stays where it last
	 * touched, as a player fires the missile while steering.
	 */
	void secondFinger() {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		at[0].x = fingerX;
		at[0].y = fingerY;
		at[1].x = 400;
		at[1].y = 240;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_POINTER_UP | second}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
			activity.onTouchEvent(event);
			event.recycle();
		}
	}
}
