/*
 * Forwards accelerometer readings to native code while the host activity is visible and native
 * code has asked for them. The two commands set a "requested" flag and start or stop the sensor.
 * Lifecycle callbacks then stop listening on pause and stop, and register again on start or resume
 * only while that request stands. A separate "active" flag stops registration or unregistration
 * from being repeated.
 */
package com.alsano;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerPlugin extends BasePlugin implements SensorEventListener {
	/**
	 * Changed only by the commands, so it survives pause and resume and tells the lifecycle hooks
	 * whether to restart the sensor.
	 */
	private boolean 	m_bRequested;
	/**
	 * True while this object is registered with the SensorManager, and set only after registration
	 * succeeds.
	 */
	private boolean 	m_bActive = false;

	public AccelerometerPlugin() {
		registerCommand("accelerometer_start");
		registerCommand("accelerometer_stop");
	}

	@Override
	public void OnActivityCreate( BaseActivity activity ) {}

	@Override
	public void OnActivityDestroy( BaseActivity activity ) {}

	@Override
	public void OnActivityStart( BaseActivity activity ) {
		if ( m_bRequested ) {
			startAccelerometer( activity );
		}
	}
	
	@Override
	public void OnActivityStop( BaseActivity activity ) {
		// Both stop and pause unregister, but whichever comes second does nothing because
		// stopAccelerometer returns early when already inactive.
		stopAccelerometer( activity );
	}

	@Override
	public void OnActivityPause( BaseActivity activity ) {
		stopAccelerometer( activity );
	}

	@Override
	public void OnActivityResume( BaseActivity activity ) {
		if ( m_bRequested ) {
			startAccelerometer( activity );
		}
	}

	@Override
	public void OnActivityWindowFocusChanged( BaseActivity activity, boolean hasFocus ) {}

	@Override
	public boolean OnCommand( BaseActivity activity, String command, String param1, int param2 ) {
		// Returns true only for its own two commands, which lets BaseActivity log commands that no
		// plugin handled.
		if ( command.equals( "accelerometer_start" ) ) {
			m_bRequested = true;
			startAccelerometer( activity );
			return true;
		} else if ( command.equals( "accelerometer_stop" ) ) {
			m_bRequested = false;
			stopAccelerometer( activity );
			return true;
		}
		return false;
	}

	@Override
	public void onAccuracyChanged( Sensor sensor, int i ) {}

	@Override
	public void onSensorChanged( SensorEvent event ) {
		if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
			// Per the Android sensor API, values 0, 1 and 2 are acceleration along x, y and z in
			// m/s².
			NativeBridge.SetAccelerometer( event.values[0], event.values[1], event.values[2] );
		}
	}
	
	private void startAccelerometer( BaseActivity activity ) {
		if ( m_bActive ) {
			return;
		}

		try {
			SensorManager sensorManager = (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE );
			sensorManager.registerListener( this, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_NORMAL );

			// On an exception this stays false, so a later resume or start command tries again.
			m_bActive = true;
		} catch ( Exception e ) {
			NativeBridge.LogError( "startAccelerometer( ) failed: " + e );
		}
	}

	private void stopAccelerometer( BaseActivity activity ) {
		if ( !m_bActive ) {
			return;
		}

		try {
			SensorManager sensorManager = (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE );
			sensorManager.unregisterListener( this );

			m_bActive = false;
		} catch ( Exception e ) {
			NativeBridge.LogError( "stopAccelerometer( ) failed: " + e );
		}
	}
	
}
