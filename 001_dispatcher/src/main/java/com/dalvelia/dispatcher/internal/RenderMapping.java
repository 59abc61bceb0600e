/*
 * Pairs a configured host string with the NetNode it currently resolves to and with its list of
 * alternates. The node is resolved at construction and again by isValid or reValidate. compareTo
 * orders mappings by node, which is the order RenderHosts sorts them in.
 */
package com.dalvelia.dispatcher.internal;

import com.dalvelia.config.ConfigResolver;
import com.dalvelia.dispatcher.net.NetNode;
import com.dalvelia.dispatcher.net.NetNodeFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderMapping implements Comparable<RenderMapping>{
	private static final Logger Log = LoggerFactory.getLogger(ConfigResolver.class);

	protected String host;
	protected NetNode node;
	protected List<RenderHost> alternatives;
	
	public RenderMapping(String host, List<RenderHost> alternatives) {
		this.host = host;
		this.alternatives = alternatives;
		this.node = NetNodeFactory.resolveNode(host);
	}

	public String getIP() {
		return node.getIP();
	}
	
	public String getHostName() {
		return node.getHostName();
	}
	
	public String getFQDNName() {
		return node.getFQDNName();
	}
	
	/**
	 * A name-to-name match is accepted without a new lookup; if either the caller or the node is
	 * not classed as FQDN or Hostname, resolveNode runs and the nodes are compared.
	 */
	public boolean isValid(String callHost) {
		HostNameUtils.Type type = HostNameUtils.check(callHost);
		if((type == HostNameUtils.Type.FQDN || type == HostNameUtils.Type.Hostname)
			&& (node.getType() == HostNameUtils.Type.FQDN || node.getType() == HostNameUtils.Type.Hostname)) {
			return true;
		} else {
			return isValid();
		}
	}
	
	public boolean isValid() {
		NetNode n = NetNodeFactory.resolveNode(host);
		return n.equals(node);
	}
	
	public void reValidate() {
		NetNode n = NetNodeFactory.resolveNode(host);
		if(!node.equals(n)) {
			Log.info("DNS revalidated node " + node + " to " + n);
		}
		// Replaced even when equal, so the newest resolution is always kept.
		node = n;
	}
	
	public List<RenderHost> getAlternatives() {
		return alternatives;
	}

	@Override
	public int compareTo(RenderMapping o) {
		return node.compareTo(o.node);
	}
}
