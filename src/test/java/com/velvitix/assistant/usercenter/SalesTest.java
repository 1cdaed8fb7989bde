/*
 * Runs the QR-scan path to the sales card. The capture screen opened from home decodes a made-up
 * camera frame, and the sales screen either shows the card or hands over to its error screen. scan
 * feeds one preview frame holding a QR code of the given text. It then requires the capture screen
 * to have released the camera and finished, so follow can pick up what it started.
 */
package com.velvitix.assistant.usercenter;

import static com.velvitix.assistant.usercenter.Users.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvitix.assistant.PhoneFixture;
import com.velvitix.assistant.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import store.StoreServer;

/** G9 the sales card, and the QR scan that starts it. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

	/** G9: 扫一扫 in the right menu; a code that is no card gives the error, 重新扫描 scans again, a card's code shows it. */
	@Test
	public void scanOpensTheCard() throws Exception {
		PhoneFixture.reset();
		StoreServer store = TestSupport.startStore();
		try {
			CaptureActivity c = PhoneFixture.fromHome(R.id.scan_manager, CaptureActivity.class).get();
			// Text that is no card makes the sales screen start its error screen at once, hence
			// the chained follow.
			SalesErroActivity e = follow(follow(scan(c, "A0017"), SalesActivity.class), SalesErroActivity.class);
			// The message is found by position, the second child of the layout root, so reordering
			// that layout breaks this check.
			ViewGroup content = (ViewGroup) ((ViewGroup) e.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(e.getString(R.string.sales_error), ((TextView) content.getChildAt(1)).getText().toString());
			e.findViewById(R.id.but).performClick();
			// JSON with an id and a name is read as a card.
			SalesActivity a = follow(scan(follow(e, CaptureActivity.class), "{\"id\":\"B0042\",\"name\":\"李四\"}"),
					SalesActivity.class);
			assertEquals("李四", ((TextView) a.findViewById(R.id.sales_name)).getText().toString());
			assertEquals("B0042", ((TextView) a.findViewById(R.id.sales_id)).getText().toString());
			a.findViewById(R.id.sales_download).performClick();
			// The download button finishes the card screen.
			assertTrue(a.isFinishing());
		} finally {
			store.stop();
		}
	}

	/** The camera's surface is created, and its preview shows a QR code of text (as the NV21 frame's luminance). */
	private static CaptureActivity scan(CaptureActivity c, String text) throws Exception {
		SurfaceView preview = (SurfaceView) c.findViewById(R.id.preview_view);
		// Every callback on the fake holder is given surfaceCreated by hand; the camera is read
		// only after these have run.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		Camera camera = c.camera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn at the preview size, one matrix cell per pixel. The UTF-8 hint lets
		// the non-Latin name in the card text survive encoding.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// NV21 holds a full luminance plane followed by a half-size chroma plane; a 640×480
		// preview gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luminance 0 and light ones 255; the chroma bytes stay 0,
				// since only the luminance plane is needed to find the code.
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// Decoding must finish inside the callback: the camera released and the screen finishing.
		assertTrue(shadowOf(camera).isReleased() && c.isFinishing());
		return c;
	}
}
