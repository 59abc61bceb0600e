/*
 * Handles web viewer requests: it works out a session id, asks a render host to load the requested
 * data, and answers with an HTML page that frames that host's renderer. A host remembered by
 * StickySessions for the same session and patient is tried first. If that fails, alternates from
 * the configured mapping are tried in order until one loads or none remain. The outcome is stored
 * back into the sticky container, and one syslog line, plus any warnings, is written per request.
 */
package com.dalvelia.dispatcher.servlets.internal;

import com.dalvelia.dispatcher.cfg.Config;
import com.dalvelia.dispatcher.internal.OutOfAlternativesException;
import com.dalvelia.dispatcher.internal.RenderHost;
import com.dalvelia.dispatcher.logging.SysLog;
import com.dalvelia.dispatcher.servlets.logging.IPLog;
import com.dalvelia.dispatcher.servlets.utils.FileUtils;
import com.dalvelia.dispatcher.servlets.utils.LoadCmd;
import com.dalvelia.dispatcher.servlets.utils.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebViewer {
  
  protected StickySessions sticky = new StickySessions();
  
  public void handle(HttpServletRequest req, HttpServletResponse rsp, String rAddr, boolean forceHttps) throws ServletException, IOException {
    
    // forceHttps makes the page point at https even when the request came in over plain http.
    String rProt = forceHttps ? "https" : req.getScheme();
    String sId = req.getSession().getId();
    
    // parse request 
   
    Map<String, String> commands = ServletUtils.parseCommands(req);
    String patId = commands.get("patID");
    if (patId == null) patId = commands.get("patIDs");
    if (patId == null) patId = commands.get("patId");
    String sesId = commands.get("sId");
    // An explicit "sId" command wins; otherwise, with separate patient sessions, the patient id is
    // appended, so session "abc" and patient "42" give "abc42", and a missing patient gives
    // "abcnull".
    if (sesId != null) {
      sId = sesId;
    } else if (Config.getInstance().isPatSeparateSessions()){
      sId = sId + patId;
    }
    
    // load on a render host, sticky host first, then the alternates
    
    String aet = commands.get("aet");
    int posIP = aet.indexOf("//")+2;
    String callHost = aet.substring(posIP, aet.indexOf(":", posIP));
    String action = null;
    List<String> addInfo = null;
    int retry = 0;
    String renParams = Config.getInstance().getRenderingParams(rAddr);
    String loaParams = Config.getInstance().getLoadingParams(rAddr);
    RenderHost renHost = null;
    RenderHost oriHost = null;
    
    if (Config.getInstance().useStickySessions()) {
      RenderHost stkHost = sticky.getRenHost(sId, patId);
      if (stkHost != null) {
        action = "+";
        renHost = stkHost;
        try {
          String lProt = stkHost.getLoadProt(rProt);
          String lHost = stkHost.getLoadHost();
          LoadCmd.load(lProt, lHost, sId, commands, loaParams, Config.getInstance().getDoSSLValidation(), Config.getInstance().getAET(callHost));
          // Setting retry to -1 makes the alternate loop below skip entirely.
          retry = -1;
          handleSuccess(rsp, rProt, renHost.renHost, sId, renParams);
          // Alternate 0 is passed to putRenHost, which uses it to choose between "P" and "K".
          oriHost = Config.getInstance().getMapping().resolveAlternate(callHost, 0);
        } catch (Throwable th) {
          if (addInfo == null) addInfo = new ArrayList<String>();
          // retry is still 0 here, so the loop below starts with the first alternate.
          addInfo.add("WARN Sticky Session failed: ["+renHost+"]");
        }
      }
    }
    
    // retry is both the alternate index and the loop flag: an IOException moves to the next index,
    // while success, running out of alternates or any other error sets it to -1.
    while (retry >= 0) {
      try {
        renHost = Config.getInstance().getMapping().resolveAlternate(callHost, retry);
        String lProt = renHost.getLoadProt(rProt);
        String lHost = renHost.getLoadHost();
        LoadCmd.load(lProt, lHost, sId, commands, loaParams, Config.getInstance().getDoSSLValidation(), Config.getInstance().getAET(callHost));
        retry = -1;
        handleSuccess(rsp, rProt, renHost.renHost, sId, renParams);
      } catch (IOException io) {
        retry++;
        if (addInfo == null) addInfo = new ArrayList<String>();
        addInfo.add("WARN Alternate failed: ["+renHost.renHost+"] E: "+io.toString());
      } catch (OutOfAlternativesException oa) {
        retry = -1;
        handleError(rsp, oa.getMessage());
        if (addInfo == null) addInfo = new ArrayList<String>();
        addInfo.add("ERROR No alternate found!");
      } catch (Throwable th) {
        retry = -1;
        handleError(rsp, th.getCause() + " " + th.getMessage());
        if (addInfo == null) addInfo = new ArrayList<String>();
        addInfo.add("ERROR General Error: "+th.getCause() + " " + th.getMessage());
        StackTraceElement[] stack = th.getStackTrace();
        for (int i = 0; i < stack.length; i++) addInfo.add(stack[i].toString());
      }
    }
    
    // update sticky container
    
    if (Config.getInstance().useStickySessions()) {
      String stickyAction = sticky.putRenHost(sId, patId, renHost, oriHost);
      // The sticky code comes first and "+" marks that a sticky host was found, e.g. "K+" for the
      // same patient served again.
      action = action != null ? stickyAction+action : stickyAction;
    }
    
    // log to syslog
    
    String desti = aet.substring(aet.indexOf(':')+1);
    SysLog.log("{"+sId+"} ["+IPLog.format(rAddr, req)+"] W -> ["+desti+"] S:["+rProt+"://"+renHost+"] ("+action+")");
    
    if (addInfo != null) {
      for (int i = 0; i < addInfo.size(); i++) SysLog.log("{"+sId+"}   "+addInfo.get(i));
    }
    
  }
  
  protected static final byte[] HtmlHeader = "<!DOCTYPE html><html><head><title>Web Viewer</title><meta http-equiv='X-UA-Compatible' content='IE=edge'/><link type='text/css' rel='stylesheet' href='frame.css'><script>".getBytes();
  protected static final byte[] HtmlScript = FileUtils.readFile(WebViewer.class.getResourceAsStream("proxy.js"));
  protected static final byte[] HtmlCallin = "</script></head><body class='stretch' onload='javascript:onLoad()'><iframe id='va-fra' class='stretch' src='".getBytes();
  protected static final byte[] HtmlPrtHst = "://".getBytes();
  protected static final byte[] HtmlSrPath = "/va/renderer.html?sId=".getBytes();
  protected static final byte[] HtmlFooter = "' scrolling='no' frameborder='0'></iframe></body></html>".getBytes();
  
  private void handleSuccess(HttpServletResponse rsp, final String rProt, final String renHost, final String sId, final String renParams) throws IOException {
    rsp.setContentType("text/html;charset=UTF-8");
    rsp.setHeader("Pragma", "no-cache");
    rsp.setHeader("Cache-Control","no-cache, no-store, must-revalidate");
    rsp.setHeader("Access-Control-Allow-Origin", "*");
    rsp.setStatus(HttpServletResponse.SC_OK);
    OutputStream out = rsp.getOutputStream();
    out.write(HtmlHeader);
    out.write(HtmlScript);
    out.write(HtmlCallin);
    out.write(rProt.getBytes());
    out.write(HtmlPrtHst);
    out.write(renHost.getBytes());
    out.write(HtmlSrPath);
    out.write(escapeAttr(sId).getBytes());
    // renParams is appended raw right after the session id, so it must already be in query-string
    // form.
    out.write(renParams.getBytes());
    out.write(HtmlFooter);
  }
  
  // the session id may come from the request, so it must not break out of the src attribute
  private static String escapeAttr(final String value) {
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped a second time.
    return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * Sends status 500 with the message as the body; if writing the body fails, only the status and
   * headers reach the client.
   */
  private void handleError(HttpServletResponse rsp, final String msg) {
    rsp.setContentType("text/html;charset=UTF-8");
    rsp.setHeader("Pragma", "no-cache");
    rsp.setHeader("Cache-Control","no-cache, no-store, must-revalidate");
    rsp.setHeader("Access-Control-Allow-Origin", "*");
    rsp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    try {
      OutputStream out = rsp.getOutputStream();
      out.write(msg.getBytes());
    } catch (Throwable e) {
      // ignore 
    }
  }
  
}
