package com.dalvelia.dispatcher.internal;

/**
 * Holds hierarchy information for a renderserver and optionally an
 * association to a loadserver
 */
public class RenderHost{

	public String renHost;
	public String loadProt;
	public String loadHost;
	
	/**
	 * A null loadUrl leaves both load fields null, so getLoadHost falls back to the render host.
	 */
	public RenderHost(String renUrl, String loadUrl) {
		renHost = renUrl;
		if(loadUrl == null) {
			return;
			
		}
		int idxSep = loadUrl.indexOf("://");
		if(idxSep < 0){
			loadProt = null;
			loadHost = loadUrl;
		} else {
			loadProt = loadUrl.substring(0, idxSep);
			loadHost = loadUrl.substring(idxSep + 3);
		}
	}

	/**
	 * @param prot the default http protocol (typically http or https)
	 */
	public String getLoadProt(String prot) {
		if(loadProt != null) {
			return loadProt;
		} else {
			return prot;
		}
	}

	public String getLoadHost() {
		if(loadHost != null) {
			return loadHost;
		} else {
			return renHost;
		}
	}
	
	/**
	 * Builds a debug representation of the content
	 * 
	 * @return Content
	 */
	@Override
	public String toString() {
		if(loadProt == null && loadHost == null) {
			return renHost;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(renHost);
		buf.append(" (load: ");
		buf.append(loadProt);
		buf.append("://");
		buf.append(loadHost);
		buf.append(")");
		return buf.toString();
	}
}
