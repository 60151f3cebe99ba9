package com.ixvotro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvotro.AppsBuilderApplication.ABResult;
import com.ixvotro.AppsBuilderApplication.DownloadData;
import com.ixvotro.AppsBuilderApplication.OnABAuthListener;
import com.ixvotro.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.ixvotro.Other.MessageBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class Utilities {

	/** Not used yet by any download; kept as the type that OnAsyncDownloadQueueCompleteListener names. */
	public static class FileRequestQueue {
	}

	/**
	 * The app's one HTTP call: a GET, or a form-encoded POST of data when data is not null. The
	 * body, or null when the request fails, goes to the listener on the thread that ran the
	 * request: the calling one when sync, else a new one.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean sync){
		Runnable request = () -> {
			DownloadData response = new DownloadData();
			// Any IOException leaves _result null. This includes an HTTP error status, which
			// getInputStream raises.
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if(data != null){
					StringBuilder form = new StringBuilder();
					for(Map.Entry<String, String> field : data.entrySet()){
						// Fields are joined as k=v&k=v in HashMap order, each part URL-encoded;
						// {a: "x y"} gives a=x+y.
						form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
					}
					// setDoOutput makes HttpURLConnection send a POST.
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.toString().getBytes("UTF-8"));
					}
				}
				response._result = read(connection.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(listener != null){
				listener.onAsyncDownloadComplete(response);
			}
		};
		if(sync){
			request.run();
		}
		else{
			new Thread(request).start();
		}
	}

	private static String read(InputStream in) throws IOException {
		// \A matches only at the start of input, so the one token is the whole stream. An empty
		// stream gives "" instead of throwing.
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/**
	 * Sends the stored device id, empty on a first start, and keeps the id that the server answers.
	 */
	public static void registerDevice(final Activity activity){
		// A failed request or an answer without "id" is caught, and the stored id stays as it was.
		postAsDevice(activity, R.string.register_device, new HashMap<String, String>(), response -> {
			try {
				AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Posts data to a path of the server, adding this device's stored id, in the background.
	 */
	private static void postAsDevice(Activity activity, int path, HashMap<String, String> data, OnAsyncDownloadCompleteListener listener){
		// Overwrites any "id" already in data.
		data.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
		// Always asynchronous. The URL is the server base followed by the path string resource.
		getRemoteFile(activity, ((AppsBuilderApplication) activity.getApplication()).getServer() + activity.getString(path), data, listener, false);
	}

	/**
	 * The app JSON that ships with the app, or "" when it can't be read.
	 */
	public static String getCacheJsonFile(Context context){
		try {
			return read(context.getAssets().open("app.json"));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity){
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	/**
	 * Forgets the stored login time at once, so that the next auth check asks again, then tells
	 * the server and hands its answer to the listener.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener){
		// commit, not apply, so the time is removed before the request starts.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		postAsDevice(activity, R.string.auth_logout, new HashMap<String, String>(), listener);
	}

	public static boolean isNetworkAvailable(Context context){
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity){
		View focused = activity.getCurrentFocus();
		if(focused != null){
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter, as on a device without Bluetooth, counts as disabled.
		boolean enabled = adapter != null && adapter.isEnabled();
		if(!enabled){
			new MessageBar(activity, true).show("Beacons need Bluetooth: please turn it on.", "OK", -1, null);
		}
		// The listener always runs, with false after the bar is shown when Bluetooth is off.
		listener.callback(enabled);
	}

	/**
	 * The activity's login view, inflated into its content the first time and reused after.
	 */
	public static View inflateLoginView(Activity activity){
		View login = activity.findViewById(R.id.login);
		if(login == null){
			ViewGroup content = activity.findViewById(android.R.id.content);
			// inflate with a root attaches the layout and returns the root, so the login view is
			// looked up inside it.
			login = activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
		}
		return login;
	}

	/**
	 * The plain state: shown, with no message, its fields cleared and hidden and no Facebook button.
	 */
	public static void prepareDialogStyle(Activity activity, View view){
		view.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.message)).setText("");
		for(int id : new int[]{R.id.username, R.id.password}){
			EditText field = view.findViewById(id);
			field.setText("");
			field.setVisibility(View.GONE);
		}
		view.findViewById(R.id.loginFacebook).setVisibility(View.GONE);
	}

	/**
	 * Accept runs yes. Decline hides the view and runs no. withPassword shows the password field.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean withPassword){
		view.findViewById(R.id.password).setVisibility(withPassword ? View.VISIBLE : View.GONE);
		// Accept leaves the view shown; the yes runnable decides when to hide it.
		view.findViewById(R.id.loginYes).setOnClickListener(v -> yes.run());
		view.findViewById(R.id.loginNo).setOnClickListener(v -> {
			view.setVisibility(View.GONE);
			no.run();
		});
	}

	/**
	 * The app's login, as the app JSON's pageoption.auth sets it. A login younger than its
	 * "timeout" minutes passes at once. Else view is hidden behind the login dialog until the
	 * server accepts the username and password, or the Facebook login opens.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome){
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Requires pageoption.auth in the app JSON.
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		long last = app.getTimeoutAuthentication(activity);

		// -1 means no stored login. A timeout of 60 passes a login younger than 3,600,000 ms. An
		// absent timeout reads 0 and never passes.
		if(last != -1 && new Date().getTime() - last < auth.optInt("timeout") * 60000L){
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		// Hidden so that the login dialog is all that shows.
		view.setVisibility(View.GONE);
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		((TextView) login.findViewById(R.id.message)).setText(auth.optString("message"));
		final EditText username = login.findViewById(R.id.username);
		final EditText password = login.findViewById(R.id.password);
		// The password field is shown later, by prepareRunnableAuth with true.
		username.setVisibility(View.VISIBLE);

		Runnable yes = () -> {
			hideSoftwareKeyboard(activity);
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("username", username.getText().toString());
			data.put("password", password.getText().toString());
			// The answer arrives on the request's thread. The views change only inside
			// prepareRunnableMainThread.
			postAsDevice(activity, R.string.auth_login, data, response ->
				AppsBuilderApplication.prepareRunnableMainThread(activity, () -> {
					if(accepted(response)){
						// The stored time starts the window checked above.
						app.setTimeoutAuthentication(activity);
						app.setButtonLogout(activity, true, isHome);
						login.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						listener.onAuthListener(ABResult.SUCCESS);
					}
					else{
						// A rejected login keeps the dialog up for another try and does not call
						// the listener.
						app.getAbMessageBar(activity, true).show("Wrong username or password.", "OK", -1, null);
					}
				}));
		};
		// Declining hides the dialog, leaves view hidden and reports FAILED.
		prepareRunnableAuth(activity, login, yes, () -> listener.onAuthListener(ABResult.FAILED), true);

		final String facebookAppId = auth.optString("facebook_app_id");
		// optString gives "" when facebook_app_id is absent, and then the button stays hidden.
		if(!facebookAppId.isEmpty()){
			View facebook = login.findViewById(R.id.loginFacebook);
			facebook.setVisibility(View.VISIBLE);
			// Any result of the Facebook login, FAILED included, closes the dialog and shows view
			// again.
			facebook.setOnClickListener(v -> app.facebookLoginClicked(activity, facebookAppId, null, result -> {
				login.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				listener.onAuthListener(result);
			}));
		}
	}

	/**
	 * A null body, a non-JSON body or a missing success key all count as rejected.
	 */
	private static boolean accepted(DownloadData response){
		try {
			return new JSONObject(response._result).optBoolean("success");
		} catch (Exception e) {
			return false;
		}
	}
}
