package com.velvitix.assistant.usercenter;

import static com.velvitix.assistant.usercenter.Users.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.SalesInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** G9 the sales card, started by the host with or without the `sales` extra. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

	/** G9: the card shows the salesperson handed in; its button closes it. */
	@Test
	public void cardShowsTheSalesperson() {
		SalesInfo sales = new SalesInfo();
		sales.setId("A0017");
		sales.setName("张三");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesActivity.class).putExtra("sales", sales);
		SalesActivity a = Robolectric.buildActivity(SalesActivity.class, intent).setup().get();
		assertEquals("张三", ((TextView) a.findViewById(R.id.sales_name)).getText().toString());
		assertEquals("A0017", ((TextView) a.findViewById(R.id.sales_id)).getText().toString());
		a.findViewById(R.id.sales_download).performClick();
		assertTrue(a.isFinishing());
	}

	/** G9: without a salesperson the error screen opens with its message, and its button closes it. */
	@Test
	public void noSalespersonOpensTheErrorScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesActivity.class);
		SalesActivity a = Robolectric.buildActivity(SalesActivity.class, intent).setup().get();
		assertTrue(a.isFinishing());
		SalesErroActivity e = follow(a, SalesErroActivity.class);
		ViewGroup content = (ViewGroup) ((ViewGroup) e.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(e.getString(R.string.sales_error), ((TextView) content.getChildAt(1)).getText().toString());
		e.findViewById(R.id.but).performClick();
		assertTrue(e.isFinishing());
	}
}
