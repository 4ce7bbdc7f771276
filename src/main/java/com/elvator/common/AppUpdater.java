package com.elvator.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

/**
 * Asks the update server for the newest version of an app key, offers it when it is newer than
 * the installed one, downloads the apk into the cache and installs it. The activity gets the
 * result of request code 1000 and then calls installUpdate again.
 */
public class AppUpdater {
	private static final int REQUEST_INSTALL = 1000;
	// Answers {"versionCode": int, "versionName": String, "description": String, "url": String}.
	private static final String CHECK_URL = "http://update.example/app/version.do";

	private final String appName;
	private final String appKey;
	private final Activity activity;
	private final File apkFile;

	public AppUpdater(String appName, String appKey, Activity activity) {
		this.appName = appName;
		this.appKey = appKey;
		this.activity = activity;
		this.apkFile = new File(activity.getCacheDir(), appKey + ".apk");
	}

	public void checkUpdate() {
		new Thread(() -> {
			try {
				HttpRequest request = HttpRequest.get(CHECK_URL, true, "appKey", appKey);
				if (!request.ok()) {
					return;
				}
				JSONObject version = JSON.parseObject(request.body());
				if (version.getIntValue("versionCode")
						<= FeedbackUtil.getVersionCode(activity, activity.getPackageName())) {
					return;
				}
				String message = appName + "有新版本" + version.getString("versionName") + "，"
						+ (Fusion.isEmpty(version.getString("description")) ? "" : version.getString("description") + "，")
						+ "是否立即更新？";
				String url = version.getString("url");
				activity.runOnUiThread(() -> {
					if (!activity.isFinishing()) {
						ConfirmDialog.open(activity, message, agree -> {
							if (agree) download(url);
						});
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	private void download(String url) {
		AsyncTaskDialog.open(activity, null, "下载新版本", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					HttpRequest request = HttpRequest.get(url);
					if (request.ok()) {
						request.receive(apkFile);
						return 200;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				apkFile.delete();
				return -1;
			}

			@Override
			public boolean onSuccess() {
				installUpdate();
				return true;
			}
		});
	}

	// Without the right to install packages the system settings page is opened first.
	public void installUpdate() {
		if (!apkFile.exists()) {
			return;
		}
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !activity.getPackageManager().canRequestPackageInstalls()) {
			intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName()));
		} else {
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		activity.startActivityForResult(intent, REQUEST_INSTALL);
	}
}
