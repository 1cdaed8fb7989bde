/*
 * Scans a salesperson's QR code from the camera preview and opens SalesActivity with the decoded
 * SalesInfo. The surface callbacks open and start the camera once the preview surface exists and
 * release it when the surface goes away. Each preview frame goes to a QR reader until one decodes,
 * and then the camera is closed and this screen finishes.
 */
package com.velvitix.assistant.usercenter;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.TALREVEL.phoneAssistant.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.model.SalesInfo;

/**
 * 扫描业务员二维码，识别后显示其信息
 */
public class CaptureActivity extends SuperActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Opened only after the surface exists, because setPreviewDisplay needs a live holder;
			// if opening fails, the error is printed and the screen shows no preview.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	/**
	 * Does nothing when the camera is already closed, so it can run both after a decode and from
	 * surfaceDestroyed.
	 */
	private void closeCamera() {
		if (camera != null) {
			// The frame callback is removed before release, so no more frames are delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * 每一帧预览中识别二维码，内容为业务员信息的json
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			// Decodes the whole frame, preview width by height taken from the camera parameters,
			// with no crop and no mirroring.
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException e) {
			// A frame with no readable QR code is dropped, and the next frame tries again.
			return;
		}
		SalesInfo sales = null;
		try {
			// Text that is not valid JSON leaves sales null, and the null is still put in the
			// intent.
			sales = new Gson().fromJson(text, SalesInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Closed before leaving so that frames stop arriving and the camera is released for the
		// next screen.
		closeCamera();
		startActivity(new Intent(this, SalesActivity.class).putExtra("sales", sales));
		finish();
	}
}
