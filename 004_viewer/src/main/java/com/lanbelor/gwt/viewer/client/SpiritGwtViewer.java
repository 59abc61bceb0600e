/*
 * Asks the server over GWT RPC for the viewer parameters stored for the current HTTP session, then
 * hands them to JavaScript functions defined on the host page. The page may not be ready when the
 * reply arrives, so a repeating timer checks for window.gwtData and calls the page display
 * function once it exists. A result carrying a multi array goes to multiDisplay as one joined
 * string, and otherwise the separate patient, study, series and instance IDs go to initialDisplay.
 */
package com.lanbelor.gwt.viewer.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SpiritGwtViewer implements EntryPoint {
	private Logger logger = Logger.getLogger(this.getClass().toString());
	
	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		// Get and set WADO parameter
		WADOParameterRequestService.Util.getInstance().request(new GetWadoParameter());
	}
	/**
	 * Callback for the RPC reply; its onSuccess result is captured by the timer below and read on
	 * each tick.
	 */
	class GetWadoParameter implements AsyncCallback<WADOParameter> {
		public GetWadoParameter() {
		}
		public void onFailure(Throwable caught) {
		}
		public void onSuccess(final WADOParameter result) {
			// poll every second until the page is ready, then display once
			Timer t = new Timer() {
				public void run() {
					try {
						// Cancelling before the display call means the page function runs at most
						// once, even if it throws.
						if (isActive()) {
							cancel();
							try {
								logger.log(Level.INFO, "before initialDisplay");
								// When the server holds no entry for the session, result is null,
								// and the exception thrown here is only logged by the catch below.
								if (result.getMulti() != null ) {
									String[] instances = result.getMulti();
									String multiInstances = "";
									// Example: instances {"a","b"} gives
									// "|-loadWADOIDs=a|-loadWADOIDs=b".
									for (int i = 0 ; i < instances.length; i++) {
										multiInstances += "|-loadWADOIDs=" + instances[i];
									}
									logger.log(Level.INFO, "multiDisplay " + multiInstances);
									initialDisplayMulti(result.getAet(), result.getPatIDs(), multiInstances, result.getHPName());
								} else {
									logger.log(Level.INFO, "singleDisplay");
									initialDisplay(result.getAet(),
											result.getPatIDs(),
											result.getStudyIDs(),
											result.getSeriesIDs(),
											result.getInstanceIDs(),
											result.getHPName());
								}
							} catch (Exception e) {
								logger.log(Level.INFO, "initialDisplay Exception " + e);
							}
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			};
			// The first check happens after 1000 ms, not at once.
			t.scheduleRepeating(1000);
					    	      
		}
	}

	/**
	 * In JavaScript, == null matches both null and undefined, so this is true once the page has
	 * assigned any other value to window.gwtData.
	 */
	public final native boolean isActive() /*-{
	  	 if (null == $wnd.gwtData) {
		    return false;
		 }
		 return true;
	}-*/;

	/**
	 * Calls the page-level function of the same name with the six values passed straight through.
	 */
	public final native void initialDisplay(String aet, 
									  String patIDs, 
									  String studyIDs,
									  String seriesIDs,
									  String instanceIDs,
									  String hpName)/*-{
    $wnd.initialDisplay(aet,
		patIDs, studyIDs, 
		seriesIDs, instanceIDs,
        hpName);
	}-*/;

	public final native void initialDisplayMulti(String aet, 
			  				  String patIDs, 
			  				  String multiInstances, 
			  				  String hpName)/*-{
		$wnd.multiDisplay(aet,
		patIDs,  
		multiInstances,
        hpName);
	}-*/;
}
