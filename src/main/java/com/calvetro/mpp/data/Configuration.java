/*
 * Loads the server address and category list once from a properties asset into static fields that
 * the data classes read. setApplicationContext must run before InitializeProperties, which opens
 * the asset through that context. Later calls return at once, because the bookmark list is no
 * longer null.
 */
package com.calvetro.mpp.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The app's settings file (assets/settings.properties): the content server's address and the
 * categories. Read once, by the first InitializeProperties after the context is set.
 */
public class Configuration {
	private static final String SETTINGS_FILE = "settings.properties";
	
	private static Context sContext;
	private static String sServerUrl;
	private static List<Bookmark> sBookmarks;
	
	public static void setApplicationContext(Context context) {
		sContext = context.getApplicationContext();
	}
	
	public static Context getApplicationContext() {
		return sContext;
	}
	
	public static synchronized void InitializeProperties() {
		if (sBookmarks != null)
			return;
		
		Properties props = new Properties();
		try (InputStream in = sContext.getAssets().open(SETTINGS_FILE)) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Can't read " + SETTINGS_FILE, e);
		}
		
		sServerUrl = props.getProperty("server");
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// Each comma-separated id, say news, takes its label from news.label and its flag from
		// news.scores, which parses as false when absent.
		for (String id : props.getProperty("categories").split(",")) {
			bookmarks.add(new Bookmark(id, props.getProperty(id + ".label"),
					Boolean.parseBoolean(props.getProperty(id + ".scores"))));
		}
		// Set last, so a failed read leaves it null and the next call retries.
		sBookmarks = bookmarks;
	}
	
	/**
	 * The content server's address, ending in '/'.
	 */
	public static String getServerUrl() {
		return sServerUrl;
	}
	
	public static List<Bookmark> getBookmarks() {
		return sBookmarks;
	}
}
