package com.elvator.support.app;

import android.app.Activity;

import com.elvator.common.TipManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress dialog that posts its fields to a URL, hands the body to the task and then calls
 * onSuccess (code 200) or onFail. Codes: 1001 network error, 1000 unreadable data.
 */
public class AsyncPostDialog extends AsyncTaskDialog {
	public interface IAsyncPostTask {
		// Parses the body off the UI thread and returns the result code.
		int handleResponse(String response);

		// Returns true when the task has already told the user.
		boolean onFail();

		boolean onSuccess();
	}

	protected int requestTimeOut = 10000;
	private final Map<String, String> fields = new LinkedHashMap<>();

	public AsyncPostDialog(Activity activity, String title, String message) {
		super(activity, title, message);
	}

	// The values go out as POST form fields, not as HTTP headers.
	public void setHeader(String name, String value) {
		fields.put(name, value);
	}

	public void request(final String url, final IAsyncPostTask task) {
		open("", new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				String body;
				try {
					HttpRequest request = HttpRequest.post(url).connectTimeout(requestTimeOut)
							.readTimeout(requestTimeOut).form(fields);
					if (!request.ok()) {
						return 1001;
					}
					body = request.body();
				} catch (HttpRequest.HttpRequestException e) {
					return 1001;
				}
				try {
					return task.handleResponse(body);
				} catch (RuntimeException e) {
					return 1000;
				}
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public boolean onFail(int code) {
				if (!task.onFail()) {
					TipManager.getInstance().speak(getPostError(code));
				}
				return true;
			}

			@Override
			public boolean onSuccess() {
				return task.onSuccess();
			}
		});
		speakProgress();
	}

	public String getPostError(int error) {
		switch (error) {
		case 1000:
			return "数据错误，" + message + "失败";
		case 1001:
			return "网络连接失败，请稍后再试";
		case 9004:
			return "没有找到相关内容";
		default:
			return message + "失败";
		}
	}
}
