/*
 * Lets the user pick a widget's category from a list of the settings file's bookmark labels, in
 * their order. The tapped row's position indexes the same bookmark list. That bookmark's id is
 * stored against the widget together with its provider class name. The widget's own provider then
 * redraws it and the screen closes.
 */
package com.calvetro.mpp.MMAJunkie;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.WidgetDataCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the categories of the settings file. Choosing one binds it to the widget that opened this
 * screen, from the category's start, and has the widget redrawn.
 */
public class WidgetConfigureActivity extends ListActivity {
	private int mWidgetId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration.setApplicationContext(this);
		Configuration.InitializeProperties();
		
		// INVALID_APPWIDGET_ID when the launching intent lacks the extra.
		mWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		List<String> labels = new ArrayList<String>();
		for (Bookmark bmark : Configuration.getBookmarks()) {
			labels.add(bmark.Label);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(mWidgetId).provider.getClassName();
		// Storing the provider class lets removeAllWidgets later drop this widget's state by
		// provider.
		WidgetDataCache.getInstance().setCategoryId(mWidgetId, Configuration.getBookmarks().get(position).getId(), provider);
		NewsWidget.redraw(this, mWidgetId);
		finish();
	}
}
