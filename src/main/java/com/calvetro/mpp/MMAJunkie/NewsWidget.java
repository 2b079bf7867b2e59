package com.calvetro.mpp.MMAJunkie;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * Small home-screen widget provider: the category and its current headline. It also holds what
 * both widgets share: which item a widget shows, the scoreboards, and the redraws.
 */
public class NewsWidget extends AppWidgetProvider {
	private static final String TAG = "NewsWidget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Diagnostics.d(TAG, "onUpdate()");
		UpdateService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, UpdateService.class));
	}
	
	/**
	 * Has the widget's own provider, of whichever flavor and size, queue a redraw of it, as an
	 * APPWIDGET_UPDATE from the launcher would.
	 */
	public static void redraw(Context context, int widgetId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(widgetId);
		if (info != null) {
			try {
				AppWidgetProvider provider = (AppWidgetProvider) Class.forName(info.provider.getClassName()).newInstance();
				provider.onUpdate(context, manager, new int[] { widgetId });
			} catch (ReflectiveOperationException e) {
				Diagnostics.w(TAG, "No provider for widget " + widgetId + ": " + e);
			}
		}
	}
	
	/**
	 * Moves from position by direction within the category's items, never past either end, and
	 * stores the new position and the item count; null when the category has no item. When
	 * forceRefresh is set or the category was never loaded, the widget is server-updating until a
	 * load from the content server ends, and is then redrawn.
	 */
	public static BaseItem getNextItem(final Context context, final int widgetId, String groupId, int position, int direction, boolean forceRefresh) {
		GroupDataCache gDCache = GroupDataCache.getInstance();
		if (gDCache.getBookmarkById(groupId) == null)
			return null;
		
		final WidgetDataCache dCache = WidgetDataCache.getInstance();
		List<BaseItem> items = gDCache.getItems(groupId);
		if (forceRefresh || items == null) {
			dCache.setServerUpdating(widgetId, true);
			gDCache.load(groupId, new Runnable() {
				@Override
				public void run() {
					dCache.setServerUpdating(widgetId, false);
					redraw(context, widgetId);
				}
			});
		}
		
		int count = (items != null) ? items.size() : 0;
		int pos = Math.max(0, Math.min(position + direction, count - 1));
		dCache.setPosition(widgetId, pos);
		dCache.setCount(widgetId, count);
		return (count > 0) ? items.get(pos) : null;
	}
	
	/**
	 * Fills the scoreboard with both participants' names and scores and the event's status.
	 */
	public static RemoteViews getSoccerViews(Context context, RemoteViews views, BaseItem item, int widgetId) {
		SportsEvent event = (SportsEvent) item.getParsedContent();
		views.setTextViewText(R.id.participant1_name, event.getParticipantName(0));
		views.setTextViewText(R.id.participant1_score, event.getParticipantScore(0));
		views.setTextViewText(R.id.participant2_name, event.getParticipantName(1));
		views.setTextViewText(R.id.participant2_score, event.getParticipantScore(1));
		views.setTextViewText(R.id.status, event.getStatus());
		return views;
	}
	
	/**
	 * The football scoreboard has the soccer one's views.
	 */
	public static RemoteViews getFootballViews(Context context, RemoteViews views, BaseItem item, int widgetId) {
		return getSoccerViews(context, views, item, widgetId);
	}
	
	/**
	 * Redraws the widget once its thumbnail is in.
	 */
	public static class WidgetImageListener implements Enclosure.ImageReadyListener {
		private final Context mContext;
		private final int mWidgetId;
		
		public WidgetImageListener(Context context, int widgetId) {
			mContext = context;
			mWidgetId = widgetId;
		}
		
		@Override
		public void onImageReady(Enclosure enclosure) {
			redraw(mContext, mWidgetId);
		}
	}
	
	public static RemoteViews buildUpdate(Context context, int widgetId, int direction, boolean forceRefresh) {
		return buildUpdate(context, widgetId, direction, forceRefresh, WidgetConfigureActivity.class);
	}
	
	/**
	 * The small widget, whose category opens configureActivity: the initial layout when no
	 * category is bound, else the current headline, or the loading or empty message.
	 */
	protected static RemoteViews buildUpdate(Context context, int widgetId, int direction, boolean forceRefresh, Class<?> configureActivity) {
		Configuration.setApplicationContext(context);
		Configuration.InitializeProperties();
		
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		String groupId = dCache.getCategoryId(widgetId);
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(groupId);
		
		Intent config = new Intent(context, configureActivity);
		config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		config.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, config, PendingIntent.FLAG_UPDATE_CURRENT);
		
		RemoteViews views;
		if (bmark == null) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
			views.setOnClickPendingIntent(R.id.widget_config, configPendingIntent);
			return views;
		}
		
		BaseItem nItem = getNextItem(context, widgetId, groupId, dCache.getPosition(widgetId), direction, forceRefresh);
		if (nItem != null) {
			String id = nItem.getId();
			if (nItem.isDupItem())
				nItem = nItem.resolveDupItem();
			
			views = new RemoteViews(context.getPackageName(), R.layout.widget_news);
			views.setTextViewText(R.id.headline_title, nItem.getTitle());
			views.setTextViewText(R.id.timestamp, nItem.isUndated() ? ""
					: Utils.formatTimeSince(context, new Date().getTime(), nItem.getTimestampLong()));
			
			Intent clickIntent = new Intent(context, nItem.isPhoto() ? ImageViewerActivity.class : ItemViewerActivity.class);
			clickIntent.putExtra("restoreState", false);
			clickIntent.putExtra("BOOKMARKID", groupId);
			clickIntent.putExtra("STORY_ID", id);
			clickIntent.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
			views.setOnClickPendingIntent(R.id.story_layout,
					PendingIntent.getActivity(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_loading_large);
			int message = R.string.loading_headlines;
			if (dCache.getCount(widgetId) == 0 && !dCache.getServerUpdating(widgetId))
				message = bmark.isSportsScore() ? R.string.no_scores : R.string.no_stories;
			views.setTextViewText(R.id.loading, context.getString(message));
		}
		
		views.setTextViewText(R.id.category, bmark.Label);
		views.setOnClickPendingIntent(R.id.category, configPendingIntent);
		return views;
	}
}
