/*
 * Shows the details of one app: its icon, name, size, rating, version, category, download count,
 * update date, system requirement, author, description and up to five screenshots. Its data comes
 * from static fields on AppDetailActivity, which must be filled before the view is created. Views
 * are looked up first, then filled with text, then each screenshot slot starts its own
 * asynchronous image download. A button shows or hides the description by switching between two
 * labels.
 */
package com.velvitix.assistant.appdetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.download.ImageDownloadTask;
import com.velvitix.assistant.model.AppDetailParse;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("HandlerLeak")
public class AppDetailFragment extends Fragment implements View.OnClickListener {
	ImageView icon;
	TextView textName;
	TextView textSize;
	RatingBar rb;
	TextView textVersion;
	TextView textType;
	TextView textDNum;
	TextView textTime;
	private Button msButton;
	TextView textAppVersion;
	TextView textYq;
	TextView textTS;
	TextView textAuto;
	private TextView textJS;
	private AppDetailParse appDetailParse;
	private AppParse appParse;
	/**
	 * Both arrays have five entries, so screenshot slot i pairs the view found by imgId[i] with
	 * imgs[i].
	 */
	ImageView[] imgs = new ImageView[5];
	int[] imgId = { R.id.fragment_appdetail_image1, R.id.fragment_appdetail_image2,
			R.id.fragment_appdetail_image3, R.id.fragment_appdetail_image4, R.id.fragment_appdetail_image5 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_detail_fragment, container, false);
		// Both models are read from static fields on AppDetailActivity at view creation, so the
		// fragment shows whatever the activity holds at that moment.
		appDetailParse = AppDetailActivity.appDetailParse;
		appParse = AppDetailActivity.appParse;
		initLayoutView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * The views must all be assigned before setViewText and initImageView run, because both write
	 * to these fields.
	 */
	private void initLayoutView(View view) {
		icon = (ImageView) view.findViewById(R.id.app_detail_info_icon);
		textName = (TextView) view.findViewById(R.id.app_detail_info_name);
		textSize = (TextView) view.findViewById(R.id.appsizetv);
		rb = (RatingBar) view.findViewById(R.id.small_ratingbar);
		textVersion = (TextView) view.findViewById(R.id.appversiontv);
		textType = (TextView) view.findViewById(R.id.apptypenametv);
		textDNum = (TextView) view.findViewById(R.id.downloadtimestv);
		textTime = (TextView) view.findViewById(R.id.updatedatetv);
		msButton = (Button) view.findViewById(R.id.app_detail_miaoshu_bt);
		msButton.setOnClickListener(this);
		textAppVersion = (TextView) view.findViewById(R.id.versiontv);
		textYq = (TextView) view.findViewById(R.id.systemtv);
		textTS = (TextView) view.findViewById(R.id.subnametv);
		textAuto = (TextView) view.findViewById(R.id.authortv);
		textJS = (TextView) view.findViewById(R.id.app_detail_jieshao_content);
		setViewText(appParse);
		initImageView(view);
	}

	/**
	 * If appParse is null, all text views keep their layout defaults; the screenshots are still
	 * loaded by initImageView.
	 */
	private void setViewText(AppParse appParse) {
		if (null != appParse) {
			if (appParse.getIcon() != null || !"".equals(appParse.getIcon())) {
				ImageLoader.getInstance().displayImage(AppDetailActivity.appUrl, icon);
			}
			textName.setText(appParse.getName() == null ? "应用详情" : appParse.getName());
			// Formats a byte count for display using the activity's locale, so it needs the
			// fragment to be attached.
			textSize.setText(Formatter.formatFileSize(getActivity(), appParse.getAppSize()));
			// The star value is doubled before it becomes the bar's progress, so 3 stars gives
			// progress 6.
			rb.setProgress(appParse.getStars() * 2);
			textVersion.setText(appParse.getVersion());
			textType.setText(appParse.getTypeName());
			// A plus sign is added to the base count, so 1000 is shown as "1000+".
			textDNum.setText(appParse.getDownLoadBase() + "+");
			textTime.setText(appParse.getUpdateDate());
			textAppVersion.setText(appParse.getVersion());
			textYq.setText(appParse.getSystem());
			textTS.setText(appParse.getSubname());
			textAuto.setText(appParse.getAuthor());
			// The description is read from the activity's static model, not the appDetailParse
			// field.
			textJS.setText(AppDetailActivity.appDetailParse.getRemark());
		}
	}

	private void initImageView(View view) {
		String[] appPictureArray = appDetailParse.getAppPictureArray();
		// A null or empty array is replaced by a single default picture URL, so at least one slot
		// is always shown.
		if (null == appPictureArray || appPictureArray.length == 0) {
			appPictureArray = new String[] { ConstantUtil.appPictureUrl };
		}
		// At most five screenshot slots exist in the layout
		for (int i = 0; i < appPictureArray.length && i != 5; i++) {
			// With 7 URLs only slots 0 to 4 are filled; with 2 URLs only the first two slots
			// become visible and the rest keep their layout visibility.
			imgs[i] = (ImageView) view.findViewById(imgId[i]);
			imgs[i].setVisibility(View.VISIBLE);
			imageDownloadTask(imgs[i], appPictureArray[i]);
		}

	}

	/**
	 * Starts one download task per image view; a failure in creating or starting the task is
	 * printed and not passed on, so one failed image does not stop the other slots.
	 */
	private void imageDownloadTask(ImageView imageView, String iconUrl) {
		ImageDownloadTask logoDownloadTask = null;
		try {
			logoDownloadTask = new ImageDownloadTask(MyApplication.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			logoDownloadTask.execute(iconUrl, imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_detail_miaoshu_bt:
			String str = msButton.getText().toString().trim();
			// Only the two known labels are handled; any other button text leaves the
			// description's visibility unchanged.
			if ("展开...".equals(str)) {
				textJS.setVisibility(View.VISIBLE);
				msButton.setText("收起...");
			} else if ("收起...".equals(str)) {
				textJS.setVisibility(View.GONE);
				msButton.setText("展开...");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Drops the fragment's references to the shared models; the activity's static fields are
		// left as they are.
		if (null != appDetailParse) {
			appDetailParse = null;
		}
		if (null != appParse) {
			appParse = null;
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

}
