package lib.json.util;

/**
 * The same helper under the package name some callers import.
 */
public class JsonUtil {
	public static <T> T fromJson(String json, Class<T> type) {
		return app.data.json.JsonUtil.fromJson(json, type);
	}

	public static String toJson(Object o) {
		return app.data.json.JsonUtil.toJson(o);
	}
}
