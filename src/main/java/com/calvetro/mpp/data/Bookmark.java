/*
 * One category's id, display label, and whether it shows scores rather than stories, read from the
 * settings file.
 */
package com.calvetro.mpp.data;

/**
 * A category from the settings file.
 */
public class Bookmark {
	public final String Label;
	private final String mId;
	private final boolean mSportsScore;
	
	public Bookmark(String id, String label, boolean sportsScore) {
		mId = id;
		Label = label;
		mSportsScore = sportsScore;
	}
	
	public String getId() {
		return mId;
	}
	
	public boolean isSportsScore() {
		return mSportsScore;
	}
}
