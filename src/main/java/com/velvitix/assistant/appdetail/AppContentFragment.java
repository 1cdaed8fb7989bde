/*
 * Shows the comments for one app on its detail screen, and lets the user vote for or against the
 * app or open a screen to write a comment. Comment pages are fetched on the shared web-data pool
 * from the offset in beginPosition. A posted runnable merges each page into tempAppCommentList and
 * advances the offset on the main thread. A LOAD_SUCCESS message then hands that list to
 * appCommentHandler, which copies it into the adapter's list and updates the list view's loading,
 * end and error footers. The app objects are read from static fields of AppDetailActivity, so that
 * activity must set them before this fragment's view is created. Votes run on the same pool, store
 * the new count through the content provider and report back as message codes 2, 3 and 4.
 */
package com.velvitix.assistant.appdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppCommentParse;
import com.velvitix.assistant.model.AppDetailParse;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class AppContentFragment extends Fragment implements View.OnClickListener{
	private static final String TAG="AppContentFragment";
	private TextView tuijianText;
	private TextView noTuiJianText;
	private TextView sendText;
	private MyListView listView;
	private AppDetailParse appDetailParse;
	private CommentAdapter commentAdapter;
	private ArrayList<AppCommentParse> appCommentList;
	private ArrayList<AppCommentParse> tempAppCommentList;
	private AppParse appParse;
	/**
	 * Both flags start true and each turns false after its own vote succeeds; a new vote needs
	 * both to be true, so one fragment instance accepts at most one successful vote.
	 */
	private boolean isTuijianClick=true;
	private boolean isNoTuijianClick=true;
	private int visibleLastIndex=0;
	private boolean isLastIndex=false;
	private String url="";
	/**
	 * Offset of the next comment page to request. It is advanced only on the main thread, by the
	 * runnable posted from loadCommentData, and reset to 0 by a refresh or a resume.
	 */
	private int beginPosition=0;
	/**
	 * Snapshot of beginPosition taken when a pull-up load starts, or -1 after a time-out or
	 * network failure.
	 */
	private int endingPosition=0;
	private int nowBeginPosition;
	/**
	 * 0 marks a plain load started by onResume.
	 */
	private int eventFlag=0;//=1 is up拉，=2下拉
	/**
	 * Writes an app record with new vote counts to local storage after a successful vote.
	 */
	PhoneAssistantContentProvider contentProvider;
	
	/**
	 * Message codes for comment loading. The vote worker uses 2 for a successful vote for, 3 for a
	 * successful vote against and 4 for a failure, and 5 re-reads the app objects.
	 */
	private static final int LOAD_SUCCESS = 11;

	private static final int No_NetWork=12;//连接异常
	private static final int TimeOut=13;//连接异常
	
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that constructs the
	 * fragment; every list view and text change in this class goes through it or through runnables
	 * posted to it.
	 */
	public Handler appCommentHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// onDestroy has cleared the fields: a reply that comes after it is dropped.
			if (commentAdapter == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_SUCCESS:
				// Both indicators are ended whichever gesture started the request, so one reply
				// closes a pull-up or a pull-down alike.
				listView.onLoadComplete();
				listView.onRefreshComplete();
				ArrayList<AppCommentParse> commentlists = (ArrayList<AppCommentParse>) msg.obj;
				// If the merged list is null or empty, the comments already shown stay as they are
				// and only the error footer and its image appear.
				if (appCommentList!=null&&commentlists!=null&&commentlists.size()>0) {
					// The page is copied into the adapter's own list here, on the main thread,
					// right before notifyDataSetChanged, so the adapter's data changes only
					// together with that notification.
					appCommentList.clear();
					appCommentList.addAll(commentlists);
					commentAdapter.setAppCommentList(appCommentList);
					MyLog.d(TAG, "appCommentList is size : " + appCommentList.size());
					commentAdapter.notifyDataSetChanged();
					if(eventFlag==1){//向上拉
						// onLoad copied beginPosition into endingPosition before the request. If
						// the offset did not move, the page came back empty and the end text is
						// shown. For example, at offset 20 a load that returns 0 rows leaves it at
						// 20, which matches. A failed load sets endingPosition to -1, so it can
						// never match.
						if(endingPosition==beginPosition){
							listView.setEnd(R.string.allData);
						}
					}else if(eventFlag==2){
						// A successful refresh removes an error footer left by an earlier failure.
						if(listView.isError_footer_isShow()){
							listView.remove_Error_Footer();
						}
					}else{
						if(listView.isError_footer_isShow()){
							listView.remove_Error_Footer();
						}
					}
						
					
				}else{
					listView.showError_Footer();
					listView.setError_Img();
				}
				break;
			case No_NetWork:
				listView.onLoadComplete();
				listView.onRefreshComplete();
				// The error footer is shown only when nothing is listed yet, so comments already
				// shown stay visible; the end text names the failure in either case.
				if(appCommentList==null||appCommentList.isEmpty()){
					listView.showError_Footer();
					listView.setError_Img();
				}
				listView.setEnd(R.string.no_net);
				break;
			case TimeOut:
				listView.onLoadComplete();
				listView.onRefreshComplete();
				if(appCommentList==null||appCommentList.isEmpty()){
					listView.showError_Footer();
					listView.setError_Img();
				}
				listView.setEnd(R.string.timeout);
				break;
			case 2:
				// The worker has already added one to the count in appParse, so the label shows
				// the new total. The flag stored under this key marks the vote for this app id.
				FunctionUtil.setTuiJianState(getActivity(), "AppDetailtuijian"
						+ appDetailParse.getAppID(), "false");
				isTuijianClick=false;
				tuijianText.setClickable(true);
				Toast.makeText(getActivity(), "推荐成功!", Toast.LENGTH_LONG).show();
				tuijianText.setText(getString(R.string.recomm)+appParse.getRecommNum());
				break;
			case 3:
				FunctionUtil.setTuiJianState(getActivity(), "AppDetailnotuijian" + appDetailParse.getAppID(), "false");
				isNoTuijianClick=false;
				noTuiJianText.setClickable(true);
				Toast.makeText(getActivity(), "不推荐成功!", Toast.LENGTH_LONG).show();
				noTuiJianText.setText(getString(R.string.unrecomm)+appParse.getUnRecommNum());
				break;
			case 4:
				// The activity is checked because a failed vote can report back after the fragment
				// has left its activity; both texts are made clickable again so the user can
				// retry.
				if (getActivity()!=null) {
					Toast.makeText(getActivity(), "提交失败!", Toast.LENGTH_LONG).show();
					tuijianText.setClickable(true);
					noTuiJianText.setClickable(true);
				}
				break;
			case 5:
				// Re-reads the shared app objects that AppDetailActivity holds in static fields.
				appDetailParse = AppDetailActivity.appDetailParse;
				appParse = AppDetailActivity.appParse;
				if (appDetailParse != null) {
					int recommNum = appParse.getRecommNum();
					int unrecommNum = appParse.getUnRecommNum();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.app_detail_comment, null);
		contentProvider=new PhoneAssistantContentProvider(getActivity());
		
		// initLayoutView reads the counts from appParse without a null check, so AppDetailActivity
		// must have set it before this point.
		appDetailParse=AppDetailActivity.appDetailParse;
		appParse=AppDetailActivity.appParse;
		initLayoutView(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with its own empty list. The first LOAD_SUCCESS replaces it with
		// appCommentList, which later pages then refill in place.
		appCommentList = new ArrayList<AppCommentParse>();
		tempAppCommentList = new ArrayList<AppCommentParse>();
		commentAdapter = new CommentAdapter(getActivity());
		listView.setAdapter(commentAdapter);
	}

	private void initLayoutView(View view) {
		tuijianText=(TextView) view.findViewById(R.id.tuijiantv);
		tuijianText.setOnClickListener(this);
		noTuiJianText=(TextView) view.findViewById(R.id.butuijiantv);
		noTuiJianText.setOnClickListener(this);
		sendText=(TextView) view.findViewById(R.id.appcommenttv);
		sendText.setOnClickListener(this);
		listView=(MyListView) view.findViewById(R.id.app_comment_list);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			//下拉刷新
			@Override
			public void onRefresh() {
				eventFlag=2;
				// Save the paging offset, then reset it to 0. loadCommentData then replaces the
				// accumulated list instead of appending to it.
				nowBeginPosition=beginPosition;
				beginPosition=0;
				loadServerCommentData();
			}
			//上拉加载
			@Override
			public void onLoad() {
				// The snapshot taken here lets the handler tell whether this load moved the
				// offset.
				listView.showFooter();
				endingPosition=beginPosition;
				eventFlag=1;
				loadServerCommentData();
			}
		});
		int recommNum = appParse.getRecommNum();
		int unrecommNum = appParse.getUnRecommNum();
		MyLog.e(TAG, "recommNum : " + recommNum + "; unrecommNum : " + unrecommNum);
		// Each label is its string resource followed by the count; for example, 12 votes for shows
		// that label with 12 appended.
		if (appDetailParse != null) {
			recommNum = (recommNum == 0 ? 0 : recommNum);
			unrecommNum = (unrecommNum == 0 ? 0 : unrecommNum);
			tuijianText.setText(getString(R.string.recomm)+recommNum);
			noTuiJianText.setText(getString(R.string.unrecomm)+unrecommNum);
		}
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from offset 0, for example after returning from
		// SendCommentAvtivity. This replaces the accumulated comments with the first page, as a
		// plain load after which more can be loaded again.
		beginPosition=0;
		eventFlag=0;
		listView.setAllData(false);
		loadServerCommentData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// When the app is installed and neither vote has been made, the text is disabled until the
		// worker reports back, so a second tap cannot start a second request. Otherwise a vote
		// against already made is reported before a vote for.
		case R.id.tuijiantv:
			if (!AppDetailActivity.getIsInstalled()) {
				Toast.makeText(getActivity(), R.string.uninstall_app_tips, Toast.LENGTH_SHORT).show();
			} else if (AppDetailActivity.getIsInstalled() && isTuijianClick && isNoTuijianClick) {
				tuijianText.setClickable(false);
				setRecommNumData(appDetailParse.getAppID(), 0);
			} else if (AppDetailActivity.getIsInstalled() && !isNoTuijianClick) {
				Toast.makeText(getActivity(), R.string.not_recommended_operation, Toast.LENGTH_SHORT).show();
			} else if (AppDetailActivity.getIsInstalled() && !isTuijianClick) {
				Toast.makeText(getActivity(), R.string.recommended_operation, Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.butuijiantv:
			if (!AppDetailActivity.getIsInstalled()) {
				Toast.makeText(getActivity(), R.string.uninstall_app_tips, Toast.LENGTH_SHORT).show();
			} else if (AppDetailActivity.getIsInstalled() && isTuijianClick && isNoTuijianClick) {
				noTuiJianText.setClickable(false);
				setRecommNumData(appDetailParse.getAppID(), 1);
			} else if (AppDetailActivity.getIsInstalled() && !isTuijianClick) {
				Toast.makeText(getActivity(), R.string.recommended_operation, Toast.LENGTH_SHORT).show();
			} else if (AppDetailActivity.getIsInstalled() && !isNoTuijianClick) {
				Toast.makeText(getActivity(), R.string.not_recommended_operation, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.appcommenttv:
			if (!AppDetailActivity.getIsInstalled()) {
				Toast.makeText(getActivity(), R.string.uninstall_app_tips, Toast.LENGTH_SHORT).show();
			} else {
				// Passes the app id and the app object to the comment screen. Returning from it
				// resumes this fragment, which reloads the first page.
				intent = new Intent(getActivity(), SendCommentAvtivity.class);
				intent.putExtra("appid", appDetailParse.getAppID());
				intent.putExtra("app", appParse);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Sends one vote to the server. info keeps its starting value 1 unless the web call returns,
	 * so an exception leads to message 4; the user id stays 0 when ConstantUtil.userID is 0.
	 */
	class SetRecommNumThread  implements Runnable{
		private int type=0;
		private long userid=0;
		private long appid=0;
		private int info=1;
		/**
		 * @param appid
		 * @param type 类型（0：推荐数，1：非推荐数）
		 */
		public SetRecommNumThread(long appid,int type){
			this.type=type;
			this.appid=appid;
		}
		@Override
		public void run() {
		
			try {
				if (ConstantUtil.userID!=0) {
					userid=ConstantUtil.userID;
				}
				// The server receives the new total rather than an increment; for example, 12
				// votes for are sent as 13.
				if(type==0){
					info=PhoneAssistantWebService.setRecommNum(appid,userid,type,appParse.getRecommNum()+1,getActivity());
				}else{
					info=PhoneAssistantWebService.setRecommNum(appid,userid,type,appParse.getUnRecommNum()+1,getActivity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(appParse==null){
					// onDestroy has cleared the fields: the screen is gone and the reply is dropped.
				}else if(info==0&&type==0){
					appParse.setRecommNum(appParse.getRecommNum()+1);
					appParse.setUnRecommNum(appParse.getUnRecommNum());
					appDetailParse.setAppParse(appParse);
					contentProvider.updateApp(appid,appDetailParse);
					appCommentHandler.sendEmptyMessage(2);
				}else if(info==0&&type==1){
					appParse.setUnRecommNum(appParse.getUnRecommNum()+1);
					appParse.setRecommNum(appParse.getRecommNum());
					appDetailParse.setAppParse(appParse);
					contentProvider.updateApp(appid,appDetailParse);
					appCommentHandler.sendEmptyMessage(3);
				}else{
					appCommentHandler.sendEmptyMessage(4);
				}
			}
		}
		
	}
	
	private void setRecommNumData(long appid,int type){
		// Runs the vote on the shared pool so the web call stays off the main thread.
		ConstantUtil.getWebDataPool.execute(new SetRecommNumThread(appid, type));
	}
	
	
	private void loadServerCommentData() {
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			
			@Override
			public void run() {
				// With an app id of 0 no request is made and no message is sent.
				if (appParse.getId() != 0) {
					loadCommentData();
				}
			}
		});
	}
	
	private void loadCommentData() {
		ArrayList<AppCommentParse> appList = null;
		// The requested offset is captured so the merge and the offset advance use it, even if a
		// refresh or resume resets beginPosition before the posted runnable runs.
		final int begin=beginPosition;
		try {
			// ConstantUtil.DATE_NUMBER is the page size asked for.
			appList = PhoneAssistantWebService.getAppComment(appParse.getId(),begin, ConstantUtil.DATE_NUMBER,getActivity());
			if(appList!=null&&appList.size()>0)
			{
				final ArrayList<AppCommentParse> page=appList;
				// The list and the offset are changed on the main thread, which reads them, before
				// the message below; the list is null once onDestroy has run.
				appCommentHandler.post(new Runnable() {
					@Override
					public void run() {
						if(tempAppCommentList==null){
							return;
						}
						// A page from offset 0 replaces everything merged so far; any other page
						// is appended, so 20 rows plus a page of 5 give 25.
						if(begin==0){
							if(!tempAppCommentList.isEmpty()){
								tempAppCommentList.clear();
							}
							tempAppCommentList.addAll(page);
						}else{
							tempAppCommentList.addAll(page);
						}
						// The offset moves forward from the one requested by the number of rows
						// received. For example, offset 0 with 7 rows returned gives 7. A full page
						// adds exactly DATE_NUMBER.
						if(page.size()==ConstantUtil.DATE_NUMBER){
							beginPosition=begin+ConstantUtil.DATE_NUMBER;
						}else{
							beginPosition=begin+page.size();
						}
					}
				});
			}
			// LOAD_SUCCESS is sent even when the page is null or empty. The handler then
			// redisplays the earlier merged list, and on a pull-up the unchanged offset shows the
			// end text.
			Message msg=appCommentHandler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			// The message carries the merge list itself, not a copy; the handler copies it into
			// the adapter's list.
			msg.obj = tempAppCommentList;
			appCommentHandler.sendMessage(msg);		
		} catch (SocketTimeoutException e) {
			// Setting -1 keeps a later successful reply from matching the pull-up snapshot and
			// showing the end text.
			endingPosition=-1;
			appCommentHandler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}catch (MyException e) {
			endingPosition=-1;
			appCommentHandler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		}	
		catch (Exception e) {
			// Any other failure, such as a reply that does not parse, ends the indicators as a
			// time-out does.
			appCommentHandler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {
		// The null checks in the handler, the posted merge runnable and the vote worker test these
		// cleared fields, so replies that arrive later are dropped there.
		if (appDetailParse != null)
			appDetailParse = null;
		if (appParse != null)
			appParse = null;
		if (tempAppCommentList != null)
			tempAppCommentList = null;
		if (appCommentList != null)
			appCommentList = null;
		if (commentAdapter != null) {
			commentAdapter.clearCache();
			commentAdapter = null;
		}
		if (contentProvider != null)
			contentProvider = null;
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Lists one comment per row. The list it reads is swapped in by setAppCommentList, and each
	 * item's id is its position.
	 */
	private class CommentAdapter extends BaseAdapter{
		private Context mContext;
		private ArrayList<AppCommentParse> appCommentList;
		public CommentAdapter(Context context) {
			mContext=context;
			this.appCommentList=new ArrayList<AppCommentParse>();
		}

		public void clearCache() {
			
		}

		@Override
		public int getCount() {
			return appCommentList.size();
		}

		@Override
		public AppCommentParse getItem(int arg0) {
			return appCommentList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			Viewholder viewholder;
			// A new row is inflated only when no recycled view is given. Its child views are
			// looked up once and kept in the tag, so reused rows skip findViewById.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_detail_comment, null);
				viewholder = new Viewholder();
				viewholder.userIcon = (ImageView) view.findViewById(R.id.app_comment_user_icon);
				viewholder.userName = (TextView) view.findViewById(R.id.app_comment_user_name);
				viewholder.commentTime = (TextView) view.findViewById(R.id.app_comment_time);
				viewholder.comment = (TextView) view.findViewById(R.id.app_comment_content);
				view.setTag(viewholder);
			} else {
				viewholder = (Viewholder) view.getTag();
			}
			String iconUrl=appCommentList.get(position).getIcon();
			
			
			// The icon is loaded asynchronously by Universal Image Loader into the possibly reused
			// image view.
			ImageLoader.getInstance().displayImage(iconUrl, viewholder.userIcon);
			String nickName = appCommentList.get(position).getNickname();
			// Falls back to the anonymous label for user id 0; otherwise it shows the id, so user
			// 42 is shown as 用户ID: 42.
			if(nickName != null && !TextUtils.isEmpty(nickName)){
				viewholder.userName.setText(nickName);
			}else{
				if(appCommentList.get(position).getMobileUserId() == 0){
					viewholder.userName.setText(getResources().getString(R.string.anonymous));
				}else{
					viewholder.userName.setText("用户ID: " + Long.toString(appCommentList.get(position).getMobileUserId()));
				}
			}
			viewholder.commentTime.setText(appCommentList.get(position).getUpdatedate());
			viewholder.comment.setText(appCommentList.get(position).getRemark());
			return view;
		}

		public ArrayList<AppCommentParse> getAppCommentList() {
			return appCommentList;
		}

		public void setAppCommentList(ArrayList<AppCommentParse> appCommentList) {
			this.appCommentList = appCommentList;
		}
		
	}
	/**
	 * Static, so holders keep no reference to the fragment.
	 */
	static class Viewholder{
		ImageView userIcon;
		TextView userName;
		TextView commentTime;
		TextView comment;
	}



}
