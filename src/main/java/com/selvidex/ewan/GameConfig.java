/*
 * Parses key=value lines into a string map once, in the constructor, and exposes known keys
 * through getters, with setGameUrl as the only later change.
 */
package com.selvidex.ewan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏配置, 来自 assets/superh5/configs.txt, 每行一个 key=value
 */
public class GameConfig {

	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * @param lines 配置行, 读取失败时为 null
	 */
	public GameConfig(List<String> lines) {
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			int index = line.indexOf('=');
			// Lines without '=' or starting with it are skipped; only the first '=' splits, so
			// "a=b=c" stores a as "b=c", and later duplicates overwrite.
			if (index > 0) {
				values.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
			}
		}
	}

	public String getAppId() {
		return values.get("appId");
	}

	public String getSignKey() {
		return values.get("signKey");
	}

	public String getPacketId() {
		return values.get("packetId");
	}

	public String getGameUrl() {
		return values.get("gameUrl");
	}

	public void setGameUrl(String gameUrl) {
		values.put("gameUrl", gameUrl);
	}

	public boolean isClearCache() {
		return Boolean.parseBoolean(values.get("clearCache"));
	}

	public boolean isCacheEnabled() {
		return Boolean.parseBoolean(values.get("cacheEnabled"));
	}

	/**
	 * @return 缓存大小(MB), 未配置或无效时为 0
	 */
	public long getCacheMaxSize() {
		try {
			// A missing key passes null, which also throws NumberFormatException, so it returns 0.
			return Long.parseLong(values.get("cacheMaxSize"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
