package com.velvitix.assistant.net;

import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.PersonParse;
import com.velvitix.assistant.net.util.IntnetUtil;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.usercenter.AboutPageActivity;
import com.velvitix.assistant.util.FunctionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/** Account codes, the logging methods, the self-update check and the no-network and time-out paths. */
@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest extends StoreCase {

	/** LoginActivity: 0 with the record, 1 wrong password, 2 not registered; getPassword 0 / 1 (LoginActivity "找回密码"). */
	@Test
	public void loginAndGetPassword() throws Exception {
		PersonParse me = PhoneAssistantWebService.login("13800000001", "123456");
		assertEquals(0, me.getInfo());
		assertEquals(1, me.getId());
		assertEquals("小明", me.getNickname());
		assertEquals(1, PhoneAssistantWebService.login("xiaoming@example.com", "123456").getId());
		assertEquals(1, PhoneAssistantWebService.login("13800000001", "654321").getInfo());
		assertEquals(2, PhoneAssistantWebService.login("13900000000", "123456").getInfo());
		assertEquals(0, PhoneAssistantWebService.getPassword("13800000001"));
		assertEquals(1, PhoneAssistantWebService.getPassword("13900000000"));
	}

	/** RegisterActivity (code, then bindUsername type 0), BindActivity (type 1) and PersonalInfoManagerActivity's changePersonInfo. */
	@Test
	public void registerBindAndChangeInfo() throws Exception {
		assertEquals(0, PhoneAssistantWebService.sendRandomCode("13900000009", "482913"));
		assertEquals("482913", store.log("sendRandomCode").get(0).get("randomcode"));
		PersonParse added = PhoneAssistantWebService.bindUsername(0, "13900000009", "pass99", 0);
		assertEquals(0, added.getInfo());
		assertEquals("13900000009", added.getMobileno());
		assertEquals(3, PhoneAssistantWebService.bindUsername(0, "13900000009", "pass99", 0).getInfo());

		assertEquals(1, PhoneAssistantWebService.bindUsername(added.getId(), "new@example.com", "wrong", 1).getInfo());
		assertEquals(3, PhoneAssistantWebService.bindUsername(added.getId(), "xiaoming@example.com", "pass99", 1).getInfo());
		PersonParse bound = PhoneAssistantWebService.bindUsername(added.getId(), "new@example.com", "pass99", 1);
		assertEquals(0, bound.getInfo());
		assertEquals("new@example.com", bound.getEmail());
		assertEquals("13900000009", bound.getMobileno());

		PersonParse me = PhoneAssistantWebService.login("13800000001", "123456");
		PersonParse changed = PhoneAssistantWebService.changePersonInfo(me.getId(), me.getPassword(), "王小明", "明明", me.getIcon(), 1,
				"1990-05-01", "北京", "");
		assertEquals(0, changed.getInfo());
		assertEquals(me.getIcon(), changed.getIcon());
		assertEquals("明明", PhoneAssistantWebService.login("13800000001", "123456").getNickname());
		assertEquals(2, PhoneAssistantWebService.changePersonInfo(99, "x", "", "", null, 0, "", "", "").getInfo());
	}

	/** Install log (IntnetUtil, once per device), download log, feedback and banner click reach the stand-in. */
	@Test
	public void logsReachTheStore() throws Exception {
		IntnetUtil.submitAppInstallNum(ctx);
		await(() -> FunctionUtil.getAppInstallFlag(ctx));
		assertEquals("PC软件下载", store.log("setInstallLog").get(0).get("frommarket"));
		IntnetUtil.submitAppInstallNum(ctx);

		int before = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx).get(0).getDownloadTimes();
		assertEquals(0, PhoneAssistantWebService.setSoftLog(101, 0, "手机", "imei", "15", null, "", 34803L));
		assertEquals("34803", store.log("setSoftLog1").get(0).get("source"));
		assertEquals(before + 1, PhoneAssistantWebService.getAppList("", 0, 0, 3, 5, 0, 15, ctx).stream()
				.filter(a -> a.getId() == 101).findFirst().get().getDownloadTimes());

		assertEquals(0, PhoneAssistantWebService.setFeedBack(0, "希望增加夜间模式", "", "", "", "13800000001"));
		assertEquals("希望增加夜间模式", store.log("setFeedBack").get(0).get("remark"));
		FunctionUtil.submitPictureHits(3, 1);
		await(() -> store.log("setPictureClick").size() == 1);
		assertEquals("3", store.log("setPictureClick").get(0).get("pictureid"));
		assertEquals(1, store.log("setInstallLog").size());
	}

	/**
	 * AboutPageActivity "检测更新": the newer build starts its download; with no network the screen says netexcption,
	 * with nothing listening at the endpoint (the calls throw SocketTimeoutException) it says timeout.
	 */
	@Test
	public void selfUpdateNoNetworkAndTimeout() throws Exception {
		AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
		about.findViewById(R.id.updatebt).performClick();
		await(() -> "正在下载本软件，稍后将为您进行更新！".equals(ShadowToast.getTextOfLatestToast()));
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(DownloadManageService.class.getName()));
		AppParse build = (AppParse) started.getSerializableExtra("AppParse");
		assertEquals(2, build.getVersionCode());
		assertEquals("com.TALREVEL.phoneAssistant", build.getPackageName());
		assertNull(PhoneAssistantWebService.getCanUpdateVelvitix(2, 0, ctx));

		network(false);
		about.findViewById(R.id.updatebt).performClick();
		await(() -> about.getString(R.string.netexcption).equals(ShadowToast.getTextOfLatestToast()));

		network(true);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("assistant.endpoint", "http://127.0.0.1:" + port + "/phoneAssistant/services/phoneAssistantServer");
		about.findViewById(R.id.updatebt).performClick();
		await(() -> about.getString(R.string.timeout).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(PhoneAssistantWebService.login("13800000001", "123456"));
		try {
			PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx);
			fail("no answer");
		} catch (SocketTimeoutException e) {
			// the screens show a time-out
		}
	}
}
