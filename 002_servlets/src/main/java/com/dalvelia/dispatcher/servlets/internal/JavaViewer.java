/*
 * Serves a fixed "not supported" HTML page for Java viewer requests, after logging the session id,
 * client address and requested "aet" destination to syslog.
 */
package com.dalvelia.dispatcher.servlets.internal;

import com.dalvelia.dispatcher.logging.SysLog;
import com.dalvelia.dispatcher.servlets.logging.IPLog;
import com.dalvelia.dispatcher.servlets.utils.FileUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaViewer {
  
  /**
   * Loaded once when the class initialises, from "notsupported.html" looked up relative to the
   * WebViewer class, and the same bytes are reused for every response.
   */
  protected static final byte[] HtmlContent = FileUtils.readFile(WebViewer.class.getResourceAsStream("notsupported.html"));
  
  public void handle(HttpServletRequest req, HttpServletResponse rsp, String rAddr) throws ServletException, IOException {
    
    String sId = req.getSession().getId();
    String desti = req.getParameter("aet"); 
    SysLog.log("{"+sId+"} ["+IPLog.format(rAddr, req)+"] J -> ["+desti+"]");

    rsp.setContentType("text/html;charset=UTF-8");
    rsp.setHeader("Pragma", "no-cache");
    rsp.setHeader("Cache-Control","no-cache, no-store, must-revalidate");
    rsp.setHeader("Access-Control-Allow-Origin", "*");
    rsp.setStatus(HttpServletResponse.SC_OK);
    OutputStream out = rsp.getOutputStream();
    out.write(HtmlContent);
    // Closing the stream ends the response, so nothing can be written after this page.
    out.close();

  }
  
}
