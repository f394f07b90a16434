/*
 * Interprets the game's scripted scenes and moves between them. update is called with the
 * GameScene and, in one pass, applies any queued event, checks the wait conditions the current
 * script set, and may assign a new script and clear stepDone. Whenever stepDone is false,
 * runScript runs: it first calls resetState, then walks the script array from the start and turns
 * each opcode into GameScene calls, consuming that opcode's operands. Scripts hand off to one
 * another through the current script's identity, the wait flags, stage and sceneTimer, and every
 * handler that switches scripts also clears stepDone so that the new script runs in that same
 * update.
 */
package com.draroren.infinitum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.widget.EditText;

// Runs the game's scripted sequences. A script is an int array of opcodes,
// each followed by its operands, and ends with NONE.
public class ScriptPlayer {

    private static int UNUSED_M;

    /**
     * Each script array starts with this opcode, and its one operand goes to skybox.setMode. The
     * constants are not final, and the arrays below copy their values during class initialisation.
     * They therefore have to be declared above the arrays, and changing one at run time does not
     * change a script that was already built.
     */
    private static int OP_END = 0;
    private static int OP_PLAY_MUSIC = 1;
    private static int OP_PLAYER_CONTROL = 2;
    private static int OP_START_LEVEL = 5;
    private static int OP_RESET_FIELD = 7;
    private static int OP_ENABLE_SHIELD = 8;
    private static int OP_ENABLE_SPEED = 9;
    private static int OP_SET_EARTH_SIZE = 10;
    private static int OP_ENABLE_FIRE = 11;
    private static int OP_ENABLE_SPECIAL = 12;
    private static int OP_ENABLE_ALERT = 13;
    private static int OP_SET_TILT = 14;
    private static int OP_ENABLE_MENU = 15;
    private static int OP_START_EARTH_MISSILE = 16;
    private static int OP_SET_CAMERA_POSITION = 17;
    private static int OP_MOVE_CAMERA_TO = 18;
    private static int OP_SET_CAMERA_TARGET = 19;
    private static int OP_SET_CAMERA_PHASE = 20;
    private static int OP_START_CAMERA_TRANSITION = 21;
    private static int OP_EFFECT = 22;
    private static int OP_START_MISSILE_PATH = 24;
    private static int OP_SHOW_TEXT = 25;
    private static int OP_WAIT_FRAMES = 26;
    /**
     * runScript has no branch for 27, so if this value sits at an opcode position the loop passes
     * over it.
     */
    private static int OP_RESERVED_27 = 27;
    private static int OP_START_ORBIT = 28;
    private static int OP_SPAWN_PARTICLES = 29;
    private static int OP_SET_EARTH = 30;
    private static int OP_WAIT_SHIELD = 31;
    private static int OP_START_EXPLOSION = 32;
    private static int OP_START_AIM = 33;
    private static int OP_START_CLOUD = 34;
    private static int OP_RESERVED_35 = 35;
    private static int OP_PLAY_TRACK = 36;
    private static int OP_SET_PLANET_POS = 37;
    private static int OP_SET_SHIP_POS = 38;
    private static int OP_SET_SHIP_ORIENTATION = 39;
    private static int OP_AWAIT_TAP = 40;
    private static int OP_SET_TRAIL = 41;
    private static int OP_SET_STAGE = 42;
    private static int OP_SHOW_LEVEL_TITLE = 43;
    private static int OP_STOP_CAMERA = 44;
    private static int OP_SET_CHOICE = 45;
    private static int OP_ASK_NAME = 46;
    private static int OP_SHOW_GAME_OVER = 47;
    private static int OP_UNHANDLED_48 = 48;
    private static int OP_ENABLE_LOOP = 50;
    private static int OP_SET_BEAM = 51;
    private static int OP_SET_STATUS = 52;
    private static int OP_SET_FLYING_LETTERS = 53;
    private static int OP_SET_SPEED_SCALE = 54;
    private static int OP_DELAY = 100;
    private static int OP_START_BONUS = 101;
    private static int OP_WAIT_ENERGY = 102;
    private static int OP_WAIT_SKIP = 103;
    private static int OP_WAIT_SPEED = 104;
    private static int OP_WAIT_BONUS = 105;
    private static int OP_WAIT_RESET = 106;
    private static int OP_PHASE_ONE = 200;
    private static int OP_PHASE_ZERO = 201;
    private static int OP_SET_OVERLAY_MODE = 202;
    private static int OP_SET_SPEED_BAR = 300;
    private static int OP_SHIP_ON = 400;
    private static int OP_SHIP_OFF = 401;
    private static int OP_PLAY_LOADER = 500;
    private static int OP_PLAY_TITLE = 501;
    private static int OP_PLAY_AFTERBURN = 502;
    /**
     * runScript has no branch for 503. In the scripts that include it, the loop goes straight on
     * to the next element.
     */
    private static int OP_RESERVED_503 = 503;
    private static int OP_PLAY_END = 504;

    private static int OP_LEVEL_ONE = 600;
    private static int OP_LEVEL_TWO = 601;
    private static int OP_LEVEL_THREE = 602;
    private static int OP_LEVEL_FOUR = 603;

    private static int OP_SET_CAMERA_LIMIT = 700;
    private static int OP_INPUT_READY = 701;
    private static int OP_RESERVED_1000 = 1000;
    private static int OP_RESERVED_1001 = 1001;
    /**
     * These three values are second operands of OP_WAIT_FRAMES, not opcodes. When sceneTimer runs
     * out, tickScene maps A to SCRIPT_14, B to SCRIPT_12 and C to SCRIPT_22.
     */
    private static int SCENE_BRANCH_A = 1400;
    private static int SCENE_BRANCH_B = 1401;
    private static int SCENE_BRANCH_C = 1402;
    /**
     * This is only ever an operand of OP_SET_CAMERA_PHASE, so it can share the value 8 with
     * OP_ENABLE_SHIELD. In opcode position it would turn the shield on.
     */
    private static int PHASE_FACE_TARGET = 8;

    /**
     * runScript checks for the terminator only at opcode positions and has no bounds check, so
     * every script must end with NONE. A -1 that a handler consumes as an operand, as in
     * SCRIPT_10's OP_SET_STAGE, -1, 3, does not end the script.
     */
    private static int NONE = -1;

    /**
     * The title scene, which is also the starting value of script. SCRIPT_21's countdown,
     * applyPending index 0 and chooseBranch on zero energy all return here. OP_START_ORBIT, 5003
     * and the seven values after it become startOrbit(1500, 2000, 3200, 0.05, 0.07, 400, 300).
     */
    private static int[] SCRIPT_1 = {
        OP_END, 0,
        OP_PLAY_MUSIC,
        OP_PLAY_TITLE,
        OP_ENABLE_LOOP, 2500, 1800, 4600,

        OP_SET_CAMERA_POSITION, 1500, 2000, 4600,
        OP_SET_CAMERA_TARGET, 1201, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_START_ORBIT, 5003, 1500, 2000, 3200, 50, 70, 400, 300,
        OP_SET_SPEED_BAR,

        OP_SPAWN_PARTICLES, 1500, 2000, 3450, 0, 1,
        OP_SET_FLYING_LETTERS, 0, NONE
    };

    /**
     * Turns the ship on and starts OP_DELAY. After 100 updates advanceScript replaces this script
     * with SCRIPT_3. applyPending index 3 and setScriptIdle also select it.
     */
    private static int[] SCRIPT_2 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SHIP_ON,
        OP_SET_EARTH_SIZE, 1000,
        OP_ENABLE_SPECIAL,
        OP_DELAY,

        OP_PHASE_ZERO,
        OP_SET_CHOICE, 3,

        NONE
    };

    /**
     * OP_SET_STATUS takes no operand, so the OP_SHOW_TEXT after it runs as an opcode of its own
     * and starts text 4. OP_START_BONUS sets bonusStarted, and handleTapStart then moves on to
     * SCRIPT_4.
     */
    private static int[] SCRIPT_3 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SET_STATUS, OP_SHOW_TEXT, 4,
        OP_PHASE_ZERO,

        OP_START_LEVEL,
        OP_RESET_FIELD,
        OP_ENABLE_SHIELD,
        OP_SET_EARTH_SIZE, 1000,

        OP_ENABLE_FIRE,
        OP_ENABLE_SPECIAL,
        OP_START_BONUS,
        OP_ENABLE_MENU,
        OP_SET_OVERLAY_MODE, 1,

        OP_SET_CHOICE, 3,
        NONE
    };

    /**
     * The opcode after PHASE_FACE_TARGET is OP_LEVEL_TWO, which runs as an opcode. Once
     * OP_INPUT_READY has run and the tube scroll has finished, advanceScript moves on to
     * SCRIPT_20.
     */
    private static int[] SCRIPT_4 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_SET_EARTH_SIZE, 1000,
        OP_SET_CAMERA_POSITION, 1500, 2000, 4600,
        OP_SET_EARTH, 2500, 1800, -1000, 0,
        OP_SET_CAMERA_TARGET, 1208, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET, OP_LEVEL_TWO,

        OP_INPUT_READY,

        OP_SPAWN_PARTICLES, 2500, 1950, 3000, 3, 1,

        NONE,
    };

    /**
     * startIntro selects this script. Its OP_DELAY gives 100 updates before advanceScript swaps it
     * for SCRIPT_6.
     */
    private static int[] SCRIPT_5 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SHIP_ON,
        OP_ENABLE_SHIELD,
        OP_SET_EARTH_SIZE, 1000,
        OP_ENABLE_SPECIAL,

        OP_DELAY,

        OP_PHASE_ZERO,

        OP_SET_CHOICE, 0,

        NONE,
    };

    /**
     * OP_WAIT_BONUS sets bonusAwaiting, so handleTapEnd can start SCRIPT_7. There is no
     * OP_SET_CHOICE, so choice keeps the value from an earlier script.
     */
    private static int[] SCRIPT_6 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SET_STATUS, OP_SHOW_TEXT, 4,
        OP_PHASE_ZERO,

        OP_START_LEVEL,
        OP_RESET_FIELD,
        OP_ENABLE_SHIELD,
        OP_SET_EARTH_SIZE, 1000,

        OP_ENABLE_FIRE,
        OP_ENABLE_SPECIAL,
        OP_WAIT_BONUS,
        OP_ENABLE_MENU,
        OP_SET_OVERLAY_MODE, 1,

        NONE,
    };

    /**
     * Matches SCRIPT_4 except that particles start text 5. When input is ready and the scroll is
     * idle, advanceScript calls startPhaseThree, which selects SCRIPT_8.
     */
    private static int[] SCRIPT_7 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_EARTH_SIZE, 1000,
        OP_SET_CAMERA_POSITION, 1500, 2000, 4600,
        OP_SET_EARTH, 2500, 1800, -1000, 0,
        OP_SET_CAMERA_TARGET, 1208, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET, OP_LEVEL_TWO,

        OP_INPUT_READY,

        OP_SPAWN_PARTICLES, 2500, 1950, 3000, 5, 1,

        NONE,
    };

    /**
     * OP_SET_TILT with first operand 2500 lies outside -1 to 1, so the boss and energy are turned
     * on. After input is ready and the scroll is idle, advanceScript fills the energy bar by a
     * quarter and calls startLevelTwo.
     */
    private static int[] SCRIPT_8 = {
        OP_END, 0,
        OP_LEVEL_ONE,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_TILT, 2500, 1800, 3600,
        OP_INPUT_READY,
        OP_SET_CAMERA_POSITION, 1500, 2000, 4600,
        OP_SET_CAMERA_TARGET, 1200, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_SPAWN_PARTICLES, 2500, 1850, 3000, 1, 1,
        OP_SET_SPEED_SCALE, NONE,
    };

    /**
     * OP_SET_STAGE, 100, 3 starts a 100-second wave timer with stage 3, and handleStage switches
     * to SCRIPT_13 when it runs out. OP_WAIT_ENERGY sets energyPending.
     */
    private static int[] SCRIPT_9 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SHIP_OFF,
        OP_SET_STAGE, 100, 3,
        OP_SET_TILT, 2500, 1800, 4600,

        OP_RESET_FIELD,
        OP_ENABLE_FIRE,
        OP_SET_EARTH_SIZE, 1000,
        OP_PHASE_ZERO,
        OP_ENABLE_SPECIAL,
        OP_WAIT_ENERGY,
        OP_ENABLE_MENU,

        OP_SET_CHOICE, 2, NONE,
    };

    /**
     * OP_SET_TILT, 0, 0, 0 keeps the first operand inside -1 to 1, so the boss is turned off.
     * OP_WAIT_SHIELD lets handleShieldLoop start SCRIPT_11 once the boss is dead.
     */
    private static int[] SCRIPT_10 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SET_STAGE, -1, 3,
        OP_SET_TILT, 0, 0, 0,
        OP_WAIT_SHIELD,

        OP_RESET_FIELD,
        OP_ENABLE_FIRE,
        OP_SET_EARTH_SIZE, 1000,
        OP_PHASE_ZERO,
        OP_ENABLE_SPECIAL,
        OP_ENABLE_MENU,

        OP_SET_CHOICE, 2, NONE,
    };

    /**
     * OP_START_MISSILE_PATH, 5001, 250, 2, 700 becomes startPath(0.004, 2, 0.7). OP_WAIT_FRAMES,
     * 500, SCENE_BRANCH_B switches to SCRIPT_12 after 500 updates.
     */
    private static int[] SCRIPT_11 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_TILT, 0, 0, 0,
        OP_START_EARTH_MISSILE, 2500, 2000, 4600,
        OP_SHOW_TEXT, 3,
        OP_ENABLE_FIRE,

        OP_SET_CAMERA_TARGET, 1202, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_START_CAMERA_TRANSITION, 1500, 2000, 4600, 1700, 2200, 4700, 200,
        OP_START_MISSILE_PATH, 5001, 250, 2, 700,
        OP_SET_EARTH_SIZE, 1000,
        OP_WAIT_FRAMES, 500, SCENE_BRANCH_B,
        OP_SET_CHOICE, 2, NONE,

    };

    /**
     * OP_START_EARTH_MISSILE here has position 0, 0, 0. When input is ready and the scroll is
     * idle, advanceScript switches to SCRIPT_14.
     */
    private static int[] SCRIPT_12 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_TILT, 0, 0, 0,
        OP_START_EXPLOSION,
        OP_START_EARTH_MISSILE, 0, 0, 0,
        OP_SHOW_TEXT, 3,

        OP_SET_CAMERA_TARGET, 1200, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_SET_EARTH_SIZE, 1000,
        OP_INPUT_READY,
        OP_SPAWN_PARTICLES, 2500, 1950, 3000, 2, 1,

        NONE,

    };

    /**
     * Matches SCRIPT_11 except that the 500-update wait leads to SCRIPT_22 by way of
     * SCENE_BRANCH_C, and choice is not set.
     */
    private static int[] SCRIPT_13 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_TILT, 0, 0, 0,
        OP_START_EARTH_MISSILE, 2500, 2000, 4600,
        OP_SHOW_TEXT, 3,

        OP_SET_CAMERA_TARGET, 1202, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_START_CAMERA_TRANSITION, 1500, 2000, 4600, 1700, 2200, 4700, 200,
        OP_START_MISSILE_PATH, 5001, 250, 2, 700,
        OP_SET_EARTH_SIZE, 1000,
        OP_WAIT_FRAMES, 500, SCENE_BRANCH_C,

        NONE,

    };
    /**
     * Gives stage 1 a 60-second timer, after which handleStage switches to SCRIPT_22. OP_WAIT_SKIP
     * sets skipPending, which chooseBranch maps to SCRIPT_2.
     */
    private static int[] SCRIPT_14 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SET_STAGE, 60, 1,
        OP_START_EARTH_MISSILE, 0, 0, 0,
        OP_SHOW_TEXT, 3,

        OP_PHASE_ZERO,
        OP_RESET_FIELD,
        OP_ENABLE_FIRE,
        OP_SET_EARTH_SIZE, 1000,
        OP_ENABLE_SPECIAL,
        OP_WAIT_SKIP,
        OP_ENABLE_MENU,
        OP_SET_OVERLAY_MODE, 2,

        OP_SET_CHOICE, 1, NONE,

    };
    private static int[] SCRIPT_15 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAYER_CONTROL,
        OP_PHASE_ZERO,
        OP_RESET_FIELD,
        OP_ENABLE_FIRE,
        OP_SET_EARTH_SIZE, 1000,
        OP_ENABLE_SPECIAL,

        OP_START_AIM, 2500, 1800, 3600, NONE,

    };
    /**
     * chooseBranch selects this script when tapPending is set. After input is ready and the scroll
     * is idle, advanceScript switches to SCRIPT_18.
     */
    private static int[] SCRIPT_16 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_SET_CAMERA_POSITION, 0, 0, 0,
        OP_SET_CAMERA_TARGET, 1205, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_START_CLOUD, 1400, 10, -500, 0,
        OP_START_CLOUD, 1200, 10, -500, 1,
        OP_START_CLOUD, 1300, 10, -500, 2,

        OP_SPAWN_PARTICLES, 2500, 1950, 3000, 4, 1,
        OP_INPUT_READY,

        OP_SET_CHOICE, 5, NONE,

    };
    private static int[] SCRIPT_17 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_SHIP_ON,
        OP_SHIP_OFF,
        OP_SET_SHIP_ORIENTATION, 0,
        OP_PHASE_ZERO,
        OP_RESET_FIELD,
        OP_ENABLE_FIRE,
        OP_ENABLE_SPECIAL,

        OP_START_CLOUD, 1400, 10, -500, 0,
        OP_START_CLOUD, 1200, 10, -500, 1,
        OP_START_CLOUD, 1300, 10, -500, 2,
        OP_SET_PLANET_POS, 2000, 1500, -2000,
        OP_WAIT_SPEED,

        OP_SET_CHOICE, 5, NONE,

    };
    /**
     * Starts the intro track. When game.music reports that it has finished in MODE_INTRO,
     * handleSpeed switches to SCRIPT_19.
     */
    private static int[] SCRIPT_18 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_PLAYER_CONTROL,
        OP_SHIP_ON,
        OP_SET_SHIP_POS, 770, 1513, -1862,
        OP_SET_SHIP_ORIENTATION, 0,
        OP_SET_CAMERA_POSITION, 1500, 2000, 4600,
        OP_SET_CAMERA_TARGET, 1203, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_ENABLE_SPECIAL,

        OP_START_CLOUD, 1400, 10, -500, 0,
        OP_START_CLOUD, 1200, 10, -500, 1,
        OP_START_CLOUD, 1300, 10, -500, 2,
        OP_SET_PLANET_POS, 2000, 1500, -2000,
        OP_PLAY_TRACK, MusicTrack.MODE_INTRO,
        OP_SET_OVERLAY_MODE, 3,

        OP_SET_CHOICE, 5, NONE,

    };
    /**
     * Stage 4 with 70 seconds leads to SCRIPT_21 through handleStage. OP_WAIT_RESET lets
     * handleEnergy start SCRIPT_23 once planetRenderer has finished. The sound started by
     * OP_SHOW_LEVEL_TITLE is stopped on either path.
     */
    private static int[] SCRIPT_19 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_SET_STAGE, 70, 4,
        OP_SET_CAMERA_PHASE, 10,
        OP_SHOW_LEVEL_TITLE, 40, 0, 0,

        OP_START_CLOUD, 1400, 10, -500, 0,
        OP_START_CLOUD, 1200, 10, -500, 1,
        OP_START_CLOUD, 1300, 10, -500, 2,
        OP_WAIT_RESET,

        OP_SET_CHOICE, 5, NONE,

    };
    /**
     * OP_AWAIT_TAP shows the tap prompt and sets tapPending, which chooseBranch maps to SCRIPT_16.
     * applyPending index 4 also selects this script.
     */
    private static int[] SCRIPT_20 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_PLAY_AFTERBURN,
        OP_PLAYER_CONTROL,
        OP_PHASE_ZERO,
        OP_RESET_FIELD,
        OP_ENABLE_FIRE,
        OP_SET_EARTH_SIZE, 1000,
        OP_ENABLE_SPECIAL,
        OP_AWAIT_TAP,
        OP_ENABLE_MENU,

        OP_SET_CHOICE, 4, NONE,

    };
    /**
     * OP_SET_TRAIL does not consume its operands. After input is ready and the scroll is idle,
     * advanceScript runs the bonus HUD countdown and then returns to SCRIPT_1.
     */
    private static int[] SCRIPT_21 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_TRAIL, 2500, 1800, 4600,
        OP_INPUT_READY,
        OP_SET_CAMERA_POSITION, 1500, 2000, 3600,
        OP_SET_CAMERA_TARGET, 1206, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_SPAWN_PARTICLES, 2500, 1850, 3000, 6, 1,

        OP_SET_CHOICE, 0, NONE,

    };
    /**
     * OP_SET_EARTH, 0, -200, -4500, 355 positions the earth and passes 355 to applyInclination.
     * The battle track ends in handleSpeed, which switches to SCRIPT_21.
     */
    private static int[] SCRIPT_22 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_RESERVED_503,
        OP_SET_EARTH_SIZE, 1000,
        OP_SET_EARTH, 0, -200, -4500, 355,
        OP_SET_CAMERA_POSITION, 1500, 2000, 4600,
        OP_START_EARTH_MISSILE, 2500, 2000, 4600,
        OP_SHOW_TEXT, 3,
        OP_SET_CAMERA_TARGET, 1202, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_PLAY_TRACK, MusicTrack.MODE_BATTLE,

        NONE,

    };
    /**
     * Sets choice to 100 and opens the name dialog. The dialog's buttons set choice back to 0. The
     * end music and the flying letters for scene 1 are started in the same run.
     */
    private static int[] SCRIPT_23 = {
        OP_END, 0,
        OP_PLAY_MUSIC,

        OP_SET_CAMERA_POSITION, 10, 10, 10,
        OP_SET_EARTH_SIZE, 1000,
        OP_SET_EARTH, 0, 5800, -6000, 155,
        OP_SET_CAMERA_TARGET, 1208, OP_SET_CAMERA_PHASE, PHASE_FACE_TARGET,
        OP_SPAWN_PARTICLES, 2500, 1950, 3000, 7, 1,
        OP_SET_CHOICE, 100,
        OP_ASK_NAME,
        OP_PLAY_END,
        OP_SET_FLYING_LETTERS, 1,

        NONE,

    };

    private static int[] SCRIPT_24 = {
        OP_END, 1,
        OP_SET_CAMERA_PHASE, 10,
        OP_SHOW_LEVEL_TITLE, 0, 0, 0,
        OP_UNHANDLED_48,
        OP_ENABLE_MENU,
        NONE
    };

    /**
     * Counts down one per update in tickScene. sceneNext holds the SCENE_BRANCH value chosen by
     * OP_WAIT_FRAMES. resetState clears neither field, so a countdown continues across script
     * switches.
     */
    private int sceneTimer;
    private int sceneNext;
    /**
     * Set to 100 by startDelay and decremented only while delayActive is true.
     */
    private int delayCounter;

    /**
     * Replaced on every update call and null until the first one. Methods that use it, including
     * resetSaveData through queueEvent, throw NullPointerException before then.
     */
    private GameScene game = null;
    /**
     * When false, the next update runs the current script once. Each handler that assigns a new
     * script clears it, and update sets it again before calling runScript.
     */
    private boolean stepDone = false;
    /**
     * Set only by OP_INPUT_READY and cleared at the start of each run. advanceScript's chain
     * branches wait for it.
     */
    private boolean inputReady = false;
    /**
     * Set by OP_SET_STAGE and read by handleStage once the wave timer reaches zero. resetState
     * puts it back to 0 on every run, so a stage only counts while the script that set it is the
     * current one.
     */
    private int stage = 0;
    /**
     * Holds the last OP_SET_CHOICE operand, or 0 after a name dialog button. resetState does not
     * clear it. getChoice returns it.
     */
    private int choice = 0;

    /**
     * A single queued event that queueEvent writes and applyPending consumes on the next update. A
     * second event queued before then replaces the first.
     */
    private boolean hasPending = false;
    private int pendingIndex = 0;
    private int pendingParam = 0;

    /**
     * Handlers compare this reference with ==, so a script is identified by the array object and
     * not by its contents.
     */
    private int[] script = SCRIPT_1;

    private boolean delayActive = false;
    /**
     * Starts at 500, becomes 5000 in every resetState, and after that can only take an
     * OP_SET_CAMERA_LIMIT operand.
     */
    private int cameraLimit = 500;

    /**
     * Set by OP_START_BONUS and OP_WAIT_BONUS. They make update poll handleTapStart and
     * handleTapEnd, and chooseBranch ranks them second and third.
     */
    private boolean bonusStarted = false;
    private boolean bonusAwaiting = false;
    private int idleCount = 0;

    /**
     * Wait flags raised by opcodes. While a flag is true, update polls its handler or chooseBranch
     * reads it. resetState clears all six on every run.
     */
    private boolean energyPending = false;
    private boolean shieldPending = false;
    private boolean skipPending = false;
    private boolean speedPending = false;
    private boolean tapPending = false;
    private boolean resetPending = false;

    /**
     * Incremented only when update calls runScript, so it counts script runs, not frames.
     */
    int frameCount = 0;
    /**
     * SCRIPT_21's HUD countdown in advanceScript.
     */
    private int waitFrames = 0;

    int tickCount = 0;
    int[] levelIds = {0, 1, 2, 3, 4, 5, 100};

    /**
     * Polled while resetPending is set. Once the planet renderer has finished, it stops the
     * looping sound 5 and calls startRestart, which selects SCRIPT_23. startRestart already clears
     * stepDone, so the extra clear has no further effect.
     */
    private void handleEnergy() {
        if (game.planetRenderer.isFinished()) {
            if (game.soundService != null) game.soundService.stopSoundIfLoop(game.context, 5);
            startRestart();
            stepDone = false;
        }
    }

    /**
     * Runs on every update. It acts only when a stage above 0 is set and the wave timer is at or
     * below zero. Stage 1 leads to SCRIPT_22, stage 3 to SCRIPT_13 and stage 4 to SCRIPT_21. Stage
     * 2 does nothing. The new script's resetState sets stage back to 0, so the switch is not
     * repeated.
     */
    private void handleStage() {
        if (stage > 0 && game.waveTimer.getSecondsRemaining() <= 0) {
            if (stage == 1) {
                script = SCRIPT_22;
                stepDone = false;
                game.playerShip.resetTrails();
            } else if (stage == 2) {

            } else if (stage == 3) {
                script = SCRIPT_13;
                stepDone = false;
            } else if (stage == 4) {
                script = SCRIPT_21;
                stepDone = false;
                if (game.soundService != null) game.soundService.stopSoundIfLoop(game.context, 5);
            }
        }
    }

    /**
     * Polled while speedPending is true, and only OP_WAIT_SPEED sets that flag. Switches to
     * SCRIPT_18 when the planet has arrived.
     */
    private void handleShield() {
        if (game.planet.hasArrived()) {
            script = SCRIPT_18;
            stepDone = false;
        }
    }

    /**
     * update calls this whenever game.isReady() is true, without any wait flag. When the music has
     * finished, the track mode chooses the next script: intro leads to SCRIPT_19 and battle to
     * SCRIPT_21. Any other mode changes nothing.
     */
    private void handleSpeed() {
        if (game.music.isFinished()) {
            if (game.music.getMode() == MusicTrack.MODE_INTRO) {
                script = SCRIPT_19;
                stepDone = false;
            } else if (game.music.getMode() == MusicTrack.MODE_BATTLE) {
                script = SCRIPT_21;
                stepDone = false;
            }
        }
    }

    /**
     * Only a positive timer counts down. For example, 500 set by OP_WAIT_FRAMES reaches 0 on the
     * 500th update that follows. If sceneNext matches none of the three branches, stepDone is
     * still cleared and the current script runs again.
     */
    private void tickScene() {
        if (sceneTimer > 0) {
            sceneTimer--;
            if (sceneTimer == 0) {
                if (sceneNext == SCENE_BRANCH_A) script = SCRIPT_14;
                else if (sceneNext == SCENE_BRANCH_B) script = SCRIPT_12;
                else if (sceneNext == SCENE_BRANCH_C) script = SCRIPT_22;
                stepDone = false;
            }
        }
    }

    /**
     * Polled while bonusStarted is set. All three conditions must hold together: sound on, beam
     * charged and game state 5. Then the energy bar gains a quarter and startPhaseFour selects
     * SCRIPT_4 and sets up its camera.
     */
    private void handleTapStart() {
        if (game.isSoundEnabled() && game.beam.isCharged() && game.gameState.getState() == 5) {
            game.energyBar.increaseFillLevel(0.25f);
            script = SCRIPT_4;
            startPhaseFour();
            stepDone = false;
        }
    }

    /**
     * Like handleTapStart, but it is polled for bonusAwaiting and ends in startPhaseFive and
     * SCRIPT_7.
     */
    private void handleTapEnd() {
        if (game.isSoundEnabled() && game.beam.isCharged() && game.gameState.getState() == 5) {
            game.energyBar.increaseFillLevel(0.25f);
            script = SCRIPT_7;
            startPhaseFive();
            stepDone = false;
        }
    }

    /**
     * Sets the secondary bar to the active cannon count over four on every poll. For example, 3
     * active cannons give 0.75. The flag is cleared only while cannons remain active, the state is
     * 5 and the ship has energy. After that the bar stops updating and chooseBranch no longer sees
     * energyPending.
     */
    private void handleEnergyLoop() {
        game.energyBar.setSecondaryLevel(game.cannonRenderer.countActive() / 4.0f);
        if (game.cannonRenderer.countActive() <= 0 || game.gameState.getState() != 5) {
            return;
        }
        if (game.playerShip.getEnergy() <= 0) {
            return;
        }
        energyPending = false;
    }

    /**
     * Shows the boss's health fraction on the secondary bar. Once the boss is dead in state 8
     * while the ship still has energy, it calls startRecovery and so SCRIPT_11.
     */
    private void handleShieldLoop() {
        game.energyBar.setSecondaryLevel(game.boss.getHealthFraction());
        if (!game.boss.isDead() || game.gameState.getState() != 8) {
            return;
        }
        if (game.playerShip.getEnergy() <= 0) {
            return;
        }
        startRecovery();
    }

    /**
     * Called once per update before the wait handlers. It counts down OP_DELAY and then runs the
     * chain for whichever script is current. Scripts without a chain entry return without touching
     * stepDone.
     */
    private void advanceScript() {
        if (delayActive) {
            delayCounter--;
            if (delayCounter <= 0) {
                // After 100 updates SCRIPT_2 leads to SCRIPT_3 and SCRIPT_5 to SCRIPT_6. Any other
                // script is simply run again. delayActive stays true until that run's resetState
                // clears it.
                if (script == SCRIPT_2) script = SCRIPT_3;
                else if (script == SCRIPT_5) script = SCRIPT_6;
                stepDone = false;
            }
        }

        // The chain branches wait until the script has reached OP_INPUT_READY and the tube scroll is
        // idle. inputReady is cleared on every run, so each script in the chain must set it again.
        if (script == SCRIPT_7) {
            if (!inputReady || !game.tubeScroll.isFinished()) return;
            script = SCRIPT_8;
            startPhaseThree();
        } else if (script == SCRIPT_4) {
            if (!inputReady || !game.tubeScroll.isFinished()) return;
            script = SCRIPT_20;
        } else if (script == SCRIPT_8) {
            if (!inputReady || !game.tubeScroll.isFinished()) return;
            game.energyBar.increaseFillLevel(0.25f);
            startLevelTwo();
        } else if (script == SCRIPT_12) {
            if (!inputReady || !game.tubeScroll.isFinished()) return;
            script = SCRIPT_14;
        } else if (script == SCRIPT_16) {
            if (!inputReady || !game.tubeScroll.isFinished()) return;
            script = SCRIPT_18;
        } else if (script == SCRIPT_21) {
            if (!inputReady || !game.tubeScroll.isFinished()) return;
            // While the panel is not ready, the HUD is started and waitFrames is held at 300. Once
            // the panel is ready, the count falls by one per update, and the update that reaches 0
            // stops the HUD and returns to SCRIPT_1.
            if (!game.isPanelReady()) {
                game.bonusHud.start();
                waitFrames = 300;
            }
            if (waitFrames <= 0) return;
            waitFrames--;
            if (waitFrames != 0) return;
            game.bonusHud.stop();
            script = SCRIPT_1;
        } else {
            return;
        }
        // Reached only by the chain branches that switched script, so the new script runs in this
        // same update.
        stepDone = false;
    }

    /**
     * Starts every run from a cleared scene, so only what this script turns on stays on. The
     * opcode branches do not depend on one another, and the order of calls within a script is the
     * order of opcodes in the array.
     */
    private void runScript() {
        resetState();
        // The pc++ in the loop header moves past the opcode. Each handler adds the number of
        // operands it consumes. For example, OP_SET_CAMERA_POSITION at index 8 reads indices 9 to
        // 11 and sets pc to 11, so the next opcode is read at 12.
        for (int pc = 0; script[pc] != NONE; pc++) {

            if (script[pc] == OP_END) {
                game.skybox.setMode(script[++pc]);
                game.setTitleActive(true);
                game.setInfoShown(true);

            } else if (script[pc] == OP_PLAY_MUSIC) {
                game.setMusicPlaying(true);

            } else if (script[pc] == OP_PLAYER_CONTROL) {
                game.setPlayerControl(true);
                game.setSpeedLock(true);
                // Gives the energy bar the ship's current energy fraction, so the bar is correct
                // from the first frame of player control.
                game.energyBar.setFillLevel(game.playerShip.getEnergyFraction());

            } else if (script[pc] == OP_SHIP_ON) {
                game.playerShip.resetBody(true);

            } else if (script[pc] == OP_SHIP_OFF) {
                game.playerShip.resetBody(false);

            } else if (script[pc] == OP_SET_SHIP_POS) {
                game.playerShip.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;

            } else if (script[pc] == OP_SET_SHIP_ORIENTATION) {
                game.playerShip.setOrientation(script[++pc]);

            } else if (script[pc] == OP_START_LEVEL) {
                // Restarts the combat objects: the beam is reset and deactivated, enemy ships are
                // reset and enemy shots are cleared.
                game.setLevelRunning(true);
                game.beam.reset();
                game.enemyShips.reset();
                game.enemyShots.clear();
                game.beam.setActive(false);
                game.beam.setFiring(false);

            } else if (script[pc] == OP_RESET_FIELD) {
                game.setResetFlag(true);
                game.enemyShips.reset();

            } else if (script[pc] == OP_ENABLE_SHIELD) {
                game.setShieldOn(true);

            } else if (script[pc] == OP_ENABLE_SPEED) {
                game.setSpeedOn(true);

            } else if (script[pc] == OP_SET_EARTH_SIZE) {
                // the operand is not skipped and is read again as an opcode
                game.setTapOn(true);
                game.earth.setEarthSize(script[pc + 1] / 1000.0f);

            } else if (script[pc] == OP_SET_EARTH) {
                // The body is re-initialised before it is placed. The fourth operand goes to
                // applyInclination, for example 155 in SCRIPT_23.
                game.earth.initBody(0);
                game.earth.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                game.earth.applyInclination(script[pc + 4]);
                pc += 4;

            } else if (script[pc] == OP_SET_BEAM) {
                game.beam.setTarget(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;
            } else if (script[pc] == OP_START_EXPLOSION) {
                game.boss.startExplosion();
            } else if (script[pc] == OP_DELAY) {
                startDelay();
            } else if (script[pc] == OP_START_BONUS) {
                // The bonus waits use (true, 10). resetState sets (false, 100).
                game.setWaitingFor(true, 10);
                bonusStarted = true;
            } else if (script[pc] == OP_WAIT_BONUS) {
                game.setWaitingFor(true, 10);
                bonusAwaiting = true;
            } else if (script[pc] == OP_WAIT_ENERGY) {
                // The wait flags only mark what to poll. The handlers in update and chooseBranch
                // act on them.
                idleCount = 0;
                energyPending = true;
            } else if (script[pc] == OP_WAIT_SKIP) {
                idleCount = 0;
                skipPending = true;
            } else if (script[pc] == OP_WAIT_RESET) {
                idleCount = 0;
                resetPending = true;
            } else if (script[pc] == OP_WAIT_SPEED) {
                speedPending = true;
            } else if (script[pc] == OP_WAIT_FRAMES) {
                // Only stores the countdown and the branch. tickScene performs the switch later,
                // and the rest of this script keeps running now.
                sceneTimer = script[pc + 1];
                sceneNext = script[pc + 2];
                pc += 2;
            } else if (script[pc] == OP_ENABLE_LOOP) {
                game.setSpecialEnabled(true);
            } else if (script[pc] == OP_PHASE_ONE) {
                game.cameraController.setPhase(1);
                game.cameraController.reset();
                game.cameraController.initialize();
            } else if (script[pc] == OP_PHASE_ZERO) {
                game.cameraController.setPhase(0);
            } else if (script[pc] == OP_STOP_CAMERA) {
                game.cameraController.setPhase(10);
                game.cameraController.stopMotion();
            } else if (script[pc] == OP_SET_OVERLAY_MODE) {
                game.setOverlayOn(true);
                game.overlay.setMode(script[++pc]);
            } else if (script[pc] == OP_SET_SPEED_BAR) {
                game.setSpeedBarOn(true);
            } else if (script[pc] == OP_PLAY_LOADER) {
                game.playMusic(R.raw.kentloader16k);
            } else if (script[pc] == OP_PLAY_TITLE) {
                game.playMusic(R.raw.infinitumtitle11);
            } else if (script[pc] == OP_PLAY_END) {
                game.playMusic(R.raw.infinitumend);
            } else if (script[pc] == OP_PLAY_AFTERBURN) {
                game.playMusic(R.raw.afterburn5);
            } else if (script[pc] == OP_SET_SPEED_SCALE) {
                game.setSpeedScale(0.2f);
            } else if (script[pc] == OP_LEVEL_ONE) {
                game.levelBanner.setLevel(1);
                game.cannonRenderer.softReset();
                game.boss.reset();
            } else if (script[pc] == OP_LEVEL_TWO) {
                game.setLevelRunning(true);
                game.levelBanner.setLevel(2);
            } else if (script[pc] == OP_LEVEL_FOUR) {
                game.cannonRenderer.destroyAll();
                game.levelBanner.setLevel(4);
                game.playerShip.resetTrails();
            } else if (script[pc] == OP_LEVEL_THREE) {
                game.levelBanner.setLevel(3);
            } else if (script[pc] == OP_ENABLE_FIRE) {
                game.setFireOn(true);
            } else if (script[pc] == OP_ENABLE_SPECIAL) {
                game.setSpecialOn(true);
            } else if (script[pc] == OP_SHOW_TEXT) {
                game.setTextVisible(true);
                game.tubeScroll.startText(script[++pc]);
            } else if (script[pc] == OP_WAIT_SHIELD) {
                shieldPending = true;
            } else if (script[pc] == OP_ENABLE_ALERT) {
                game.setAlertShown(true);
            } else if (script[pc] == OP_SET_TILT) {
                // The int operand is compared with float bounds. A first coordinate from -1 to 1,
                // as in SCRIPT_10's 0, 0, 0, leaves the boss and energy off. 2500, as in SCRIPT_8,
                // turns both on and updates cannon positions. In both cases the boss is reset and
                // placed, and the state becomes 2.
                if (!(script[pc + 1] > 1.0f) && !(script[pc + 1] < -1.0f)) {
                    game.setBossSceneOn(true);
                    game.setBossOn(false);
                    game.setEnergyOn(false);
                } else {
                    game.setBossSceneOn(true);
                    game.setBossOn(true);
                    game.setEnergyOn(true);
                    game.cannonRenderer.updatePositions();
                }
                game.boss.reset();
                game.boss.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;
                game.energyBar.show();
                game.gameState.setState(2);
            } else if (script[pc] == OP_START_EARTH_MISSILE) {
                // Energy is turned off while the earth missile is active, and the missile is
                // placed at the three operands.
                game.setMissileOn(true);
                game.setEnergyOn(false);
                game.earthMissile.activate(game.context);
                game.earthMissile.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;
            } else if (script[pc] == OP_SET_STATUS) {
                game.setStatusOn(true);
                game.statusPanel.show();
            } else if (script[pc] == OP_SET_PLANET_POS) {
                game.setPlanetOn(true);
                game.planet.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;
            } else if (script[pc] == OP_SHOW_LEVEL_TITLE) {
                // Sound 5 started here is later stopped through stopSoundIfLoop in handleEnergy or
                // in stage 4 of handleStage.
                game.setLevelTitleOn(true);
                game.mirror.initialize();
                game.mirror.setObjectPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;
                if (game != null && game.soundService != null) {
                    game.soundService.playSound(game.context, 5);
                }
            } else if (script[pc] == OP_START_AIM) {
                game.setShieldBarOn(true);
                game.superLazer.resetTransform();
                // Unlike OP_SET_TRAIL, this always consumes three operands. The position is
                // applied only when the first operand is outside -1 to 1, as with 2500 in
                // SCRIPT_15.
                if (script[pc + 1] > 1.0f || script[pc + 1] < -1.0f) {
                    game.superLazer.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                }
                pc += 3;
            } else if (script[pc] == OP_AWAIT_TAP) {
                game.setTapPromptOn(true);
                game.tapPrompt.show();
                tapPending = true;
            } else if (script[pc] == OP_SET_TRAIL) {
                // the operands are not skipped and are read again as opcodes
                game.setTrailOn(true);
                if (script[pc + 1] > 1.0f || script[pc + 1] < -1.0f) {
                    game.trail.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                }
                game.trail.start();
            } else if (script[pc] == OP_SET_STAGE) {
                // SCRIPT_14's 60, 1 gives a 60-second timer and stage 1. handleStage reads both.
                game.setWaveTimerOn(true);
                game.waveTimer.setSecondsRemaining(script[pc + 1]);
                stage = script[pc + 2];
                pc += 2;
            } else if (script[pc] == OP_SET_CHOICE) {
                choice = script[++pc];
            } else if (script[pc] == OP_ASK_NAME) {
                askPlayerName();
            } else if (script[pc] == OP_SHOW_GAME_OVER) {
                game.setGameOverOn(true);
            } else if (script[pc] == OP_START_CLOUD) {
                game.setCloudOn(true);
                // Four operands are always consumed, but setup and start run only for a first
                // operand outside -1 to 1. All the cloud calls in the scripts pass 1200 to 1400,
                // followed by 10, -500 and a slot from 0 to 2.
                if (script[pc + 1] > 1.0f || script[pc + 1] < -1.0f) {
                    game.planetRenderer.setup(script[pc + 1], script[pc + 2], script[pc + 3], script[pc + 4]);
                    game.planetRenderer.start();
                }
                pc += 4;
            } else if (script[pc] == OP_SET_CAMERA_POSITION) {
                game.cameraController.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 3;
            } else if (script[pc] == OP_MOVE_CAMERA_TO) {
                // Turns an absolute target into a relative move. With the camera at 1500, 2000,
                // 4600 and operands 1700, 2200, 4700, moveBy gets 200, 200, 100.
                float dx = script[pc + 1] - game.cameraController.getPosition().x;
                float dy = script[pc + 2] - game.cameraController.getPosition().y;
                game.cameraController.moveBy(dx, dy, script[pc + 3] - game.cameraController.getPosition().z);
                pc += 3;
            } else if (script[pc] == OP_SET_CAMERA_TARGET) {
                game.cameraController.setTargetId(script[++pc]);
            } else if (script[pc] == OP_SET_CAMERA_PHASE) {
                // The operand goes to cameraController.setPhase. Most scripts pass PHASE_FACE_TARGET (8);
                // SCRIPT_19 and SCRIPT_24 pass 10.
                game.cameraController.setPhase(script[++pc]);
            } else if (script[pc] == OP_PLAY_TRACK) {
                game.setTrackOn(true);
                game.music.start(script[++pc]);
            } else if (script[pc] == OP_START_CAMERA_TRANSITION) {
                // Seven operands: a start point, an end point and a last value. SCRIPT_11 passes
                // 1500, 2000, 4600, then 1700, 2200, 4700, then 200.
                game.cameraController.startTransition(script[pc + 1], script[pc + 2], script[pc + 3],
                        script[pc + 4], script[pc + 5], script[pc + 6], script[pc + 7]);
                pc += 7;
            } else if (script[pc] == OP_START_ORBIT) {
                // Only id 5003 is recognised. The last five operands are start x, y, z, then two
                // values divided by 1000, then two plain ints.
                if (script[pc + 1] == 5003) {
                    game.cameraController.startOrbit(script[pc + 2], script[pc + 3], script[pc + 4],
                            script[pc + 5] / 1000.0f, script[pc + 6] / 1000.0f,
                            script[pc + 7], script[pc + 8]);
                    pc += 8;
                }
            } else if (script[pc] == OP_EFFECT) {
                // the first operand selects the object to animate
                int target = script[pc + 1];
                // Each recognised id consumes the id plus seven values. Id 5002 also calls
                // initialize after its transition. An unrecognised id consumes nothing in this
                // branch.
                if (target == 5000) {
                    game.boss.startMoving(script[pc + 2], script[pc + 3], script[pc + 4],
                            script[pc + 5], script[pc + 6], script[pc + 7], script[pc + 8]);
                    pc += 8;
                } else if (target == 5001) {
                    game.earthMissile.setRoute(script[pc + 2], script[pc + 3], script[pc + 4],
                            script[pc + 5], script[pc + 6], script[pc + 7], script[pc + 8]);
                    pc += 8;
                } else if (target == 5002) {
                    game.cameraController.startTransition(script[pc + 2], script[pc + 3], script[pc + 4],
                            script[pc + 5], script[pc + 6], script[pc + 7], script[pc + 8]);
                    pc += 8;
                    game.cameraController.initialize();
                }
            } else if (script[pc] == OP_START_MISSILE_PATH) {
                if (script[pc + 1] == 5001) {
                    // The first operand after 5001 is a divisor and the last is divided by 1000. A
                    // divisor of 0 makes 1.0f / 0 infinite rather than throwing, because this is
                    // float division.
                    game.earthMissile.startPath(1.0f / script[pc + 2], script[pc + 3], script[pc + 4] / 1000.0f);
                    pc += 4;
                }
            } else if (script[pc] == OP_ENABLE_MENU) {
                game.setMenuActive(true);
            } else if (script[pc] == OP_SPAWN_PARTICLES) {
                game.setSparksOn(true);
                // Operands are x, y, z, the text, then a last value passed to setMirrored, and the
                // text is started first. SCRIPT_4's 2500, 1950, 3000, 3, 1 starts text 3.
                game.tubeScroll.startText(script[pc + 4]);
                game.tubeScroll.setMirrored(script[pc + 1], script[pc + 2], script[pc + 3], script[pc + 5]);
                pc += 5;
            } else if (script[pc] == OP_SET_FLYING_LETTERS) {
                game.setLettersOn(true);
                game.letters.resetTime();
                // resetTime comes before setScene, so each new scene starts its timing from zero.
                game.letters.setScene(script[++pc]);
            } else if (script[pc] == OP_SET_CAMERA_LIMIT) {
                cameraLimit = script[++pc];
            } else if (script[pc] == OP_INPUT_READY) {
                inputReady = true;
            }
        }
    }

    /**
     * The countdown is counted in update calls, not in time. advanceScript decrements it.
     */
    private void startDelay() {
        delayCounter = 100;
        delayActive = true;
    }

    /**
     * Runs at the start of every runScript. It turns off every GameScene toggle an opcode can turn
     * on, clears the wait flags and stage, and resets the camera, boss movement and earth missile.
     * sceneTimer, delayCounter, choice, waitFrames and the queued event are left as they are.
     */
    private void resetState() {
        inputReady = false;
        bonusStarted = false;
        bonusAwaiting = false;
        energyPending = false;
        shieldPending = false;
        idleCount = 0;
        skipPending = false;
        resetPending = false;
        speedPending = false;
        tapPending = false;
        cameraLimit = 5000;
        game.setTitleActive(false);
        game.setMusicPlaying(false);
        game.setPlayerControl(false);
        game.setLevelRunning(false);
        game.setResetFlag(false);
        game.setShieldOn(false);
        game.setSpeedOn(false);
        game.setTapOn(false);
        game.setSpecialEnabled(false);
        delayActive = false;
        game.setSpeedBarOn(false);
        game.setWaitingFor(false, 100);
        game.setCountdownOn(false);
        game.setStartupOn(false);
        game.setFireOn(false);
        game.setSpecialOn(false);
        game.setAlertShown(false);
        game.setMenuActive(false);
        game.setBossSceneOn(false);
        game.setEnergyOn(false);
        game.setMissileOn(false);
        game.setTextVisible(false);
        game.setStatusOn(false);
        game.setSpeedLock(false);
        game.setGridOn(false);
        game.setSparksOn(false);
        game.setShieldBarOn(false);
        game.setCloudOn(false);
        game.setTrackOn(false);
        game.setPlanetOn(false);
        game.setTapPromptOn(false);
        game.setWaveTimerOn(false);
        game.setTrailOn(false);
        game.setLevelTitleOn(false);
        game.setGameOverOn(false);
        game.setOverlayOn(false);
        game.setInfoShown(false);
        game.setLettersOn(false);
        game.cameraController.reset();
        game.boss.stopMoving();
        game.earthMissile.reset();
        game.setOverlayOn(false);
        stage = 0;
    }

    /**
     * Only assigns the script. The caller must clear stepDone, as chooseBranch does.
     */
    private void setScriptIdle() {
        script = SCRIPT_2;
    }

    private void askPlayerName() {
        ((Activity) game.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays true until one of the two buttons is pressed.
                game.setNameAsked(true);

                final EditText input = new EditText(game.context);
                // Limits the name to 8 characters.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                AlertDialog.Builder builder = new AlertDialog.Builder(game.context);

                builder.setMessage("Enter your name")
                        .setCancelable(false)
                        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String name = input.getText().toString();
                                // Replaces the 100 that SCRIPT_23 stored in choice, so getChoice
                                // shows that the dialog has closed.
                                choice = 0;
                                // An empty entry is not saved, and any name stored earlier stays.
                                if (!name.isEmpty()) {
                                    SharedPreferences prefs = game.context.getSharedPreferences("com.example.infinitum", 0);
                                    // commit writes synchronously, so buildStarField sees the new
                                    // name.
                                    prefs.edit().putString("NAME", name).commit();
                                    game.highScore.buildStarField(game.context);
                                }
                                dialog.cancel();
                                game.setNameAsked(false);
                            }
                        })
                        .setNegativeButton("Use no name", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String name = "Unknown";
                                if (!name.isEmpty()) {
                                    SharedPreferences prefs = game.context.getSharedPreferences("com.example.infinitum", 0);
                                    prefs.edit().putString("NAME", name).commit();
                                    game.highScore.buildStarField(game.context);
                                }
                                dialog.cancel();
                                game.setNameAsked(false);
                                choice = 0;
                            }
                        });

                AlertDialog alert = builder.create();
                // The input is attached to the dialog after create and before show.
                alert.setView(input);
                alert.show();
            }
        });
    }

    /**
     * Maps the queued index to a script. Indices 1 to 5 also set the energy from the param,
     * while 0 and 100 ignore it. An index matching none of these only clears the flag.
     */
    private void applyPending() {
        // Nothing is queued, so script and stepDone are left as they are.
        if (!hasPending) return;
        if (pendingIndex == 100) {
            script = SCRIPT_23;
            stepDone = false;
        }
        if (pendingIndex == 5) {
            script = SCRIPT_18;
            game.playerShip.setEnergy(pendingParam);
            stepDone = false;
        }
        if (pendingIndex == 4) {
            script = SCRIPT_20;
            game.playerShip.setEnergy(pendingParam);
            stepDone = false;
        }
        if (pendingIndex == 3) {
            script = SCRIPT_2;
            game.playerShip.setEnergy(pendingParam);
            stepDone = false;
        }
        if (pendingIndex == 2) {
            script = SCRIPT_9;
            game.playerShip.setEnergy(pendingParam);
            stepDone = false;
        }
        if (pendingIndex == 1) {
            script = SCRIPT_14;
            game.playerShip.setEnergy(pendingParam);
            stepDone = false;
        }
        if (pendingIndex == 0) {
            script = SCRIPT_1;
            stepDone = false;
        }
        hasPending = false;
    }

    /**
     * The script is set before the null and load checks. A call made before the first update or
     * before loading ends still runs SCRIPT_5 later, but without this scene setup, energy 100 and
     * state 2.
     */
    public void startIntro() {
        script = SCRIPT_5;
        stepDone = false;
        if (game == null || !game.loadComplete) return;
        game.beam.reset();
        game.enemyShips.reset();
        game.enemyShots.clear();
        game.earth.setLowDetail(false);
        game.earth.initBody(0);
        game.beam.setActive(false);
        game.playerShip.setEnergy(100);
        game.gameState.setState(2);
    }


    /**
     * resetSaveData clears hasPending, so it has to run before the flag is set here. It also reads
     * game.context, so this requires at least one earlier update. applyPending uses the event on
     * the next update.
     */
    public void queueEvent(int index, int param) {
        resetSaveData();
        hasPending = true;
        pendingIndex = index;
        pendingParam = param;
    }


    /**
     * Each step can assign a new script, and a later step overrides an earlier one within the same
     * update. runScript then runs the final choice at most once, at the end.
     */
    public void update(GameScene game) {
        this.game = game;
        applyPending();
        advanceScript();
        if (bonusStarted) handleTapStart();
        if (energyPending) handleEnergyLoop();
        if (shieldPending) handleShieldLoop();
        if (game.isReady()) handleSpeed();
        if (speedPending) handleShield();
        if (bonusAwaiting) handleTapEnd();
        if (resetPending) handleEnergy();
        tickScene();
        handleStage();
        if (!stepDone) {
            stepDone = true;
            runScript();
            frameCount++;
        }
    }

    /**
     * Selects SCRIPT_9, clears enemies and shots, restores full earth detail, resets cannons and
     * places the boss at 1500, 2000, 3800 with state 2.
     */
    public void startLevelTwo() {
        script = SCRIPT_9;
        stepDone = false;
        game.enemyShips.reset();
        game.enemyShots.clear();
        game.earth.setLowDetail(false);
        game.earth.initBody(0);
        game.cannonRenderer.reset();
        game.boss.setPosition(1500.0f, 2000.0f, 3800.0f);
        game.gameState.setState(2);
    }

    /**
     * View and phase both take 4, and the state becomes 6.
     */
    public void startPhaseThree() {
        script = SCRIPT_8;
        stepDone = false;
        game.cameraController.selectView(4);
        game.cameraController.setPhase(4);
        game.gameState.setState(6);
    }

    /**
     * Like startPhaseThree, but with view and phase 5, low earth detail and a beam sweep.
     */
    public void startPhaseFour() {
        script = SCRIPT_4;
        stepDone = false;
        game.cameraController.selectView(5);
        game.cameraController.setPhase(5);
        game.gameState.setState(6);
        game.earth.setLowDetail(true);
        game.beam.startSweep();
    }

    /**
     * Matches startPhaseFour except that it starts a beam burst and selects SCRIPT_7.
     */
    public void startPhaseFive() {
        script = SCRIPT_7;
        stepDone = false;
        game.cameraController.selectView(5);
        game.cameraController.setPhase(5);
        game.gameState.setState(6);
        game.earth.setLowDetail(true);
        game.beam.startBurst();
    }

    /**
     * Restores full earth detail and re-initialises its body before SCRIPT_23 runs.
     */
    public void startRestart() {
        script = SCRIPT_23;
        stepDone = false;
        game.earth.setLowDetail(false);
        game.earth.initBody(0);
    }

    /**
     * Sets state 6 and selects SCRIPT_11.
     */
    public void startRecovery() {
        script = SCRIPT_11;
        stepDone = false;
        game.gameState.setState(6);
    }

    /**
     * Picks the next script from whichever wait the current script set, in this priority order; a
     * energy of 0 or less overrides them all. If no wait is set, the final stepDone = false runs
     * the current script again.
     */
    public void chooseBranch() {
        // With energy at zero or below, the game goes back to the title script whatever wait is
        // set, and the bonus HUD is stopped.
        if (game.playerShip.getEnergy() <= 0) {
            script = SCRIPT_1;
            stepDone = false;
            game.bonusHud.stop();
        } else if (bonusStarted) {
            script = SCRIPT_4;
            startPhaseFour();
            stepDone = false;
        } else if (bonusAwaiting) {
            script = SCRIPT_7;
            startPhaseFive();
            stepDone = false;
        } else if (energyPending) {
            script = SCRIPT_10;
            stepDone = false;
        } else if (skipPending) {
            // skipPending comes from OP_WAIT_SKIP in SCRIPT_14, so this branch leads back to
            // SCRIPT_2.
            setScriptIdle();
            stepDone = false;
        } else if (tapPending) {
            script = SCRIPT_16;
            stepDone = false;
        }
        stepDone = false;
    }


    /**
     * Returns 100 while SCRIPT_23's name dialog is waiting and 0 after either button.
     */
    public int getChoice() {
        return choice;
    }

    /**
     * Each value is written with its own edit and commit. The save keys are set to fixed values
     * and any queued event is dropped.
     */
    public void resetSaveData() {
        SharedPreferences prefs = game.context.getSharedPreferences("com.example.infinitum", 0);
        prefs.edit().putInt("LEVEL", 0).commit();
        prefs.edit().putInt("ENERGY", 0).commit();
        prefs.edit().putInt("CHECKSUM", 1252).commit();
        hasPending = false;
    }
}
