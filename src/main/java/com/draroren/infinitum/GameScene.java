/*
 * Drives the whole game from the GL thread: the first frames fade in the loading screen and load
 * one part per frame, and after that each frame runs update and then drawParts. The scripts switch
 * the boolean flags through the setters below, update acts on them, and drawParts reads them to
 * pick what is drawn. The UI thread only writes the steering, tap and missile fields, which the
 * next update reads and clears. The saved game is read once, on the first frame after loading, and
 * the sound service arrives asynchronously, so soundService may be null at any time.
 */
package com.draroren.infinitum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.draroren.infinitum.math.GlUtil;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer at the centre of the game. It owns every part, loads them one per frame behind the
 * loading screen, then each frame runs the scripts, the objects, the camera and the cut-scene
 * track, and draws each renderer whose flag the scripts switched on. Touches and keys arrive on
 * the UI thread and only set what the next frame reads.
 */
public class GameScene implements GLSurfaceView.Renderer {

	/**
	 * Identity, the base of the super laser's mirrored pass.
	 */
	static Matrix4 sharedMatrix = new Matrix4();

	Context context;
	InfinitumMain activity;
	GlUtil glUtil = new GlUtil();
	/**
	 * Filled by onSurfaceChanged with a frustum that is plus or minus the aspect ratio wide and
	 * plus or minus 1 high.
	 */
	float[] projectionMatrix = new float[16];
	/**
	 * Width and height start at 1, so getAspectScale never divides by zero before the first
	 * onSurfaceChanged.
	 */
	int screenWidth = 1;
	int screenHeight = 1;

	/**
	 * Set once every part has loaded; touches and keys are taken only from then on.
	 */
	volatile boolean loadComplete = false;
	/**
	 * The next loadPart case to run, from 0 to LOAD_STEPS. onSurfaceChanged reads it to rebuild
	 * only the buffers of parts already loaded, and getLoadProgress reads it as well.
	 */
	private int loadStep = 0;
	/**
	 * Rises by 0.05 a frame, so loading starts about 20 frames after the surface appears.
	 */
	private float fadeAlpha = 0;
	private boolean saveRead = false;

	MusicPlayer musicPlayer = new MusicPlayer();
	/**
	 * Stays null until the service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	SoundPoolBoundService soundService;

	CameraController2 cameraController;
	ShotPose fallbackView = new ShotPose();
	ScriptPlayer scriptPlayer = new ScriptPlayer();
	MusicTrack music;
	ModeController overlay;
	GameState gameState = new GameState();
	PlayerShip playerShip;
	EnemyShips enemyShips;
	Projectiles enemyShots;
	Earth earth = new Earth();
	Beam beam = new Beam();
	Planet planet;
	PlanetRenderer planetRenderer;
	Trail trail = new Trail();
	HudPanel bonusHud = new HudPanel();
	HudPanel statusPanel = new HudPanel();
	HudPanel tapPrompt = new HudPanel();
	HudPanel levelBanner = new HudPanel();
	HudPanel hud = new HudPanel();

	LoadingScreen loadingScreen = new LoadingScreen();
	Skybox skybox = new Skybox();
	StarsRenderer stars = new StarsRenderer();
	LensFlareRenderer lensFlare = new LensFlareRenderer();
	MeteoritRenderer meteorites = new MeteoritRenderer();
	CameraRenderer cameraRenderer = new CameraRenderer();
	ExplosionRenderer explosions = new ExplosionRenderer();
	SmokeRenderer smoke = new SmokeRenderer();
	SmokeRenderer2 smoke2 = new SmokeRenderer2();
	WingSmokeRenderer wingSmoke;
	LazerShotRenderer lazerShots;
	MissileRenderer missile = new MissileRenderer();
	SuperLazerRenderer superLazer = new SuperLazerRenderer();
	BossRenderer boss = new BossRenderer();
	BossCannonRenderer cannonRenderer = new BossCannonRenderer();
	EarthMissileRenderer earthMissile = new EarthMissileRenderer();
	OrbitEnemiesRenderer orbitEnemies = new OrbitEnemiesRenderer();
	EnergyBarRenderer energyBar = new EnergyBarRenderer();
	TimerOnScreenRenderer waveTimer = new TimerOnScreenRenderer();
	FlyingLettersRenderer letters = new FlyingLettersRenderer();
	TubeScrollRenderer tubeScroll = new TubeScrollRenderer();
	HighScoreRenderer highScore = new HighScoreRenderer();
	MirrorRenderer mirror = new MirrorRenderer();

	/**
	 * Switched by the scripts through the setters; update and drawParts read them on the next
	 * frame.
	 */
	boolean titleActive, infoShown, musicPlaying, playerControl, speedLock, levelRunning;
	boolean resetFlag, shieldOn, speedOn, tapOn, specialEnabled, speedBarOn, waitingFor;
	boolean countdownOn, startupOn, fireOn, specialOn, alertShown, menuActive, bossSceneOn;
	boolean bossOn, energyOn, missileOn, textVisible, statusOn, gridOn, sparksOn, shieldBarOn;
	boolean cloudOn, trackOn, planetOn, tapPromptOn, waveTimerOn, trailOn, levelTitleOn;
	boolean gameOverOn, lettersOn, nameAsked, passActive;
	int waitingCount;
	float speedScale = 1.0f;

	/**
	 * Steering read by the next frame: -1..1 on each axis, written on the UI thread.
	 */
	private volatile float steerX, steerY;
	/**
	 * Set on the UI thread and cleared by the next update, so a press is acted on at most once.
	 */
	private volatile boolean tapped, fireMissile;
	/**
	 * Makes sure chooseBranch runs once per destruction; it is cleared again as soon as the ship's
	 * energy is above 0.
	 */
	private boolean gameOverHandled = false;
	/**
	 * Holds the previous frame's state, so the step into state 5 is caught only on the frame it
	 * happens.
	 */
	private int lastState = 0;
	/**
	 * The value last sent to the activity, so the activity is called only when the visibility
	 * changes.
	 */
	private int checkBoxVisibility = View.INVISIBLE;

	private final ServiceConnection soundConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			soundService = ((SoundPoolBoundService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			soundService = null;
		}
	};

	/**
	 * The parts that keep a reference to the scene are built here, and setWorld runs after all of
	 * them exist. bindService then connects the sound service asynchronously.
	 */
	public GameScene(Context context, InfinitumMain activity) {
		this.context = context;
		this.activity = activity;
		cameraController = new CameraController2(this);
		music = new MusicTrack(this);
		overlay = new ModeController(this);
		playerShip = new PlayerShip(this);
		enemyShips = new EnemyShips(this);
		enemyShots = new Projectiles(this);
		planet = new Planet(this);
		planetRenderer = new PlanetRenderer(this);
		wingSmoke = new WingSmokeRenderer(this);
		lazerShots = new LazerShotRenderer(this);
		cameraController.setWorld(this);
		context.bindService(new Intent(context, SoundPoolBoundService.class), soundConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The loading screen is set up again on every new surface, because a new GL context holds
		// none of the old resources.
		loadingScreen.initialize(this, context);
		loadingScreen.loadGeometry(gl, context);
		// A surface created before loading finished starts loading again from step 0; once loading
		// is complete, the parts are not reloaded here.
		if (!loadComplete) {
			playMusic(R.raw.kentloader16k);
			loadStep = 0;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		screenWidth = width;
		// Keeps the height at least 1 so the aspect division is defined.
		screenHeight = Math.max(height, 1);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		float ratio = getAspectScale();
		// Example: 1920 by 1080 gives a ratio of about 1.78, so the near plane at 2 spans x from
		// -1.78 to 1.78 and y from -1 to 1; anything beyond 12000 is clipped.
		Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 2, 12000);
		// loadStep > n means case n has already run. For example, the explosions load in case 3,
		// so their size buffers exist only once loadStep is 4 or more.
		if (loadStep > 3) explosions.updateSizeBuffers();
		if (loadStep > 4) smoke.updateSizeVertices();
		if (loadStep > 5) smoke2.updateSizeBuffers();
		if (loadStep > 2) lensFlare.updateBuffers();
	}

	/**
	 * The parts in the order they need one another: the font before the texts that share it, the
	 * boss before the cannons that use its texture, each model before the init that reads its
	 * buffers, and each reset after its init.
	 */
	private void loadPart(int step, GL10 gl) {
		switch (step) {
			case 0: tubeScroll.initialize(this, context); tubeScroll.loadTubeData(gl, context); break;
			case 1: skybox.init(this, context); stars.initialize(this, context); break;
			case 2: lensFlare.init(this, context); lensFlare.loadGeometry(gl, context); break;
			case 3: explosions.initBuffers(gl, context); explosions.init(this, context); break;
			case 4: smoke.initBuffers(gl, context); smoke.attach(this, context); break;
			case 5: smoke2.onSurfaceCreated(gl, context); smoke2.initialize(this, context); break;
			case 6: meteorites.initialize(this, context); meteorites.loadModel(gl, context); break;
			case 7: cameraRenderer.initialize(this, context); cameraRenderer.loadModel(gl, context); break;
			case 8: wingSmoke.bindScene(this, context); wingSmoke.setup(gl, context); break;
			case 9: lazerShots.loadVertexData(gl, context); lazerShots.init(this, context); break;
			case 10: missile.loadModel(gl, context); missile.initialize(this, context); break;
			case 11: superLazer.loadModel(gl, context); superLazer.initialize(this, context); break;
			case 12: boss.init(this, context); boss.loadModel(gl, context); break;
			case 13: cannonRenderer.loadModel(gl, context); cannonRenderer.init(this, context); break;
			// Each reset here comes after the init in the same case, as the order rule requires.
			case 14: earthMissile.loadModel(gl, context); earthMissile.init(this, context); earthMissile.reset(); break;
			case 15: orbitEnemies.loadModel(gl, context); orbitEnemies.initialize(this, context); orbitEnemies.reset(); break;
			case 16: energyBar.initialize(this, context); energyBar.loadAssets(gl, context); break;
			case 17: waveTimer.initialize(this, context); waveTimer.loadAssets(gl, context); break;
			case 18: letters.attach(this, context); letters.loadAssets(gl, context); break;
			case 19: highScore.loadSquareModel(gl, context); highScore.initialize(this, context); break;
			case 20: mirror.initialize(); break;
			case 21: playerShip.load(context); enemyShips.load(context); enemyShots.load(context); break;
			case 22: planetRenderer.load(context); trail.load(this, context); earth.load(this, context); planet.load(context); break;
			case 23:
				statusPanel.load(this, context, R.drawable.hudstatus, 0.0f, -0.88f, 0.5f, 0.04f);
				tapPrompt.load(this, context, R.drawable.hudtap, 0.0f, -0.4f, 0.3f, 0.1f);
				levelBanner.load(this, context, R.drawable.hudlevel, 0.0f, 0.88f, 0.04f, 0.04f);
				bonusHud.load(this, context, R.drawable.hudbonus, 0.0f, 0.7f, 0.4f, 0.05f);
				break;
		}
	}

	/**
	 * Must equal the number of cases in loadPart, 0 to 23; a case beyond it would never run.
	 */
	static final int LOAD_STEPS = 24;

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (!loadComplete) {
			if (fadeAlpha < 1.0f) {
				fadeAlpha = Math.min(1.0f, fadeAlpha + 0.05f);
			} else if (loadStep < LOAD_STEPS) {
				// Only one part loads per frame, so the loading screen and its progress are
				// redrawn between parts. Texture unit 0 is made active again after each part.
				loadPart(loadStep++, gl);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			} else {
				// The camera's first update sets it up, so the scripts' phases come after it.
				cameraController.update(playerShip.bodies[0]);
				loadComplete = true;
			}
			// Drawn on every loading frame, the completion frame included; the return keeps the
			// game from updating until the next frame.
			loadingScreen.draw(this, gl);
			return;
		}
		update();
		drawParts(gl);
	}

	/**
	 * One frame of the game: scripts first, then the objects, the camera and the track.
	 */
	void update() {
		// The scripts run first, so flags they change take effect on this same frame.
		scriptPlayer.update(this);
		if (!musicPlaying) musicPlayer.pause();
		if (!saveRead) {
			saveRead = true;
			// Runs after the first script update, so an event queued from the save comes after the
			// scripts have started.
			resumeSavedGame();
		}
		if (tapped) {
			tapped = false;
			// A tap is used by the title speed bar first, then by a tap prompt, and is dropped
			// otherwise.
			if (speedBarOn) scriptPlayer.startIntro();
			else if (tapPromptOn) scriptPlayer.chooseBranch();
		}
		if (playerControl) {
			// The invert-controls option negates only the vertical steering.
			playerShip.steer(steerX, activity.isInvertControls() ? -steerY : steerY);
			playerShip.update();
		}
		if (fireMissile) {
			fireMissile = false;
			// A second finger launches a missile only while specialOn is set; at any other time
			// the request is dropped.
			if (specialOn) missile.fire();
		}
		if (levelRunning) enemyShips.update();
		enemyShots.update();
		beam.update();
		if (trackOn) music.update();

		// The last target's fall (state 4) is shown by the follow camera, which sets state 5 once
		// the finale has run; in a level the player flies, that answers the level's wait. Motion
		// and the wave timer hold meanwhile (flag 1), so a level won in time is not lost to it.
		int state = gameState.getState();
		// The phase check runs selectView and setFlag only on the first frame of state 4, not on
		// every frame.
		if (state == 4 && cameraController.getPhase() != 2) {
			cameraController.selectView(2);
			cameraController.setPhase(2);
			gameState.setFlag(1);
		}
		// Fires only on the frame the state becomes 5, and only in a level the player flies.
		if (state == 5 && lastState != 5 && playerControl) scriptPlayer.chooseBranch();
		lastState = state;
		if (playerControl && playerShip.isDestroyed() && !gameOverHandled) {
			gameOverHandled = true;
			scriptPlayer.chooseBranch();
		}
		if (!playerShip.isDestroyed()) gameOverHandled = false;

		// The camera is updated after the ship has moved, so it follows this frame's position.
		cameraController.update(playerShip.bodies[0]);
		int phase = cameraController.getPhase();
		// Outside the orbit phases 2, 3 and 7, the camera takes the current pose's angles and
		// transform; in those phases the controller's own camera is left as it is.
		if (phase != 2 && phase != 3 && phase != 7) {
			cameraController.camera.x = cameraController.currentPose.angleX;
			cameraController.camera.y = cameraController.currentPose.angleY;
			cameraController.camera.z = cameraController.currentPose.angleZ;
			Transforms.copyMatrix(cameraController.currentPose.transform, cameraController.camera.rotation);
		}
		fallbackView.setMatrix(cameraController.camera.rotation);
		// The check box is visible while the title speed bar or the menu is up.
		int visibility = speedBarOn || menuActive ? View.VISIBLE : View.INVISIBLE;
		if (visibility != checkBoxVisibility) {
			checkBoxVisibility = visibility;
			activity.setCheckBoxVisibility(visibility);
		}
	}

	private void drawParts(GL10 gl) {
		// Drawn in this order each frame: sky and stars first, then the world objects and effects,
		// and the screen-space HUD last, so it lies over the scene.
		skybox.draw(this, gl);
		stars.draw(this, gl);
		meteorites.draw(this, gl);
		cameraRenderer.draw(this, gl);
		earth.draw(this, gl);
		if (planetOn) planet.draw(this, gl);
		playerShip.draw(this, gl);
		if (levelRunning) enemyShips.draw(this, gl);
		enemyShots.draw(this, gl);
		if (cloudOn) planetRenderer.draw(this, gl);
		if (trailOn) trail.draw(this, gl);
		if (bossSceneOn) boss.draw(this, gl);
		if (energyOn) cannonRenderer.updateAndDraw(this, gl);
		if (missileOn) earthMissile.draw(this, gl);
		if (cloudOn) orbitEnemies.draw(this, gl);
		if (specialOn) missile.draw(this, gl);
		lazerShots.draw(this, gl);
		if (bossSceneOn) smoke2.draw(this, gl);
		if (playerControl) {
			smoke.draw(this, gl);
			wingSmoke.draw(this, gl);
		}
		explosions.draw(this, gl);
		if (shieldBarOn) superLazer.draw(this, gl);
		lensFlare.draw(this, gl);
		if (sparksOn || textVisible) tubeScroll.draw(this, gl);
		// Texture unit 0 is made active again before the HUD parts are drawn.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if (lettersOn) letters.draw(this, gl);
		if (waveTimerOn) waveTimer.draw(this, gl);
		if (playerControl) energyBar.draw(this, gl);
		if (statusOn) statusPanel.draw(this, gl);
		if (tapPromptOn) tapPrompt.draw(this, gl);
		if (levelBanner.level > 0) levelBanner.draw(this, gl);
		if (bonusHud.shown) bonusHud.draw(this, gl);
		highScore.draw(this, gl);
	}

	/**
	 * A save whose checksum holds resumes at its level and energy; any other is left alone and
	 * the game starts at the title.
	 */
	private void resumeSavedGame() {
		SharedPreferences savedData = context.getSharedPreferences("com.example.infinitum", Context.MODE_PRIVATE);
		int level = savedData.getInt("LEVEL", 0);
		int energy = savedData.getInt("ENERGY", 0);
		// contains rules out a missing key: without it, level 0 with energy 54 would give 54 ^ 54
		// = 0 and match the default. Example: level 3 and energy 80 need a checksum of 83 ^ 54 =
		// 101.
		if (savedData.contains("CHECKSUM") && savedData.getInt("CHECKSUM", 0) == ((level + energy) ^ 54)) {
			scriptPlayer.queueEvent(level, energy);
		}
	}

	/**
	 * Restores the viewport and the screen as the target after an offscreen pass.
	 */
	void resetViewport() {
		// Binding framebuffer 0 makes the screen the render target again.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}

	float getAspectScale() {
		return (float) screenWidth / screenHeight;
	}

	float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	float getFadeAlpha() {
		return fadeAlpha;
	}

	float getLoadProgress() {
		// Example: after six parts loadStep is 6, so the progress is 6 / 24 = 0.25.
		return (float) loadStep / LOAD_STEPS;
	}

	void playMusic(int resourceId) {
		musicPlayer.play(context, resourceId);
	}

	void pauseAudio() {
		musicPlayer.pause();
		// Stops the looping sound only if the service is connected.
		if (soundService != null) soundService.stopLoop();
	}

	void resumeMusic() {
		musicPlayer.resume();
	}

	/**
	 * Touches steer the ship while the player has control; a press on the title starts the intro
	 * and one on a tap prompt answers it. A second finger fires the missile. Nothing acts while
	 * the name dialog is open.
	 */
	void handleTouch(MotionEvent event) {
		if (nameAsked) return;
		int action = event.getActionMasked();
		// The first finger down counts as a tap; a further finger (ACTION_POINTER_DOWN) asks for a
		// missile.
		if (action == MotionEvent.ACTION_DOWN) tapped = true;
		if (action == MotionEvent.ACTION_POINTER_DOWN) fireMissile = true;
		// Lifting or cancelling the touch zeroes the steering, so the ship stops turning.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			steerX = 0;
			steerY = 0;
		} else {
			// Maps the screen edges to -1 and 1 and clamps any point outside. Example: width 1080
			// and x 810 give (1620 - 1080) / 1080 = 0.5, a half turn to the right.
			steerX = Math.max(-1, Math.min(1, (event.getX() * 2 - screenWidth) / screenWidth));
			steerY = Math.max(-1, Math.min(1, (event.getY() * 2 - screenHeight) / screenHeight));
		}
		// The super laser gets raw pixel coordinates, not the -1..1 steering values.
		if (shieldBarOn) superLazer.onTouch(event, (int) event.getX(), (int) event.getY());
	}

	/**
	 * Keys 1 to 6 pick the camera view, the d-pad shifts the chase view; any other key is left to
	 * the activity.
	 */
	boolean handleKey(int keyCode, KeyEvent event) {
		if (nameAsked) return false;
		if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_6) {
			// KEYCODE_1 to KEYCODE_6 become camera modes 0 to 5.
			cameraController.setCameraMode(keyCode - KeyEvent.KEYCODE_1);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			cameraController.shiftX(-5);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			cameraController.shiftX(5);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			cameraController.shiftY(5);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			cameraController.shiftY(-5);
		} else {
			// Returning false passes the key on to the activity.
			return false;
		}
		return true;
	}

	/**
	 * Several of these queries read flags kept under other names: isFrameBusy reads passActive,
	 * isReady trackOn, isSoundEnabled waitingFor, isPanelReady whether the bonus panel is shown,
	 * isOrbitMode shieldOn, isBoardEnabled energyOn, isMenuReady menuActive and isPlaying
	 * playerControl.
	 */
	boolean isFrameBusy() {
		return passActive;
	}

	void setPassActive(boolean active) {
		passActive = active;
	}

	boolean isReady() {
		return trackOn;
	}

	boolean isSoundEnabled() {
		return waitingFor;
	}

	boolean isPanelReady() {
		return bonusHud.shown;
	}

	boolean isLevelRunning() {
		return levelRunning;
	}

	boolean isBossSceneOn() {
		return bossSceneOn;
	}

	boolean isBossOn() {
		return bossOn;
	}

	boolean isMissileOn() {
		return missileOn;
	}

	boolean isCloudOn() {
		return cloudOn;
	}

	boolean isOrbitMode() {
		return shieldOn;
	}

	boolean isBoardEnabled() {
		return energyOn;
	}

	boolean isMenuReady() {
		return menuActive;
	}

	boolean isPlaying() {
		return playerControl;
	}

	/**
	 * The scripts call these; each value takes effect on the next update or drawParts that reads
	 * it.
	 */
	void setTitleActive(boolean on) { titleActive = on; }
	void setInfoShown(boolean on) { infoShown = on; }
	void setMusicPlaying(boolean on) { musicPlaying = on; }
	void setPlayerControl(boolean on) { playerControl = on; }
	void setSpeedLock(boolean on) { speedLock = on; }
	void setLevelRunning(boolean on) { levelRunning = on; }
	void setResetFlag(boolean on) { resetFlag = on; }
	void setShieldOn(boolean on) { shieldOn = on; }
	void setSpeedOn(boolean on) { speedOn = on; }
	void setTapOn(boolean on) { tapOn = on; }
	void setSpecialEnabled(boolean on) { specialEnabled = on; }
	void setSpeedBarOn(boolean on) { speedBarOn = on; }
	void setCountdownOn(boolean on) { countdownOn = on; }
	void setStartupOn(boolean on) { startupOn = on; }
	void setFireOn(boolean on) { fireOn = on; }
	void setSpecialOn(boolean on) { specialOn = on; }
	void setAlertShown(boolean on) { alertShown = on; }
	void setMenuActive(boolean on) { menuActive = on; }
	void setBossSceneOn(boolean on) { bossSceneOn = on; }
	void setBossOn(boolean on) { bossOn = on; }
	void setEnergyOn(boolean on) { energyOn = on; }
	void setMissileOn(boolean on) { missileOn = on; }
	void setTextVisible(boolean on) { textVisible = on; }
	void setStatusOn(boolean on) { statusOn = on; }
	void setGridOn(boolean on) { gridOn = on; }
	void setSparksOn(boolean on) { sparksOn = on; }
	void setShieldBarOn(boolean on) { shieldBarOn = on; }
	void setCloudOn(boolean on) { cloudOn = on; }
	void setTrackOn(boolean on) { trackOn = on; }
	void setPlanetOn(boolean on) { planetOn = on; }
	void setTapPromptOn(boolean on) { tapPromptOn = on; }
	void setWaveTimerOn(boolean on) { waveTimerOn = on; }
	void setTrailOn(boolean on) { trailOn = on; }
	void setLevelTitleOn(boolean on) { levelTitleOn = on; }
	void setGameOverOn(boolean on) { gameOverOn = on; }
	void setLettersOn(boolean on) { lettersOn = on; }
	void setNameAsked(boolean on) { nameAsked = on; }

	/**
	 * The overlay keeps its own active state; the scene stores no flag for it.
	 */
	void setOverlayOn(boolean on) {
		overlay.setActive(on);
	}

	/**
	 * The count is stored alongside the flag; isSoundEnabled reports the flag only.
	 */
	void setWaitingFor(boolean on, int count) {
		waitingFor = on;
		waitingCount = count;
	}

	void setSpeedScale(float scale) {
		speedScale = scale;
	}

}
