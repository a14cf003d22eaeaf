/*
 * Base class for plugins, with no-op lifecycle hooks and hooks that return false to mean "not
 * handled". A subclass registers its command names in its constructor. BaseActivity.registerPlugin
 * later copies them into the activity's shared list.
 */
package com.alsano;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BasePlugin {
	/**
	 * Evaluated once, when this class is first loaded.
	 */
	protected static boolean 	DEBUG_MODE = NativeBridge.GetDebugMode( );
	private List<String>		m_SupportedCommands;

	protected void registerCommand( String commandName ) {
		// Created lazily, so a plugin that registers nothing keeps null and
		// RegisterSupportedCommands adds nothing.
		if ( m_SupportedCommands == null ) {
			m_SupportedCommands = new ArrayList<String>();
		}
		m_SupportedCommands.add( commandName );
	}

	public void RegisterSupportedCommands( List<String> commandList ) {
		if ( m_SupportedCommands == null ) {
			return;
		}
		for ( String str : m_SupportedCommands ) {
			commandList.add( str );
		}
	}
	
	public void OnActivityCreate( BaseActivity activity ) { }

	public void OnActivityDestroy( BaseActivity activity ) { }
	
	public void OnActivityPause( BaseActivity activity ) { }

	public void OnActivityResume( BaseActivity activity ) { }
	
	public void OnActivityStart( BaseActivity activity ) { }
	
	public void OnActivityStop( BaseActivity activity ) { }
	
	public void OnActivityWindowFocusChanged( BaseActivity activity, boolean hasFocus ) { }
	
	public boolean OnChildActivityResult( BaseActivity activity, int requestCode, int resultCode, Intent data ) { return false; }
	
	public boolean OnCommand( BaseActivity activity, String command, String param1, int param2 ) { return false; }
	
}
