/*
 * Tests the settings screen and its two targets, feedback and about, against a store started
 * before each test. setUp clears the user statics and the new-version flag. tearDown stops the
 * store and sets the app's version code back to 1, because aboutCheckMessages sets it to 2 through
 * the same ConstantUtil accessor. queued walks the services the application started and returns
 * the one aimed at DownloadManageService. That is how a test sees the update check queue a
 * download.
 */
package com.velvitix.assistant.usercenter;

import static com.velvitix.assistant.TestSupport.await;
import static com.velvitix.assistant.usercenter.Users.follow;
import static com.velvitix.assistant.usercenter.Users.tap;
import static com.velvitix.assistant.usercenter.Users.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import store.StoreServer;

/** A5 the settings row of the left menu, G7 feedback, G8 about and the manual update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		Users.reset(true);
		// Only aboutQueuesTheNewVersion wants the flag on, and it sets the flag itself.
		ConstantUtil.isNewVersion = false;
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		store.stop();
		ConstantUtil.getVelvitixInfo(RuntimeEnvironment.getApplication()).setVersionCode(1);
	}

	/** The intent that started DownloadManageService, or null. */
	private static Intent queued() {
		Intent i;
		do {
			// Each call removes the intent it returns, so other services started meanwhile are
			// skipped; null means no download was queued.
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (i != null && !i.getComponent().getClassName().equals(DownloadManageService.class.getName()));
		return i;
	}

	/** A5 + G7: left menu → settings → feedback; empty text is refused, then the feedback is sent; with the store down, it fails (the tap returns first). */
	@Test
	public void feedbackFromSettings() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Logged in as user 1 through the web service, so the feedback carries that user id.
		ConstantUtil.personParse = PhoneAssistantWebService.login("13800000001", "123456");
		MyApplication.getInstance().getSlidingMenu().showMenu();
		home.findViewById(R.id.leftmenu_settingLayout).performClick();
		SettingActivity s = follow(home, SettingActivity.class);
		s.findViewById(R.id.feedback).performClick();
		UserFeedbackActivity f = follow(s, UserFeedbackActivity.class);
		assertEquals(f.getString(R.string.feedbackisnull), tap(f, R.id.submitbt));
		type(f, R.id.feedbacket, "下载太慢");
		type(f, R.id.mobilenoet, "13800000001");
		assertEquals(f.getString(R.string.setfeedbacksuccess), tap(f, R.id.submitbt));
		// Success clears the text box.
		assertEquals("", ((EditText) f.findViewById(R.id.feedbacket)).getText().toString());
		Map<String, String> sent = store.log("setFeedBack").get(0);
		assertEquals("1", sent.get("userid"));
		assertEquals("下载太慢", sent.get("remark"));
		assertEquals("13800000001", sent.get("telnum"));
		// Stopping the store makes the next send fail; the text is typed again because success
		// cleared it.
		store.stop();
		type(f, R.id.feedbacket, "下载太慢");
		ShadowToast.reset();
		f.findViewById(R.id.submitbt).performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast()); // the tap does not wait for the store
		// The failure toast comes only after the request gives up, so it is polled for.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(f.getString(R.string.setfeedbackfail), ShadowToast.getTextOfLatestToast());
	}

	/** A5 + G8: settings → about shows the version and the new-version badge; the check queues the newer build. */
	@Test
	public void aboutQueuesTheNewVersion() {
		ConstantUtil.isNewVersion = true;
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.about).performClick();
		AboutPageActivity a = follow(s, AboutPageActivity.class);
		assertEquals("检测更新（当前版本: v1.0)", ((Button) a.findViewById(R.id.updatebt)).getText().toString());
		// The badge shows because isNewVersion was set before the screen was built.
		assertEquals(View.VISIBLE, a.findViewById(R.id.about_numbers).getVisibility());
		// The store offers version 2. The check clears the flag, hides the badge and hands the
		// build to DownloadManageService as an AppParse extra.
		assertEquals("正在下载本软件，稍后将为您进行更新！", tap(a, R.id.updatebt));
		assertEquals(View.GONE, a.findViewById(R.id.about_numbers).getVisibility());
		assertFalse(ConstantUtil.isNewVersion);
		AppParse queued = (AppParse) queued().getSerializableExtra("AppParse");
		assertEquals(2, queued.getVersionCode());
		assertTrue(queued.getLocalUrl().endsWith(".apk"));
	}

	/** G8 checks: no network, the newest version already installed, and no answer from the store. */
	@Test
	public void aboutCheckMessages() {
		AboutPageActivity a = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
		Downloads.network(-1);
		assertEquals(a.getString(R.string.netexcption), tap(a, R.id.updatebt));
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		// With the installed version raised to 2, the store's build is no newer, so nothing is
		// queued.
		ConstantUtil.getVelvitixInfo(a).setVersionCode(2);
		assertEquals("已经是最新版本", tap(a, R.id.updatebt));
		assertEquals(null, queued());
		store.stop();
		// With the store down, the check ends in the timeout message.
		assertEquals(a.getString(R.string.timeout), tap(a, R.id.updatebt));
	}
}
