/*
 * Plays the game's sound effects from a SoundPool owned by a bound service; clients in the same
 * process reach the instance through LocalBinder.getService. The pool is created on the first
 * playSound call, which also stores the context used for loading, and samples then load one after
 * another from the load-complete callback. playSound maps ids 0 to 7 to play methods with fixed
 * volumes and, for some, randomised playback rates; id 5 starts a looping stream that
 * stopSoundIfLoop or stopLoop halts.
 */
package com.draroren.infinitum;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

import java.util.Random;

public class SoundPoolBoundService extends Service 
{
    public class LocalBinder extends Binder 
    {
    	SoundPoolBoundService getService() 
        {
            return SoundPoolBoundService.this;
        }
    }

    
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    private SoundPool  soundPool;
    /**
     * Sample ids by slot, -1 until loaded; the load chain fills slots 0 to 7, so slots 8 to 10
     * stay -1.
     */
    private int[] soundIds = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private int loadCount = 0;
    /**
     * Stream of the looping sound, or -1 if none has started.
     */
    private int streamId = -1;
    private Context context;
    
    Random random;
    
    private void initSoundPool()
    {
    	int bufferSize = 8;	// 8 buffers
    	// At most 8 streams play at once, on the music stream.
    	soundPool = new SoundPool(bufferSize, AudioManager.STREAM_MUSIC, 0);

    	// Load the sounds one after another, each as the previous one completes
    	soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
  	 		@Override
  	 		public void onLoadComplete(SoundPool pool, int sampleId, int status)
  	 		{
  	 			// Chain trace: completion 1 fills slot 0 and loads enemyexplosion2; 2 fills slot 1
  	 			// and loads jplazer1; 3 fills slot 2 and loads enemyexplosion2; 4 fills slot 3 and
  	 			// loads it again; 5 fills slot 4 and loads flmetaballss18kpcm; 6 fills slot 5 and
  	 			// loads jpearthexplode; 7 fills slot 6 and loads jphitship2; 8 fills slot 7 and
  	 			// loads nothing more.
  	 			soundIds[loadCount] = sampleId; 
  	 			loadCount++;
  	 			
  	 			if((loadCount == 1) 
  	 				|| (loadCount == 3) 
  	 				|| (loadCount == 4))
  	 			{
  	 				soundPool.load(context, R.raw.enemyexplosion2, 1);
  	 			}
  	 			else if (loadCount == 2)
		 		{
  	 				soundPool.load(context, R.raw.jplazer1, 1);
		 		}
  	 			else if (loadCount == 5)
		 		{
  	 				soundPool.load(context, R.raw.flmetaballss18kpcm, 1);
		 		}
  	 			else if (loadCount == 6)
		 		{
  	 				soundPool.load(context, R.raw.jpearthexplode, 1);
		 		}
  	 			else if (loadCount == 7)
		 		{
  	 				soundPool.load(context, R.raw.jphitship2, 1);
		 		}
  	 		}
        }); 
    	
    	// Reset before the first load because the callback indexes soundIds with it; slot 0 also
    	// gets the id from load at once, before its completion arrives.
    	loadCount = 0;
    	soundIds[0] = soundPool.load(context, R.raw.jplazer1, 1);
    	random = new Random();
    }
    
    public void playLaser()
	{
		// Rate from 1.05 to 1.10, so repeated shots vary slightly in pitch.
		float rate = 1.05F + (random.nextFloat() * 0.05F);
    	soundPool.play(soundIds[0], 0.8F, 0.8F, 1, 0, rate);
	}

    
	/** method for clients */
	public void playSound(Context context, int soundId) 
	{
		// Load the sound pool the first time it's being played
		if(soundPool == null)
		{
	        // The pool and random exist only after this first call, so the public play methods
	        // rely on playSound having run once; later calls ignore their context argument.
	        this.context = context;
			initSoundPool();
		}

		// Ids outside 0 to 7 play nothing.
		if(soundId == 0)
		{
			playLaser();
		}
		else if(soundId == 1)
		{
			playPulse();
		}
		else if(soundId == 2)
		{
			playBounce();
		}
		else if(soundId == 3)
		{
			playPickup();
		}
		else if(soundId == 4)
		{
			playAlarm();
		}
		else if(soundId == 5)
		{
			startLoop();
		}
		else if(soundId == 6)
		{
			playShipHit();
		}
		else if(soundId == 7)
		{
			// Play soft hit
			playSoftHit();
		}
	}

	public void playPulse()
    {
		// Rate between 0.7 and 0.9.
		float rate = 0.7F + (random.nextFloat() * 0.2F);
    	soundPool.play(soundIds[1], 1.0f, 1.0f, 1, 0, rate);
   }

    public void stopSoundIfLoop(Context context, int soundId)
    {
		if(soundId == 5)
		{
			stopLoop();
		}
	}
    
    public void playBounce()
    {
		// Rate between 1.6 and 1.65.
		float rate = 1.6F + (random.nextFloat() * 0.05F);
    	soundPool.play(soundIds[2], 0.7f, 0.7f, 1, 0, rate);
	}
    
    public void playPickup()
    {
    	soundPool.play(soundIds[3], 1.0f, 1.0f, 1, 0, 0.6F);
    }

    public void playAlarm()
    {
    	soundPool.play(soundIds[4], 0.7f, 0.7f, 1, 0, 0.6F);
    }
    
    public void playSoftHit()
    {
    	soundPool.play(soundIds[7], 0.2f, 0.2f, 1, 0, 1.0F);
    }
   
    private void startLoop()
    {
    	// Stops any earlier loop first, so only one looping stream is tracked; loop -1 repeats
    	// until stopped.
    	if(streamId != -1)
    		soundPool.stop(streamId);
    	
    	streamId = soundPool.play(soundIds[5], 0.5f, 0.5f, 1, -1, 1.0F);
    }
    
    public void stopLoop()
    {
    	// The stop is skipped when the pool was never created, the sample has no id yet, or no
    	// loop has started.
    	if(soundIds[5] != -1 && soundPool != null && streamId != -1)
    		soundPool.stop(streamId);
    }

    public void playShipHit()
    {
    	soundPool.play(soundIds[6], 0.8f, 0.8f, 1, 0, 0.6F);
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Returns the same LocalBinder to every client.
        return binder;
    }
    
}
