/*
 * Offers a static initialize hook that accepts an Android Context but does nothing with it.
 */
package com.zenbevio.startup;

import android.content.Context;

public class ContextHelper {

	public static void initialize(Context context) {
	}

}
