// Stand-in for the vendor's cloud sign-in service, which cannot be had here: signs in at once with a local token.
package com.elvator.support.auth;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;

import java.util.UUID;

public class NewDAuth {
	private static NewDAuth instance;
	private volatile String authToken;

	public static synchronized NewDAuth getInstance() {
		if (instance == null) {
			instance = new NewDAuth();
		}
		return instance;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String token) {
		authToken = token;
	}

	public void loginCloud(Activity activity, String packageName, IDAuthTask task) {
		AsyncTaskDialog.open(activity, null, "登录云服务", new IAsyncTask() {
			private String json;

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				if (authToken == null) {
					authToken = UUID.randomUUID().toString();
				}
				JSONObject account = new JSONObject();
				account.put("token", authToken);
				account.put("packageName", packageName);
				json = account.toJSONString();
				return task.runAfter(activity, dialog, json);
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public boolean onFail(int code) {
				task.postTask(activity, code, "登录云服务失败");
				return true;
			}

			@Override
			public boolean onSuccess() {
				task.postTask(activity, 200, json);
				return true;
			}
		});
	}
}
