/*
 * Exercises the application class under Robolectric against a local server that is started before
 * each test. Each test uses a fixed app JSON with two categories, a login with a 60-minute timeout
 * and an enabled mailing list. Tests drive the login and mailing dialogs by typing into fields and
 * clicking buttons. They use TestSupport.waitFor for answers that arrive from background threads.
 * Results handed to listeners collect in the results list, so a test can assert both the order and
 * the number of callbacks.
 */
package com.ixvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixvotro.AppsBuilderApplication.ABResult;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

	private Activity activity;
	private AppsBuilderApplication app;
	/**
	 * Collects every result given to a listener, in arrival order; JUnit makes a new instance for
	 * each test, so the list starts empty.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
		// Category A has one child, A1, and B has none, which the tree test relies on; the
		// 60-minute timeout lets a second login check pass without the dialog.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{'categories': [{'title': 'A', 'child': [{'title': 'A1'}]}, {'title': 'B'}],"
				+ " 'pageoption': {'auth': {'message': 'Log in', 'timeout': 60}},"
				+ " 'mailing_list': {'enable': true, 'message': 'Join?', 'message_thx': 'Thanks'}}"));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		// The feed is stored under the returned key and removed from preferences once read, so it
		// can be taken only once.
		String key = app.setNextFeed(activity, new JSONObject("{'items': [1]}"));
		assertEquals(1, app.getFeed(activity, key).getJSONArray("items").length());
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}

	@Test
	public void categoryTreeTakesChildrenAtAPath() throws Exception {
		// Path [0,0] is A and then its first child A1, and the array becomes A1's children, so
		// [0,0,0] reaches A1a; B at [1] has no children, so [1,0] gives null.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0, 0)), new JSONArray("[{'title': 'A1a'}]"));
		assertEquals("A1a", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0, 0))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))));
	}

	@Test
	public void serverIsFixedInReleaseAndKeptInDemo() throws Exception {
		// Outside demo mode setServer leaves the build's baseurl string in place.
		app.setServer(activity, "http://localhost:9/");
		assertEquals(activity.getString(R.string.baseurl), app.getServer());
		// The demo flag is set through TestSupport and reset in finally, so later tests see
		// release behaviour.
		TestSupport.setStatic("demo", true);
		try {
			app.setServer(activity, "http://localhost:9/");
			assertEquals("http://localhost:9/", app.getServer());
		} finally {
			TestSupport.setStatic("demo", false);
		}
	}

	@Test
	public void firstStartIsTrueOnce() {
		// The first call records the start, so the second call returns false.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
	}

	@Test
	public void mailingListSendsOnlyAValidEmail() throws Exception {
		app.mailingList(activity, results::add);
		TestSupport.waitFor(() -> activity.findViewById(R.id.login) != null);
		assertEquals("Join?", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		// The count is taken before sending, since the server's email list may hold entries from
		// earlier tests.
		int sent = AppServer.emails.size();
		type(R.id.username, "not-an-email");
		click(R.id.loginYes);
		// An invalid address shows a bar whose button reads RETRY, and the later count shows that
		// only one email was sent.
		assertEquals("RETRY", lastBarButton().getText().toString());
		type(R.id.username, "ann@example.com");
		click(R.id.loginYes);
		assertTrue(TestSupport.waitFor(() -> AppServer.emails.size() == sent + 1));
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		// The listener is not called when the email is sent; it waits for the thank-you bar's
		// button, which is clicked next.
		assertTrue(results.isEmpty());
		lastBarButton().performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void loginPassesOnlyTheRightPasswordThenHoldsForItsTimeout() throws Exception {
		View content = new View(activity);
		// content stands for the page that the login dialog hides.
		app.checkAuthApp(activity, content, AppsBuilderApplication.getJsonApp(activity), results::add, true);
		TestSupport.waitFor(() -> activity.findViewById(R.id.login) != null);
		assertEquals(View.GONE, content.getVisibility());
		type(R.id.username, "demo");
		type(R.id.password, "wrong");
		click(R.id.loginYes);
		// The test waits for the alert bar; a wrong password gives no result, so the dialog stays
		// for another try.
		assertTrue(TestSupport.waitFor(() -> lastBarButton() != null));
		assertTrue(results.isEmpty());
		type(R.id.password, "secret");
		click(R.id.loginYes);
		assertTrue(TestSupport.waitFor(() -> !results.isEmpty()));
		assertEquals(ABResult.SUCCESS, results.get(0));
		assertEquals(View.VISIBLE, content.getVisibility());
		// A passed login from the home turns on the logout button for the home's menu.
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

		// Within the 60-minute timeout a second check passes at once, with no dialog and no wait.
		app.checkAuthApp(activity, content, AppsBuilderApplication.getJsonApp(activity), results::add, true);
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertEquals(View.VISIBLE, content.getVisibility());
	}

	@Test
	public void promoPopupShowsTheServersMessageUntilOk() throws Exception {
		// The server gives app 1 nothing to show, so its listener answers at once; for app 2 a
		// popup appears, and the listener waits for the popup's OK button.
		app.setAppId(activity, 1);
		app.promoPopup(activity, results::add);
		assertTrue(TestSupport.waitFor(() -> results.size() == 1));
		app.setAppId(activity, 2);
		app.promoPopup(activity, results::add);
		assertTrue(TestSupport.waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null));
		assertEquals(1, results.size());
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void beaconsSyncUpdatesAddsAndDisables() throws Exception {
		// The first sync stores beacons 1 and 2; the second list changes 1, drops 2 and adds 3.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{'beacons': [{'id': 1, 'enabled': true, 'uuid': 'u1'}, {'id': 2, 'enabled': true, 'uuid': 'u2'}]}"));
		app.beacons(activity, results::add);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{'beacons': [{'id': 1, 'enabled': true, 'uuid': 'u1b', 'major': 7}, {'id': 3, 'enabled': true, 'uuid': 'u3'}]}"));
		app.beacons(activity, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor c = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getInt(c.getColumnIndex("_id"))).append(c.getString(c.getColumnIndex("uuid"))).append(c.getInt(c.getColumnIndex("major")))
				.append(c.getInt(c.getColumnIndex("enabled"))).append(' ');
		}
		db.close();
		// Each row reads as id, uuid, major and enabled: 1 is updated to u1b with major 7, 2 keeps
		// u2 and major 0 but is disabled, and 3 is new and enabled.
		assertEquals("1u1b71 2u200 3u301 ", rows.toString());
	}

	@Test
	public void imageLoaderDeliversAndKeepsTheBitmap() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4-by-3 PNG is served by a throwaway HTTP server on a free port.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					bitmaps.add(response.getBitmap());
				}
			}
			public void onErrorResponse(VolleyError error) {
			}
		};
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		assertTrue(TestSupport.waitFor(() -> bitmaps.size() == 1));
		// The server is stopped before the second request, so that request can only be answered
		// from a cache.
		images.stop(0);
		assertEquals(4, bitmaps.get(0).getWidth());
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		// ImageLoader answers a URL in its memory cache at once, so the second bitmap is there
		// with no wait.
		assertEquals(2, bitmaps.size());
		// The image must also land in the on-disk cache under the app's own directory.
		assertTrue(new File(activity.getCacheDir(), "app_1/images").list().length > 0);
	}

	@Test
	public void facebookLoginStoresTheProfileUntilLogout() throws Exception {
		// The login result comes back at once, while the profile arrives in the background and is
		// waited for.
		app.facebookLoginClicked(activity, "123", null, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		assertTrue(TestSupport.waitFor(() -> app.enabledUserProfile(activity)));
		// The stored profile holds the last token that the server received.
		assertTrue(app.getUserProfile(activity).contains(AppServer.facebookTokens.get(AppServer.facebookTokens.size() - 1)));
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void locationClientIsMadeWhenMissing() {
		AppsBuilderApplication.mLocationClient = null;
		// With no client stored, the getter makes one and connects it.
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
	}

	/**
	 * Message bars are added as the content's last child, so the newest bar's button is found
	 * there; the result is null when that child has no such button.
	 */
	private TextView lastBarButton() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildAt(content.getChildCount() - 1).findViewById(R.id.mbButton);
	}
}
