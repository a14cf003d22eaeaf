/*
 * Draws the engine on an OpenGL ES 2 surface and forwards the surface's lifecycle, touches and
 * keys to NativeBridge. The view is its own renderer, so GL callbacks on the GL thread become
 * init, resize and per-frame calls, and losing the surface is reported before the superclass tears
 * it down. Touches are reported per pointer id, and keys other than the volume keys go to the
 * engine as pressed or released. WaitShutdown blocks its caller until RenderShutdown has run on
 * the GL thread.
 */
package com.alsano;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2 surface that the engine draws on. It is its own renderer, and hands touches and keys
 * to the engine.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public RenderView( Context context, boolean translucent, int depth, int stencil ) {
		super( context );
		if ( translucent ) {
			getHolder( ).setFormat( PixelFormat.TRANSLUCENT );
		}
		setEGLContextClientVersion( 2 );
		// Alpha bits are requested only for a translucent surface, matching the holder format set
		// above. GLSurfaceView needs this call and the client version before setRenderer, or it
		// throws.
		setEGLConfigChooser( 8, 8, 8, translucent ? 8 : 0, depth, stencil );
		setRenderer( this );
		// The view must hold focus to receive the key events that onKeyDown and onKeyUp forward.
		setFocusableInTouchMode( true );
	}

	@Override
	public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
		NativeBridge.RenderSurfaceInit( );
	}

	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height ) {
		NativeBridge.RenderSurfaceResize( width, height );
	}

	@Override
	public void onDrawFrame( GL10 gl ) {
		NativeBridge.RenderFrame( );
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		// The engine learns of the loss before the superclass handles the destroyed surface.
		NativeBridge.RenderSurfaceLost( );
		super.surfaceDestroyed( holder );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// The masked action drops the pointer-index bits, so a second finger's POINTER_DOWN or
		// POINTER_UP matches its case.
		switch ( event.getActionMasked( ) ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Every pointer in the event is reported by id. For example, a MOVE with two
				// fingers down makes two TouchRegister calls, one per id.
				for ( int i = 0; i < event.getPointerCount( ); i++ ) {
					NativeBridge.TouchRegister( event.getPointerId( i ), event.getX( i ), event.getY( i ) );
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Only the pointer named by the action index is released; the other fingers stay
				// registered.
				NativeBridge.TouchRelease( event.getPointerId( event.getActionIndex( ) ) );
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture releases every pointer still in the event.
				for ( int i = 0; i < event.getPointerCount( ); i++ ) {
					NativeBridge.TouchRelease( event.getPointerId( i ) );
				}
				break;
		}
		// Each action is consumed, so the view keeps receiving the rest of the gesture. Actions
		// without a case are dropped.
		return true;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Volume keys are left to the superclass so system volume control keeps working.
		if ( isSystemKey( keyCode ) ) {
			return super.onKeyDown( keyCode, event );
		}
		NativeBridge.SetKeyState( keyCode, true );
		return true;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		if ( isSystemKey( keyCode ) ) {
			return super.onKeyUp( keyCode, event );
		}
		NativeBridge.SetKeyState( keyCode, false );
		return true;
	}

	private static boolean isSystemKey( int keyCode ) {
		return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
	}

	/**
	 * Runs RenderShutdown on the GL thread and waits until it has run.
	 */
	public void WaitShutdown( ) {
		// queueEvent runs the runnable on the GL thread, and the latch makes this thread wait for
		// it. Calling this from the GL thread would block it before the queued event could run.
		final CountDownLatch done = new CountDownLatch( 1 );
		queueEvent( new Runnable( ) {
			public void run( ) {
				NativeBridge.RenderShutdown( );
				done.countDown( );
			}
		} );
		try {
			done.await( );
		} catch ( InterruptedException e ) {
			// On interrupt the flag is restored and the method returns without waiting for the
			// shutdown.
			Thread.currentThread( ).interrupt( );
		}
	}
}
