package com.ixvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.setStatic("jsonApp", null);
		AppsBuilderApplication.mLocationClient = null;
	}

	@Test
	public void launchRunsTheStartupToTheHome() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		LinearLayout home = main.findViewById(R.id.categories);
		assertTrue(TestSupport.waitFor(() -> home.getChildCount() == 3));
		assertEquals("News", ((TextView) home.getChildAt(0)).getText().toString());
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertTrue(TestSupport.waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(main).isEmpty()));
	}

	@Test
	public void pushLaunchShowsTheMessageAndSkipsTheSetup() throws Exception {
		Intent push = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Hello");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();
		TextView message = main.findViewById(R.id.mbMessage);
		assertEquals("Hello", message.getText().toString());
		assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.categories)).getChildCount());
		assertNull(AppsBuilderApplication.mLocationClient);
	}
}
