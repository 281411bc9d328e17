package com.ixronix.ul.debug;

import android.util.Log;

/**
 * Debug logging of the library, forwarded to android.util.Log.
 */
public class ULLog {

	public static void d(String tag, String msg) {
		// Every message goes out at debug level; nothing here turns it off.
		Log.d(tag, msg);
	}
}
