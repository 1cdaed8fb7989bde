/*
 * Reports this device's install of the app to the server until one report succeeds.
 * submitAppInstallNum checks a stored flag, collects device fields from MyApplication, the app
 * version and a channel name, and passes them to submitAppInstallNumber. That method sends them on
 * ConstantUtil.getWebDataPool and stores the flag only when the server returns 0. A timeout is
 * only printed.
 */
package com.velvitix.assistant.net.util;

import android.content.Context;

import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;

/**
 * 应用安装统计类（手机唯一标识码）
 *
 */
public class InternetUtil {

	/**
	 * 上报应用安装数量（仅在尚未上报成功时）
	 */
	public static void submitAppInstallNum(final Context mContext){
		// The flag is set only after the server answers 0, so every call repeats the report until
		// one succeeds.
		boolean flag=FunctionUtil.getAppInstallFlag(mContext);
		if(!flag){
			// The device fields are read now on the calling thread and captured by the task, so
			// later changes in MyApplication don't affect this report.
			final	String imei=MyApplication.getInstance().mobile_imei;
			final String number=MyApplication.getInstance().number;
			final String system_version=MyApplication.getInstance().system_version;
			final String phone_model=MyApplication.getInstance().phone_model;
			AppParse info=ConstantUtil.getVelvitixInfo(mContext);
			String version=info.getVersion();
			// channelName goes out as frommarket, the last argument; appID is sent as 0, and
			// softname and address are sent as null.
			String channelName=checkChannel();
			// This returns as soon as the report is queued; its outcome only shows up later
			// through the install flag.
			submitAppInstallNumber(mContext,ConstantUtil.userID, 0L,null,phone_model,imei,number,null,version,system_version,channelName);
		}

	}

	/**
	 * 获取渠道名称
	 * @return 渠道名称
	 */
	private static String checkChannel() {
		String channelName="";
		// The selector is CHANNEL_NUMBER (29), so only that case runs and the method always returns the
		// case-29 name. The empty default applies only to values outside 1 to 36.
		switch (ConstantUtil.CHANNEL_NUMBER) {

			// Each case maps one fixed channel number to a display name; a new channel needs a new
			// case here.
			case 1:
				channelName="特助官网";
				break;
			case 2:
				channelName="盒子";
				break;
			case 3:
				channelName="百度手机助手";
				break;
			case 4:
				channelName="优亿市场";
				break;
			case 5:
				channelName="新浪应用中心";
				break;
			case 6:
				channelName="安智市场";
				break;
			case 7:
				channelName="应用汇";
				break;
			case 8:
				channelName="机锋市场";
				break;
			case 9:
				channelName="安卓市场";
				break;
			case 10:
				channelName="小米应用商店";
				break;
			case 11:
				channelName="应用宝";
				break;
			case 12:
				channelName="360手机助手";
				break;
			case 13:
				channelName="91手机助手";
				break;
			case 14:
				channelName="豌豆荚";
				break;
			case 15:
				channelName="N多市场";
				break;
			case 16:
				channelName="木蚂蚁应用市场";
				break;
			case 17:
				channelName="网易应用中心";
				break;
			case 18:
				channelName="安贝市场";
				break;
			case 19:
				channelName="十字猫";
				break;
			case 20:
				channelName="智汇云";
				break;
			case 21:
				channelName="A6手机预装";
				break;
			case 22:
				channelName="sj";
				break;
			case 23:
				channelName="乾润预装";
				break;
			case 24:
				channelName="金立易用汇";
				break;
			case 25:
				channelName="淘宝应用市场";
				break;
			case 26:
				channelName="搜狐应用平台";
				break;
			case 27:
				channelName="魅族应用商店";
				break;
			case 28:
				channelName="格子拉下载";
				break;
			case 29:
				channelName="PC软件下载";
				break;
			case 30:
				channelName="非凡软件下载站";
				break;
			case 31:
				channelName="XDA.CN";
				break;
			case 32:
				channelName="OPPO可可应用商店";
				break;
			case 33:
				channelName="联想乐商店";
				break;
			case 34:
				channelName="豆瓣网";
				break;
			case 35:
				channelName="刷机大师开放平台";
				break;
			case 36:
				channelName="豪迅预装";
				break;
			default:
				break;
		}
		return channelName;
	}
	/**
	 * 上报
	 */
	private static void 	submitAppInstallNumber(final Context mContext, final long userID,final long appID,
												   final String softname, final String mobileType, final String imei,
												   final String telnum, final String address,final String version,
												   final String androidsys,final String frommarket){
		// The network call runs on the shared pool, so the caller's thread is not blocked.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				// Starts at -1, so a timeout that skips the assignment is never taken as success.
				int res=-1;
				try {
					res=PhoneAssistantWebService.submitAppInstallNumber(userID, appID,
							 softname,mobileType,  imei,
							telnum,  address, version,
							androidsys, frommarket);
					// Only result 0 records the flag for this imei. Any other code or a timeout
					// leaves it unset, and the next call to submitAppInstallNum reports again.
					if(res==0){
						FunctionUtil.setAppInstallFlag(mContext, imei);
					}
				} catch (SocketTimeoutException e) {
					// Only a socket timeout is caught, and it is printed and nothing else.
					e.printStackTrace();
				}
			}
		});
	}
}
