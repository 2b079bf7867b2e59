package com.calvetro.mpp.data;

import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the app's default shared preferences.
 */
public class AppSettings {
	public static final String DOWNLOAD_IMAGES = "download_images";
	
	private static final AppSettings sInstance = new AppSettings();
	
	public static AppSettings getInstance() {
		return sInstance;
	}
	
	/**
	 * On unless the user has turned it off.
	 */
	@SuppressWarnings("deprecation")
	public boolean getDownloadImages() {
		return PreferenceManager.getDefaultSharedPreferences(Configuration.getApplicationContext())
				.getBoolean(DOWNLOAD_IMAGES, true);
	}
}
