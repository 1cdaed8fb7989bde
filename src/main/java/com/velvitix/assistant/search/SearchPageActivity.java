/*
 * Shows a search screen with a text field and search button, plus a four-column grid of suggested
 * keywords fetched from a web service on a background thread. The fetch and the change button both
 * fill keywordListToShow with up to 12 entries from keywordList, advancing index so each press
 * shows the next page. Both then post CHANGE so the grid is refreshed on the main thread.
 * Searching typed text or tapping a keyword puts a SearchListFragment for that query into the
 * search container and adds it to the back stack, so Back returns here.
 */
package com.velvitix.assistant.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.KeywordParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.util.SystemUtil;

import java.util.ArrayList;

/*
 * 搜索的Activity
 */
public class SearchPageActivity extends FragmentActivity {

	private Context mContext;

	private GridView gridView;
	private Button btChange;
	private ImageButton SearchButton;
	private EditText searchWords;

	// 自定义的Adapter
	private KeywordAdapter keywordAdapter;

	private LayoutInflater mInflater;

	// 关键字集合
	private ArrayList<KeywordParse> keywordList;
	/**
	 * Message code for "keyword page is ready".
	 */
	private static final int CHANGE = 0x1111;
	private ProgressBar pb;
	private LinearLayout grid_layout;

	private TextView titletv;
	private ImageView back;

	/**
	 * num counts entries put on the current page; index is the position in keywordList of the next
	 * keyword to show, shared by the fetch thread and the change button.
	 */
	private int num = 0;
	private int index = 0;
	private ArrayList<KeywordParse> keywordListToShow = new ArrayList<KeywordParse>();

	/**
	 * Created on the main thread, so its messages run there and may touch views; the fetch thread
	 * posts CHANGE here instead of updating the grid itself.
	 */
	private Handler guessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE:
				// Reveals the grid hidden in onCreate and replaces the progress bar.
				grid_layout.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
				keywordAdapter.notifyDataSetInvalidated();
				// Setting the adapter again makes the grid rebuild every cell, which also picks
				// new random backgrounds.
				gridView.setAdapter(keywordAdapter);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_page);
		MyApplication.getInstance().addActivity(this);
		mContext = getApplicationContext();

		gridView = (GridView) findViewById(R.id.search_guess);
		btChange = (Button) findViewById(R.id.search_guess_bt);
		SearchButton = (ImageButton) findViewById(R.id.search_button);
		grid_layout = (LinearLayout) findViewById(R.id.grid_layout);
		// Stays hidden until the first CHANGE message, while the progress bar shows.
		grid_layout.setVisibility(View.GONE);

		searchWords = (EditText) findViewById(R.id.search_Keywords);
		pb = (ProgressBar) findViewById(R.id.pb);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SearchPageActivity.this.onBackPressed();
			}
		});
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.search);
		FunctionUtil.setTypeface(titletv, SearchPageActivity.this);

		mInflater = LayoutInflater.from(mContext);

		keywordAdapter = new KeywordAdapter();
		keywordList = new ArrayList<KeywordParse>();

		gridView.setNumColumns(4);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The increment is undone in the lookup below, so the query is the tapped cell's:
				// tapping the first cell gives position 0, then 1, then get(0).
				position += 1;
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				SearchListFragment listFrag = new SearchListFragment();
				String query = keywordListToShow.get(position - 1).getKeyword();
				listFrag.setQuery(query);
				searchWords.setText("");
				transaction.replace(R.id.search_contanier, listFrag);
				// Added to the back stack so Back removes the result list and shows the keyword
				// grid again.
				transaction.addToBackStack(null);
				transaction.commit();
			}

		});

		btChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				keywordListToShow.clear();
				if (keywordList != null && keywordList.size() > 0) {
					// Wraps to the start once every keyword has been shown: with 30 keywords,
					// presses show 0 to 11, 12 to 23, 24 to 29 (only six), then index equals 30
					// and resets to 0.
					if (index == keywordList.size()) {
						index = 0;
					}
					num = 0;
					while (num < 12 && index < keywordList.size()) {
						keywordListToShow.add(keywordList.get(index));
						num++;
						index++;
					}
				}
				// Sent even when keywordList is empty, which shows an empty grid.
				guessHandler.sendEmptyMessage(CHANGE);
			}
		});

		SearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String query = searchWords.getText().toString().trim();
				// The text is trimmed first, so input of only spaces counts as empty and gets the
				// toast.
				if (query != null && !query.equalsIgnoreCase("")) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					SearchListFragment listFrag = new SearchListFragment();
					listFrag.setQuery(query);
					searchWords.setText("");
					transaction.replace(R.id.search_contanier, listFrag);
					transaction.addToBackStack(null);
					transaction.commit();
					SystemUtil.hideSoftKeyboard(SearchPageActivity.this,
							SearchButton);
				} else {
					Toast.makeText(mContext, "您输入的搜索内容为空", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// The network fetch runs off the main thread; results reach the grid only through
		// guessHandler.
		new Thread(new getKeywordThread()).start();

	}

	@Override
	protected void onDestroy() {
		MyLog.i("SearchPageActivity", "SearchPageActivity==============onDestroy");
		super.onDestroy();
	}

	class getKeywordThread implements Runnable {
		public void run() {
			try {
				keywordList.clear();
				// The returned list replaces the one created in onCreate, and the first page is
				// filled from index, which starts at 0.
				keywordList = PhoneAssistantWebService.getKeywordList(mContext);
				keywordListToShow.clear();
				while (num < 12 && keywordList.get(index) != null) {
					keywordListToShow.add(keywordList.get(index));
					num++;
					index++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sent after success or failure alike, so the progress bar is always replaced by the
			// grid.
			guessHandler.sendEmptyMessage(CHANGE);
		}
	}

	/**
	 * 自定义的适配器
	 */
	private class KeywordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts only the current page, at most 12 entries, not the whole keywordList.
			return keywordListToShow.size();
		}

		@Override
		public KeywordParse getItem(int position) {
			return keywordListToShow.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/*
			 * 给textview设置显示的内容 随机给每个textview的背景颜色
			 */
			if (convertView == null) {
				// Inflates only when no recycled cell is offered; a recycled one is rebound below.
				convertView = mInflater.inflate(R.layout.search_guess, null);
			}
			TextView tv = (TextView) convertView
					.findViewById(R.id.search_guess_text);
			tv.setText(keywordListToShow.get(position).getKeyword());
			// A new random background is chosen on each bind, so a rebound cell can change color.
			tv.setBackgroundResource(getRandomBackground());
			return convertView;

		}

		/**
		 * 获取一个随机的背景
		 */
		private int getRandomBackground() {
			int[] strs = new int[] { R.drawable.blue, R.drawable.gray,
					R.drawable.green, R.drawable.pinkgreen,
					R.drawable.pinkpurple, R.drawable.pinkred,
					R.drawable.purple, R.drawable.yellow };
			// Math.random is in [0, 1), so with 8 drawables the product truncates to 0 through 7,
			// always a valid index.
			int intRandomNum = (int) (Math.random() * strs.length);
			return strs[intRandomNum];
		}
	}

}
