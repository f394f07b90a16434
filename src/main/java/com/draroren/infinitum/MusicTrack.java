/*
 * Runs a scripted sequence of camera and missile commands for the scene, one step per update call.
 * Each script is a flat int array of a command code followed by its arguments; update reads from
 * position until a wait or a code 4 suspends it, and waitFrames then holds it for that many
 * further calls. start picks the script and rewinds it, and isFinished reports reaching the end
 * marker.
 */
package com.draroren.infinitum;

public class MusicTrack
{
	public static int MODE_INTRO = 1;
	public static int MODE_BATTLE = 2;
	
	private static int CMD_CAMERA_POSITION = 1;
	private static int CMD_CAMERA_TARGET = 2;
	private static int CMD_WAIT = 3;
	private static int CMD_END = -1;
	
	/**
	 * Codes and argument counts: 1 camera position (3), 2 camera target id (1), 3 wait (1), 4
	 * decelerating flag, 1 meaning true (1), 5 missile position (3), 6 missile transform (9), 7
	 * missile damping (1), -1 end.
	 */
	private static int[] introScore = 
	{
		CMD_CAMERA_POSITION, 850, 1600, -1900,
		CMD_CAMERA_TARGET, 1203,
		CMD_WAIT, 500, 
		CMD_CAMERA_POSITION, 1500, 1600, -1700,
		CMD_CAMERA_TARGET, 1203,
		CMD_WAIT, 440,
		CMD_CAMERA_POSITION, 1600, 1700, -2000, 
		CMD_CAMERA_TARGET, 1203,
		4, 1, 
		CMD_WAIT, 580, 
		CMD_END
	};
	
	private static int[] battleScore = 
	{
		CMD_CAMERA_POSITION, 800, 1600, -2000,
		7, 10,
		5, 700, 1600, -2050,
		6, -707, 0, 707, 0, 1000, 0, -707, 0, -707,
		CMD_CAMERA_TARGET, 1202,
		CMD_WAIT, 400, 
		CMD_CAMERA_POSITION, 2200, 1650, -3550, 
		7, 20, CMD_CAMERA_TARGET, 1202,
		CMD_WAIT, 300,
		CMD_CAMERA_POSITION, 4344, 1580, -5700,
		7, 0, CMD_CAMERA_TARGET, 1202,
		CMD_WAIT, 300, 
		CMD_END
	};
	
	private GameScene game = null;
	private int mode = 0;
	/**
	 * Until start is called, update runs the intro script.
	 */
	private int[] sequence = introScore;
	private int waitFrames = 0;
	private int position;
	private boolean finished = false;
	
	public MusicTrack(GameScene game)
	{
		this.game = game;
	}
	
	private void selectSequence(int mode)
	{
		finished = false;
		this.mode = mode;
		
		if(mode == MODE_INTRO)
			sequence = introScore;
		else if(mode == MODE_BATTLE)
			sequence = battleScore;
	}
	
	/**
	 * Example on the intro script: the first call sets position (850, 1600, -1900) and target
	 * 1203, then reads WAIT 500 and returns, and the next 500 calls only count down. finished
	 * turns true on the first call that begins at the end marker, the call after the last wait has
	 * run out.
	 */
	public void update() 
	{
		if(waitFrames > 0)
		{
			waitFrames--;
			return;
		}
				
		if(sequence[position] == CMD_END)
			finished = true;

		// Step through sequence until we find the next "position" to wait for, 
		// and then hold this routine until waitFrames are ready
		while(sequence[position] != CMD_END)
		{
			if(sequence[position] == CMD_CAMERA_POSITION)
			{
				position++;
				game.cameraController.setPosition(sequence[position++], sequence[position++], sequence[position++]);
			}
			else if(sequence[position] == CMD_CAMERA_TARGET)
			{
				position++;
				game.cameraController.setTargetId(sequence[position++]);
			}
			else if(sequence[position] == CMD_WAIT)
			{
				position++;
				waitFrames = sequence[position++];
				return;
			}
			else if(sequence[position] == 4)
			{
				position++;
				game.playerShip.setDecelerating(sequence[position++] == 1);
				return;
			}
			else if(sequence[position] == 5)
			{
				position++;
				game.earthMissile.setPosition(sequence[position++], sequence[position++], sequence[position++]);
			}
			else if(sequence[position] == 6)
			{
				position++;
				game.earthMissile.setTransform(sequence[position++], sequence[position++], sequence[position++], sequence[position++], 
												  sequence[position++], sequence[position++], sequence[position++], sequence[position++], sequence[position++]);
			}
			else if(sequence[position] == 7)
			{
				position++;
				game.earthMissile.setDamping(sequence[position++]);
			}
		}
	}
	
	/**
	 * Rewinds to the first command with no pending wait; a mode other than MODE_INTRO or
	 * MODE_BATTLE keeps the current script.
	 */
	public void start(int mode)
	{
		this.mode = mode;
		position = 0;
		waitFrames = 0;
		
		selectSequence(mode);
	}
	
	public boolean isFinished() 
	{
		return finished;
	}
	
	public int getMode()
	{
		return mode;
	}
}
