package com.ixvotro;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Retrieves the user's location through Google Play services' location client.
 */
public class AppsBuilderExtra {

	/**
	 * Starts the retrieval only when the app has GPS enabled.
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app){
		if(app.getGpsEnabled()){
			setUserLocationRetrieve(activity);
		}
	}

	/**
	 * Replaces any client already held in the static field and starts connecting it; callers read
	 * the client from that field.
	 */
	public void setUserLocationRetrieve(Context context){
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
