/*
 * Base class for the store tests. Before each test it starts the store server, reports Wi-Fi as
 * the network, and clears ConstantUtil's client statics; after each test it stops the server.
 * Subclasses use the shared store and ctx fields.
 */
package com.velvitix.assistant.net;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

/** Shared set-up of the store tests: the stand-in on loopback, Wi-Fi on, the client's statics cleared. */
abstract class StoreCase {
	StoreServer store;
	Context ctx;

	@Before
	public void startStore() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		store = TestSupport.startStore();
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		// These statics live in ConstantUtil, so they are cleared here to keep one test's login
		// and app lists from reaching the next.
		ConstantUtil.userID = 0;
		ConstantUtil.personParse = null;
		ConstantUtil.shengjiAppList = null;
		ConstantUtil.installedAppList = null;
		// the 10 s caches of the installed, downloaded and updatable lists, and the assistant's own entry
		for (String name : new String[] { "refreshTime", "refreshTime_download", "refreshUpdateTime", "velvitixAppInfo" }) {
			java.lang.reflect.Field f = ConstantUtil.class.getDeclaredField(name);
			f.setAccessible(true);
			// The four fields are private, so they are reached by reflection. Each refresh time is
			// set to 0L and velvitixAppInfo to null, so no timestamp or entry from another test
			// remains.
			f.set(null, name.startsWith("refresh") ? (Object) 0L : null);
		}
	}

	@After
	public void stopStore() {
		store.stop();
	}
}
