/*
 * Hosts a render view and a list of plugins, passing each lifecycle event and child activity
 * result to every plugin. Commands from native code are also offered to every plugin. onCreate
 * starts the native bridge and registers plugins before building the layout, so each plugin's
 * command names are collected before any callback runs. onDestroy tells plugins first, then calls
 * WaitShutdown on the render view, closes the bridge and kills the process. Key events go only to
 * the render view.
 */
package com.alsano;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sydatro.CommonPlugin;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
	private FrameLayout 		m_MainLayout;
	private RenderView 			m_RenderView;
	private List<BasePlugin> 	m_Plugins = new ArrayList<BasePlugin>();
	private List<String> 		m_SupportedCommands = new ArrayList<String>();
	private int					m_RequestIDCounter = 1000;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Runs before initPlugins, whose plugin constructors first load BasePlugin and so run its
		// static call to NativeBridge.GetDebugMode.
		NativeBridge.init( this );

		initPlugins();	

		super.onCreate( savedInstanceState );

		// Must come before initMainLayout, which adds m_RenderView to the layout and would
		// otherwise add null.
		m_RenderView = initRenderView();
		m_MainLayout = initMainLayout();

		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityCreate( this );
		}
		setContentView( m_MainLayout );

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityDestroy( this );
		}

		super.onDestroy();

		if ( m_RenderView != null ) {
			m_RenderView.WaitShutdown();
			m_RenderView = null;
		}
		NativeBridge.close( );

		// Ends the whole process once the bridge is closed, so this activity instance is never
		// reused.
		Process.killProcess( Process.myPid( ) );
	}

	@Override
	protected void onStart() {
		super.onStart();
		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityStart( this );
		}
	}

	@Override
	protected void onStop() {
		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityStop( this );
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityPause( this );
		}

		// Pause runs in the reverse order of onResume: plugins first, then native code, then the
		// render view.
		NativeBridge.ActivityPause( );
		m_RenderView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_RenderView.onResume();
		
		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityResume( this );
		}

		NativeBridge.ActivityResume( );
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnActivityWindowFocusChanged( this, hasFocus );
		}

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		for ( BasePlugin plugin : m_Plugins ) {
			plugin.OnChildActivityResult( this, requestCode, resultCode, data );
		}
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		// Before the render view exists, or after onDestroy clears it, key events are reported as
		// unhandled.
		if ( m_RenderView == null ) {
			return false;
		}
		return m_RenderView.onKeyUp( keyCode, event );		
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( m_RenderView == null ) {
			return false;
		}
		return m_RenderView.onKeyDown( keyCode, event );		
	}

	protected void initPlugins() {
        registerPlugin( new FullScreenPlugin( ) );
        registerPlugin( new AccelerometerPlugin( ) );
        registerPlugin( new CommonPlugin( ) );
    }

	/**
	 * IDs start at 1000 and rise by one per call, so the first two calls return 1000 and 1001.
	 */
	public int reserveRequestID() {
		return m_RequestIDCounter++;
	}
	
	public boolean isCommandSupported( String command ) {
		for ( String str : m_SupportedCommands ) {
			if ( str.equals( command ) ) {
				return true;
			}
		}

		return false;
	}
	
	public void pluginCommand( String command, String param1, int param2 ) {
		boolean processed = false;
		
		// Every plugin sees the command, even after one has accepted it, so several plugins may
		// act on the same command.
		for ( BasePlugin plugin : m_Plugins ) {
			if ( plugin.OnCommand( this, command, param1, param2 ) ) {
				processed = true;
			}
		}

		if ( !processed ) {
			NativeBridge.LogError( "Command " + command + " not processed by any plugin." );
		}
	}

	protected void registerPlugin( BasePlugin plugin ) {
		m_Plugins.add( plugin );
		// Appends this plugin's command names to the shared list, keeping duplicates, which
		// isCommandSupported then searches.
		plugin.RegisterSupportedCommands( m_SupportedCommands );
	}

	protected RenderView initRenderView() {
		return new RenderView( getApplication(), false, 16, 8 );
	}

	protected FrameLayout initMainLayout() {
		FrameLayout mainLayout = new FrameLayout( getApplicationContext( ) );
		mainLayout.addView( m_RenderView );

		return mainLayout;
	}

	protected FrameLayout getMainLayout() {
		return m_MainLayout;
	}

}
