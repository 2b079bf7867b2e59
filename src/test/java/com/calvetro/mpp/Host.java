package com.calvetro.mpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/**
 * Plays the launcher and the system for the widgets: places them, delivers broadcasts, hands each
 * started service and fired alarm to the real service and each started activity to the real
 * activity, and reads what a widget shows. Also starts the content server's stand-in.
 */
public class Host {
	/* Widget ids stay unique in the JVM, as WidgetDataCache and UpdateService's queue outlive a test. */
	private static int sNextId = 1;
	
	public final Application app = RuntimeEnvironment.getApplication();
	public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	public final AlarmManager alarms = app.getSystemService(AlarmManager.class);
	/** The activity started last. */
	public Activity activity;
	/* The content server's stand-in, one at a time: a new host stops the last one's. */
	private static ContentServer sServer;
	
	public Host() throws Exception {
		Configuration.setApplicationContext(app);
		Configuration.InitializeProperties();
		// the app's caches outlive a test: each test starts with no category loaded and none read
		ReflectionHelpers.<Map<?, ?>>getField(GroupDataCache.getInstance(), "mItems").clear();
		ReflectionHelpers.<Set<?>>getStaticField(BaseItem.class, "sReadIds").clear();
		if (sServer != null)
			sServer.stop();
		sServer = new ContentServer(new URL(Configuration.getServerUrl()).getPort(), new File("stubs/content"));
		sServer.start();
		shadowOf(manager).setAllowedToBindAppWidgets(true);
	}
	
	public void stopServer() {
		sServer.stop();
	}
	
	/** Installs and binds a widget of the provider class, and sends it APPWIDGET_UPDATE. */
	public int place(String providerClass) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, providerClass);
		shadowOf(manager).addInstalledProvider(info);
		int id = sNextId++;
		manager.bindAppWidgetIdIfAllowed(id, info.provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return id;
	}
	
	/**
	 * One round of the system: fires the due alarms, then starts one service and waits for its
	 * worker, or else one activity; false when nothing was there to do. What a load or a download
	 * hands to the main thread waits for the next round, so what the worker drew can be read first.
	 */
	public boolean step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
				alarms.cancel(alarm.operation);
				alarm.operation.send();
			}
		}
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			Class<? extends android.app.Service> service = classOf(intent);
			// called directly, as the controller's startCommand would run the main looper meanwhile
			Robolectric.buildService(service, intent).create().get().onStartCommand(intent, 0, 1);
			long end = System.currentTimeMillis() + 10000;
			while (ReflectionHelpers.<Boolean>getStaticField(service, "sThreadRunning")) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the worker didn't end");
				Thread.sleep(5);
			}
			return true;
		}
		intent = shadowOf(app).getNextStartedActivity();
		if (intent != null)
			activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		return intent != null;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> Class<T> classOf(Intent intent) throws ClassNotFoundException {
		return (Class<T>) Class.forName(intent.getComponent().getClassName());
	}
	
	/** Plays the system until done holds; fails after 10 s. */
	public void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			if (!step())
				Thread.sleep(10);
		}
	}
	
	/** Plays the system for at least millis, then until nothing has happened for 300 ms. */
	public void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (step())
				end = Math.max(end, System.currentTimeMillis() + 300);
			else
				Thread.sleep(10);
		}
	}
	
	/** Taps the category with this label on the configuration screen. */
	public void choose(String label) {
		ListActivity screen = (ListActivity) activity;
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
			if (screen.getListAdapter().getItem(i).equals(label))
				screen.getListView().performItemClick(null, i, i);
		}
	}
	
	public View view(int widgetId, int viewId) {
		View root = shadowOf(manager).getViewFor(widgetId);
		return (root != null) ? root.findViewById(viewId) : null;
	}
	
	/** The view's text, or null when the widget doesn't show it. */
	public String text(int widgetId, int viewId) {
		View view = view(widgetId, viewId);
		return (view != null) ? ((TextView) view).getText().toString() : null;
	}
	
	/** The name of the drawable that the image view shows, or "picture" for a downloaded one. */
	public String image(int widgetId, int viewId) {
		return image((ImageView) view(widgetId, viewId));
	}
	
	public String image(ImageView view) {
		if (view == null || view.getDrawable() == null)
			return null;
		int resource = ReflectionHelpers.getField(view, "mResource");
		if (resource == 0)
			return "picture";
		return app.getResources().getResourceEntryName(resource);
	}
	
	public void click(int widgetId, int viewId) {
		view(widgetId, viewId).performClick();
	}
}
