/*
 * Tests of the client's list calls and how they use the local tables. The first test fills table
 * app with two pages from the server. It then reads those rows back, inside the cache window and
 * again offline, and checks that an uncached list fails with MyException. The second test caches
 * categories, banners and keywords online, then reads them offline, and checks that a text search
 * is never answered from a table.
 */
package com.velvitix.assistant.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The client's cache window and offline reads: the calls the home tabs, side menu and search make. */
@RunWith(RobolectricTestRunner.class)
public class StoreListTest extends StoreCase {

	/** Featured tab (""/0/0/1/1, 15 a page): pages go into table app; the fresh window and offline read the rows back. */
	@Test
	public void featuredPagesAreCachedAndReadOffline() throws Exception {
		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(ctx);
		// The last two arguments are offset and page size: offset 0, 15 rows.
		ArrayList<AppParse> first = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx);
		assertEquals(15, first.size());
		assertEquals(101, first.get(0).getId());
		assertEquals(15, db.queryApp(0, 0, 1, 1).size());
		// Offset 15 with size 15 asks for the second page. The server has 18 rows, so only 18 - 15
		// = 3 come back and the table holds all 18.
		ArrayList<AppParse> second = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 15, 15, ctx);
		assertEquals(3, second.size());
		assertEquals(18, db.queryApp(0, 0, 1, 1).size());

		// within the cache window the first page is every cached row (the stand-in would give 15)
		assertEquals(18, PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx).size());
		Downloads.network(-1);
		// Offline, the same call still returns the 18 cached rows.
		assertEquals(18, PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx).size());
		try {
			// Selectors 4 and 7 were never fetched, so no rows exist and the call throws
			// MyException("No network").
			PhoneAssistantWebService.getAppList("", 0, 0, 4, 7, 0, 15, ctx);
			fail("an uncached list offline");
		} catch (MyException e) {
			assertEquals("No network", e.getMessage());
		}
	}

	/** Offline, the side-menu categories, banners and hot keywords come from tables type, picture and keyword; a search does not. */
	@Test
	public void categoriesBannersAndKeywordsReadOffline() throws Exception {
		// These online calls are made only to fill tables type, picture and keyword; their results
		// are not used.
		PhoneAssistantWebService.getAppTypeItemList(1, ctx);
		PhoneAssistantWebService.getPictureList(ctx);
		PhoneAssistantWebService.getKeywordList(ctx);
		Downloads.network(-1);
		assertEquals("系统工具", PhoneAssistantWebService.getAppTypeItemList(1, ctx).get(0).getName());
		assertEquals(11, PhoneAssistantWebService.getPictureList(ctx).size());
		assertEquals(14, PhoneAssistantWebService.getKeywordList(ctx).size());
		try {
			// A non-empty search text is never read from the table, so offline it throws even
			// though keywords are cached.
			PhoneAssistantWebService.getAppList("斗地主", 0, 0, 0, 0, 0, 15, ctx);
			fail("a search offline");
		} catch (MyException e) {
			assertEquals("No network", e.getMessage());
		}
	}
}
