package com.calvetro.mpp.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class VersionedScreenState {
	/**
	 * isInteractive replaced isScreenOn in API 20; older versions have only the latter.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			return pm.isInteractive();
		return pm.isScreenOn();
	}
}
