/*
 * Wraps the base post dialog so that a new request to the URL last requested is not started while
 * the busy flag is still set, and so that error code 1001 becomes a no-network message when
 * neither mobile nor Wi-Fi is available. The guard lives in two static fields shared by all
 * instances. request sets them, and dismissing the dialog or calling resetNet clears the busy
 * flag.
 */
package com.elvator.book.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public class BookAsyncPostDialog extends AsyncPostDialog implements DialogInterface.OnDismissListener {
	
	/**
	 * Static, so the busy state is shared by every instance: a new dialog for the same URL sees
	 * the flag set by an earlier one.
	 */
	private static boolean isPosting;
	private static String lastRequestUrl;
	private final Context context;
	
	public BookAsyncPostDialog(Activity context, String title, String message) {
		super(context, title, message);
		this.context = context;
		// Overrides the inherited requestTimeOut with 20000 for every dialog of this type.
		requestTimeOut = 20000;
	}
	
	/**
	 * 判断网络是否连接
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}
		
		// 获取GPRS网络连接的信息
		NetworkInfo gprs = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Mobile is checked first, and either network type being available is enough to return
		// true.
		if (gprs != null && gprs.isAvailable()) {
			return true;
		}
		
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isAvailable()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String getPostError(int error) {
		// Only code 1001 is rewritten, and only when no network is found. Any other code, or 1001
		// with a network present, gets the base class message.
		if (error == 1001) {
			if (!isNetworkAvailable()) {
				return "当前没有可用的网络，请检查网络连接后再试";
			}
		}
		return super.getPostError(error);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("--------------request dialog onDismiss");
		isPosting = false;
	}
	
	@Override
	public void request(String url, AsyncPostDialog.IAsyncPostTask task) {
		// Registered before the duplicate check, so even a call that returns early makes this
		// instance its own dismiss listener.
		setOnDismissListener(this);
		// 同一地址的请求尚未结束时不再重复发起
		if (isPosting && url.equals(lastRequestUrl)) {
			return;
		}
		// Only the most recent URL is guarded. If A and then A are requested before a dismiss, the
		// second returns early. If A and then B are requested, lastRequestUrl becomes B, so a
		// later A goes through while B is still running.
		isPosting = true;
		lastRequestUrl = url;
		super.request(url, task);
	}
	
	/**
	 * Clears the busy flag without a dismiss, so the next request to the same URL is sent.
	 */
	public void resetNet() {
		isPosting = false;
	}
}
