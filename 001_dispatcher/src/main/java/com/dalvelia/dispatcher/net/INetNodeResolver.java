package com.dalvelia.dispatcher.net;

/**
 * This service defines a uniform interface to describe a specific
 * machine (node) on a network.
 */
public interface INetNodeResolver {

    /**
     * Given a host identifier (either an IP, hostname or FQDN) return a {@link NetNode}
     * representing the given machine.
     *
     * @param host Machine identifier as IP, hostname or FQDN
     * @return A {@link NetNode} describing the given machine
     */
    NetNode resolve(String host);

}
