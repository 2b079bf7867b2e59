/*
 * Builds the RemoteViews for the large news widget, and tears down shared update state when the
 * last widget of this provider is removed. buildUpdate reads the widget's category and position
 * from WidgetDataCache and asks NewsWidget.getNextItem for the item in the requested direction. It
 * then picks a layout: a two-participant soccer or football scoreboard, a headline with thumbnail,
 * title and summary, a loading or empty message when the category exists but no item came back, or
 * the initial setup layout when no bookmark matches. The arrow, refresh and play buttons send
 * intents back to UpdateService, whose worker thread calls buildUpdate again.
 */
package com.calvetro.mpp.MMAJunkie;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class NewsWidgetLarge extends NewsWidget {
	private static final String TAG = "NewsWidgetLarge";
	
	/**
	 * Runs when the last instance of this provider is deleted: stops UpdateService, empties its
	 * request queue and drops this class's cached widget data.
	 */
	@Override
	public void onDisabled(Context context) {
		Diagnostics.w(TAG, "OnDisabled()");
		
		context.stopService(new Intent(context, UpdateService.class));
		
		UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
		WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
	}
	
	
	/**
	 * direction is -1 for previous, 1 for next and 0 to stay, as queued by UpdateService;
	 * forceRefresh goes to getNextItem and also turns the refresh button into an inert stop icon.
	 * Every branch assigns updateViews, so the result is never null.
	 */
	public static RemoteViews buildUpdate(Context context, int widgetId, int direction, boolean forceRefresh) {
		Diagnostics.d(TAG, "Building update: " + widgetId);
		
		Configuration.setApplicationContext(context);
		Configuration.InitializeProperties();
		
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		String groupId = dCache.getCategoryId(widgetId);
		
		GroupDataCache gDCache = GroupDataCache.getInstance();
		Bookmark bmark = gDCache.getBookmarkById(groupId);
		
		RemoteViews updateViews = null;
		Resources res = context.getResources();
		
		Intent config = new Intent(context, WidgetConfigureActivity.class);
		config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		config.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
		// Using widgetId as the request code keeps one PendingIntent per widget, because extras
		// alone do not make PendingIntents distinct; FLAG_UPDATE_CURRENT refreshes the extras of
		// an existing one.
		PendingIntent configPendingIntent = PendingIntent
			.getActivity(context, widgetId, config, PendingIntent.FLAG_UPDATE_CURRENT);
		
		/**
		 * Get the next item here.
		 */
		
		int position = dCache.getPosition(widgetId);

		Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);
		
		BaseItem nItem = NewsWidget.getNextItem(context, widgetId, groupId, position, direction, forceRefresh);
		
		if (nItem != null) {
			// The id is taken before resolveDupItem, so the click intent below carries the id of
			// the item as listed, not of the item it resolves to.
			String id = nItem.getId();
			if (nItem.isDupItem())
				nItem = nItem.resolveDupItem();
			
			if (nItem.isSoccerContent()) {
				SoccerEvent soccerEvent = (SoccerEvent) nItem.getParsedContent();
				// A scoreboard is shown only for a parsed event with exactly two participants;
				// otherwise updateViews stays null and the plain news layout below is used.
				if ((soccerEvent != null) && (soccerEvent.getParticipantCount() == 2)) {
					// its our prepared scoreboard, show the scoreboard!
					updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_soccer_large);
					updateViews = NewsWidget.getSoccerViews(context, updateViews, nItem, widgetId);
				}
			} else if (nItem.isFootballContent()) {
				FootballEvent footballEvent = (FootballEvent) nItem.getParsedContent();
				if ((footballEvent != null) && (footballEvent.getParticipantCount() == 2)) {
					// its our prepared scoreboard, show the scoreboard!
					updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_football_large);
					updateViews = NewsWidget.getFootballViews(context, updateViews, nItem, widgetId);
				}
			}
			
			if (updateViews == null) {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_news_large);
				
				Enclosure thumb = null;
				// With image downloads turned off, thumb stays null and a placeholder icon is
				// shown: rss_thumb for feeds, thumb for everything else.
				if (AppSettings.getInstance().getDownloadImages()) {
					thumb = nItem.getThumbnail();
				}
				
				if (thumb != null) {
					Bitmap bitmap = thumb.getBitmap();
					if (bitmap != null) {
						updateViews.setImageViewBitmap(R.id.headline_image, bitmap);
						updateViews.setViewVisibility(R.id.headline_image, View.VISIBLE);
					} else {
						int defaultIconId = Utils.getDrawableResource(context, groupId, true);
						updateViews.setImageViewResource(R.id.headline_image, defaultIconId);
						updateViews.setViewVisibility(R.id.headline_image, View.VISIBLE);
	
						// Registers a WidgetImageListener for this widget so it hears when the
						// image becomes ready.
						thumb.setImageReadyListener(new WidgetImageListener(context, widgetId), null);
					}
				} else {
					if (nItem.isFeed()) {
						updateViews.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
					} else {
						updateViews.setImageViewResource(R.id.headline_image, R.drawable.thumb);
					}
					updateViews.setViewVisibility(R.id.headline_image, View.VISIBLE);
				}
				
				if (!nItem.isUndated()) {
					long time = new Date().getTime();
					// Shows the time elapsed from the item's timestamp to now; undated items get
					// an empty timestamp.
					String formated_time = Utils.formatTimeSince(context, time, nItem.getTimestampLong());
					updateViews.setTextViewText(R.id.timestamp, formated_time);
				} else {
					updateViews.setTextViewText(R.id.timestamp, "");
				}
				
				SpannableString spannableTitle = new SpannableString(nItem.getTitle());
				// Read stories get a normal title and unread ones a bold title; the span covers
				// the whole title.
				if (nItem.isStoryRead())
					spannableTitle.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
				else
					spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);

				updateViews.setTextViewText(R.id.headline_title, spannableTitle);
				
				String storyTxt = nItem.getAbstractText();
				if (storyTxt != null && storyTxt.length() > 0) {
					// "<br/>" becomes a newline and any other tag is stripped by the non-greedy
					// match: "<b>Hi</b><br/>there" becomes "<b>Hi</b>\nthere", then "Hi\nthere". A
					// null or empty abstract is passed through unchanged.
					storyTxt = storyTxt.replaceAll("\\<br/>", "\n").replaceAll("\\<.*?>", "");
				}
				updateViews.setTextViewText(R.id.story_summary, storyTxt);
			}
			
			Intent clickIntent;
			// Photo items open the image viewer and all others open the item viewer; both get the
			// same extras.
			if (nItem.isPhoto()) {
				clickIntent = new Intent(context, ImageViewerActivity.class);
			} else {
				clickIntent = new Intent(context, ItemViewerActivity.class);
			}
			clickIntent.putExtra("restoreState", false);
			clickIntent.putExtra("BOOKMARKID", groupId);
			clickIntent.putExtra("STORY_ID", id);
			clickIntent.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
			
			Diagnostics.d(TAG, "UpdateIntent:" + id);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.story_layout, pendingIntent);
			
			// Read again after getNextItem has run, so the arrows reflect the cache as it is now
			// rather than the value logged above.
			int pos = dCache.getPosition(widgetId);
			// The left arrow is live only past the first item; at position 0 it sends
			// ACTION_DISABLED, which UpdateService ignores.
			if (pos > 0) {
				Intent intent = new Intent(UpdateService.ACTION_PREV);
				intent.setClass(context, UpdateService.class);
				intent.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
				updateViews.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.left, R.drawable.widget_previous);
			} else {
				Intent intent = new Intent(UpdateService.ACTION_DISABLED);
				intent.setClass(context, UpdateService.class);
				updateViews.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);
			}
			
			int count = dCache.getCount(widgetId);
			// The right arrow is live while items remain: with count 5, positions 0 to 3 enable it
			// and position 4 disables it; with count 0, 0 < -1 fails, so it is disabled.
			if (pos < (count - 1)) {
				Intent intent = new Intent(UpdateService.ACTION_NEXT);
				intent.setClass(context, UpdateService.class);
				intent.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
				updateViews.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.right, R.drawable.widget_next);
			} else {
				Intent intent = new Intent(UpdateService.ACTION_DISABLED);
				intent.setClass(context, UpdateService.class);
				updateViews.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
			}
			
			// During a forced refresh the refresh button shows a stop icon and does nothing when
			// tapped.
			if (forceRefresh) {
				Intent refresh = new Intent(UpdateService.ACTION_DISABLED);
				refresh.setClass(context, UpdateService.class);
				updateViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, widgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);
			} else {
				Intent refresh = new Intent(UpdateService.ACTION_REFRESH);
				refresh.setClass(context, UpdateService.class);
				refresh.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
				updateViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, widgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
			}
			
			Intent play = new Intent(UpdateService.ACTION_PLAY);
			play.setClass(context, UpdateService.class);
			play.putExtra(UpdateService.INTENT_WIDGETID, widgetId);
			// The icon shows pause while play mode is on and play while it is off; tapping it
			// toggles the mode in UpdateService.
			updateViews.setImageViewResource(R.id.play, dCache.isPlayMode(widgetId) ? R.drawable.widget_pause : R.drawable.widget_play);
			updateViews.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, widgetId, play, PendingIntent.FLAG_UPDATE_CURRENT));
			
			updateViews.setTextViewText(R.id.category, (bmark != null) ? bmark.Label : "");
			
			/**
			 * Use the config pending intent to allow configuration changes.
			 */
			updateViews.setOnClickPendingIntent(R.id.title_layout, configPendingIntent);
			
		} else if (bmark != null) {
			// The bookmark exists but no item came back: "no scores" or "no stories" is shown only
			// when the cache is empty and no server update is running; otherwise it shows the
			// loading text.
			int count = dCache.getCount(widgetId);
			boolean updating = dCache.getServerUpdating(widgetId);
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading_large);
			updateViews.setTextViewText(R.id.category, bmark.Label);
			if (count == 0 && !updating) {
				if (bmark.isSportsScore()) {
					updateViews.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
				} else {
					updateViews.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
				}
			} else {
				updateViews.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
			}
			
			Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + updating);
			
			updateViews.setOnClickPendingIntent(R.id.title_layout, configPendingIntent);
		} else {
			Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");
			
			// No bookmark matches the widget's category, so the initial layout is shown and its
			// button opens configuration.
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
			updateViews.setOnClickPendingIntent(R.id.widget_config, configPendingIntent);
		}
		
		return updateViews;
	}
}
