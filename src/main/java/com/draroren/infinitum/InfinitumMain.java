/*
 * Hosts the game as a full-screen activity: it builds a GLSurfaceView driven by a shared GameScene
 * renderer, overlays an "Invert controls" check box, and forwards key and touch input to the
 * renderer once its loadComplete flag is set. Lifecycle callbacks pause and resume the GL view and
 * audio, hold a partial wake lock only between onResume and onPause, and write level and energy to
 * private shared preferences. The invert setting lives both in the invertControls field, read
 * through isInvertControls, and in the INVERTCONTROLS preference, and the check box listener keeps
 * the two in step.
 */
package com.draroren.infinitum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

/**
 * The main activity of the game
 */
public class InfinitumMain extends Activity 
{
	/**
	 * Acquired in onResume, then released and cleared in onPause, so it is held only while the
	 * activity is in the foreground.
	 */
	PowerManager.WakeLock wakeLock;

    public static GLSurfaceView surfaceView;
    /**
     * Static, so the renderer outlives a recreated activity: setupGameView builds a GameScene only
     * while this is null and otherwise attaches the existing one to the new surface view.
     */
    private static GameScene renderer;
    private boolean paused = false;
    private boolean glInitialized = false;
    private boolean invertControls = false;
    
    private CheckBox invertCheckBox;
    
    /**
     * Reads the OpenGL ES version the device declares; setupGameView uses the answer to decide
     * whether any game view is built at all.
     */
    private boolean supportsGles2()
    {
    	final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        return configurationInfo.reqGlEsVersion >= 131072; // 0x20000 = 2.0
    }
    
	private void saveProgress()
	{
		if(renderer == null)
			return;
		
		final int energy = renderer.playerShip.getEnergy();
		
		// Energy of 5 or less is never saved, so the level and energy stored earlier stay in
		// place.
		if(energy <= 5)
			return;
		
		final int level = renderer.scriptPlayer.getChoice();

		SharedPreferences savedData = this.getSharedPreferences("com.example.infinitum", MODE_PRIVATE);
		// Each value is written with its own synchronous commit. For the checksum, level 3 and
		// energy 40 store (3 + 40) ^ 54 = 43 ^ 54 = 29.
		savedData.edit().putInt("LEVEL", level).commit();
		savedData.edit().putInt("ENERGY", energy).commit();
		// Checksum over level and energy
		savedData.edit().putInt("CHECKSUM", (level + energy) ^ 54).commit();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupGameView()
	{
        // The surface view is created in every case, but it becomes the content view only when the
        // GLES 2 check passes; otherwise nothing is shown and glInitialized stays false, which
        // makes onPause and onResume skip the view and audio calls.
        surfaceView = new GLSurfaceView(this);
        
        // Check if the system supports OpenGL ES 2.0 (or runs on the emulator)
        if(supportsGles2() || "goldfish".equals(android.os.Build.HARDWARE))
        {
	        glInitialized = true;
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        invertCheckBox = new CheckBox(this);
	        invertCheckBox.setText("Invert controls");
	        invertCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
	        invertCheckBox.setTextColor(0xDDDDDDDD);
	        invertCheckBox.setButtonDrawable(R.drawable.checkboxdrawables);
	        
	        invertCheckBox.setLayoutParams(params);
	        
	        // setBackground exists only from API 16, so older releases take setBackgroundDrawable.
	        if (android.os.Build.VERSION.SDK_INT < 16) invertCheckBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_disabled_holo_light));
	        else invertCheckBox.setBackground(getResources().getDrawable(R.drawable.btn_default_disabled_holo_light));
	        invertCheckBox.setVisibility(View.INVISIBLE);
            SharedPreferences savedData = this.getSharedPreferences("com.example.infinitum", MODE_PRIVATE);
            // Any stored value other than 0 counts as inverted; a missing key reads as 0.
            if(savedData.getInt("INVERTCONTROLS", 0) == 0)
            {
            	invertCheckBox.setChecked(false);
            	invertControls = false;
            }
            else
            {
            	invertCheckBox.setChecked(true);
            	invertControls = true;
            }
	        
	        invertCheckBox.requestLayout();
	        
            // Request an OpenGL ES 2.0 compatible context.
            surfaceView.setEGLContextClientVersion(2);
            // Asks to keep the EGL context across onPause so GL resources need not be rebuilt,
            // where the device allows it.
            surfaceView.setPreserveEGLContextOnPause (true);
            
            if(renderer == null)
            	renderer = new GameScene(surfaceView.getContext(), this);
            
            // RGBA at 8 bits each, a 16-bit depth buffer and no stencil; the client version and
            // config chooser must be set before setRenderer, which starts the render thread.
            surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            surfaceView.setRenderer(renderer);
            // The surface view fills the window, and addContentView then stacks the check box
            // above it with the same wrap-content params.
            this.setContentView(surfaceView); 
            setInvertListener();
            this.addContentView(invertCheckBox, params);
            surfaceView.requestFocus();
        } 
	}
	
	/**
	 * Each click writes the new state to the INVERTCONTROLS preference and mirrors it in
	 * invertControls, so the value restored in setupGameView matches the player's last choice.
	 */
	private void setInvertListener()
	{
        invertCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view)
            {
            	SharedPreferences savedData = InfinitumMain.this.getSharedPreferences("com.example.infinitum", MODE_PRIVATE);
                if(((CheckBox) view).isChecked()) 
                {
                	savedData.edit().putInt("INVERTCONTROLS", 1).commit();
                	invertControls = true;
                }
                else 
                {
                	savedData.edit().putInt("INVERTCONTROLS", 0).commit();
                	invertControls = false;
                }
            }
        });
	}
	
	public class VisibilityTask implements Runnable
	{
		int visibility; 
		
		public void setVisibility(int value)
		{
			visibility = value;
		}
		
		@Override
		public void run()
		{
        	invertCheckBox.setVisibility(visibility);
        	invertCheckBox.bringToFront();
		}
	}
	
	/**
	 * Views may only be changed on the UI thread, so the change is posted with runOnUiThread; this
	 * lets callers on other threads, such as the GL render thread, show or hide the box.
	 */
	public void setCheckBoxVisibility(int value)
	{
		VisibilityTask task = new VisibilityTask();
		task.setVisibility(value);
		this.runOnUiThread(task);
	}
	
	public boolean isInvertControls()
	{
		return invertControls;
	}
	
    @Override
    public void onBackPressed()
    {
    	// Back sends the task to the background, keeping the activity alive instead of letting the
    	// default behaviour finish it.
    	moveTaskToBack(true);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupGameView();
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if(renderer != null && renderer.loadComplete)
    		saveProgress();
    	
    	if(invertCheckBox != null)
    		invertCheckBox.setOnCheckedChangeListener(null);
    }

    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Before loading finishes, keys get only the default handling. Both paths return true, so
		// every key-up is reported as consumed even when the renderer does not handle it.
		if(renderer != null && renderer.loadComplete)
		{
			boolean response = renderer.handleKey(keyCode, msg);
			
			if(response == false)
			{
				super.onKeyUp(keyCode, msg);
				response = true;
			}
			
			return response;
		}
		else
		{
			super.onKeyUp(keyCode, msg);
			return true;
		}
	}
	
    @Override
    protected void onPause() 
    {
        super.onPause();
        
        if(glInitialized == true)
        {
            // Pausing the surface view stops its render thread; both calls rely on the GL setup
            // that glInitialized marks.
            surfaceView.onPause();
            renderer.pauseAudio();
        }
        
        // Saved here as well: a task sent to the background may be killed without onDestroy.
        if(renderer != null && renderer.loadComplete)
        	saveProgress();
        
        if(wakeLock != null)
        {
    	    wakeLock.release();
    	    wakeLock = null;
        }
        
        paused = true;
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        if(glInitialized == true)
        	surfaceView.onResume();
        
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // A partial wake lock keeps the CPU running; the screen itself is kept on by
	    // FLAG_KEEP_SCREEN_ON from onCreate.
	    wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
	    wakeLock.acquire();
	    
	    if(renderer != null)
	    	renderer.resumeMusic();
   }

	@Override
	public synchronized boolean onTouchEvent(MotionEvent motionEvent)
	{
		// Touches are passed on only after loading, and the event is always reported as handled.
		if(renderer != null && renderer.loadComplete)
			renderer.handleTouch(motionEvent);
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
}
