/*
 * Queues widget update requests and works through them on a single background thread, redrawing
 * each widget and scheduling auto-advance in play mode. onStart turns the widget buttons' actions
 * into WidgetRequestHolder entries in the static queue and starts a worker thread unless one is
 * already running. run takes requests until the queue is empty and redraws a widget through
 * updateAppWidget only while the screen is on. For widgets in play mode it sets an alarm that
 * sends ACTION_NEXT ten seconds later. sLock guards both the queue and sThreadRunning, so a
 * request added after the loop's last empty check finds the flag cleared and starts a new thread.
 */
package com.calvetro.mpp.MMAJunkie;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.VersionedScreenState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {
	public static final String ACTION_NEXT = "com.calvetro.mpp.MMAJunkie.ACTION_NEXT";
	public static final String ACTION_PREV = "com.calvetro.mpp.MMAJunkie.ACTION_PREV";
	public static final String ACTION_REFRESH = "com.calvetro.mpp.MMAJunkie.ACTION_REFRESH";
	public static final String ACTION_PLAY = "com.calvetro.mpp.MMAJunkie.ACTION_PLAY";
	public static final String ACTION_DISABLED = "com.calvetro.mpp.MMAJunkie.ACTION_DISABLED";
	public static final String INTENT_WIDGETID = "widgetId";
	private static final String TAG = "UpdateService";
	/**
	 * 10 * 1000 = 10000 ms between auto-advances in play mode.
	 */
	private static final long REFRESH_UPDATE_INTERVAL = 10 * 1000;
	
	private static Object sLock = new Object();
	
	/*
	 * This queue should only be modified while holding sLock.
	 */
	private static Queue<WidgetRequestHolder> sAppWidgetIds = new LinkedList<WidgetRequestHolder>();
	/**
	 * True from the moment onStart starts a thread until hasMoreUpdates finds the queue empty.
	 */
	private static boolean sThreadRunning = false;
	
	/**
	 * One queued request: mDirection is -1, 1 or 0, and mForceRefresh is false unless the boolean
	 * constructor sets it.
	 */
	public static class WidgetRequestHolder {
		protected int mWidgetID;
		protected int mDirection;
		protected boolean mForceRefresh;
		
		public WidgetRequestHolder(int id, int dir) {
			mWidgetID = id;
			mDirection = dir;
		}
		
		public WidgetRequestHolder(int id, boolean forceRefresh) {
			mWidgetID = id;
			mDirection = 0;
			mForceRefresh = forceRefresh;
		}
		
		public WidgetRequestHolder(int id) {
			mWidgetID = id;
			mDirection = 0;
		}
	}
	
	/**
	 * Appends in order without checking for duplicates, so the same widget can be redrawn several
	 * times in a row.
	 */
	public static void requestUpdate(WidgetRequestHolder[] ids) {
		synchronized (sLock) {
			for (WidgetRequestHolder widgetId : ids) {
				sAppWidgetIds.add(widgetId);
			}
		}	
	}
	
	public static void requestUpdate(int[] ids) {
		synchronized (sLock) {
			for (int id : ids) {
				Diagnostics.d(TAG, "Added widgetId: " + id);
				sAppWidgetIds.add(new WidgetRequestHolder(id));
			}
		}	
	}
	
	public static void requestUpdate(int id) {
		synchronized (sLock) {
			Diagnostics.d(TAG, "Added Id" + id);
			sAppWidgetIds.add(new WidgetRequestHolder(id));
		}	
	}
	
	/**
	 * Queue.remove uses equals, which this holder doesn't override, so only these exact instances
	 * are removed.
	 */
	public static void removeUpdate(WidgetRequestHolder[] ids) {
		synchronized (sLock) {
			for (WidgetRequestHolder widgetId : ids) {
				sAppWidgetIds.remove(widgetId);
			}
		}	
	}
	
	public static void removeUpdate(int[] ids) {
		synchronized (sLock) {
			for (int id : ids) {
				// drop every queued request for this widget
				Iterator<WidgetRequestHolder> it = sAppWidgetIds.iterator();
				while (it.hasNext()) {
					if (it.next().mWidgetID == id)
						it.remove();
				}
			}
		}	
	}
	
	/**
	 * Empties the entire queue without consulting className, so pending requests for every
	 * provider are dropped.
	 */
	public static void removeUpdate(String className) {
		synchronized (sLock) {
			sAppWidgetIds.clear();
		}
	}
	
	private static WidgetRequestHolder getNextUpdate() {
		synchronized (sLock) {
			if (sAppWidgetIds.peek() == null)
				return null;
			else
				return sAppWidgetIds.poll();
		}
	}
	
	/**
	 * Returns false when the id has no provider info or its provider is neither widget class; run
	 * then drops every queued request for that id.
	 */
	public static boolean updateAppWidget(Context context, int appWidgetId, int direction, boolean forceRefresh) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);
		
		if (info != null) {
			String provider = info.provider.getClassName();
			RemoteViews updateViews = null;
			
			if (provider.equals(NewsWidget.class.getName())) {
				updateViews = NewsWidget.buildUpdate(context, appWidgetId, direction, forceRefresh);
			} else if (provider.equals(NewsWidgetLarge.class.getName())) {
				updateViews = NewsWidgetLarge.buildUpdate(context, appWidgetId, direction, forceRefresh);
			}
			
			if (updateViews != null) {
				widgetManager.updateAppWidget(appWidgetId, updateViews);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// With no intent, the id stays 0 and the action stays "", so no branch matches and control
		// goes straight to the thread start. A missing extra gives -1, which every branch rejects
		// through its > 0 check.
		int appWidgetId = 0;
		String action = "";
		
		if (intent != null) {
			appWidgetId = intent.getIntExtra(INTENT_WIDGETID, -1);
			action = intent.getAction();
			if (action == null)
			{
				Diagnostics.d(TAG, "getAction() returned null value, default to ACTION_PLAY");
				action = ACTION_PLAY;
			}
		}
		
		Diagnostics.i(TAG, "onStart - widgetId: " + appWidgetId + " action: " + action);
		
		if (ACTION_PREV.equals(action)) {
			Diagnostics.d(TAG, "Requested ACTION_PREV action - widgetId=" + appWidgetId);
			if (appWidgetId > 0)
				requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(appWidgetId, -1) });
		} else if (ACTION_NEXT.equals(action)) {
			Diagnostics.d(TAG, "Requested ACTION_NEXT action - widgetId=" + appWidgetId);
			if (appWidgetId > 0)
				requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(appWidgetId, 1) });
		} else if (ACTION_REFRESH.equals(action)) {
			if (appWidgetId > 0) {
				Diagnostics.d(TAG, "ACTION_REFRESH - widgetId=" + appWidgetId);
				requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(appWidgetId, true) });
			}
		} else if (ACTION_PLAY.equals(action)) {
			if (appWidgetId > 0) {
				WidgetDataCache dCache = WidgetDataCache.getInstance();
				
				// Toggles play mode before queueing a direction-0 redraw, so the play/pause icon
				// updates without moving.
				dCache.setIsPlayMode(appWidgetId, !dCache.isPlayMode(appWidgetId));
				
				Diagnostics.d(TAG, "ACTION_PLAY - widgetId=" + appWidgetId + " - on: " +  dCache.isPlayMode(appWidgetId));
				
				requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(appWidgetId, 0) });
				
				// When play mode turns off, the pending auto-advance alarm is cancelled. The
				// PendingIntent is rebuilt with the same action, class and request code that run
				// uses, so it matches the one already scheduled.
				if (!dCache.isPlayMode(appWidgetId)) {
					Intent updateIntent = new Intent(UpdateService.ACTION_NEXT);
					updateIntent.setClass(this, UpdateService.class);
					updateIntent.putExtra(INTENT_WIDGETID, appWidgetId);
					Diagnostics.i(TAG, "Removing next update for: " + appWidgetId);
					PendingIntent pendingIntent = PendingIntent.getService(this, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null)  alarmManager.cancel(pendingIntent);
				}
			}
		} else if (ACTION_DISABLED.equals(action)) {
			Diagnostics.d(TAG, "ACTION_DISABLED - disabled button pressed, do nothing");
			
			// Returns before the thread start, so disabled buttons cause no work at all.
			return;
		}
		
		/**
		 * Start worker thread to process updates if it isn't already running.
		 */
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean ret = !sAppWidgetIds.isEmpty();
			if (!ret) sThreadRunning = false;
			return ret;
		}
	}

	@Override
	public void run() {
		Configuration.setApplicationContext(this);
		
		// Gives the worker thread a Looper, which Android requires before code on that thread
		// creates a Handler.
		Looper.prepare();
	
		while(hasMoreUpdates()) {
			WidgetRequestHolder nWidget = getNextUpdate();
			// The queue may have been emptied (widget disabled) since hasMoreUpdates.
			if (nWidget == null)
				continue;
			int appWidgetId = nWidget.mWidgetID;
			Diagnostics.v(TAG, "run - Widget ID:" + appWidgetId);
			
			// With the screen off the widget is not redrawn, but the play-mode alarm below is
			// still scheduled.
			if (VersionedScreenState.isScreenOn(this)) {
				if (!updateAppWidget(this, appWidgetId, nWidget.mDirection, nWidget.mForceRefresh)) {
					Diagnostics.d(TAG, "Remove from update Widget ID:" + appWidgetId);
					removeUpdate(new int[] { appWidgetId });
				}
			}
			
			/**
			 * Check to see if we are in play mode
			 */
			if (WidgetDataCache.getInstance().isPlayMode(appWidgetId)) {
				Intent updateIntent = new Intent(UpdateService.ACTION_NEXT);
				updateIntent.setClass(this, UpdateService.class);
				updateIntent.putExtra(INTENT_WIDGETID, appWidgetId);
				
				long time = System.currentTimeMillis() + REFRESH_UPDATE_INTERVAL;
				Diagnostics.i(TAG, "Scheduling next update for: " + appWidgetId + " time: " + time);
				PendingIntent pendingIntent = PendingIntent.getService(this, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// Cancelling first means only one pending advance exists per widget; RTC alarms
				// don't wake the device.
				alarmManager.cancel(pendingIntent);
	            alarmManager.set(AlarmManager.RTC,time,pendingIntent);
			}
		}
		
		// Reached once hasMoreUpdates has cleared sThreadRunning, so the service stops itself.
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service can't be bound and is used only through start intents.
		return null;
	}
}
