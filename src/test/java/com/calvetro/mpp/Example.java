package com.calvetro.mpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (not run by the tests): for the flavor -Dflavor (MMAJunkie or Amazon), it
 * places a large and a small widget, performs each tap of -Dtaps (a view id of the large widget, a
 * category on the configuration screen, or "wait" to let play mode's alarm fire) and prints what
 * each widget shows after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private Host host;
	
	@Test
	public void run() throws Exception {
		String flavor = "com.calvetro.mpp.MMAJunkie" + ("Amazon".equals(System.getProperty("flavor")) ? ".Amazon" : "");
		host = new Host();
		int large = host.place(flavor + ".NewsWidgetLarge");
		int small = host.place(flavor + ".NewsWidget");
		host.settle(300);
		show("placed", large, small);
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.equals("wait")) {
				host.settle(11000);
			} else if (host.activity instanceof ListActivity && !host.activity.isFinishing()) {
				host.choose(tap);
			} else {
				host.click(large, host.app.getResources().getIdentifier(tap, "id", host.app.getPackageName()));
			}
			host.settle(300);
			show(tap, large, small);
		}
	}
	
	private void show(String tap, int large, int small) {
		System.out.println("== after " + tap + ((host.activity != null && !host.activity.isFinishing()) ? ", on screen: " + host.activity.getClass().getSimpleName() : ""));
		System.out.println("large widget:" + shown(shadowOf(host.manager).getViewFor(large)));
		System.out.println("small widget:" + shown(shadowOf(host.manager).getViewFor(small)));
	}
	
	/** The texts and image names that the view shows, each as id=value. */
	private String shown(View view) {
		String value = null;
		if (view instanceof TextView)
			value = ((TextView) view).getText().toString();
		else if (view instanceof ImageView)
			value = host.image((ImageView) view);
		String out = (value != null && !value.isEmpty()) ? " " + host.app.getResources().getResourceEntryName(view.getId()) + "=" + value : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out += shown(((ViewGroup) view).getChildAt(i));
		}
		return out;
	}
}
