/*
 * Drives login end to end under Robolectric. The avatar in the open left menu leads to login, and
 * a login reaches the personal centre, after which home shows the user. Each failed login check
 * and each password-retrieval case must show its own toast. Before every test, Users.reset clears
 * the user-centre statics and turns Wi-Fi on, then a store server is started; tearDown stops it.
 * Screens are chained with Users.follow, fields are filled with type, and toast texts are read
 * back with tap.
 */
package com.velvitix.assistant.usercenter;

import static com.velvitix.assistant.TestSupport.await;
import static com.velvitix.assistant.usercenter.Users.follow;
import static com.velvitix.assistant.usercenter.Users.tap;
import static com.velvitix.assistant.usercenter.Users.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import store.StoreServer;

/** A4 the avatar in the left menu, G1 log in, G2 retrieve a password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Store server of the current test; its log(name) records what the app sent, which the
	 * retrieval test reads.
	 */
	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		// Reset runs first so that no login, user id or retrieval time left by an earlier test
		// leaks in; the two-minute retrieval limit depends on that time being cleared.
		Users.reset(true);
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/** A4 + G1: avatar (logged out) → log in → personal centre; back on home the user shows; the avatar opens the centre. */
	@Test
	public void avatarLogsInAndHomeShowsTheUser() {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		MyApplication.getInstance().getSlidingMenu().showMenu();
		ImageView photo = (ImageView) home.findViewById(R.id.photo);
		// Kept so the test can later wait until the avatar holds a different drawable than the
		// logged-out one.
		Drawable girl = photo.getDrawable();
		photo.performClick();
		LoginActivity login = follow(home, LoginActivity.class);
		type(login, R.id.pass_content, "13800000001");
		type(login, R.id.password, "123456");
		login.findViewById(R.id.login).performClick();
		// The next screen is not started during the click itself, so the test polls for a started
		// activity; following at once would find none and fail.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		follow(login, PersonalCenterActivity.class);
		// The account used is user 1 in the store, and the typed account is saved under
		// passContent in the private phoneassistant preferences, which later prefills the login
		// field.
		assertEquals(1, ConstantUtil.userID);
		assertEquals("13800000001", login.getSharedPreferences("phoneassistant", 0).getString("passContent", ""));

		// The assertions below rely on this restart cycle making home re-read the logged-in user.
		c.pause().stop().restart().start().resume();
		assertEquals("小明", ((TextView) home.findViewById(R.id.nicknametv)).getText().toString());
		// The avatar changes later than the nickname, so it is awaited rather than asserted at
		// once.
		await(() -> photo.getDrawable() != girl);
		photo.performClick();
		PersonalCenterActivity centre = follow(home, PersonalCenterActivity.class);
		centre.findViewById(R.id.change_account).performClick();
		LoginActivity again = follow(centre, LoginActivity.class);
		assertEquals("13800000001", ((TextView) again.findViewById(R.id.pass_content)).getText().toString());
	}

	/** G1 checks: no network, account neither e-mail nor mobile, bad password, wrong password, unknown account. */
	@Test
	public void loginChecksShowTheirMessages() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.pass_content, "13800000001");
		type(login, R.id.password, "123456");
		// -1 means no network (see Users.reset); a valid account still gets the offline message,
		// so the network is checked first.
		Downloads.network(-1);
		assertEquals(login.getString(R.string.outnet), tap(login, R.id.login));
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		// An account that is neither an e-mail nor a mobile gets the same message as a wrong
		// password.
		type(login, R.id.pass_content, "xiaoming");
		assertEquals(login.getString(R.string.accpwdwrong), tap(login, R.id.login));
		type(login, R.id.pass_content, "xiaoming@example.com");
		// A well-formed e-mail with a two-character password is refused with that message too.
		type(login, R.id.password, "12");
		assertEquals(login.getString(R.string.accpwdwrong), tap(login, R.id.login));
		type(login, R.id.password, "654321");
		assertEquals(login.getString(R.string.accpwdwrong), tap(login, R.id.login));
		// A well-formed mobile the store does not know gets its own message.
		type(login, R.id.pass_content, "13900000009");
		assertEquals(login.getString(R.string.please_enter_your_account_name_successfully_registered),
				tap(login, R.id.login));
		// None of the failed attempts may leave a logged-in user behind.
		assertEquals(null, ConstantUtil.personParse);
	}

	/** G2: the checks, then the password is sent once and a second request within 2 minutes is refused. */
	@Test
	public void retrievePasswordOnceInTwoMinutes() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The empty account is refused before the network is looked at.
		type(login, R.id.pass_content, "");
		assertEquals(login.getString(R.string.please_enter_account), tap(login, R.id.get_password_back));
		type(login, R.id.pass_content, "13800000002");
		Downloads.network(-1);
		assertEquals(login.getString(R.string.outnet), tap(login, R.id.get_password_back));
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		// Text that is no account and a mobile the store lacks both get the unknown-account
		// message.
		type(login, R.id.pass_content, "xiaohong");
		String unknown = login.getString(R.string.please_enter_your_account_name_successfully_registered);
		assertEquals(unknown, tap(login, R.id.get_password_back));
		type(login, R.id.pass_content, "13900000009");
		assertEquals(unknown, tap(login, R.id.get_password_back));
		type(login, R.id.pass_content, "13800000002");
		assertEquals(login.getString(R.string.getpwdsuccess), tap(login, R.id.get_password_back));
		// The store was asked to send the account's own password.
		assertEquals("abcdef", store.log("getPassword").get(0).get("password"));
		// The second tap comes within two minutes and is refused by the app itself; the log size
		// of 1 proves no request reached the store.
		assertEquals(login.getString(R.string.get_password_later), tap(login, R.id.get_password_back));
		assertEquals(1, store.log("getPassword").size());
	}
}
