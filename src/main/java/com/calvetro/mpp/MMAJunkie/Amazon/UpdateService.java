/*
 * Serialises widget redraws through one static FIFO queue of WidgetRequestHolder entries, drained
 * by a single worker thread. onStart turns button intents into queued requests, toggles play mode,
 * and starts the worker if none is running. The queue and the running flag share one lock, so a
 * request added while the worker is draining is either picked up by it or starts a new thread. The
 * worker hands each request to updateAppWidget, which routes to NewsWidget or NewsWidgetLarge by
 * the widget's provider class. While play mode is on, it sets an alarm that sends ACTION_NEXT back
 * to this service ten seconds later.
 */
package com.calvetro.mpp.MMAJunkie.Amazon;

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
    private static final String TAG = "UpdateService";
	
    public static final String ACTION_PREV =
            "com.calvetro.mpp.MMAJunkie.Amazon.ACTION_PREV";
    public static final String ACTION_NEXT =
            "com.calvetro.mpp.MMAJunkie.Amazon.ACTION_NEXT";
    public static final String ACTION_DISABLED =
            "com.calvetro.mpp.MMAJunkie.Amazon.ACTION_DISABLED";
    public static final String ACTION_REFRESH =
            "com.calvetro.mpp.MMAJunkie.Amazon.ACTION_REFRESH";
    public static final String ACTION_PLAY =
            "com.calvetro.mpp.MMAJunkie.Amazon.ACTION_PLAY";

    public static final String INTENT_WIDGETID = "widgetId";
    
    // Queue to preserve ordering of updates
    private static Object sLock = new Object();
    /**
     * True while a worker thread owns the queue. It is set in onStart and cleared only by
     * hasMoreUpdates, both under sLock.
     */
    private static boolean sThreadRunning = false;
    private static Queue<WidgetRequestHolder> sAppWidgetIds = new LinkedList<WidgetRequestHolder>();
    
    /**
     * Delay in milliseconds between automatic advances in play mode, added to currentTimeMillis
     * when the alarm is set.
     */
    private static final long REFRESH_UPDATE_INTERVAL = 10000;

    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    public static void requestUpdate(WidgetRequestHolder[] appWidgetIds) {
    	synchronized (sLock) {
            for (WidgetRequestHolder appWidgetId : appWidgetIds) {
                sAppWidgetIds.add(appWidgetId);
            }
    	}
    }
    
    public static void requestUpdate(int[] appWidgetIds) {
    	synchronized (sLock) {
            for (int appWidgetId : appWidgetIds) {
            	Diagnostics.d(TAG, "Added widgetId: " + appWidgetId);
                sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
            }
    	}
    }
    
    public static void requestUpdate(int appWidgetId) {
    	synchronized (sLock) {
    		Diagnostics.d(TAG, "Added Id" + appWidgetId);
            sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
    	}
    }
    
    /**
     * WidgetRequestHolder does not override equals, so each element removes at most one queued
     * entry, and only if it is that same instance.
     */
    public static void removeUpdate(WidgetRequestHolder[] appWidgetIds) {
    	synchronized (sLock) {
            for (WidgetRequestHolder appWidgetId : appWidgetIds) {
                sAppWidgetIds.remove(appWidgetId);
            }
    	}
    }
    
    /**
     * Unlike the holder overload, this removes every queued request whose widget id matches,
     * whatever its direction or refresh flag.
     */
    public static void removeUpdate(int[] appWidgetIds) {
    	synchronized (sLock) {
            for (int appWidgetId : appWidgetIds) {
                // drop every queued request for this widget
                Iterator<WidgetRequestHolder> it = sAppWidgetIds.iterator();
                while (it.hasNext()) {
                    if (it.next().mWidgetID == appWidgetId)
                        it.remove();
                }
            }
    	}
    }
    
    /**
     * Clears the whole queue for all widgets, not just those of one type.
     */
    public static void removeUpdate(String widgetType) {
    	synchronized (sLock) {
            sAppWidgetIds.clear();
    	}
    }

    private static WidgetRequestHolder getNextUpdate() {
    	synchronized (sLock) {
            return (sAppWidgetIds.peek() == null) ? null : sAppWidgetIds.poll();
    	}
    }

    /**
     * Returns false when the widget no longer exists, when its provider is neither news widget
     * class, or when no view was built. The worker then drops that widget's queued requests.
     */
    public static boolean updateAppWidget(Context context, int appWidgetId, int dir, boolean refresh) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo appWidgetProviderInfo = mgr.getAppWidgetInfo(appWidgetId);
        if (appWidgetProviderInfo != null) {
	        String clsName = appWidgetProviderInfo.provider.getClassName();
	        
	        RemoteViews view = null;
	        
	        if (clsName.equals(NewsWidget.class.getName())) {
	            view = NewsWidget.buildUpdate(context, appWidgetId, dir, refresh);
	        } else if (clsName.equals(NewsWidgetLarge.class.getName())) {
	            view = NewsWidgetLarge.buildUpdate(context, appWidgetId, dir, refresh);
	        }

	        if (view != null) {
	            mgr.updateAppWidget(appWidgetId, view);
	            return true;
	        }
        }
        return false;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	
        // A null intent leaves the id at 0, and a missing extra gives -1. Neither passes the
        // widgetId > 0 checks, so nothing is queued, but a worker is still started below to drain
        // any earlier requests.
        int widgetId = 0;
    	String action = "";
    	if (intent != null) {
            widgetId = intent.getIntExtra(INTENT_WIDGETID, -1);
            action =  intent.getAction();
            
            // An intent with no action is treated as a play toggle.
            if (action == null) {
            	Diagnostics.d(TAG, "getAction() returned null value, default to ACTION_PLAY");
            	action = ACTION_PLAY;
            }
        }
    	Diagnostics.i(TAG, "onStart - widgetId: " + widgetId + " action: " + action);
        
        if (ACTION_PREV.equals(action)) {
        	Diagnostics.d(TAG, "Requested ACTION_PREV action - widgetId=" + widgetId);
        	
        	if (widgetId > 0)
        		requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetId, -1)});
        	
    	} else if (ACTION_NEXT.equals(action)) {
    		Diagnostics.d(TAG, "Requested ACTION_NEXT action - widgetId=" + widgetId);
    		
    		if (widgetId > 0)
    		    requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetId, +1)});
    		
    	} else if (ACTION_REFRESH.equals(action)) {
    		if (widgetId > 0) {
                Diagnostics.d(TAG, "ACTION_REFRESH - widgetId=" + widgetId);
            	requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetId, true)});
    		}
        } else if (ACTION_PLAY.equals(action)) {
        	if (widgetId > 0) {
        		WidgetDataCache cache = WidgetDataCache.getInstance();
        		cache.setIsPlayMode(widgetId, !cache.isPlayMode(widgetId));
        		Diagnostics.d(TAG, "ACTION_PLAY - widgetId=" + widgetId + " - on: " + cache.isPlayMode(widgetId));
        		
        		// Direction 0 redraws the current item, so the play and pause icon changes
        		// straight away.
        		requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetId, 0)});
        		
        		if (!cache.isPlayMode(widgetId)) {
        			// This intent matches the one run() schedules, because it has the same action,
        			// class and request code (the widget id), and extras are not compared.
        			// Cancelling it stops the pending auto-advance.
        			Intent updateIntent = new Intent(ACTION_NEXT);
        			updateIntent.setClass(this, UpdateService.class);
        			updateIntent.putExtra(INTENT_WIDGETID, widgetId);
                    Diagnostics.i(TAG, "Removing next update for: " + widgetId);
                    
                    PendingIntent pendingIntent = PendingIntent
	                        .getService(this, widgetId, updateIntent, 
	                                PendingIntent.FLAG_UPDATE_CURRENT);
	
	                // cancel the pending play-mode update
	                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	                if (manager != null)
	                    manager.cancel(pendingIntent);
        		}
        	}
        } else if (ACTION_DISABLED.equals(action)) {
    		Diagnostics.d(TAG, "ACTION_DISABLED - disabled button pressed, do nothing");
    		return;
        }
        
        // This is checked under the same lock that hasMoreUpdates uses to clear the flag. Either
        // the running worker will still see the new request, or a fresh thread is started for it.
        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }
    }

    /**
     * The flag is cleared in the same locked step that finds the queue empty. That closes the gap
     * in which onStart could enqueue a request after the worker decided to exit while the flag
     * still read true.
     */
    private static boolean hasMoreUpdates() {
        synchronized (sLock) {
            boolean result = !sAppWidgetIds.isEmpty();
            if (!result)
                sThreadRunning = false;
            return result;
        }
    }

    @Override
    public void run() {
    	Configuration.setApplicationContext(this);
    	// Each drain runs on a new thread, so this prepares that thread's Looper once. The loop
    	// below never calls Looper.loop().
    	Looper.prepare();

    	while (hasMoreUpdates()) {
            WidgetRequestHolder nWidget = getNextUpdate();
            // The queue may have been emptied (widget disabled) since hasMoreUpdates.
            if (nWidget == null)
                continue;

            int appWidgetId = nWidget.mWidgetID;
            Diagnostics.v(TAG, "run - Widget ID:" + appWidgetId);

            // When the screen is off, no redraw is attempted and the widget's requests are kept. A
            // failed update while the screen is on removes all queued requests for that widget.
            if (VersionedScreenState.isScreenOn(this) && 
	            !updateAppWidget(this, appWidgetId, nWidget.mDirection, nWidget.mForceRefresh)) {
	            Diagnostics.d(TAG, "Remove from update Widget ID:" + appWidgetId);
	            removeUpdate(new int[] { appWidgetId });
            }

            // Re-schedule the next item if play mode is on
            if (WidgetDataCache.getInstance().isPlayMode(appWidgetId)) {

                Intent updateIntent = new Intent(ACTION_NEXT);
                updateIntent.setClass(this, UpdateService.class);
                updateIntent.putExtra(INTENT_WIDGETID, appWidgetId);

                long time = System.currentTimeMillis() + REFRESH_UPDATE_INTERVAL;
                Diagnostics.i(TAG, "Scheduling next update for: " + appWidgetId
                        + " time: " + time);
                PendingIntent pendingIntent = PendingIntent
                        .getService(this, appWidgetId, updateIntent, 
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // schedule next dedicated update after the refresh interval
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Cancelling first leaves at most one pending auto-advance alarm per widget,
                // because every alarm for a widget uses the same request code and action.
                manager.cancel(pendingIntent);
                manager.set(AlarmManager.RTC, time, pendingIntent);
            }
        }
        stopSelf();
    }
    
    /**
     * Holds one queued redraw. The direction is -1, +1 or 0, and mForceRefresh stays false unless
     * the boolean constructor sets it.
     */
    public static class WidgetRequestHolder {
    	protected int mWidgetID;
    	protected int mDirection;
    	protected boolean mForceRefresh;
    	
    	public WidgetRequestHolder(int widgetId, int direction) {
    		mWidgetID = widgetId;
    		mDirection = direction;
    	}
    	
    	public WidgetRequestHolder(int widgetId, boolean forceRefresh) {
    		mWidgetID = widgetId;
    		mDirection = 0;
    		mForceRefresh = forceRefresh;
    	}
    	
    	public WidgetRequestHolder(int widgetId) {
    		mWidgetID = widgetId;
    		mDirection = 0;
    	}
    }
}
