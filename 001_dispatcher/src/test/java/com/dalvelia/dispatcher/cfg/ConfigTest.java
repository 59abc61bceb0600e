/*
 * Checks Config's address lookup of extra options and its cached singlePat test, on a Config whose
 * content is set directly instead of read from a file.
 */
package com.dalvelia.dispatcher.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ConfigTest {

	static Config with(ConfigContent cont) {
		// An empty anonymous subclass lets the test build a Config and inject its ConfigContent.
		Config cfg = new Config() {};
		cfg.cont = cont;
		return cfg;
	}

	@Test
	public void optionsMatchWholeAddressThenShorterPrefixes() {
		ConfigContent cont = new ConfigContent();
		cont.lparams = "&l=0";
		cont.rparams = "&r=0";
		cont.loadingOptions = new HashMap<>();
		cont.loadingOptions.put("10.1.2.3", "a=1");
		cont.loadingOptions.put("10.1.2", "b=2");
		cont.loadingOptions.put("10.2", "c=3");
		cont.renderingOptions = new HashMap<>();
		cont.renderingOptions.put("10.2", "d=4");
		Config cfg = with(cont);
		assertEquals("&l=0&a=1", cfg.getLoadingParams("10.1.2.3"));
		assertEquals("&l=0&b=2", cfg.getLoadingParams("10.1.2.9"));
		assertEquals("&l=0&c=3", cfg.getLoadingParams("10.2.7.7"));
		assertEquals("&l=0", cfg.getLoadingParams("10.3.2.3"));
		assertEquals("&l=0", cfg.getLoadingParams("::1"));
		assertEquals("&r=0&d=4", cfg.getRenderingParams("10.2.0.1"));
		cont.renderingOptions = null;
		assertEquals("&r=0", cfg.getRenderingParams("10.2.0.1"));
	}

	@Test
	public void patSeparateSessionsOnlyForExactValue() {
		ConfigContent cont = new ConfigContent();
		cont.lparams = "x=1&singlePat=sessions&y=2";
		Config cfg = with(cont);
		assertTrue(cfg.isPatSeparateSessions());
		// The result is kept in patSeparateSessions, so this inexact value is seen only after that
		// field is reset to null.
		cont.lparams = "singlePat=sessions2";
		assertTrue("cached until reload", cfg.isPatSeparateSessions());
		cfg.patSeparateSessions = null;
		assertFalse(cfg.isPatSeparateSessions());
		cont.lparams = null;
		cfg.patSeparateSessions = null;
		assertFalse(cfg.isPatSeparateSessions());
	}
}
