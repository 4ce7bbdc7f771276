package app.data.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON on fastjson, so that @JSONField marks and the stored bookitem rows agree.
 */
public class JsonUtil {
	public static <T> T fromJson(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	public static String toJson(Object o) {
		return JSON.toJSONString(o);
	}
}
