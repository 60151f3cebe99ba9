// Replacement for Volley's toolbox entry point, ahead of com.mcxiaoke.volley 1.0.19 on the
// classpath: that library has no newRequestQueue(Context, String), the form the app calls. It
// hands on to the library's own cache, network and queue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	/**
	 * A started queue whose disk cache is the folder cacheDir under the app's cache dir.
	 */
	public static RequestQueue newRequestQueue(Context context, String cacheDir) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheDir)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
