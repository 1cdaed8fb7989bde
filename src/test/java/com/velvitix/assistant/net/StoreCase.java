package com.velvitix.assistant.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import store.StoreServer;

/** Shared set-up of the store tests: the stand-in on loopback, Wi-Fi on, the client's statics cleared. */
abstract class StoreCase {
	StoreServer store;
	Context ctx;

	@Before
	public void startStore() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		store = TestSupport.startStore();
		network(true);
		ConstantUtil.userID = 0;
		ConstantUtil.personParse = null;
		ConstantUtil.shengjiAppList = null;
		ConstantUtil.installedAppList = null;
		// the 10 s caches of the installed, downloaded and updatable lists, and the assistant's own entry
		for (String name : new String[] { "refreshTime", "refreshTime_download", "refreshUpdateTime", "velvitixAppInfo" }) {
			java.lang.reflect.Field f = ConstantUtil.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.startsWith("refresh") ? (Object) 0L : null);
		}
	}

	@After
	public void stopStore() {
		store.stop();
	}

	/** Wi-Fi connected, or no network at all. */
	void network(boolean on) {
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}
}
