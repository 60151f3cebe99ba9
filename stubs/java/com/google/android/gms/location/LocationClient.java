// Stand-in for Google Play services' location client, which can't be had here: it only records
// that it was connected, and gives no locations.
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

	private boolean connected;

	public LocationClient(Context context) {
	}

	public void connect() {
		// Connected at once with no callback, whereas Play services connects asynchronously.
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
