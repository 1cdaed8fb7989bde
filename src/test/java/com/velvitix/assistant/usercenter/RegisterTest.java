/*
 * Tests registration: asking the store to send an SMS code, registering with it, and the order of
 * the checks behind each button. The store logs every sendRandomCode request with the code it was
 * given, so sentCode reads the code from that log. ConstantUtil.getCode is cleared by Users.reset.
 * A second request within 120 seconds is refused, and moving getCode back 121000 ms lets another
 * screen ask again.
 */
package com.velvitix.assistant.usercenter;

import static com.velvitix.assistant.usercenter.Users.follow;
import static com.velvitix.assistant.usercenter.Users.tap;
import static com.velvitix.assistant.usercenter.Users.type;
import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import store.StoreServer;

/** G3 request an SMS code, G4 register with it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		Users.reset(true);
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/**
	 * Opens a new registration screen with the mobile and password already typed.
	 */
	private RegisterActivity form(String phone, String password) {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.login_pass, phone);
		type(r, R.id.login_password, password);
		return r;
	}

	/** The code the store was asked to send last. */
	private String sentCode() {
		List<Map<String, String>> log = store.log("sendRandomCode");
		// Takes the last entry because a test may send several codes; with none sent, get(-1)
		// throws.
		return log.get(log.size() - 1).get("randomcode");
	}

	/** G3 + G4: login's registration → code sent → registered → personal centre. */
	@Test
	public void registerFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.registration).performClick();
		RegisterActivity r = follow(login, RegisterActivity.class);
		type(r, R.id.login_pass, "13900000003");
		type(r, R.id.login_password, "qwe123");
		assertEquals(r.getString(R.string.sendcodesuccess), tap(r, R.id.send_code));
		// Codes are six characters long.
		assertEquals(6, sentCode().length());
		type(r, R.id.vertifi_codeet, sentCode());
		assertEquals(r.getString(R.string.registsuccess), tap(r, R.id.register));
		follow(r, PersonalCenterActivity.class);
		assertEquals("13900000003", ConstantUtil.personParse.getMobileno());
		// Registration also logs the new user in: it becomes user 3, and the centre opens.
		assertEquals(3, ConstantUtil.userID);
	}

	/** G3 checks: empty fields, bad mobile, bad password, no network, a registered number, a repeat within 120 s. */
	@Test
	public void sendCodeChecksShowTheirMessages() {
		RegisterActivity r = form("", "");
		// Empty fields are checked first.
		assertEquals(r.getString(R.string.phone_password_null), tap(r, R.id.send_code));
		type(r, R.id.login_pass, "2390000000");
		type(r, R.id.login_password, "qwe123");
		// A malformed mobile is refused before the password is checked; a too-short password comes
		// next.
		assertEquals(r.getString(R.string.please_input_your_phonenum), tap(r, R.id.send_code));
		type(r, R.id.login_pass, "13900000003");
		type(r, R.id.login_password, "qwe");
		assertEquals(r.getString(R.string.pwdwrong), tap(r, R.id.send_code));
		type(r, R.id.login_password, "qwe123");
		Downloads.network(-1);
		// The network is checked only after the format checks pass.
		assertEquals(r.getString(R.string.outnet), tap(r, R.id.send_code));
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		type(r, R.id.login_pass, "13800000001");
		// A number that already has an account makes the send fail.
		assertEquals(r.getString(R.string.sendcodefail), tap(r, R.id.send_code));
		type(r, R.id.login_pass, "13900000003");
		assertEquals(r.getString(R.string.sendcodesuccess), tap(r, R.id.send_code));
		// The repeat within 120 s is refused by the app, and the log still holds one request.
		assertEquals(r.getString(R.string.get_code_later), tap(r, R.id.send_code));
		assertEquals(1, store.log("sendRandomCode").size());
	}

	/** G4 checks: no code asked for, number changed, bad password, wrong code, no network, account taken meanwhile. */
	@Test
	public void registerChecksShowTheirMessages() {
		RegisterActivity r = form("13900000003", "qwe123");
		// Registering before any code was sent is refused like empty fields.
		assertEquals(r.getString(R.string.phone_password_code_null), tap(r, R.id.register));
		tap(r, R.id.send_code);
		String code = sentCode();
		type(r, R.id.vertifi_codeet, code);
		type(r, R.id.login_pass, "13900000004");
		// The code belongs to the number it was sent to, so a changed number is refused.
		assertEquals(r.getString(R.string.phone_changer), tap(r, R.id.register));
		// the changed number got no code: a second tap still refuses it
		assertEquals(r.getString(R.string.phone_changer), tap(r, R.id.register));
		type(r, R.id.login_pass, "13900000003");
		type(r, R.id.login_password, "qwe");
		assertEquals(r.getString(R.string.pwdwrong), tap(r, R.id.register));
		type(r, R.id.login_password, "qwe123");
		type(r, R.id.vertifi_codeet, "abc");
		// A code that differs from the one sent is refused.
		assertEquals(r.getString(R.string.vertifiCodewrong), tap(r, R.id.register));
		type(r, R.id.vertifi_codeet, code);
		Downloads.network(-1);
		assertEquals(r.getString(R.string.outnet), tap(r, R.id.register));
		Downloads.network(ConnectivityManager.TYPE_WIFI);

		// two minutes later the same number registers on another screen
		ConstantUtil.getCode -= 121 * 1000;
		RegisterActivity other = form("13900000003", "asd456");
		tap(other, R.id.send_code);
		type(other, R.id.vertifi_codeet, sentCode());
		assertEquals(r.getString(R.string.registsuccess), tap(other, R.id.register));
		// The first screen still holds its number, but the other screen has taken the account, so
		// the store answers that it exists.
		assertEquals(r.getString(R.string.accexist), tap(r, R.id.register));
	}
}
