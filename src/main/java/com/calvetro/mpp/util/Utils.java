package com.calvetro.mpp.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.calvetro.mpp.MMAJunkie.R;

public class Utils {
	/**
	 * The time from then to now as a reader sees it, e.g. "5 minutes ago".
	 */
	public static String formatTimeSince(Context context, long now, long then) {
		return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}
	
	/**
	 * The drawable named after the category, when the app has one; else the generic thumb, or 0
	 * when fallBackToThumb is false.
	 */
	public static int getDrawableResource(Context context, String groupId, boolean fallBackToThumb) {
		int id = context.getResources().getIdentifier(groupId, "drawable", context.getPackageName());
		if (id == 0 && fallBackToThumb)
			id = R.drawable.thumb;
		return id;
	}
}
