/*
 * Watches a path with FileObserver and logs deletion, creation and open events. On a deletion it
 * passes the deleted path, with no app, to FunctionUtil.appStateSynchronization, setting isRefresh
 * for just that call.
 */
package com.velvitix.assistant.service;

import android.os.FileObserver;
import android.util.Log;

import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.FunctionUtil;

public class SDCardListener extends FileObserver {

	public SDCardListener(String path) {
		super(path);
	}

	@Override
	public void onEvent(int event, String path) {
		// Each case compares the whole event value, so a value with several flags set matches none
		// of the cases.
		switch (event) {

		case FileObserver.ALL_EVENTS:
			Log.d("Fileall", "path:" + path);
			break;
		case FileObserver.DELETE:
			Log.d("FileDelete", "path:" + path);
			AppParse app = null;
			FunctionUtil.isRefresh = true;
			FunctionUtil.appStateSynchronization(app, path);
			FunctionUtil.isRefresh = false;
			break;
		case FileObserver.CREATE:
			Log.d("FileCreate", "path:" + path);

			break;
		case FileObserver.OPEN:
			Log.d("FileOpen", "path:" + path);
			break;
		}

	}

}
