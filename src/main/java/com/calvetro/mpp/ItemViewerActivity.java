package com.calvetro.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;

/**
 * Shows the item that a widget's story opens (extras BOOKMARKID and STORY_ID), a repeating item
 * as its original, and marks it read.
 */
public class ItemViewerActivity extends Activity {
	protected BaseItem mItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration.setApplicationContext(this);
		Configuration.InitializeProperties();
		
		mItem = GroupDataCache.getInstance().getItemById(getIntent().getStringExtra("BOOKMARKID"), getIntent().getStringExtra("STORY_ID"));
		if (mItem == null) {
			finish();
			return;
		}
		if (mItem.isDupItem())
			mItem = mItem.resolveDupItem();
		mItem.setStoryRead();
		showItem();
	}
	
	/**
	 * The title and the text.
	 */
	@SuppressWarnings("deprecation")
	protected void showItem() {
		String text = mItem.getAbstractText();
		TextView view = new TextView(this);
		view.setText(TextUtils.concat(mItem.getTitle(), "\n\n", Html.fromHtml((text != null) ? text : "")));
		setContentView(view);
	}
}
