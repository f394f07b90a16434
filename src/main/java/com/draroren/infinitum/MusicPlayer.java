package com.draroren.infinitum;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicPlayer {
   MediaPlayer player = null;
   Context context = null;
   private int resourceId = -1;
   private int pausedPosition;
   
   public MusicPlayer() {
   }
   
   
   /**
    * The player field is cleared, so ensurePlayer makes a new one.
    */
   public void release() {
		resourceId = -1;
		if(player != null) {
			if(player.isPlaying()) player.stop();
			player.reset();
			player.release();
			player = null;
		}	   
   }
   
   /**
    * The volume is applied only while playing.
    */
   public void setVolume(float volume) {
		if(player != null) {
			if(player.isPlaying()) {
				player.setVolume(volume, volume);
			}
		}
   }
   
   
   public void ensurePlayer(Context context) {
		if(player == null) {
			player = new MediaPlayer();
		}   
   }
   
   
    public void play(Context context, int resourceId) {
    	this.context = context;
    	release();
    	this.resourceId = resourceId;
		player = MediaPlayer.create(this.context, this.resourceId);
		player.setLooping(true);
	    player.start();
    }
    
    /**
     * After stop() a MediaPlayer cannot simply restart, so resume releases it and builds a new one.
     * pausedPosition stays 0 when nothing was playing, and resume then does nothing; a resume
     * clears it, so only the first resume after a pause plays.
     */
    public void pause() { 
 	    if( player != null) {
 	    	pausedPosition = 0;
		    if(player.isPlaying()) {
			    pausedPosition = player.getCurrentPosition();
		    	player.stop();
		    }	    	
	    }	
    }
    
    public void resume() {
		 if(player == null) return;
		 if(pausedPosition == 0) return;
		 if(resourceId == -1) return;
		 player.release();
		 player = MediaPlayer.create(this.context, this.resourceId);
		 player.setLooping(true);	
		 player.seekTo(pausedPosition);
	 	 player.start();	
		 pausedPosition = 0;
    }
    
    
}
