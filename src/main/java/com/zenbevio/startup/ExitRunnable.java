/*
 * A Runnable whose run call ends the whole process with exit status zero.
 */
package com.zenbevio.startup;

final class ExitRunnable implements Runnable {

	@Override
	public void run() {
		// Status 0 reports normal termination, and this call does not return when the exit
		// succeeds.
		System.exit(0);
	}

}
