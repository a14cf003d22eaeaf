/*
 * Hides the system bars. On KitKat and later it turns on sticky immersive mode at creation and
 * turns it on again after each system UI visibility change. On every resume it picks flags by API
 * level: low profile on 11–13, low profile plus fullscreen on 14–18, and immersive sticky from 19.
 */
package com.alsano;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class FullScreenPlugin extends BasePlugin {
	@Override
	public void OnActivityCreate( final BaseActivity activity ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			setImmersiveSticky( activity );
			View decorView = activity.getWindow( ).getDecorView( );
			// Applies the flags again each time the system reports a visibility change, for
			// example when the bars are shown, so the activity goes back to full screen.
			View.OnSystemUiVisibilityChangeListener listener = 
				new View.OnSystemUiVisibilityChangeListener() {
				    @Override
				    public void onSystemUiVisibilityChange(int visibility) {
				    	setImmersiveSticky( activity );
				    }
			};
			decorView.setOnSystemUiVisibilityChangeListener( listener );		
		}
	}

	@Override
	public void OnActivityDestroy( BaseActivity activity ) { }

	@Override
	public void OnActivityPause( BaseActivity activity ) { }

	@Override
	public void OnActivityResume( BaseActivity activity ) {
		hideToolbar( activity );
	}

	@Override
	public void OnActivityStart( BaseActivity activity ) { }
	
	@Override
	public void OnActivityStop( BaseActivity activity ) { }

	@Override
	public void OnActivityWindowFocusChanged( BaseActivity activity, boolean hasFocus ) { }
	
	/**
	 * The flags are newer than some supported API levels, and the runtime version checks below
	 * keep them from being used on those levels.
	 */
	@SuppressLint("NewApi")
	private void hideToolbar( BaseActivity activity ) {
		// For example, on API 16 the second branch runs: the status bar is hidden and the
		// navigation bar is only dimmed, not removed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			// for API level 11-13
			activity.getWindow( ).getDecorView( ).setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
		} else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
			// for API level 14-18
			activity.getWindow( ).getDecorView( ).setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN );
		} else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			// for API level 19 and above
			setImmersiveSticky( activity );
		}
	}

	@SuppressLint("NewApi")
	private void setImmersiveSticky( BaseActivity activity ) {
        // The LAYOUT flags lay the content out as if the bars were hidden, so the view does not
        // resize when the bars appear or disappear.
        activity.getWindow( ).getDecorView( ).setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |            
                View.SYSTEM_UI_FLAG_FULLSCREEN );
    }
	
}
