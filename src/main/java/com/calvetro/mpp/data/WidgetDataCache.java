package com.calvetro.mpp.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each widget's state, by widget id: its category and the provider class it belongs to, its
 * position in the category and the category's item count, play mode, and whether a server update
 * runs for it.
 */
public class WidgetDataCache {
	private static final WidgetDataCache sInstance = new WidgetDataCache();
	
	private static class WidgetData {
		String mCategoryId;
		String mClassName;
		int mPosition;
		int mCount;
		boolean mPlayMode;
		boolean mServerUpdating;
	}
	
	private final Map<Integer, WidgetData> mWidgets = new HashMap<Integer, WidgetData>();
	
	public static WidgetDataCache getInstance() {
		return sInstance;
	}
	
	private WidgetData get(int widgetId) {
		WidgetData data = mWidgets.get(widgetId);
		if (data == null) {
			data = new WidgetData();
			mWidgets.put(widgetId, data);
		}
		return data;
	}
	
	public synchronized String getCategoryId(int widgetId) {
		return get(widgetId).mCategoryId;
	}
	
	/**
	 * Binds the widget of provider className to the category, at its start.
	 */
	public synchronized void setCategoryId(int widgetId, String categoryId, String className) {
		WidgetData data = get(widgetId);
		data.mCategoryId = categoryId;
		data.mClassName = className;
		data.mPosition = 0;
	}
	
	public synchronized int getPosition(int widgetId) {
		return get(widgetId).mPosition;
	}
	
	public synchronized void setPosition(int widgetId, int position) {
		get(widgetId).mPosition = position;
	}
	
	public synchronized int getCount(int widgetId) {
		return get(widgetId).mCount;
	}
	
	public synchronized void setCount(int widgetId, int count) {
		get(widgetId).mCount = count;
	}
	
	public synchronized boolean isPlayMode(int widgetId) {
		return get(widgetId).mPlayMode;
	}
	
	public synchronized void setIsPlayMode(int widgetId, boolean playMode) {
		get(widgetId).mPlayMode = playMode;
	}
	
	public synchronized boolean getServerUpdating(int widgetId) {
		return get(widgetId).mServerUpdating;
	}
	
	public synchronized void setServerUpdating(int widgetId, boolean updating) {
		get(widgetId).mServerUpdating = updating;
	}
	
	/**
	 * Drops the widgets of provider className.
	 */
	public synchronized void removeAllWidgets(String className) {
		Iterator<WidgetData> it = mWidgets.values().iterator();
		while (it.hasNext()) {
			if (className.equals(it.next().mClassName))
				it.remove();
		}
	}
}
