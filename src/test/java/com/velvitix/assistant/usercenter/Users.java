/*
 * Shared static helpers for the user-centre tests, on a class that cannot be instantiated. reset
 * clears the ConstantUtil statics that outlive a test in one JVM and picks the network. follow and
 * tap turn the intents and toasts Robolectric records into assertions and return values.
 */
package com.velvitix.assistant.usercenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.util.ConstantUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.velvitix.assistant.TestSupport.await;

/** Shared steps of the user-centre tests. */
final class Users {

	private Users() {
	}

	/** Resets the statics the user centre keeps and sets the network: Wi-Fi when online, none otherwise. */
	static void reset(boolean online) {
		ConstantUtil.personParse = null;
		ConstantUtil.userID = 0;
		ConstantUtil.photo_isShow = false;
		ConstantUtil.getPassword_time = 0;
		ConstantUtil.getCode = 0;
		Downloads.network(online ? ConnectivityManager.TYPE_WIFI : -1);
	}

	/** Builds the activity that from started last, with its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Consumes the next started intent; a missing or different one fails with what was
		// started.
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + next);
		}
		// Building with the recorded intent passes its extras to the new screen, and setup runs
		// that screen up to resumed.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps view id, then waits for a toast and returns its text (the latest toast is cleared first). */
	static String tap(Activity a, int id) {
		// Clearing first makes the wait end on this tap's toast, not on an older one.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
