/*
 * Holds the aet, site name and host of one entry, read from the XML attributes aet, site and host
 * or passed directly.
 */
package com.dalvelia.dispatcher.internal;

import org.xml.sax.Attributes;

public class Site {

	public String aet;
	public String name;
	public String host;
	
	public Site(Attributes attributes) {
		this.aet = attributes.getValue("aet");
		this.name = attributes.getValue("site");
		this.host = attributes.getValue("host");
	}
	
	public Site(String aet, String site, String host) {
		this.aet = aet;
		name = site;
		this.host = host;
	}
}
