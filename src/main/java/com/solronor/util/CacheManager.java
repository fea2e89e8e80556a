/*
 * Eager singleton around one process-wide map; a value put from any thread is seen by later
 * lookups.
 */
package com.solronor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内全局缓存(路径等启动参数).
 */
public class CacheManager {

	private static final CacheManager instance = new CacheManager();

	/**
	 * ConcurrentHashMap throws NullPointerException on a null key or value.
	 */
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return instance;
	}

	public void putCache(String key, Object value) {
		cache.put(key, value);
	}

	public String getCacheDataByKeyStr(String key) {
		Object value = cache.get(key);
		// Absent keys give null; anything else comes back as its toString().
		return value == null ? null : value.toString();
	}
}
