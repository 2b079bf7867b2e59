/*
 * Soccer's event, read the same way as any sports event.
 */
package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.sports.SportsEvent;

import org.json.JSONObject;

public class SoccerEvent extends SportsEvent {
	public SoccerEvent(JSONObject item) {
		super(item);
	}
}
