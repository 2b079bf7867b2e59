/*
 * Football's event, read the same way as any sports event.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.sports.SportsEvent;

import org.json.JSONObject;

public class FootballEvent extends SportsEvent {
	public FootballEvent(JSONObject item) {
		super(item);
	}
}
