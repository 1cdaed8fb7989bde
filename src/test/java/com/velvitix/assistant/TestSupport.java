/*
 * Gives tests a fresh StoreServer per call, plus a wait that alternates main-looper idles with
 * short sleeps so pool threads can finish. Callers must stop the returned server themselves.
 */
package com.velvitix.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvitix.assistant.util.ConstantUtil;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Shared test helpers: the store stand-in on loopback, and waiting for the app's background work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts a fresh store stand-in on a free loopback port and points the client at it. */
	public static StoreServer startStore() throws IOException {
		// Port 0 lets the server pick a free port. The endpoint property must be set before the
		// code under test connects.
		StoreServer store = new StoreServer("stubs/server/store.json", 0).start();
		System.setProperty("assistant.endpoint", store.getEndpoint());
		// the placeholder screenshot, from the stand-in too
		ConstantUtil.appPictureUrl = "http://127.0.0.1:" + store.getPort() + "/phoneAssistant/morenfile/app.png";
		return store;
	}

	/** Runs the main looper, while the pool threads do their real work, until cond holds (at most 30 s). */
	public static void await(BooleanSupplier cond) {
		// Each round idles, tests, then checks the deadline. A condition that already holds
		// returns without sleeping, and the last test runs after the 30 s have passed.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
