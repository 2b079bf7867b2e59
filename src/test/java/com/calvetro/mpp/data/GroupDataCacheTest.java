package com.calvetro.mpp.data;

import static org.junit.Assert.assertEquals;

import com.calvetro.mpp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupDataCacheTest {
	private boolean mDone;
	
	/** A category that was never loaded is empty after a failed load, so it is not loaded again. */
	@Test
	public void failedFirstLoadEndsWithNoItems() throws Exception {
		Host host = new Host();
		GroupDataCache.getInstance().load("missing", () -> mDone = true);
		host.await(() -> mDone);
		assertEquals(0, GroupDataCache.getInstance().getItems("missing").size());
	}
}
