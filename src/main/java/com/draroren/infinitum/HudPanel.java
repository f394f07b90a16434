package com.draroren.infinitum;

import android.content.Context;

import com.draroren.infinitum.math.Body;

import javax.microedition.khronos.opengles.GL10;

/**
 * A HUD panel: the status panel, the tap prompt, the level banner, the bonus display and the
 * super laser's aim display. Each keeps what the game tells it to show, and a loaded one draws as
 * a flat block of its own colour where it was placed on the screen; the level banner shows one
 * block for each level.
 */
public class HudPanel {

	boolean shown = false;
	int level = 0;
	int state = 0;
	Body[] bodies = {new Body(), new Body(), new Body()};
	SolidModel model = new SolidModel();
	float x, y, width, height;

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

	/**
	 * x, y, width and height place the block as SolidModel.drawOnScreen does.
	 */
	void load(GameScene scene, Context context, int drawable, float x, float y, float width, float height) {
		model.load(scene, context, "square1.3", 1.0f, drawable, true);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	void draw(GameScene scene, GL10 gl) {
		int blocks = Math.max(level, 1);
		for (int i = 0; i < blocks; i++) {
			model.drawOnScreen(x + (i - (blocks - 1) / 2.0f) * 3 * width, y, width, height);
		}
	}

}
