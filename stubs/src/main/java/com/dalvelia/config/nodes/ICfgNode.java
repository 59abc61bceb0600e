package com.dalvelia.config.nodes;

import java.util.List;

/**
 * Stand-in for the maker's config library: a node of a read config file, holding values by key
 * and child nodes by name.
 */
public interface ICfgNode {
	/** The child node at the dotted path, such as "devices.dispatcher-device"; null if absent. */
	ICfgNode getConfig(String path);

	/** The values under key, in file order; null when the key is absent. */
	List<ICfgValue> get(String key);

	/** The child nodes of the class name, in file order. */
	List<ICfgNode> getConfigsByClass(String name);

	/** The first value under key, or null. */
	String getString(String key);
}
