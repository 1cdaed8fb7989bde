package com.velvitix.assistant.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.localdb.PhoneAssiatantContentProvider;
import com.velvitix.assistant.model.AppCommentParse;
import com.velvitix.assistant.model.AppDetailParse;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** App detail, comments and votes as the detail screen calls them, and the update check HomeActivity makes. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest extends StoreCase {

	/** The detail refreshes the cached list row (remark, screenshots); offline it comes from that row; an unknown id gives null. */
	@Test
	public void detailUpdatesTheCachedRow() throws Exception {
		PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx);
		AppDetailParse detail = PhoneAssistantWebService.getAppDetailParseByID(101, ctx);
		assertEquals("超级清理", detail.getAppParse().getName());
		assertEquals(0, detail.getAppParse().getInstallStat());
		assertTrue(detail.getAppPictureArray().length > 1);
		AppDetailParse row = new PhoneAssiatantContentProvider(ctx).queryAppDetail(101);
		assertEquals(detail.getRemark(), row.getRemark());
		assertEquals(detail.getAppPictureArrayS(), row.getAppPictureArrayS());
		assertNull(PhoneAssistantWebService.getAppDetailParseByID(999, ctx));

		network(false);
		assertEquals(detail.getRemark(), PhoneAssistantWebService.getAppDetailParseByID(101, ctx).getRemark());
	}

	/** Comments newest first into table comment; a posted comment and a vote reach the stand-in; the vote count lands in table app. */
	@Test
	public void commentsAndVotes() throws Exception {
		ArrayList<AppCommentParse> comments = PhoneAssistantWebService.getAppComment(101, 0, ConstantUtil.DATE_NUMBER, ctx);
		assertEquals(Arrays.asList("还行", "好用, 就是广告有点多", "清理得很干净, 手机快多了"),
				Arrays.asList(comments.get(0).getRemark(), comments.get(1).getRemark(), comments.get(2).getRemark()));
		assertEquals(3, new PhoneAssiatantContentProvider(ctx).queryAppComment(101).size());
		assertEquals(0, PhoneAssistantWebService.setAppComment(101, 1, 80, "很好用"));
		comments = PhoneAssistantWebService.getAppComment(101, 0, ConstantUtil.DATE_NUMBER, ctx);
		assertEquals("很好用", comments.get(0).getRemark());
		assertEquals("小明", comments.get(0).getNickname());
		assertEquals(80, comments.get(0).getGrade());

		AppParse app = PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx).get(0);
		assertEquals(0, PhoneAssistantWebService.setRecommNum(101, 0, 0, app.getRecommNum() + 1, ctx));
		assertEquals(app.getRecommNum() + 1, new PhoneAssiatantContentProvider(ctx).queryApp(0, 0, 1, 1).get(0).getRecommNum());
		for (AppParse a : PhoneAssistantWebService.getAppList("", 0, 0, 3, 4, 0, 15, ctx)) {
			if (a.getId() == 101) {
				assertEquals(app.getRecommNum() + 1, a.getRecommNum());
			}
		}

		network(false);
		assertEquals(4, PhoneAssistantWebService.getAppComment(101, 0, ConstantUtil.DATE_NUMBER, ctx).size());
		try {
			PhoneAssistantWebService.getAppComment(207, 0, ConstantUtil.DATE_NUMBER, ctx);
			fail("uncached comments offline");
		} catch (MyException e) {
			assertEquals("No network", e.getMessage());
		}
	}

	/**
	 * HomeActivity's update check: installed apps with newer store versions, less the ones the user ignored (state 7),
	 * become ConstantUtil.shengjiAppList and canupdate rows of state 6, each once.
	 */
	@Test
	public void updateListLeavesOutIgnoredApps() throws Exception {
		install("com.example.cleaner");
		install("com.example.player");
		install("com.example.game.landlord");
		PhoneAssiatantContentProvider db = new PhoneAssiatantContentProvider(ctx);
		for (long id : new long[] { 105, 207 }) {
			AppParse ignored = new AppParse();
			ignored.setId(id);
			db.insertCanupdateApp(ignored, 7);
		}
		ArrayList<AppParse> list = ConstantUtil.getUpdateAppList(ctx, ConstantUtil.getVelvitixInfo(ctx));
		assertEquals(new HashSet<Long>(Arrays.asList(101L, 1L)), ids(list));
		assertEquals(list, ConstantUtil.shengjiAppList);
		assertEquals(2, ConstantUtil.update_num);
		List<AppParse> rows = db.queryCanUpdateApp(6);
		assertEquals(2, rows.size());
		assertEquals(new HashSet<Long>(Arrays.asList(101L, 1L)), ids(rows));
		assertEquals(new HashSet<Long>(Arrays.asList(105L, 207L)), ids(db.queryCanUpdateApp(7)));
	}

	private static HashSet<Long> ids(List<AppParse> list) {
		HashSet<Long> ids = new HashSet<Long>();
		for (AppParse a : list) {
			ids.add(a.getId());
		}
		return ids;
	}
}
