/*
 * Checks the right-menu phone score end to end. The fixture seeds a temp file, a log file and an
 * empty folder, and the home screen's start scan counts them as rubbish. A tap on the button then
 * deletes them and raises the score. Each test resets the fixture and gets its own store server,
 * which tearDown stops.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import store.StoreServer;

/** F1: the phone score in the right menu. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScoreTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		PhoneFixture.reset();
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/** At start the menu scans and counts up to the score; one tap deletes the rubbish and the score rises. */
	@Test
	public void scanThenOptimise() throws Exception {
		// 2 << 20 is 2,097,152 bytes. With the 100-byte log, the scan must report 2,097,252 bytes
		// of rubbish in total, as asserted below.
		File tmp = PhoneFixture.file("b.tmp", 2 << 20);
		File log = PhoneFixture.file("c.log", 100);
		File empty = new File(PhoneFixture.sd, "empty");
		empty.mkdirs();
		HomeActivity home;
		// Holding FunctionUtil's lock keeps the start scan waiting while the label is read.
		synchronized (FunctionUtil.class) {
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			assertEquals("正在扫描", ((Button) home.findViewById(R.id.clickImageView)).getText().toString());
		}
		Button click = (Button) home.findViewById(R.id.clickImageView);
		TextView score = (TextView) home.findViewById(R.id.right_countText);
		// The wait needs three things at once: the scan finished, the fixture idle, and the label
		// counted up to the final score. A score read earlier could catch a value still being
		// counted.
		await(() -> "点击优化".equals(click.getText().toString()) && PhoneFixture.idle()
				&& score.getText().toString().equals(String.valueOf(FunctionUtil.getScore())));
		int before = FunctionUtil.getScore();
		assertEquals((2 << 20) + 100, ConstantUtil.rubbish_tmp_size + ConstantUtil.rubbish_log_size);

		// The label must switch to 正在优化 right on the click, before await pumps any background
		// result.
		click.performClick();
		assertEquals("正在优化", click.getText().toString());
		await(() -> !tmp.exists() && "点击优化".equals(click.getText().toString())
				&& score.getText().toString().equals(String.valueOf(FunctionUtil.getScore())));
		// The log file and the empty folder must be gone as well as the temp file.
		assertFalse(log.exists() || empty.exists());
		assertTrue(FunctionUtil.getScore() > before);
	}
}
