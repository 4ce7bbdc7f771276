/*
 * Holds a process-wide map of old settings read from a serialized Hashtable file and returns typed
 * values with a fallback. Each load replaces the whole map, and before the first load the map is
 * empty.
 */
package com.elvator.common;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

/** 旧版配置：files/config.data 中 Java 序列化的 Hashtable. */
public class ConfigStore {
	private static final ConfigStore instance = new ConfigStore();
	private static Hashtable<String, Object> values = new Hashtable<>();

	/** 文件不存在或无法读取时为空表. */
	@SuppressWarnings("unchecked")
	public static void load(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			values = (Hashtable<String, Object>) in.readObject();
		} catch (Exception e) {
			values = new Hashtable<>();
		}
	}

	public static Hashtable<String, Object> getAll() {
		return values;
	}

	public static ConfigStore getInstance() {
		return instance;
	}

	public boolean getValue(String key, boolean defValue) {
		Object v = values.get(key);
		// A value of the wrong type, such as an Integer stored under a key read as boolean,
		// returns the default instead of failing a cast.
		return v instanceof Boolean ? (Boolean) v : defValue;
	}

	public int getValue(String key, int defValue) {
		Object v = values.get(key);
		return v instanceof Integer ? (Integer) v : defValue;
	}
}
