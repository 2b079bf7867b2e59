package com.calvetro.mpp.MMAJunkie.Amazon;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The Amazon store build's small widget: the MMAJunkie one, with this flavor's UpdateService and
 * configuration screen.
 */
public class NewsWidget extends com.calvetro.mpp.MMAJunkie.NewsWidget {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		UpdateService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, UpdateService.class));
	}
	
	public static RemoteViews buildUpdate(Context context, int widgetId, int direction, boolean forceRefresh) {
		return buildUpdate(context, widgetId, direction, forceRefresh, WidgetConfigureActivity.class);
	}
}
