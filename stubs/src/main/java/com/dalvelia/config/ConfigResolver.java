package com.dalvelia.config;

import java.io.File;

/**
 * Stand-in for the maker's config library: finds a config file in the config folder, which the
 * system property dispatcher.config.dir sets (default: the working folder).
 */
public class ConfigResolver {
	public static final String ConfigDirProperty = "dispatcher.config.dir";

	/**
	 * The first of names that exists in the config folder, else the first name's file there.
	 */
	public static File detectConfig(String... names) {
		File dir = new File(System.getProperty(ConfigDirProperty, "."));
		for (String name : names) {
			File file = new File(dir, name);
			if (file.exists())
				return file;
		}
		return new File(dir, names[0]);
	}
}
