/*
 * One test of the app-detail call. A list call first stores app 101's row; the detail call then
 * fills that row's remark and screenshots. With the network type set to -1, the same call is
 * served from the row.
 */
package com.velvitix.assistant.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppDetailParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App detail as the detail screen calls it, with its cached row. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest extends StoreCase {

	/** The detail refreshes the cached list row (remark, screenshots); offline it comes from that row; an unknown id gives null. */
	@Test
	public void detailUpdatesTheCachedRow() throws Exception {
		// Fetches the featured list first so row 101 already exists in the local table for the
		// detail call to update.
		PhoneAssistantWebService.getAppList("", 0, 0, 1, 1, 0, 15, ctx);
		AppDetailParse detail = PhoneAssistantWebService.getAppDetailParseByID(101, ctx);
		assertEquals("超级清理", detail.getAppParse().getName());
		assertEquals(0, detail.getAppParse().getInstallStat());
		assertTrue(detail.getAppPictureArray().length > 1);
		// Reads back the row the detail call wrote, to compare remark and screenshots field by
		// field.
		AppDetailParse row = new PhoneAssistantContentProvider(ctx).queryAppDetail(101);
		assertEquals(detail.getRemark(), row.getRemark());
		assertEquals(detail.getAppPictureArrayS(), row.getAppPictureArrayS());
		// An id with no app gives null while still online, so a null here does not mean no
		// network.
		assertNull(PhoneAssistantWebService.getAppDetailParseByID(999, ctx));

		// Network type -1 makes the next detail call read the cached row instead of the server.
		Downloads.network(-1);
		assertEquals(detail.getRemark(), PhoneAssistantWebService.getAppDetailParseByID(101, ctx).getRemark());
	}
}
