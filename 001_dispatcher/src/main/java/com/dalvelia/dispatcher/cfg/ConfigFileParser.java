/*
 * Builds a ConfigContent from a SAX parse of the dispatcher XML. startElement notes the open
 * section in currChap and the open value element in currItem, and creates collections in cont when
 * they are first needed. characters gathers text only while a value element is open. endElement
 * trims that text, stores it according to item and section, then clears the item. The content
 * element must open first because it creates cont, and mapping must open before any server.
 * getRoot returns null if no content element was seen.
 */
package com.dalvelia.dispatcher.cfg;

import com.dalvelia.dispatcher.internal.RenderHost;
import com.dalvelia.dispatcher.internal.RenderHosts;
import com.dalvelia.dispatcher.internal.Site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigFileParser extends DefaultHandler {

	/**
	 * Codes held in currItem (the value element being read) or currChap (the enclosing section);
	 * None means that neither is open.
	 */
	protected static final int None = 0;
	protected static final int Serv = 1;
	protected static final int Subn = 2;
	protected static final int Sing = 3;
	protected static final int Rend = 4;
	protected static final int Load = 5;
	protected static final int Vali = 6;
	protected static final int Stck = 7;
	protected static final int Sele = 8;
	protected static final int ReOs = 9;
	protected static final int LoOs = 10;
	protected static final int ReOp = 11;
	protected static final int LoOp = 12;
	
	
	protected ConfigContent cont;
	
	protected int currItem;
	/**
	 * Reset to empty at every start tag, so only text after the latest start tag counts.
	 */
	protected String currItemVal;
	protected int currChap;
	protected String currChapVal;
	/**
	 * The same list object is handed to cont.renHosts when the server tag opens, so alternates
	 * added later in endElement show up in that mapping.
	 */
	protected List<RenderHost> currAlternates;
	/**
	 * Null when the load attribute is absent; RenderHost then leaves its load fields unset.
	 */
	protected String currLoadParam;
	
	//==========================================================================
	
	public ConfigContent getRoot(){
		return cont;
	}
	
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currItemVal = "";
		if("content".equals(qName)) {
			cont = new ConfigContent();

		} else if("selection".equals(qName)) {
			currChap = Sele;
			// Each selection starts a fresh set, so only the last one's subnets survive, while
			// cont.single is kept across elements.
			cont.selection = new HashSet<String>();
			
		} else if("renderingoption".equals(qName)) {
			currChap = ReOp;
			if(cont.renderingOptions == null) {
				cont.renderingOptions = new HashMap<String,String>();
			}
			currChapVal = attributes.getValue("option");
			
		} else if("loadingoption".equals(qName)) {
			currChap = LoOp;
			if(cont.loadingOptions == null) {
				cont.loadingOptions = new HashMap<String,String>();
			}
			currChapVal = attributes.getValue("option");
			
		} else if("subnet".equals(qName)) {
			currItem = Subn;
			
		} else if("single".equals(qName)) {
			if(cont.single == null) {
				cont.single = new HashSet<String>();
			}
			currItem = Sing;
			
		} else if("mapping".equals(qName)) {
			cont.renHosts = new RenderHosts();

		} else if("server".equals(qName)) {
			currAlternates = new ArrayList<RenderHost>();
			cont.renHosts.put(attributes.getValue("host"), currAlternates);
			
		} else if("alternate".equals(qName)) {
			currItem = Serv;
			currLoadParam = attributes.getValue("load");
			
		} else if("rendering".equals(qName)) {
			currItem = Rend;
			
		} else if("loading".equals(qName)) {
			currItem = Load;
			
		} else if("validatessl".equals(qName)) {
			currItem = Vali;
			
		} else if("stickysessions".equals(qName)) {
			currItem = Stck;
			
		} else if("aet".equals(qName)) {
			if (cont.aets == null) {
				cont.aets = new HashMap<String, Site>();
			}
			// Keyed by the ip attribute; a repeated ip replaces the earlier Site.
			cont.aets.put(attributes.getValue("ip"), new Site(attributes));
		}
	}

	@Override
	public void characters (char ch[], int start, int length) throws SAXException {
		if(currItem == None) {
			return;
		}
		// SAX may deliver one text node in several calls, so the pieces are concatenated.
		currItemVal += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		currItemVal = currItemVal.trim();
		
		if(currItem == Serv) {
			//alternate
			currAlternates.add(new RenderHost(currItemVal, currLoadParam));
			
		} else if(currItem == Rend) {
			cont.rparams = currItemVal;

		} else if(currItem == Load) {
			cont.lparams = currItemVal;
		
		} else if(currItem == Vali) {
			// Only the exact text true after trimming enables this; True or an empty element gives
			// false.
			cont.sslvali = "true".equals(currItemVal);
		
		} else if(currItem == Stck) {
			cont.stickys = "true".equals(currItemVal);
		
		} else if(currItem == Subn) {
			// A subnet or single is recorded only inside a selection, renderingoption or
			// loadingoption; elsewhere its text is dropped.
			if(currChap == Sele) {
				cont.selection.add(currItemVal);
				
			} else if(currChap == ReOp){
				String param = cont.renderingOptions.get(currItemVal);
				// Options for one key are joined with &: renderingoption a=1 and then b=2, both
				// listing key K, leave K mapped to a=1&b=2.
				param = (param == null) ? currChapVal : param + "&" + currChapVal;
				cont.renderingOptions.put(currItemVal, param);
				
			} else if(currChap == LoOp){
				String param = cont.loadingOptions.get(currItemVal);
				param = (param == null) ? currChapVal : param + "&" + currChapVal;
				cont.loadingOptions.put(currItemVal, param);
			}
		
		} else if(currItem == Sing) {
			if(currChap == Sele) {
				cont.single.add(currItemVal);
				
			} else if(currChap == ReOp){
				String param = cont.renderingOptions.get(currItemVal);
				param = (param == null) ? currChapVal : param + "&" + currChapVal;
				cont.renderingOptions.put(currItemVal, param);
				
			} else if(currChap == LoOp){
				String param = cont.loadingOptions.get(currItemVal);
				param = (param == null) ? currChapVal : param + "&" + currChapVal;
				cont.loadingOptions.put(currItemVal, param);
			}
		}
		
		if("selection".equals(qName)) {
			currChap = None;
			
		} else if("renderingoption".equals(qName)) {
			currChap = None;
			
		} else if("loadingoption".equals(qName)) {
			currChap = None;
		}
		
		// Cleared on every end tag, so text after a nested child closes is ignored.
		currItem = None;
	}
	
}
