package com.calvetro.mpp.data;

import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One item of a category, as the content server gives it.
 */
public class BaseItem {
	/*
	 * The ids of the items opened in a viewer.
	 */
	private static final Set<String> sReadIds = Collections.synchronizedSet(new HashSet<String>());
	
	private final String mGroupId;
	private final JSONObject mJson;
	private final Enclosure mThumbnail;
	
	public BaseItem(String groupId, JSONObject json) {
		mGroupId = groupId;
		mJson = json;
		String thumbnail = json.optString("thumbnail", null);
		mThumbnail = (thumbnail != null) ? new Enclosure(Configuration.getServerUrl() + thumbnail) : null;
	}
	
	public String getId() {
		return mJson.optString("id");
	}
	
	public String getTitle() {
		return mJson.optString("title");
	}
	
	public String getAbstractText() {
		return mJson.optString("abstract", null);
	}
	
	/**
	 * Milliseconds since the epoch.
	 */
	public long getTimestampLong() {
		return mJson.optLong("timestamp");
	}
	
	public boolean isUndated() {
		return !mJson.has("timestamp");
	}
	
	public boolean isFeed() {
		return "feed".equals(mJson.optString("type"));
	}
	
	public boolean isPhoto() {
		return "photo".equals(mJson.optString("type"));
	}
	
	public boolean isSoccerContent() {
		return "soccer".equals(mJson.optString("type"));
	}
	
	public boolean isFootballContent() {
		return "football".equals(mJson.optString("type"));
	}
	
	/**
	 * The SoccerEvent or FootballEvent that a sports item holds; null for other items.
	 */
	public Object getParsedContent() {
		if (isSoccerContent())
			return new SoccerEvent(mJson);
		if (isFootballContent())
			return new FootballEvent(mJson);
		return null;
	}
	
	/**
	 * Null when the item has no picture.
	 */
	public Enclosure getThumbnail() {
		return mThumbnail;
	}
	
	public boolean isStoryRead() {
		return sReadIds.contains(getId());
	}
	
	public void setStoryRead() {
		sReadIds.add(getId());
	}
	
	public boolean isDupItem() {
		return mJson.has("dup");
	}
	
	/**
	 * The item of the same category that this one repeats, or this one when that is not there.
	 */
	public BaseItem resolveDupItem() {
		BaseItem original = GroupDataCache.getInstance().getItemById(mGroupId, mJson.optString("dup"));
		return (original != null) ? original : this;
	}
}
