/*
 * Builds the RemoteViews for the large news widget and tears down its shared update state when the
 * last instance is removed. buildUpdate reads the widget's category and position from
 * WidgetDataCache, asks the inherited getNextItem for the item to show, and picks a layout. The
 * layout is a two-team soccer or football scoreboard, a news card with image, time, title and
 * summary, a loading or empty message, or the initial setup view. It then wires the story, arrow,
 * refresh, play and title taps to ItemViewerActivity, ImageViewerActivity, WidgetConfigureActivity
 * or UpdateService intents. UpdateService calls it for each queued request.
 */
package com.calvetro.mpp.MMAJunkie.Amazon;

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
	 * Runs when the last instance of this widget is removed. It stops the update service, empties
	 * the shared update queue and drops this class's widget data from WidgetDataCache, so no
	 * queued request or stale state outlives the widgets.
	 */
	@Override
	public void onDisabled(Context context) {
		Diagnostics.w(TAG, "OnDisabled()");

		context.stopService(new Intent(context, UpdateService.class));
		UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
		WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
	}

	/**
	 * Returns a non-null RemoteViews for every path. The dir value is passed unchanged to
	 * getNextItem; UpdateService sends -1 for previous, +1 for next and 0 to redraw. While refresh
	 * is true, the refresh button is drawn as a stop icon that does nothing.
	 */
	public static RemoteViews buildUpdate(Context context, int appWidgetId, int dir, boolean refresh) {

		Diagnostics.d(TAG, "Building update: " + appWidgetId);

		// The configuration is initialised before any cache is read, because this can run on the
		// UpdateService worker thread without the application having set it up first.
		Configuration.setApplicationContext(context);
		Configuration.InitializeProperties();

		WidgetDataCache dCache = WidgetDataCache.getInstance();

		String groupId = dCache.getCategoryId(appWidgetId);

		GroupDataCache cache = GroupDataCache.getInstance();
		Bookmark bmark = cache.getBookmarkById(groupId);
		Resources res = context.getResources();

		RemoteViews views = null;
		BaseItem nItem = null;
		String originalItemId;

		// Opens the configuration screen for this widget. It is bound to the title bar in every
		// layout that has one, and to the whole view in the initial setup layout.
		Intent configure = new Intent(context, WidgetConfigureActivity.class);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configure.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

		PendingIntent pendingConfig = PendingIntent.getActivity(context, appWidgetId,
		        configure, PendingIntent.FLAG_UPDATE_CURRENT);

		int position = dCache.getPosition(appWidgetId);
		Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + dir);

		nItem = getNextItem(context, appWidgetId, groupId, position, dir, refresh);
		if (nItem != null) {

			// The id is kept before duplicate resolution, so the story intent names the item as it
			// is stored in the widget's list, while the display uses the resolved item.
			originalItemId = nItem.getId();
			if (nItem.isDupItem()) {
				nItem = nItem.resolveDupItem();
			}

			// Check for soccer events first
			if (nItem.isSoccerContent()) {
				SoccerEvent soccerEvent = (SoccerEvent) nItem.getParsedContent();
				// A scoreboard is used only when the parsed event has exactly two participants.
				// Otherwise views stays null and the item falls through to the plain news layout
				// below.
				if (soccerEvent != null && soccerEvent.getParticipantCount() == 2) {
					views = new RemoteViews(context.getPackageName(), R.layout.widget_soccer_large);
					views = getSoccerViews(context, views, nItem, appWidgetId);
				}
			} else if (nItem.isFootballContent()) {
				FootballEvent fEvent = (FootballEvent) nItem.getParsedContent();
				if (fEvent != null && fEvent.getParticipantCount() == 2) {
					views = new RemoteViews(context.getPackageName(), R.layout.widget_football_large);
					views = getFootballViews(context, views, nItem, appWidgetId);
				}
			}

			if (views == null) {
				// Default news layout
				views = new RemoteViews(context.getPackageName(), R.layout.widget_news_large);

				Enclosure enclosure = null;
				AppSettings as = AppSettings.getInstance();
				// With image downloads turned off, enclosure stays null and the static thumbnail
				// branch is used even if the item has a picture.
				if (as.getDownloadImages()) {
					enclosure = nItem.getThumbnail();
				}

				if (enclosure != null) {
					Bitmap bmp = enclosure.getBitmap();
					if (bmp != null) {
						views.setImageViewBitmap(R.id.headline_image, bmp);
						views.setViewVisibility(R.id.headline_image, View.VISIBLE);
					} else {
						int drawableId = Utils.getDrawableResource(context, groupId, true);
						views.setImageViewResource(R.id.headline_image, drawableId);
						views.setViewVisibility(R.id.headline_image, View.VISIBLE);

						enclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
					}
				} else {
					if (nItem.isFeed()) {
						views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
					} else {
						views.setImageViewResource(R.id.headline_image, R.drawable.thumb);
					}

					views.setViewVisibility(R.id.headline_image, View.VISIBLE);
				}

				// Undated items get an empty timestamp. Otherwise the text is the time elapsed
				// from the item's timestamp to now, as formatted by Utils.formatTimeSince.
				if (!nItem.isUndated()) {
					long now = new Date().getTime();
					String formated_time = Utils.formatTimeSince(context, now,
					        nItem.getTimestampLong());
					views.setTextViewText(R.id.timestamp, formated_time);
				} else {
					views.setTextViewText(R.id.timestamp, "");
				}

				SpannableString s = new SpannableString(nItem.getTitle());
				// Unread stories are shown in bold across the whole title and read ones in normal
				// weight, so the span always covers the full title length.
				if (nItem.isStoryRead()) {
					s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
				} else {
					s.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);
				}
				views.setTextViewText(R.id.headline_title, s);

				String storyTxt = nItem.getAbstractText();
				// Line breaks written as <br/> become newlines first, and only then are all other
				// tags stripped. The match is non-greedy, so "<b>Win</b><br/>Now" becomes
				// "Win\nNow". A null or empty summary is passed through unchanged.
				if (storyTxt != null && storyTxt.length() > 0) {
					storyTxt = storyTxt.replaceAll("\\<br/>", "\n").replaceAll("\\<.*?>", "");
				}
				views.setTextViewText(R.id.story_summary, storyTxt);
			}

			// Photo items open the image viewer and all others open the item viewer. Both carry
			// the bookmark id, the stored story id and the widget id.
			Intent clickIntent;
			if (nItem.isPhoto()) {
				clickIntent = new Intent(context, ImageViewerActivity.class);
			} else {
				clickIntent = new Intent(context, ItemViewerActivity.class);
			}

			clickIntent.putExtra("restoreState", false);
			clickIntent.putExtra("BOOKMARKID", groupId);
			clickIntent.putExtra("STORY_ID", originalItemId);
			clickIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
			Diagnostics.d(TAG, "UpdateIntent:" + originalItemId);
			PendingIntent pending = PendingIntent.getActivity(context, appWidgetId,
			        clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.story_layout, pending);

			// ----------
			// Left
			int newPosition = dCache.getPosition(appWidgetId);
			// The position is read again instead of reusing position, so the arrows follow
			// whatever the cache holds after getNextItem. The left arrow is live only above index
			// 0.
			if (newPosition > 0) {
				Intent updatePrev = new Intent(UpdateService.ACTION_PREV);
				updatePrev.setClass(context, UpdateService.class);
				updatePrev.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

				views.setOnClickPendingIntent(R.id.left, PendingIntent
				        .getService(context, appWidgetId, updatePrev,
				                PendingIntent.FLAG_UPDATE_CURRENT));

				views.setImageViewResource(R.id.left, R.drawable.widget_previous);
			} else {
				// Disabled buttons are still wired to ACTION_DISABLED, which UpdateService
				// ignores. A tap therefore starts the service and then returns without queueing
				// anything.
				Intent updatePrev = new Intent(UpdateService.ACTION_DISABLED);
				updatePrev.setClass(context, UpdateService.class);

				views.setOnClickPendingIntent(R.id.left, PendingIntent
				        .getService(context, appWidgetId, updatePrev,
				                PendingIntent.FLAG_UPDATE_CURRENT));

				views.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);
			}

			// ----------
			// Right
			int size = dCache.getCount(appWidgetId);
			// The right arrow is live only before the last index. With size 5, positions 0 through
			// 3 enable it and position 4 disables it.
			if (newPosition < size - 1) {
				Intent updateNext = new Intent(UpdateService.ACTION_NEXT);
				updateNext.setClass(context, UpdateService.class);
				updateNext.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

				views.setOnClickPendingIntent(R.id.right, PendingIntent
				        .getService(context, appWidgetId, updateNext,
				                PendingIntent.FLAG_UPDATE_CURRENT));

				views.setImageViewResource(R.id.right, R.drawable.widget_next);
			} else {
				Intent updateNext = new Intent(UpdateService.ACTION_DISABLED);
				updateNext.setClass(context, UpdateService.class);

				views.setOnClickPendingIntent(R.id.right, PendingIntent
				        .getService(context, appWidgetId, updateNext,
				                PendingIntent.FLAG_UPDATE_CURRENT));

				views.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
			}

			// ----------
			// Refresh
			if (refresh) {
				Intent updateRefresh = new Intent(UpdateService.ACTION_DISABLED);
				updateRefresh.setClass(context, UpdateService.class);

				views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(
				        context, appWidgetId, updateRefresh,
				        PendingIntent.FLAG_UPDATE_CURRENT));
				views.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);
			} else {
				Intent updateRefresh = new Intent(UpdateService.ACTION_REFRESH);
				updateRefresh.setClass(context, UpdateService.class);
				updateRefresh.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

				views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(
				        context, appWidgetId, updateRefresh,
				        PendingIntent.FLAG_UPDATE_CURRENT));
				views.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
			}

			// ----------
			// Play
			Intent updatePlay = new Intent(UpdateService.ACTION_PLAY);
			updatePlay.setClass(context, UpdateService.class);
			updatePlay.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

			// The icon shows the mode a tap would leave. Pause is shown while auto-advance is on,
			// and UpdateService toggles the mode when it receives ACTION_PLAY.
			views.setImageViewResource(R.id.play, dCache.isPlayMode(appWidgetId) ?
			        R.drawable.widget_pause : R.drawable.widget_play);

			views.setOnClickPendingIntent(R.id.play, PendingIntent
			        .getService(context, appWidgetId, updatePlay,
			                PendingIntent.FLAG_UPDATE_CURRENT));

			views.setTextViewText(R.id.category, (bmark != null) ? bmark.Label : "");

			views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
		} else {
			// No item is available. If the category exists, a loading layout is shown. It says
			// there is nothing to show only when the list is empty and no server update is
			// pending; otherwise it says headlines are loading.
			if (bmark != null) {
				int count = dCache.getCount(appWidgetId);
				boolean serverUpdating = dCache.getServerUpdating(appWidgetId);

				views = new RemoteViews(context.getPackageName(), R.layout.widget_loading_large);
				views.setTextViewText(R.id.category, bmark.Label);

				if (count == 0 && !serverUpdating) {
					if (bmark.isSportsScore()) {
						views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
					} else {
						views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
					}
				} else {
					views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
				}
				Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + serverUpdating);

				views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
			} else {
				// The category id did not match any bookmark, so the initial layout is shown and
				// the whole view opens configuration.
				Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");

				views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
				views.setOnClickPendingIntent(R.id.widget_config, pendingConfig);
			}
		}

		return views;
	}
}
