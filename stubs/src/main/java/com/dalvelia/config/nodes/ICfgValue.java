package com.dalvelia.config.nodes;

/**
 * Stand-in for the maker's config library: one value of a config node.
 */
public interface ICfgValue {
	String getString();
}
