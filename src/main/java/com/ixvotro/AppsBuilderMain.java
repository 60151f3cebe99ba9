/*
 * Launches the app: onCreate hands init a listener, and for any mode but PUSH it runs start. start
 * checks the app JSON, then chains the mailing list, promo popup, beacons and login check, each
 * one started from the previous step's callback. A passed login draws the home, which is one
 * TextView per top-level category title, and then rebuilds the options menu. That menu's Logout
 * and Profile items depend on the application's login and profile state, and Logout runs the login
 * check again.
 */
package com.ixvotro;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvotro.AppsBuilderApplication.ABMode;
import com.ixvotro.AppsBuilderApplication.ABResult;

import org.json.JSONArray;

/**
 * The launcher: starts the application, runs its startup sequence and shows the home, the
 * top-level categories of the app JSON.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		// A push launch shows only the notification's text, and none of the startup steps run.
		app.init(this, mode -> {
			if(mode == ABMode.PUSH){
				app.getAbMessageBar(this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
			}
			else{
				start();
			}
		});
	}

	/**
	 * Each step starts the next from its listener. promoPopup may answer on a worker thread, so
	 * the steps after it go back to the UI thread.
	 */
	private void start(){
		if(app.checkForIntegrity(this, AppsBuilderApplication.getJsonApp(this)) == ABResult.FAILED){
			app.getAbMessageBar(this, true).show("The app could not be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		// The chain goes on whatever value each step hands its listener, since none of them is
		// read; only a failed integrity check stops the start.
		app.mailingList(this, mailing -> app.promoPopup(this, promo -> runOnUiThread(() -> app.beacons(this, beacons -> checkAuth()))));
	}

	private void checkAuth(){
		app.checkAuthApp(this, findViewById(R.id.categories), AppsBuilderApplication.getJsonApp(this), result -> {
			// A declined login gives FAILED and ends the activity; any other result shows the
			// home.
			if(result == ABResult.FAILED){
				finish();
			}
			else{
				showHome();
			}
		}, true);
	}

	private void showHome(){
		LinearLayout home = findViewById(R.id.categories);
		// The views are cleared first because a logout followed by a new login draws the home a
		// second time.
		home.removeAllViews();
		JSONArray categories = AppsBuilderApplication.getJsonApp(this).optJSONArray("categories");
		for(int i = 0; i < categories.length(); i++){
			TextView title = new TextView(this);
			title.setText(categories.optJSONObject(i).optString("title"));
			home.addView(title);
		}
		// The menu's items depend on the login state, so the menu is rebuilt once the home shows.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is emptied on each call so that items don't pile up across rebuilds.
		menu.clear();
		if(app.getButtonLogoutEnabled(this) && app.isButtonMenuLogoutHome(this)){
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		if(app.enabledUserProfile(this)){
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == AppsBuilderApplication.MENU_LOGOUT){
			// The logout answer may come on a worker thread, so the new login check is posted to
			// the UI thread.
			app.logout(this, response -> runOnUiThread(this::checkAuth));
			if(app.getFacebookAuthenticate()){
				app.onClickLogout(this);
			}
			return true;
		}
		if(item.getItemId() == AppsBuilderApplication.MENU_PROFILE){
			app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
