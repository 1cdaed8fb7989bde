package com.velvitix.assistant.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.localdb.PhoneAssiatantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Lists, paging and the client's cache: the calls the home tabs, side menu and search make. */
@RunWith(RobolectricTestRunner.class)
public class StoreListTest extends StoreCase {

	/** Featured tab (""/0/0/1/1, 15 a page): pages from the stand-in into table app; the fresh window and offline read the rows back. */
	@Test
	public void featuredPagesAreCachedAndReadOffline() throws Exception {
		PhoneAssiatantContentProvider db = new PhoneAssiatantContentProvider(ctx);
		ArrayList<AppParse> first = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx);
		assertEquals(15, first.size());
		assertEquals(101, first.get(0).getId());
		assertEquals(15, db.queryApp(0, 0, 1, 1).size());
		ArrayList<AppParse> second = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 15, 15, ctx);
		assertEquals(3, second.size());
		assertEquals(18, db.queryApp(0, 0, 1, 1).size());
		assertEquals(0, PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 18, 15, ctx).size());

		// within the cache window the first page is every cached row (the stand-in would give 15)
		assertEquals(18, PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx).size());
		network(false);
		assertEquals(18, PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx).size());
		try {
			PhoneAssistantWebService.getAppList("", 0, 0, 4, 7, 0, 15, ctx);
			fail("an uncached list offline");
		} catch (MyException e) {
			assertEquals("No network", e.getMessage());
		}
	}

	/** A list row shows 5 for an installed package, a download-table state, and 6 for an app in the update list. */
	@Test
	public void listRowsTakeLocalStates() throws Exception {
		install("com.example.cleaner");
		AppParse done = new AppParse();
		done.setId(111);
		done.setInstallStat(4);
		new PhoneAssiatantContentProvider(ctx).insertDownloadApp(done);
		AppParse update = new AppParse();
		update.setId(105);
		ConstantUtil.shengjiAppList = new ArrayList<AppParse>(Arrays.asList(update));
		ArrayList<AppParse> list = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx);
		assertEquals(Arrays.asList(101L, 105L, 111L, 201L), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId(), list.get(3).getId()));
		assertEquals(Arrays.asList(5, 6, 4, 0), Arrays.asList(list.get(0).getInstallStat(), list.get(1).getInstallStat(),
				list.get(2).getInstallStat(), list.get(3).getInstallStat()));
	}

	/** Side-menu categories, banners, hot keywords and a search: tables type, picture, keyword, app (0/0/0/0); offline from the DB. */
	@Test
	public void categoriesBannersKeywordsAndSearch() throws Exception {
		PhoneAssiatantContentProvider db = new PhoneAssiatantContentProvider(ctx);
		assertEquals(6, PhoneAssistantWebService.getAppTypeItemList(1, ctx).size());
		assertEquals(4, PhoneAssistantWebService.getAppTypeItemList(2, ctx).size());
		assertEquals(11, PhoneAssistantWebService.getPictureList(ctx).size());
		assertEquals(14, PhoneAssistantWebService.getKeywordList(ctx).size());
		ArrayList<AppParse> found = PhoneAssistantWebService.getAppList("斗地主", 0, 0, 0, 0, 0, 15, ctx);
		assertEquals(207, found.get(0).getId());
		assertEquals(207, db.queryApp(0, 0, 0, 0).get(0).getId());
		assertEquals(4, PhoneAssistantWebService.getAppList("", 3, 121, 0, 0, 0, 20, ctx).size());

		network(false);
		assertEquals("系统工具", PhoneAssistantWebService.getAppTypeItemList(1, ctx).get(0).getName());
		assertEquals(11, PhoneAssistantWebService.getPictureList(ctx).size());
		assertEquals(14, PhoneAssistantWebService.getKeywordList(ctx).size());
		try {
			PhoneAssistantWebService.getAppList("斗地主", 0, 0, 0, 0, 0, 15, ctx);
			fail("a search offline");
		} catch (MyException e) {
			assertEquals("No network", e.getMessage());
		}
	}
}
