/*
 * Tests GameConfig's parsing of key=value lines with plain JUnit, without Robolectric.
 */
package com.selvidex.ewan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class GameConfigTest {

	@Test
	public void unreadableConfigGivesNoSettings() {
		// A null list, as from a config that could not be read, leaves strings null, switches off
		// and the size 0.
		GameConfig config = new GameConfig(null);
		assertNull(config.getAppId());
		assertNull(config.getGameUrl());
		assertFalse(config.isClearCache());
		assertFalse(config.isCacheEnabled());
		assertEquals(0, config.getCacheMaxSize());
	}

	@Test
	public void linesAreSplitAtTheFirstEqualsSign() {
		// Keys and values are trimmed, later equals signs stay in the value, and lines with no key
		// or no equals sign are skipped without error.
		GameConfig config = new GameConfig(Arrays.asList(
				" appId = 7 ", "gameUrl=http://localhost/?a=1&b=2", "no setting here", "=orphan"));
		assertEquals("7", config.getAppId());
		assertEquals("http://localhost/?a=1&b=2", config.getGameUrl());
	}

	@Test
	public void switchesAndCacheSizeAreParsed() {
		GameConfig on = new GameConfig(Arrays.asList("clearCache=true", "cacheEnabled=TRUE", "cacheMaxSize=64"));
		assertTrue(on.isClearCache());
		assertTrue(on.isCacheEnabled());
		assertEquals(64, on.getCacheMaxSize());

		// Only true, in any case, turns a switch on; a size that is not a number reads as 0.
		GameConfig off = new GameConfig(Arrays.asList("clearCache=false", "cacheEnabled=no", "cacheMaxSize=lots"));
		assertFalse(off.isClearCache());
		assertFalse(off.isCacheEnabled());
		assertEquals(0, off.getCacheMaxSize());
	}
}
