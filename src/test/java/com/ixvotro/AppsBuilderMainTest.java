/*
 * Launches the real activity under Robolectric against the local server and checks the startup
 * paths end to end. These are a normal launch to the home, a push launch, a login followed by a
 * menu logout, and two app JSONs that fail the integrity check. setUp clears the static app JSON
 * and location client, so each test starts without either.
 */
package com.ixvotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// jsonApp is static, so without this a JSON set by an earlier test would carry over into
		// the next launch.
		TestSupport.setStatic("jsonApp", null);
		AppsBuilderApplication.mLocationClient = null;
	}

	@Test
	public void launchRunsTheStartupToTheHome() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		LinearLayout home = main.findViewById(R.id.categories);
		// The home holds one TextView per category; the app JSON used here has three, and the
		// first is titled News.
		assertTrue(TestSupport.waitFor(() -> home.getChildCount() == 3));
		assertEquals("News", ((TextView) home.getChildAt(0)).getText().toString());
		// The normal start also makes and connects the location client, and it stores a device id
		// in the background.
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
		// The push path skips the setup, so no location client is made.
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void logoutFromTheMenuAsksForTheLoginAgainAndDecliningCloses() throws Exception {
		// There is one category and a login with no Facebook id, so the dialog shows only the
		// username and password.
		AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject("{'categories': [{'title': 'A'}], 'pageoption': {'auth': {'timeout': 60}}}"));
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		LinearLayout home = main.findViewById(R.id.categories);
		assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.login) != null));
		// The login hides the home view until it passes.
		assertEquals(View.GONE, home.getVisibility());
		((EditText) main.findViewById(R.id.username)).setText("demo");
		((EditText) main.findViewById(R.id.password)).setText("secret");
		main.findViewById(R.id.loginYes).performClick();
		// After the login the home shows its one category.
		assertTrue(TestSupport.waitFor(() -> home.getChildCount() == 1 && home.isShown()));
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		// Logout forgets the login time, so the login check that follows shows the dialog again.
		shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		assertTrue(TestSupport.waitFor(() -> home.getVisibility() == View.GONE));
		assertTrue(main.findViewById(R.id.login).isShown());
		main.findViewById(R.id.loginNo).performClick();
		// Declining gives FAILED, which finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void launchStopsOnAnAppJsonWithoutCategories() throws Exception {
		// An empty categories array fails the integrity check, so the start shows the error bar
		// and goes no further.
		AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject("{'categories': []}"));
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertEquals("The app could not be loaded.", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
	}

	@Test
	public void launchStopsOnACorruptSavedAppJson() throws Exception {
		// A saved JSON that can't be parsed fails the same check.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{").commit();
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertEquals("The app could not be loaded.", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
	}
}
