package com.calvetro.mpp.data;

import android.os.Handler;
import android.os.Looper;

import com.calvetro.mpp.debug.Diagnostics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The categories from the settings file, and each category's items as the content server last
 * gave them.
 */
public class GroupDataCache {
	private static final String TAG = "GroupDataCache";
	
	private static final GroupDataCache sInstance = new GroupDataCache();
	
	private final Map<String, List<BaseItem>> mItems = new HashMap<String, List<BaseItem>>();
	/*
	 * What to run when each running load ends, by category.
	 */
	private final Map<String, List<Runnable>> mLoading = new HashMap<String, List<Runnable>>();
	
	public static GroupDataCache getInstance() {
		return sInstance;
	}
	
	public Bookmark getBookmarkById(String groupId) {
		for (Bookmark bmark : Configuration.getBookmarks()) {
			if (bmark.getId().equals(groupId))
				return bmark;
		}
		return null;
	}
	
	/**
	 * Null until a load of the category has ended.
	 */
	public synchronized List<BaseItem> getItems(String groupId) {
		return mItems.get(groupId);
	}
	
	public synchronized BaseItem getItemById(String groupId, String itemId) {
		List<BaseItem> items = mItems.get(groupId);
		if (items != null) {
			for (BaseItem item : items) {
				if (item.getId().equals(itemId))
					return item;
			}
		}
		return null;
	}
	
	/**
	 * Loads the category from the content server on a thread of its own, then runs onDone on the
	 * main thread; while a load of it runs, onDone waits for that one. A failed load keeps the old
	 * items, or leaves the category empty when it had none.
	 */
	public void load(final String groupId, Runnable onDone) {
		synchronized (this) {
			List<Runnable> waiting = mLoading.get(groupId);
			if (waiting != null) {
				waiting.add(onDone);
				return;
			}
			waiting = new ArrayList<Runnable>();
			waiting.add(onDone);
			mLoading.put(groupId, waiting);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BaseItem> items = null;
				try {
					items = fetch(groupId);
				} catch (IOException | JSONException e) {
					Diagnostics.w(TAG, "Loading " + groupId + " failed: " + e);
				}
				
				List<Runnable> done;
				synchronized (GroupDataCache.this) {
					if (items != null)
						mItems.put(groupId, items);
					else if (!mItems.containsKey(groupId))
						mItems.put(groupId, new ArrayList<BaseItem>());
					done = mLoading.remove(groupId);
				}
				Handler main = new Handler(Looper.getMainLooper());
				for (Runnable r : done)
					main.post(r);
			}
		}).start();
	}
	
	private static List<BaseItem> fetch(String groupId) throws IOException, JSONException {
		String body;
		try (InputStream in = new URL(Configuration.getServerUrl() + groupId + ".json").openStream()) {
			body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		
		JSONArray array = new JSONObject(body).getJSONArray("items");
		List<BaseItem> items = new ArrayList<BaseItem>();
		for (int i = 0; i < array.length(); i++) {
			items.add(new BaseItem(groupId, array.getJSONObject(i)));
		}
		return items;
	}
}
