package com.ixvotro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** What the tests share: the replacement server, and waiting for the app's worker threads. */
final class TestSupport {

	static void startServer() throws Exception {
		// AppServer.start swallows a taken port, so every test may call this and reuse the server
		// that is already listening.
		AppServer.start(AppServer.PORT);
	}

	/** Runs the main looper, its clock going with real time, until the condition holds, for five seconds at the most. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms make the five seconds; the condition is checked after each idle, so
		// work the looper just ran counts.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Sets a private static field of AppsBuilderApplication, as a new process or a demo build would. */
	static void setStatic(String name, Object value) throws Exception {
		java.lang.reflect.Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		// The target is null because the field is static.
		field.set(null, value);
	}
}
