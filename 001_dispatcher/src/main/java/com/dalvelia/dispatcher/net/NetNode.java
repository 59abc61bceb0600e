/*
 * Holds one network node's address type, IP, short hostname and fully qualified name, and orders
 * or matches nodes by these values; sorting uses the hostname first and falls back to the IP.
 */
package com.dalvelia.dispatcher.net;

import com.dalvelia.dispatcher.internal.HostNameUtils;

import java.util.Objects;

/**
 * A NetNode represents a specific host and can be uniquely identified
 * be means of either a hostname, an IP or a FQDN.
 */
public class NetNode implements Comparable<NetNode> {

    protected HostNameUtils.Type type;
    protected String ipAddr;
    protected String hostName;
    protected String fqName;


    public NetNode(HostNameUtils.Type t_, String ip_, String hn_, String fqn_) {
        type = t_;
        ipAddr = ip_;
        hostName = hn_;
        fqName = fqn_;
    }

    public HostNameUtils.Type getType() { return type; }

    public String getIP() { return ipAddr; }

    public String getHostName() { return hostName; }

    public String getFQDNName() { return fqName; }

    @Override
    public int compareTo(NetNode o) {
        // Nodes that have a hostname sort before nodes without one; only when both lack a hostname
        // are IPs compared, so both IPs must then be non-null.
        if ( hostName != null && o.hostName != null )
            return hostName.compareTo(o.hostName);
        else if ( hostName == null && o.hostName != null )
            return 1;
        else if ( hostName != null && o.hostName == null )
            return -1;
        else
            return ipAddr.compareTo(o.ipAddr);
    }

    public boolean equals(NetNode o) {
        // Hostname and FQDN only constrain the match when set on this node, while IPs must always
        // match (both null counts as equal), e.g. this hostname null vs other "a", same IP, gives
        // true.
        if (hostName != null && !hostName.equals(o.hostName) )
            return false;
        else if (fqName != null && !fqName.equals(o.fqName) )
            return false;
        else if (!Objects.equals(ipAddr, o.ipAddr) )
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "IP=" + ipAddr + " HN=" + hostName + " FQ=" + fqName;
    }
}
