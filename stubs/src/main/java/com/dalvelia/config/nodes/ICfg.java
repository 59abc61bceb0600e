package com.dalvelia.config.nodes;

/**
 * Stand-in for the maker's config library: marks a type that holds read configuration.
 */
public interface ICfg {
}
