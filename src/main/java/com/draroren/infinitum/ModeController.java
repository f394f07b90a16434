/*
 * Holds the current numbered mode of a game scene and an active flag. setMode accepts modes 1 to
 * 4: it marks the controller active, records the mode and, for every mode except 2, has the
 * scene's camera controller select a view.
 */
package com.draroren.infinitum;

public class ModeController {
	private static int defaultMode;
	
	private GameScene scene; // main scene object
	
	private int mode = defaultMode;
	private boolean active = false;
	
	private void runModeOne() {
		scene.cameraController.selectView(4);
	}
	
	private void runModeTwo() {
		
	}
	
	private void runModeThree() {
		scene.cameraController.selectView(5);
	}
	
	private void runModeFour() {
		scene.cameraController.selectView(9);
	}
	
	/**
	 * Any other value is ignored, leaving both mode and active unchanged.
	 */
	public void setMode(int toMode) {
		if (toMode == 1) {
			setActive(true);
			mode = 1;
			runModeOne();
		}
		else if (toMode == 2) {
			setActive(true);
			mode = 2;
			runModeTwo();
		}
		else if (toMode == 3) {
			setActive(true);
			mode = 3;
			runModeThree();
		}
		else if (toMode == 4) {
			setActive(true);
			mode = 4;
			runModeFour();
		}
	}
	
	public void setActive(boolean state) {
		active = state;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public ModeController(GameScene targetScene) {
		scene = targetScene;
	}
}
