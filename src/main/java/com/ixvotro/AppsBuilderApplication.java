/*
 * Holds process-wide state for the app and runs its start-up steps. init picks the launch mode
 * (push, demo or release) from the launching intent and string resources, and reports it through a
 * callback. The app description JSON is read through getJsonApp, which loads it lazily from
 * preferences or a cache file and keeps it in a static field. The category, beacon, auth and
 * integrity helpers all read that field. Settings persist in the one private preferences file
 * AB_SHARED_PREFERENCES, while the image queue, app id, demo flag and JSON live in static fields
 * shared by every caller. The start-up steps mailingList, promoPopup, beacons and checkAuthApp
 * finish only through a listener, so callers chain them by callback; the first three only ever
 * report SUCCESS.
 */
package com.ixvotro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.ixvotro.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback{
	
	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp checks for
	 * that 0 before writing the JSON back.
	 */
	private static int APP_ID;
	/**
	 * Name of the single private preferences file that holds every setting, parked feed, user
	 * profile and the app JSON text used in this class.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.ixvotro.AB_SHARED_PREFERENCES";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.ixvotro.PUSH_INTENT";
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final String AB_BROADCAST = "com.ixvotro.intent.action.broadcast";
	public static final String AB_SERVICES = "com.ixvotro.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.ixvotro.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	
	/**
	 * Created once by getRequestImgQueue and shared by all callers, including the ImageLoader
	 * built in getImageLoader.
	 */
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;

	/**
	 * 4194304 is 4 × 1024 × 1024, the size handed to BitmapLruImageCache when getImageLoader first
	 * builds the loader.
	 */
	private static final int MEMORY_CACHE = 4194304;
	/**
	 * Public and static; getGoogleServicesLocationClient asks AppsBuilderExtra for setup only
	 * while this is still null, then returns whatever the field holds.
	 */
	public static LocationClient mLocationClient;
	/**
	 * In-memory server base URL; getServer overwrites it with the baseurl resource in release
	 * mode, so only demo runs keep a value passed to setServer.
	 */
	private String server;
	private static boolean demo;
	/**
	 * Parsed app description shared across the process; filled by setJsonApp or lazily by
	 * getJsonApp, and changed in place by addContentToTree.
	 */
	private static JSONObject jsonApp;
	private boolean gpsEnabled;
	private static WebView advWebView;
	/**
	 * authCallback and activity are set by facebookLoginClicked and read later by facebookView,
	 * which relies on both having been set first.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	public boolean facebookSessionStarted = false;
	private boolean isLayoutTab, isLayoutFixedMenu, isLayoutTabSlide;
	/**
	 * Last parsed feed; getFeed returns this field, so a failed parse hands back whatever it held
	 * before.
	 */
	private JSONObject feeds;
	private MediaPlayer player;
	private boolean noLandscape;
	
	/**
	 * When the starting intent carries the AB_NOTIFICATION_PUSH_INTENT extra, only PUSH is
	 * reported: none of the flags, server, location or device registration below are set up.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener){

		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null){
			onABModeListener.callback(ABMode.PUSH);
		}
		else{
			// Layout and landscape flags start false on each non-push start and change only
			// through their setters.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// The demo and gps resources count as on only when they are exactly "1"; any other
			// text means off.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			
			if(isDemoApp()){
				onABModeListener.callback(ABMode.DEMO);
			}
			else{
				// Only release mode sets the app id; Integer.parseInt throws NumberFormatException
				// if the app_id resource is not a plain integer, and then the RELEASE callback is
				// not reached.
				setAppId(activity, Integer.parseInt( getString(R.string.app_id) ) );
				onABModeListener.callback(ABMode.RELEASE);

			}
		
		}	
		
	}
	
	/**
	 * True only when the app JSON has a "beacons" array with at least one entry; a missing key
	 * gives false.
	 */
	public static boolean hasBeacons(Activity activity){
		boolean bcons = false;
		if(AppsBuilderApplication.getJsonApp(activity).has("beacons")){
			JSONArray b = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
			if(b.length() > 0){
				bcons = true;
			}
		}
		
		return bcons;
	}

	public MessageBar getAbMessageBar(Activity activity, boolean alert){
		return new MessageBar(activity, alert);
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context){

		if(mLocationClient == null){
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	private void setAppDemo(boolean enabled) {
		demo = enabled;
		
	}
	
	public static boolean isDemoApp(){
		return demo;
	}
	
	/**
	 * Built on the first call and reused after. The cache path formats the path_cache resource
	 * with the app_id string resource, not getAppId(), and appends "/images", so it works before
	 * setAppId has run.
	 */
	public static RequestQueue getRequestImgQueue(Activity context){
		if (requestImgQueue == null) {
			
			requestImgQueue = Volley.newRequestQueue(context, String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imageRequest){
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	/**
	 * Built once; the first call also builds the request queue if needed, and the cache and loader
	 * then last for the process.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		
		return mImageLoader;
    }
	
	public boolean noLandscape(){
		return noLandscape;
	}
	
	public void setNoLandscape(boolean enabled){
		noLandscape = enabled;
	}
	
	private void setGpsEnabled(Boolean enabled){
		gpsEnabled = enabled;
	}
	public boolean getGpsEnabled(){
		
		return gpsEnabled;
	}
	
	/**
	 * Stores both logout-menu flags; checkForAuth clears both when the page options have no "auth"
	 * entry.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean homeLogout){
		SharedPreferences settings = context.getSharedPreferences( AppsBuilderApplication.AB_SHARED_PREFERENCES , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}

	public boolean getButtonLogoutEnabled(Context context){
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context){
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public boolean isAppLayoutTab(){
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean enabled){
		isLayoutFixedMenu = enabled;
	}
	public boolean isAppLayoutFixedMenu(){
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean enabled){
		isLayoutTab = enabled;
	}
	public boolean isAppLayoutTabSlide(){
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean enabled){
		isLayoutTabSlide = enabled;
	}
	
	/**
	 * Records the current time in epoch milliseconds; getTimeoutAuthentication returns -1 until
	 * this has run once.
	 */
	public void setTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", (new Date()).getTime() ).commit();
	}
	
	public long getTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);		
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true exactly once per preferences file. The first call flips "first_start" to false,
	 * so every later call returns false, even within the same session.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}
	
	public static void setAppsBuilderId(Context context, String abId){
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	/**
	 * Returns "" until setAppsBuilderId has stored a value under "appsbuilderid".
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}
	
	/**
	 * Null or empty input falls back to the baseurl resource. The result is kept in memory and
	 * also saved under "server" for getServer's demo path.
	 */
	public void setServer(Activity activity, String server) {

		if(server == null || TextUtils.isEmpty(server)){
			this.server = activity.getString(R.string.baseurl);
		}
		else{
			this.server = server;
		}

		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * Release apps always get the baseurl resource, replacing whatever setServer stored. Demo apps
	 * use the in-memory value, or, when it is null, the saved "server" entry with baseurl as
	 * default.
	 */
	public String getServer() {
		
		if(!isDemoApp()){
			server = this.getString(R.string.baseurl);
		}
		else if(server == null){
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", this.getString(R.string.baseurl));
		}

		return server;
	}
	
	public static int getAppId() {
		return APP_ID;
	}
	
	/**
	 * Parks a feed in preferences under a key made from the current time in milliseconds, and
	 * returns that key for a later getFeed; the key is returned even when storing fails.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds){
		String key = String.valueOf(System.currentTimeMillis());
		
		try{
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putString(key, feeds.toString()).commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return key;
		
	}
	
	/**
	 * One-shot read: the entry is removed right after it is read. A second call with the same key
	 * gets "", fails to parse, and returns whatever the feeds field held before.
	 */
	public JSONObject getFeed(Activity activity, String key){
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return feeds;
		
	}
	
	/**
	 * Replaces the shared JSON and saves its text under "json", so a later process can reload it
	 * through getJsonApp.
	 */
	public static void setJsonApp(Context context, JSONObject infos){
		jsonApp = infos;
		
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}
	
	/**
	 * Loads from preferences first, then from Utilities.getCacheJsonFile when the stored text is
	 * empty. If parsing fails, the field stays null, the exception is only printed, and the next
	 * call tries again.
	 */
	public static JSONObject getJsonApp(Context context){
		if(jsonApp == null){
			String sInfos = "";
			
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			sInfos = settings.getString("json","");
			
			if(TextUtils.isEmpty(sInfos)){
				sInfos = Utilities.getCacheJsonFile(context);
			}

			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The loaded JSON is written back to preferences only once setAppId has run with a
			// non-zero id, so a demo run does not save it, and only when it parsed.
			if(jsonApp != null && AppsBuilderApplication.getAppId() != 0){
				setJsonApp(context, jsonApp);
			}
		}
		
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	public boolean getFacebookAuthenticate(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public WebView getAdvWebView(){
		return advWebView;
	}

	public void setAdvWebView(WebView webView){
		advWebView = webView;
	}
	
	/**
	 * Once this is true, mailingList no longer offers the sign-up dialog.
	 */
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * One MediaPlayer per application instance, created on first request and reused by every
	 * caller.
	 */
	public MediaPlayer getMediaPlayer(){
		if(player == null){
			player = new MediaPlayer();
		}
		return player;
	}
	
	/**
	 * Treats the JSON as usable only when it is non-null and has a non-empty "categories" array;
	 * the activity argument is not read.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp){
		ABResult result = ABResult.FAILED;
		
		if(jsonApp != null){
			if(jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0){
				result = ABResult.SUCCESS;
			}
		}
		
		return result;
	}
	
	public static enum ABMode{
		DEMO, RELEASE, PUSH
	}
	
	public static enum ABResult{
		SUCCESS, FAILED
	}

	/**
	 * Carrier passed to OnAsyncDownloadCompleteListener; the listeners in this class parse _result
	 * as a JSON object.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	}

    public interface OnAsyncDownloadCompleteListener{
        public void onAsyncDownloadComplete(DownloadData response);
    }
    
    public interface OnAsyncJSONDownloadCompleteListener{
        public void onAsyncDownloadComplete(JSONObject jsonObject);
    }
    
    public interface OnAsyncDownloadQueueCompleteListener{
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
    }
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}
	
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}
	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener){
		Utilities.logout(activity, listener);
	}
	
	/**
	 * Auth settings live at pageoption.auth; when that object exists, its "enable" flag defaults
	 * to true, so an auth block without the flag still requires login.
	 */
	public void checkAuthApp(Activity activity, View view, final JSONObject json, final OnABAuthListener listener, boolean isHome){
		
		JSONObject auth = null;
		boolean enable = false;
		
		
		// The catch covers a "pageoption" that is present but not an object, where the chained
		// optJSONObject call is made on null.
		try{
			if(json != null && json.has("pageoption")){
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			
			if(auth != null)
				enable = auth.optBoolean("enable", true);
			
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Enabled auth hands the listener to Utilities.checkForAppAuth on the UI thread; otherwise
		// SUCCESS is delivered at once on the calling thread.
		if( auth != null && enable){
			AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
		        @Override
		        public void run() {	
		        	Utilities.checkForAppAuth(activity, view, listener, isHome);
		        }
			});
			
		}
		else{
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * With a null parent the runnable is dropped and never runs, so no callback it would have
	 * fired is ever called.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable){
		if(parent != null){
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Logout flags are cleared only when page options exist and lack "auth". Missing page options
	 * leave them unchanged, and a null app JSON ends in the caught exception.
	 */
	public void checkForAuth(Activity activity){
		
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		
		try{
					
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if(pageoption != null){
				if(!pageoption.has("auth")){
					setButtonLogout(activity, false, false);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sign-up dialog appears only when the mailing-list config is enabled and no earlier yes
	 * or no was recorded; otherwise SUCCESS is reported straight away.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback){
		
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		final String mailingListMessageThanks, mailingListMessage;	
		
		if(mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()){

			mailingListMessageThanks = mailingList.optString("message_thx", "");
			mailingListMessage = mailingList.optString("message", "");
			
			// An empty or invalid address shows a retry bar and leaves the callback uncalled.
			Runnable yesClick = new Runnable() {
				
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;

	            	EditText emailView = activity.findViewById(R.id.username);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();

                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                    	cancel = true;
                    }
                    		
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if(cancel){
						mMessageBar.show("Please insert a valid email.", "RETRY", -1 , new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {}
						});
					}
					else{
						// The registered flag is saved before the request is sent. The request
						// passes a null listener, so the upload's outcome is not checked here.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
 						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
 						data.put("email", emailSet);
 						Utilities.getRemoteFile(activity, sUrl, data, null, false);
 						// The caller's callback runs only when the user taps OK on the thanks bar.
 						mMessageBar.show(mailingListMessageThanks, "OK", -1 , new MessageBar.OnMessageClickListener() {
 							@Override
 							public void onMessageClick() {
 								callback.callback(ABResult.SUCCESS);
 							}
 						});
					}


 					
				}
			};

			// Declining also sets the registered flag, so the prompt is not offered again.
			Runnable noClick = new Runnable() {
				
				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
	        // The dialog is built on the UI thread. Its email field is cleared and set to an email
	        // input type before Utilities.prepareRunnableAuth wires the two handlers.
	        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
	            @Override
	            public void run() {	
	            	View view = Utilities.inflateLoginView(activity);
	            	Utilities.prepareDialogStyle(activity, view);
	            	TextView messageView = view.findViewById(R.id.message);
	            	EditText emailView = view.findViewById(R.id.username);

	            	messageView.setText(mailingListMessage);
            		emailView.setHint("email@");
            		emailView.setText("");
            		emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            		emailView.setVisibility(View.VISIBLE);

            		Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
	            } 
	        });
		}
		else{
			callback.callback(ABResult.SUCCESS);
		}
		
	}
	
	/**
	 * Fetches a promo message for the current app id. An empty message, or any failure while
	 * parsing or showing it, reports SUCCESS so the caller's start-up chain goes on.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener){
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());

		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener(){

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					
					if(TextUtils.isEmpty(content)){
						listener.callback(ABResult.SUCCESS);
					}
					else{
						// inflate with a root attaches the layout to the content view and returns
						// that root, so the container is then looked up inside it.
						final ViewGroup container = activity.findViewById(android.R.id.content);
						container.post(new Runnable() {
							public void run() {
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = mContainer.findViewById(R.id.content);
								TextView mButton = mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										// Dismissing only hides the popup; the inflated view stays
										// in the hierarchy.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}								
								});
								// Using the server URL as base URL makes relative links and images
								// in the HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
				
			}}
		, false);

	}

	/**
	 * Walks the category tree by an index path and replaces the "child" array of the last node.
	 * For [2, 0, 3] it takes categories[2].child, then that array's [0].child, and sets "child" on
	 * entry 3. The change is made only on the shared JSON in memory.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		
		if(position != null && position.size() != 0){
			
			try {
				JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i;
				for(i = 0; i < position.size() -1; i++){
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Uses the same index path as addContentToTree. A null or empty path returns the whole app
	 * JSON, and [1] returns categories[1]. A missing index, a missing child array or a null app
	 * JSON yields null.
	 */
	public static JSONObject getABCategory(Activity activity,  ArrayList<Integer> positions){

		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		
		if(positions != null && positions.size() != 0){
			
			try {
				try {
					JSONArray categories = json.getJSONArray("categories");
					int i;
					for(i = 0; i < positions.size() -1; i++){
						categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
					}
					json = categories.getJSONObject(positions.get(i));
				} catch (NullPointerException e) {

					json = null;
					e.printStackTrace();
				}
			} catch (JSONException e) {
				json = null;
				e.printStackTrace();
			}
		}
				
		return json;
		
	}

//Facebook methods
	
	public interface OnSuccessListener {
		public void callback(boolean response);
	}
	
	/**
	 * Keeps the activity and callback for facebookView. Reuses a session saved in
	 * savedInstanceState when there is one, otherwise builds one for sAppId, and makes it the
	 * active session.
	 */
	public void facebookLoginClicked(final Activity parent, final String sAppId, Bundle savedInstanceState, OnABAuthListener callback){
		activity = parent;
		authCallback = callback;
		Session session = null;

		if (savedInstanceState != null) {
			session = Session.restoreSession(parent, null, this, savedInstanceState);
		}
		if (session == null) {
			session = new Session.Builder(parent).setApplicationId(sAppId).build();
		}
		Session.setActiveSession(session);
		// A session with a cached token is opened for reading at once, with this object as
		// callback.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(parent).setCallback(this));
		}
		
		// Fresh, failed or closed sessions need a new login. Without network only a message is
		// shown. An unopened, unclosed session is opened for reading; otherwise openActiveSession
		// starts a new one with the login UI allowed.
		if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED) ){

			if (!Utilities.isNetworkAvailable(activity)) {
				getAbMessageBar(parent, true).show("Check your internet connection","OK",-1, null);
			}
			else if (!session.isOpened() && !session.isClosed()) {
				facebookSessionStarted = true;
				session.openForRead(new Session.OpenRequest(parent).setCallback(this));
			} else {
				Session.openActiveSession(parent, true, this);
				facebookSessionStarted = true;
			}
		}
	}

	/**
	 * State changes of sessions opened with this object as callback arrive here and all go to
	 * facebookView.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		

		this.facebookView(session);
		
	}
	private void facebookView(Session session) {

		// The token is posted to the server on a new thread, and the returned "user_profile" is
		// stored; any failure there is swallowed. The auth callback gets SUCCESS at once, before
		// that registration finishes.
		if (session.isOpened()) {
			setFacebookPreferences(true);
			
	        new Thread(new Runnable() {
	            public void run() {
	            	final AppsBuilderApplication app = (AppsBuilderApplication) AppsBuilderApplication.this.activity.getApplication();
	    			HashMap<String, String> data = new HashMap<String, String>();
	    			String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
	    			data.put("token", session.getAccessToken());
	    			Utilities.getRemoteFile(AppsBuilderApplication.this.getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener(){

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							try {
								JSONObject jResponse = new JSONObject(response._result);
								app.setUserProfile(AppsBuilderApplication.this.getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {}
						}}
	    			, false);
            	}
	        }).start();
	        
	        authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}

	}

	/**
	 * A session that is not already closed has its token cleared, and the stored Facebook flag is
	 * reset.
	 */
	public void onClickLogout(Activity activity) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/**
	 * Copies the app JSON's beacon list into the local beacon table, then checks Bluetooth and
	 * reports SUCCESS whatever that check answers. Without beacons, SUCCESS is reported at once.
	 */
	public void beacons(final Activity activity , final OnJobCompleteListener callback){	
		
		if(hasBeacons(activity)){
			
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			
			if(ibeacons != null && ibeacons.length() > 0){
				Log.i("XXX","beacon");
	
				// The ids already in the table decide, per beacon, whether its row is updated or
				// added; a beacon without an id is handled as id 0.
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);   
				dbHelper.open(); 
				// disableAllBeacons runs before the rewrite, so each listed beacon gets its own
				// enabled flag, while rows missing from the list keep whatever state that call
				// left.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons(); 
				while(c.moveToNext()){
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				
				for(int x=0; x < ibeacons.length(); x++){
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					if(ids.contains(ibeacon.optInt("id"))){
						dbHelper.updateBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"), 
								ibeacon.optInt("major"), 
								ibeacon.optInt("minor"), 
								ibeacon.optDouble("longitude"), 
								ibeacon.optDouble("latitude"), 
								ibeacon.optString("message"), 
								ibeacon.optString("redirect_url"), 
								ibeacon.optString("distance"), 
								ibeacon.optInt("timeout")
								);
					}
					else{
						dbHelper.addBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"), 
								ibeacon.optInt("major"), 
								ibeacon.optInt("minor"), 
								ibeacon.optDouble("longitude"), 
								ibeacon.optDouble("latitude"), 
								ibeacon.optString("message"), 
								ibeacon.optString("redirect_url"), 
								ibeacon.optString("distance"), 
								ibeacon.optInt("timeout")
								);
					}
					
				}
				dbHelper.close();
				
				Utilities.verifyBluetooth(activity, new OnSuccessListener(){
					
					@Override
					public void callback(boolean response) {
						
						callback.callback(ABResult.SUCCESS);
						
					}});
				
			}
		}
		else{
			callback.callback(ABResult.SUCCESS);
		}

	}
	
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}

	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * A profile string of three characters or fewer, such as the default "" or "{}", counts as no
	 * profile.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3;
	}

}
