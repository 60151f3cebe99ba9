package com.ixvotro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.AppServer;

/** What the tests share: the replacement server, and waiting for the app's worker threads. */
final class TestSupport {

	static void startServer() throws Exception {
		AppServer.start(AppServer.PORT);
	}

	/** Runs the main looper until the condition holds, for five seconds at the most. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Forgets the app JSON held in memory, as a new process would. */
	static void forgetJsonApp() throws Exception {
		java.lang.reflect.Field json = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		json.setAccessible(true);
		json.set(null, null);
	}
}
