package com.draroren.infinitum;

/**
 * The state of the level the renderers and scripts share. State 2 is play; 4 means the last
 * target of a level fell, 5 that its finale has been shown, 6 a scripted scene and 8 that the boss
 * fell. Flag bit 1 stops all motion and bit 4 stops all countdowns; a new state clears the flags.
 * The tick counts frames.
 */
public class GameState {

	private int state = 0;
	private int flags = 0;
	private int tick = 0;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		flags = 0;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	public int getTick() {
		return tick;
	}

	/**
	 * Advances the tick by one frame.
	 */
	public void update() {
		tick++;
	}

}
