/*
 * Serializable carrier for the viewer request values, filled by the receiver servlet from HTTP
 * parameters, kept in the session map and returned to the browser through GWT RPC. Every field
 * starts as null, and the receiver stores an empty string rather than null for hpName.
 */
package com.lanbelor.gwt.viewer.client;

import java.io.Serializable;

public class WADOParameter implements Serializable{
	private static final long serialVersionUID = 8602230663530818899L;
	/**
	 * ID of the HTTP session under which the receiver stored this object.
	 */
	private String sessionID = null;
	/**
	 * Holds the redirect target named by the applet request parameter.
	 */
	private String applet = null;
	private String aet = null;
	private String patIDs = null;
	private String studyIDs = null;
	private String seriesIDs = null;
	private String instanceIDs = null;
	/**
	 * Every loadWADOIDs value in request order, or null when that parameter is absent, which makes
	 * the client choose the single display path.
	 */
	private String[] multi = null;
	private String hpName = null;

	/**
	 * GWT RPC serialization needs a no-argument constructor to rebuild the object on the client.
	 */
	public WADOParameter() {}

	/**
	 * Arguments map one to one onto the fields, with session_id going to sessionID.
	 */
	public WADOParameter(String session_id, String applet, String aet, String patIDs, String studyIDs,
                         String seriesIDs, String instanceIDs, String[] multi, String hpName) {
		this.sessionID = session_id;
		this.applet = applet;
		this.aet = aet;
		this.patIDs = patIDs;
		this.studyIDs = studyIDs;
		this.seriesIDs = seriesIDs;
		this.instanceIDs = instanceIDs;
		this.multi = multi;
        this.hpName = hpName;
	}

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getApplet() {
		return applet;
	}

	public void setApplet(String applet) {
		this.applet = applet;
	}

	public String getAet() {
		return aet;
	}
	public void setAet(String aet) {
		this.aet = aet;
	}
	public String getPatIDs() {
		return patIDs;
	}
	public void setPatIDs(String patIDs) {
		this.patIDs = patIDs;
	}
	public String getStudyIDs() {
		return studyIDs;
	}
	public void setStudyIDs(String studyIDs) {
		this.studyIDs = studyIDs;
	}
	public String getSeriesIDs() {
		return seriesIDs;
	}
	public void setSeriesIDs(String seriesIDs) {
		this.seriesIDs = seriesIDs;
	}
	public String getInstanceIDs() {
		return instanceIDs;
	}
	public void setInstanceIDs(String instanceIDs) {
		this.instanceIDs = instanceIDs;
	}

	public String[] getMulti() {
		return multi;
	}
	public void setMulti(String[] multi) {
		this.multi = multi;
	}

    public void setHPName(String hpName){
        this.hpName = hpName;
    }

    public String getHPName() {
        return hpName;
    }
}
