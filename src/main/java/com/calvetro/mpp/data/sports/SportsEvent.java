/*
 * Wraps a sports item's JSON, reading participants and status from it; a missing participants
 * array becomes an empty one, so the count is then zero.
 */
package com.calvetro.mpp.data.sports;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sports item's event: its participants, each a name and a score, and its status.
 */
public class SportsEvent {
	private final JSONArray mParticipants;
	private final String mStatus;
	
	public SportsEvent(JSONObject item) {
		JSONArray participants = item.optJSONArray("participants");
		mParticipants = (participants != null) ? participants : new JSONArray();
		// optString gives an empty string when status is absent.
		mStatus = item.optString("status");
	}
	
	public int getParticipantCount() {
		return mParticipants.length();
	}
	
	public String getParticipantName(int index) {
		return mParticipants.optJSONObject(index).optString("name");
	}
	
	public String getParticipantScore(int index) {
		return mParticipants.optJSONObject(index).optString("score");
	}
	
	public String getStatus() {
		return mStatus;
	}
}
