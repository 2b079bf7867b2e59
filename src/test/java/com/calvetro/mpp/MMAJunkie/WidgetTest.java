/*
 * Robolectric tests, run once per flavor package, that drive the news widgets the way a user
 * would: each test places a widget through Host, configures it on the flavor's
 * WidgetConfigureActivity, clicks its views, and polls until the expected text or image name
 * appears. Flavor classes are reached by name through cls(), and UpdateService's static methods
 * and queue are reached by reflection, so one test body serves both flavors. setUp gives every
 * test a new Host, and several tests clear host.activity before a click so that the next await
 * sees only the activity that click opened.
 */
package com.calvetro.mpp.MMAJunkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.Host;
import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.WidgetDataCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Queue;

/**
 * The jobs of the widgets, run for each flavor through its own classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The name pattern "{0}" labels each run with its flavor package string.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> flavors() {
		// Each row is one constructor argument, so with two rows every test runs twice.
		return Arrays.asList(new Object[][] { { "com.calvetro.mpp.MMAJunkie" }, { "com.calvetro.mpp.MMAJunkie.Amazon" } });
	}
	
	/**
	 * Package prefix that cls() puts in front of simple class names.
	 */
	private final String mFlavor;
	private Host host;
	
	public WidgetTest(String flavor) {
		mFlavor = flavor;
	}
	
	@Before
	public void setUp() throws Exception {
		host = new Host();
	}
	
	/** Lets the test's downloads and loads end within it. */
	@After
	public void tearDown() throws Exception {
		host.settle(300);
	}
	
	/**
	 * For example, flavor "com.calvetro.mpp.MMAJunkie.Amazon" and "UpdateService" give
	 * "com.calvetro.mpp.MMAJunkie.Amazon.UpdateService".
	 */
	private String cls(String name) {
		return mFlavor + "." + name;
	}
	
	/** Places a widget and chooses the category on the screen that its button opens. */
	private int configured(String provider, String label) throws Exception {
		int id = host.place(cls(provider));
		// The configure button is awaited because it appears only after the provider has drawn the
		// widget.
		host.await(() -> host.view(id, R.id.widget_config) != null);
		// Clearing this first means the await below can only be met by the activity that this
		// click opens.
		host.activity = null;
		host.click(id, R.id.widget_config);
		host.await(() -> host.activity != null && host.activity.getClass().getName().equals(cls("WidgetConfigureActivity")));
		// An absent extra reads as 0 here, so the configure screen must be started for this exact
		// widget id.
		assertEquals(id, host.activity.getIntent().getIntExtra("appWidgetId", 0));
		host.choose(label);
		return id;
	}
	
	/**
	 * Calls a static method of the flavor's UpdateService, turning each argument into a
	 * ClassParameter whose declared type has to match the method signature.
	 */
	private Object service(String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			// Arguments must be non-null because each one's runtime class is read.
			Class<?> type = args[i].getClass();
			// Boxed Integer and Boolean map to int and boolean, and any Context subclass maps to
			// Context; for example, (host.app, 999, 0, false) looks up updateAppWidget(Context,
			// int, int, boolean).
			params[i] = ClassParameter.from(type == Integer.class ? int.class : type == Boolean.class ? boolean.class
					: args[i] instanceof Context ? Context.class : type, args[i]);
		}
		// The class is loaded through the test's own class loader, so it resolves to the same
		// class the widgets use.
		return ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(), cls("UpdateService")), method, params);
	}
	
	private String title(int id) {
		return host.text(id, R.id.headline_title);
	}
	
	@Test
	public void placedWidgetIsConfiguredAndShowsLoadingThenTheFirstItem() throws Exception {
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> "Loading…".equals(host.text(id, R.id.loading)));
		host.await(() -> "Champion defends the belt".equals(title(id)));
		
		// Clicking the title reopens configuration, and choosing Fight Scores switches the widget
		// to a sports category, which shows a participant name.
		host.activity = null;
		host.click(id, R.id.title_layout);
		host.await(() -> host.activity != null);
		assertEquals(cls("WidgetConfigureActivity"), host.activity.getClass().getName());
		host.choose("Fight Scores");
		host.await(() -> "City".equals(host.text(id, R.id.participant1_name)));
	}
	
	@Test
	public void newsItemsShowTheirPartsAndBrowsingStopsAtTheEnds() throws Exception {
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> title(id) != null);
		// The headline first shows the "news" image and later changes to the downloaded "picture".
		assertEquals("news", host.image(id, R.id.headline_image));
		host.await(() -> "picture".equals(host.image(id, R.id.headline_image)));
		assertEquals("MMA News", host.text(id, R.id.category));
		assertEquals("A split decision\nafter five rounds. Rematch talk begins.", host.text(id, R.id.story_summary));
		assertFalse(host.text(id, R.id.timestamp).isEmpty());
		Spanned bold = (Spanned) ((TextView) host.view(id, R.id.headline_title)).getText();
		assertEquals(Typeface.BOLD, bold.getSpans(0, bold.length(), StyleSpan.class)[0].getStyle());
		// The left arrow is disabled on the first item, and the pause after the click gives it
		// time to act before the title is checked as unchanged.
		assertEquals("widget_previous_disabled", host.image(id, R.id.left));
		host.click(id, R.id.left);
		host.settle(100);
		assertEquals("Champion defends the belt", title(id));
		
		// Expected title and image name for each item that follows the first, in the order the
		// right arrow reaches them.
		String[][] next = { { "Card set for the spring event", "thumb" }, { "From the wire: weigh-ins done", "rss_thumb" },
				{ "Face-off", "news" }, { "Hall of fame class announced", "thumb" } };
		for (String[] item : next) {
			host.click(id, R.id.right);
			host.await(() -> item[0].equals(title(id)));
			assertEquals(item[1], host.image(id, R.id.headline_image));
		}
		// The last of these items shows an empty timestamp.
		assertEquals("", host.text(id, R.id.timestamp));
		assertEquals("widget_previous", host.image(id, R.id.left));
		
		// a repeating item shows its original, and opens under its own id
		host.click(id, R.id.right);
		host.await(() -> "Champion defends the belt".equals(title(id)));
		// The right arrow is disabled on the final item.
		assertEquals("widget_next_disabled", host.image(id, R.id.right));
		host.activity = null;
		host.click(id, R.id.story_layout);
		host.await(() -> host.activity != null);
		// The repeating item opens as "n6", while the first item opens as "n1".
		assertEquals("n6", host.activity.getIntent().getStringExtra("STORY_ID"));
		
		// Turns off image downloads in the app's default shared preferences.
		host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", 0).edit()
				.putBoolean(AppSettings.DOWNLOAD_IMAGES, false).commit();
		host.click(id, R.id.left);
		host.await(() -> "Hall of fame class announced".equals(title(id)));
		host.click(id, R.id.left);
		// Two steps back lands on Face-off, which showed "news" earlier and is now expected to
		// show "thumb".
		host.await(() -> "thumb".equals(host.image(id, R.id.headline_image)));
	}
	
	@Test
	public void sportsItemsWithTwoParticipantsShowScoreboards() throws Exception {
		int id = configured("NewsWidgetLarge", "Fight Scores");
		host.await(() -> "City".equals(host.text(id, R.id.participant1_name)));
		assertEquals("2", host.text(id, R.id.participant1_score));
		assertEquals("United", host.text(id, R.id.participant2_name));
		assertEquals("1", host.text(id, R.id.participant2_score));
		assertEquals("Full time", host.text(id, R.id.status));
		// The second item's status text differs from the first item's full-time result.
		host.click(id, R.id.right);
		host.await(() -> "Packers".equals(host.text(id, R.id.participant2_name)));
		assertEquals("Q3 04:12", host.text(id, R.id.status));
		host.click(id, R.id.right);
		host.await(() -> "Three-way friendly".equals(title(id)));
		// The third item is expected to draw no participant views.
		assertNull(host.view(id, R.id.participant1_name));
	}
	
	@Test
	public void emptyCategoriesSayNoStoriesOrNoScores() throws Exception {
		// An empty category reads "No stories" for news and "No scores" for sports, on both widget
		// sizes.
		int news = configured("NewsWidgetLarge", "Rankings");
		host.await(() -> "No stories".equals(host.text(news, R.id.loading)));
		int sports = configured("NewsWidget", "Results");
		host.await(() -> "No scores".equals(host.text(sports, R.id.loading)));
		assertEquals("Results", host.text(sports, R.id.category));
	}
	
	@Test
	public void refreshShowsStopUntilTheServerHasAnswered() throws Exception {
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> "picture".equals(host.image(id, R.id.headline_image)));
		host.click(id, R.id.refresh);
		// While the update runs, the refresh button shows the stop image.
		host.await(() -> "widget_stop_dark".equals(host.image(id, R.id.refresh)));
		// the new items are in, with the first one's picture
		host.await(() -> "widget_refresh".equals(host.image(id, R.id.refresh)) && "picture".equals(host.image(id, R.id.headline_image)));
		
		// with the server down the update ends and the old items stay
		host.stopServer();
		host.click(id, R.id.refresh);
		host.await(() -> "widget_stop_dark".equals(host.image(id, R.id.refresh)));
		host.await(() -> "widget_refresh".equals(host.image(id, R.id.refresh)));
		assertEquals("Champion defends the belt", title(id));
	}
	
	@Test
	public void playModeAdvancesEveryTenSecondsUntilTurnedOff() throws Exception {
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> "widget_play".equals(host.image(id, R.id.play)));
		host.click(id, R.id.play);
		host.await(() -> "widget_pause".equals(host.image(id, R.id.play)));
		ScheduledAlarm alarm = shadowOf(host.alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// With a delay of 10000 ms and a tolerance of 2000 ms, the trigger time must fall between
		// 8 and 12 seconds from now.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 10000) < 2000);
		// The alarm's PendingIntent must target the flavor's UpdateService with ACTION_NEXT and
		// this widget's id.
		Intent next = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(cls("UpdateService"), next.getComponent().getClassName());
		assertEquals(mFlavor + ".ACTION_NEXT", next.getAction());
		assertEquals(id, next.getIntExtra("widgetId", 0));
		
		// A second click leaves play mode and must also cancel the alarm.
		host.click(id, R.id.play);
		host.await(() -> "widget_play".equals(host.image(id, R.id.play)));
		assertNull(shadowOf(host.alarms).getNextScheduledAlarm());
	}
	
	@Test
	public void storyOpensInItsViewerAndIsReadFromThen() throws Exception {
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> "Champion defends the belt".equals(title(id)));
		host.activity = null;
		host.click(id, R.id.story_layout);
		host.await(() -> host.activity != null);
		Intent open = host.activity.getIntent();
		assertEquals(ItemViewerActivity.class, host.activity.getClass());
		assertEquals("news", open.getStringExtra("BOOKMARKID"));
		assertEquals("n1", open.getStringExtra("STORY_ID"));
		assertEquals(id, open.getIntExtra("widgetId", 0));
		// The viewer's first content child is a TextView holding the title, a blank line, then the
		// summary.
		TextView shown = (TextView) ((android.view.ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getText().toString().startsWith("Champion defends the belt\n\nA split decision\nafter five rounds."));
		host.click(id, R.id.right);
		host.await(() -> "Card set for the spring event".equals(title(id)));
		host.click(id, R.id.left);
		host.await(() -> "Champion defends the belt".equals(title(id)));
		Spanned normal = (Spanned) ((TextView) host.view(id, R.id.headline_title)).getText();
		// After the story has been opened, its title is drawn normal rather than bold.
		assertEquals(Typeface.NORMAL, normal.getSpans(0, normal.length(), StyleSpan.class)[0].getStyle());
		
		// Three steps right from the first item reach Face-off, the fourth item.
		for (int i = 0; i < 3; i++)
			host.click(id, R.id.right);
		host.await(() -> "Face-off".equals(title(id)));
		host.activity = null;
		host.click(id, R.id.story_layout);
		// Face-off opens the image viewer, and the await waits until its picture has loaded.
		host.await(() -> host.activity instanceof ImageViewerActivity
				&& ((ImageView) ((android.view.ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0)).getDrawable() != null);
	}
	
	@Test
	public void smallWidgetShowsTheHeadlineAndOpensStoryOrConfiguration() throws Exception {
		int id = configured("NewsWidget", "MMA News");
		host.await(() -> "Champion defends the belt".equals(title(id)));
		assertEquals("MMA News", host.text(id, R.id.category));
		assertFalse(host.text(id, R.id.timestamp).isEmpty());
		host.click(id, R.id.story_layout);
		host.await(() -> host.activity instanceof ItemViewerActivity);
		assertEquals("n1", host.activity.getIntent().getStringExtra("STORY_ID"));
		// On the small widget, the category text is what opens configuration.
		host.click(id, R.id.category);
		host.await(() -> host.activity.getClass().getName().equals(cls("WidgetConfigureActivity")));
	}
	
	@Test
	public void removingTheLastLargeWidgetStopsTheServiceAndForgetsItsWidgets() throws Exception {
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> title(id) != null);
		// A request is queued first, so the check below shows that onDisabled cleared it.
		service("requestUpdate", id);
		((AppWidgetProvider) Class.forName(cls("NewsWidgetLarge")).newInstance()).onDisabled(host.app);
		assertEquals(cls("UpdateService"), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, queue().size());
		// The widget's category is also removed from WidgetDataCache.
		assertNull(WidgetDataCache.getInstance().getCategoryId(id));
	}
	
	/**
	 * Reads the private static request queue sAppWidgetIds of the flavor's UpdateService.
	 */
	private Queue<?> queue() {
		return ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), cls("UpdateService")), "sAppWidgetIds");
	}
	
	@Test
	public void updateServiceQueuesDropsAndDispatchesRequests() throws Exception {
		// Start from an empty queue, because sAppWidgetIds is static and is not reset when a new
		// Host is made.
		service("removeUpdate", "any");
		Class<?> holder = ReflectionHelpers.loadClass(getClass().getClassLoader(), cls("UpdateService$WidgetRequestHolder"));
		// A one-element WidgetRequestHolder[] for id 93 tests the array overloads of requestUpdate
		// and removeUpdate.
		Object[] mine = (Object[]) Array.newInstance(holder, 1);
		mine[0] = ReflectionHelpers.callConstructor(holder, ClassParameter.from(int.class, 93));
		service("requestUpdate", new int[] { 90, 91, 90 });
		service("requestUpdate", 93);
		service("requestUpdate", (Object) mine);
		service("removeUpdate", (Object) mine);
		// Ids 90, 91, 90 and 93 were queued and the holder was added and then removed, and the
		// assertion expects 4 entries.
		assertEquals(4, queue().size());
		service("removeUpdate", new int[] { 90 });
		// Removing id 90 is expected to take the queue from 4 entries to 2.
		assertEquals(2, queue().size());
		service("removeUpdate", "any");
		assertEquals(0, queue().size());
		
		// A widget from the other flavor's provider, and the unknown id 999 below, must both make
		// updateAppWidget return false.
		int foreign = host.place((mFlavor.endsWith("Amazon") ? "com.calvetro.mpp.MMAJunkie" : "com.calvetro.mpp.MMAJunkie.Amazon") + ".NewsWidgetLarge");
		assertFalse((Boolean) service("updateAppWidget", host.app, foreign, 0, false));
		assertFalse((Boolean) service("updateAppWidget", host.app, 999, 0, false));
		
		// with the screen off a request is consumed undrawn, and play mode's alarm is still set
		int id = configured("NewsWidgetLarge", "MMA News");
		host.await(() -> title(id) != null);
		// With the screen off and play mode on, a right click must still schedule the alarm but
		// leave the position at 0.
		shadowOf(host.app.getSystemService(PowerManager.class)).setIsInteractive(false);
		WidgetDataCache.getInstance().setIsPlayMode(id, true);
		host.click(id, R.id.right);
		host.await(() -> shadowOf(host.alarms).getNextScheduledAlarm() != null);
		assertEquals(0, WidgetDataCache.getInstance().getPosition(id));
	}
}
