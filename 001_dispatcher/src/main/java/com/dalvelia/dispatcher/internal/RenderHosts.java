/*
 * Maps each configured host to its ordered alternate RenderHosts and resolves a caller to one of
 * them by retry index. put keeps mappings sorted by resolved node and indexes each one under its
 * IP, host name and FQDN. resolveAlternate uses that index; on a miss or a stale entry it
 * re-resolves every mapping and rebuilds the index before giving up.
 */
package com.dalvelia.dispatcher.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenderHosts {

	protected List<RenderMapping> mappings;
	protected Map<String,RenderMapping> lookup;

	public RenderHosts() {
		mappings = new ArrayList<>();
		lookup = new HashMap<>();
	}
	
	public void put(String host, List<RenderHost> alternatives) {
		RenderMapping rm = new RenderMapping(host, alternatives);
		mappings.add(rm);
		addToLookup(lookup, rm);
		// The whole list is resorted on each put, using RenderMapping.compareTo on the resolved
		// nodes.
		Collections.sort(mappings);
	}

	/**
	 * A key shared with an earlier mapping is overwritten, so the last one added wins.
	 */
	protected void addToLookup(Map<String, RenderMapping> l, RenderMapping rm) {
		if(rm.getIP() != null) {
			l.put(rm.getIP(), rm);
		}
		if(rm.getHostName() != null) {
			l.put(rm.getHostName(), rm);
		}
		if(rm.getFQDNName() != null) {
			l.put(rm.getFQDNName(), rm);
		}
	}
	
	/**
	 * Resolves a host name (can be an IP address or an FQDN) to
	 * the alternate {@link RenderHost} for the given retry
	 * 
	 * @return RenderServer
	 * @throws OutOfAlternativesException if nothing found or no alternative is left
	 */
	public RenderHost resolveAlternate(String callHost, int retry) throws OutOfAlternativesException {
		RenderMapping rm = lookup.get(callHost);
		if(rm == null || !rm.isValid(callHost)) {
			refreshLookup();
			rm = lookup.get(callHost);
		}
		// Retry selects by position: with three alternatives, retries 0 to 2 return them in
		// configured order and retry 3 throws.
		if(rm == null || retry >= rm.getAlternatives().size()) {
			throw new OutOfAlternativesException("Renderserver not available for: " + callHost);
		}
		return rm.getAlternatives().get(retry);
	}
	
	protected void refreshLookup() {
		Map<String,RenderMapping> l = new HashMap<>();
		for(int i = 0; i < mappings.size(); i++) {
			RenderMapping rm = mappings.get(i);
			rm.reValidate();
			addToLookup(l, rm);
		}
		// Built in a separate map and assigned at the end, so names a node no longer reports drop
		// out.
		lookup = l;
	}

	public List<RenderMapping> getMappings() {
		return mappings;
	}


	public JSONObject asJSON() {
		JSONObject map = new JSONObject();
		Iterator<RenderMapping> itrMapping = mappings.iterator();
		while(itrMapping.hasNext()) {
			RenderMapping rm = itrMapping.next();
			List<RenderHost> rhs = rm.getAlternatives();

			JSONArray rens = new JSONArray();
			for(int i = 0; i < rhs.size(); i++) {
				RenderHost rh = rhs.get(i);
				JSONObject ren = new JSONObject();
				// Raw fields are written, not getLoadProt or getLoadHost, so no defaults are
				// applied.
				ren.put("loadProt", rh.loadProt);
				ren.put("loadHost", rh.loadHost);
				ren.put("renHost", rh.renHost);
				rens.put(ren);
			}
			
			map.put(rm.getIP(), rens);
		}
		return map;
	}
}
