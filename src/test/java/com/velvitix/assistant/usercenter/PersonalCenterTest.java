/*
 * Tests the personal centre and the two screens it opens, e-mail binding and personal information,
 * against a store server started before each test. setUp also builds home, since the centre is
 * reached through the avatar in its left menu. The centre helper logs in by calling the web
 * service directly and storing the result in ConstantUtil.personParse, the shared user every
 * screen here reads. Tests then set that user to null, or change its id, to reach the logged-out
 * and unknown-user paths.
 */
package com.velvitix.assistant.usercenter;

import static com.velvitix.assistant.usercenter.Users.follow;
import static com.velvitix.assistant.usercenter.Users.tap;
import static com.velvitix.assistant.usercenter.Users.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

/** G6 the personal centre, G5 bind an e-mail, the personal information screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {

	private StoreServer store;
	/**
	 * Kept as a controller so personalInfoSaved can cycle home's lifecycle after saving.
	 */
	private ActivityController<HomeActivity> home;

	@Before
	public void setUp() throws Exception {
		Users.reset(true);
		store = TestSupport.startStore();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/** Logs in as account, then taps the left menu's avatar. */
	private PersonalCenterActivity centre(String account, String password) throws Exception {
		// Skips the login screen: only personParse is set here, ConstantUtil.userID stays as
		// reset.
		ConstantUtil.personParse = PhoneAssistantWebService.login(account, password);
		MyApplication.getInstance().getSlidingMenu().showMenu();
		// Set to a user, the avatar leads to the centre; logged out it leads to login, as
		// LoginTest shows.
		home.get().findViewById(R.id.photo).performClick();
		return follow(home.get(), PersonalCenterActivity.class);
	}

	/** G6: each row opens its screen, the info row asks to log in when logged out, back opens the left menu. */
	@Test
	public void centreRowsOpenTheirScreens() throws Exception {
		PersonalCenterActivity c = centre("13800000002", "abcdef");
		// Each follow consumes the started intent, so the rows of the same centre can be checked
		// one after another.
		c.findViewById(R.id.personalInfoManager).performClick();
		follow(c, PersonalInfoManagerActivity.class);
		c.findViewById(R.id.passManagement).performClick();
		follow(c, BindActivity.class);
		c.findViewById(R.id.change_account).performClick();
		follow(c, LoginActivity.class);
		// With the user dropped, the info row shows a toast instead of starting a screen.
		ConstantUtil.personParse = null;
		assertEquals(c.getString(R.string.loginorregist), tap(c, R.id.personalInfoManager));
		// The menu is closed first so the assertion below proves that pressing back opened it
		// again.
		MyApplication.getInstance().getSlidingMenu().showContent();
		c.onBackPressed();
		assertTrue(c.isFinishing());
		assertTrue(MyApplication.getInstance().getSlidingMenu().isMenuShowing());
	}

	/** G5: checks of the bind screen, then the e-mail is bound and the screen shows it. */
	@Test
	public void bindEmail() throws Exception {
		PersonalCenterActivity c = centre("13800000002", "abcdef");
		c.findViewById(R.id.passManagement).performClick();
		BindActivity b = follow(c, BindActivity.class);
		assertEquals("手机：13800000002", ((TextView) b.findViewById(R.id.login_pass)).getText().toString());
		// Check order traced by the taps: empty password, then empty e-mail, then a wrong password
		// even while the e-mail is malformed, and only then the e-mail format.
		assertEquals(b.getString(R.string.phone_password_null), tap(b, R.id.bind_but));
		type(b, R.id.login_password, "abcdef");
		assertEquals(b.getString(R.string.please_input_your_mail), tap(b, R.id.bind_but));
		type(b, R.id.bind, "xiaohong");
		type(b, R.id.login_password, "abcdeg");
		assertEquals(b.getString(R.string.accpwdwrong), tap(b, R.id.bind_but));
		type(b, R.id.login_password, "abcdef");
		assertEquals(b.getString(R.string.emailwrong), tap(b, R.id.bind_but));
		type(b, R.id.bind, "xiaohong@example.com");
		// After binding, the field shows the prefixed address and the button reads bound. The
		// in-memory user carries the e-mail, and the store accepts it as a login for the same user
		// id 2.
		assertEquals(b.getString(R.string.bindsuccess), tap(b, R.id.bind_but));
		assertEquals("邮箱：xiaohong@example.com", ((EditText) b.findViewById(R.id.bind)).getText().toString());
		assertEquals("已绑定", ((Button) b.findViewById(R.id.bind_but)).getText().toString());
		assertEquals("xiaohong@example.com", ConstantUtil.personParse.getEmail());
		assertEquals(2, PhoneAssistantWebService.login("xiaohong@example.com", "abcdef").getId());
	}

	/** G5: a bound account shows its e-mail; logged out, the screen asks to log in. */
	@Test
	public void bindShowsBoundMailOrAsksToLogIn() throws Exception {
		PersonalCenterActivity c = centre("13800000001", "123456");
		c.findViewById(R.id.passManagement).performClick();
		BindActivity b = follow(c, BindActivity.class);
		assertEquals("邮箱：xiaoming@example.com", ((EditText) b.findViewById(R.id.bind)).getText().toString());
		// An account that already has an e-mail shows it in a disabled field.
		assertFalse(b.findViewById(R.id.bind).isEnabled());
		ConstantUtil.personParse = null;
		// A new bind screen built while logged out gives the login prompt during setup; the older
		// screen serves only for its string resources.
		Robolectric.buildActivity(BindActivity.class).setup();
		assertEquals(b.getString(R.string.loginorregist), ShadowToast.getTextOfLatestToast());
	}

	/** Personal information: filled from the user, saved, the reply replaces the user and home shows the nickname. */
	@Test
	public void personalInfoSaved() throws Exception {
		PersonalCenterActivity c = centre("13800000001", "123456");
		c.findViewById(R.id.personalInfoManager).performClick();
		PersonalInfoManagerActivity p = follow(c, PersonalInfoManagerActivity.class);
		assertEquals("王小明", ((EditText) p.findViewById(R.id.realnameet)).getText().toString());
		assertEquals("北京", ((EditText) p.findViewById(R.id.placeet)).getText().toString());
		// The form is filled from the logged-in user, the gender radio included.
		assertEquals(R.id.radioMale, ((RadioGroup) p.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
		type(p, R.id.nicknameet, "明明");
		// Saving finishes the screen and replaces the in-memory user with the store's reply; the
		// fresh login proves the store kept the nickname.
		assertEquals(p.getString(R.string.changepersoninfosuccess), tap(p, R.id.finishbt));
		assertTrue(p.isFinishing());
		assertEquals("明明", ConstantUtil.personParse.getNickname());
		assertEquals("明明", PhoneAssistantWebService.login("13800000001", "123456").getNickname());
		// Home shows the new nickname only after this restart cycle.
		home.pause().stop().restart().start().resume();
		assertEquals("明明", ((TextView) home.get().findViewById(R.id.nicknametv)).getText().toString());
	}

	/** Personal information checks: no network, a user the store no longer has. */
	@Test
	public void personalInfoChecksShowTheirMessages() throws Exception {
		ConstantUtil.personParse = PhoneAssistantWebService.login("13800000002", "abcdef");
		// Built directly, without the centre, since the screen needs nothing but personParse.
		PersonalInfoManagerActivity p = Robolectric.buildActivity(PersonalInfoManagerActivity.class).setup().get();
		// The offline check comes before any request is made.
		Downloads.network(-1);
		assertEquals(p.getString(R.string.outnet), tap(p, R.id.finishbt));
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		type(p, R.id.nicknameet, "红红");
		// Setting the user's id field to 99, a user the store does not have, makes the store
		// refuse the save; the screen then stays open.
		ReflectionHelpers.setField(ConstantUtil.personParse, "id", 99L);
		assertEquals(p.getString(R.string.idunexist), tap(p, R.id.finishbt));
		assertFalse(p.isFinishing());
	}
}
