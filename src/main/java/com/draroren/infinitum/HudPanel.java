package com.draroren.infinitum;

import com.draroren.infinitum.math.Body;

/**
 * Stand-in for the HUD panels this build has no renderer for: the status panel, the tap prompt,
 * the level banner, the bonus display and the super laser's aim display. Each keeps what the
 * game tells it to show.
 */
public class HudPanel {

	boolean shown = false;
	int level = 0;
	int state = 0;
	Body[] bodies = {new Body(), new Body(), new Body()};

	public void show() {
		shown = true;
	}

	public void start() {
		shown = true;
	}

	public void stop() {
		shown = false;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setState(int state) {
		this.state = state;
	}

}
