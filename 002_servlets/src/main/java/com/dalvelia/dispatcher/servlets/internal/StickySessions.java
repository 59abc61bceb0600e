/*
 * Remembers, per session id, the patient id and render host last used so later requests for the
 * same patient can go back to that host. WebViewer asks getRenHost before loading and reports the
 * outcome through putRenHost afterwards. A background cleaner thread, started when an instance is
 * created, calls cleanUp every four hours to drop entries untouched for twelve hours. toHtml
 * renders the current entries for a status page. Every access to the map goes through synchronized
 * methods.
 */
package com.dalvelia.dispatcher.servlets.internal;

import com.dalvelia.dispatcher.internal.RenderHost;
import com.dalvelia.dispatcher.servlets.utils.UmlautUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StickySessions {

  protected static final long KeepDuration = 720l*60*1000;            // 12 hours
  protected static final long CleanupInterval = KeepDuration / 3;     // run @ every 4 hours
  
  /**
   * Points to the most recently constructed instance, set in the constructor.
   */
  public static StickySessions log;
  
  /**
   * Orders entries by last-touched time, oldest first.
   */
  protected static class StickySorter implements Comparator<StickySession> {
    public int compare(StickySession o1, StickySession o2) {
      return (int)(o1.timeTouched - o2.timeTouched);
    }
  }
  
  protected static class StickySession {
    public String sessionId;
    public String patId;
    public RenderHost renHost;
    public long timeCreation;
    public long timeTouched;
    /**
     * timeTouched stays 0 until set() is called, which putRenHost always does right after creating
     * an entry.
     */
    public StickySession(final String sId, final String patId) {
      this.sessionId = sId;
      this.patId = patId;
      timeCreation = System.currentTimeMillis(); 
    }
    public void set(final String patId, final RenderHost renHost) {
      this.patId = patId;
      this.renHost = renHost;
      timeTouched = System.currentTimeMillis();
    }
  }
  
  /**
   * Inner (non-static) thread, so cleanUp runs on the enclosing instance's map; any exception or
   * interrupt ends the loop for good and leaves isRunning false.
   */
  protected class StickyCleaner extends Thread {
    public long nextCleanup;
    public boolean isRunning = false;
    public StickyCleaner() {
      super("StickySessionsCleaner-Thread-"+System.currentTimeMillis());
      start();
    }
    public void run() {
      isRunning = true;
      try {
        while (true) {
          synchronized (this) {
            // Written before each wait so toHtml can show when the next pass is due.
            nextCleanup = System.currentTimeMillis() + CleanupInterval;
            wait(CleanupInterval);
          }
          cleanUp();
        }
      } catch (Throwable th) {
        // stop on interrupt or exception
      } finally {
        isRunning = false;
      }
    }
  }
  
  protected Map<String, StickySession> sessions = new HashMap<String, StickySession>();
  /**
   * Each new instance starts its own cleaner thread through this initialiser.
   */
  protected StickyCleaner cleaner = new StickyCleaner();
  
  public StickySessions() {
    StickySessions.log = this;
  }
  
  /**
   * Returns a host only when the session exists and the stored patient id equals the requested
   * one; a null patient id or a patient change gives null.
   */
  public synchronized RenderHost getRenHost(final String sId, final String patId) {
    if (patId == null) return null;
    StickySession session = sessions.get(sId);
    if (session == null) return null;
    if (!patId.equals(session.patId)) return null;
    return session.renHost;
  }
  
  /**
   * Always stores the new patient and host and returns a one-letter code: "E" for a null patient
   * id (nothing stored), "N" for a new session, "P" for the same patient whose stored host equals
   * oriHost, "K" for the same patient otherwise, "R" for a new patient on the same host, "S" for a
   * new patient on another host. Example: a session holding patient "A" on host h1, then called
   * with patient "B" and h1, returns "R".
   */
  public synchronized String putRenHost(final String sId, final String patId, final RenderHost renHost, final RenderHost oriHost) {
    if (patId == null) return "E";
    String action = null;
    StickySession session = sessions.get(sId);
    if (session == null) action = "N";
    if (session == null) sessions.put(sId, session = new StickySession(sId, patId));
    if (action == null) {
      if (patId.equals(session.patId)) {
        action = oriHost != null && oriHost.equals(session.renHost) ? "P" : "K";
      } else {
        action = renHost != null && renHost.equals(session.renHost) ? "R" : "S";
      }
    }
    session.set(patId, renHost);
    return action;
  }
  
  public synchronized void cleanUp() {
    try {
      // Entries whose last touch is older than twelve hours before now are removed; removal goes
      // through the iterator to avoid a concurrent modification failure.
      long timeLimit = System.currentTimeMillis() - KeepDuration;
      Iterator<Map.Entry<String, StickySession>> itr = sessions.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String, StickySession> e = itr.next();
        if (e.getValue().timeTouched < timeLimit) itr.remove();
      }
    } catch (Throwable th) {
      th.printStackTrace();
    }
  }
  
  public synchronized String toHtml() {
    List<StickySession> ses = new ArrayList<StickySession>(sessions.size());
    Iterator<StickySession> itr = sessions.values().iterator();
    while (itr.hasNext()) ses.add(itr.next());
    Collections.sort(ses, new StickySorter());
    // Measured from the next cleanup time rather than now, so a highlighted row is one the next
    // cleanup pass will remove.
    long timeLimit = cleaner.nextCleanup - KeepDuration;
    DateFormat f = new SimpleDateFormat("MMM dd - HH:mm:ss");
    StringBuilder buf = new StringBuilder();
    buf.append("Sticky Sessions Container conains "+sessions.size()+" entries"); buf.append("<br>");
    buf.append("<table>"); 
    { // table header
      buf.append("<tr>");
      buf.append("<th>Session Id </th>");
      buf.append("<th> Last Touched </th>");
      buf.append("<th> Created </th>");
      buf.append("<th> Patient Id </th>");
      buf.append("<th> Render Host </th>");
      buf.append("</tr>");
    }
    for (int i = 0; i < ses.size(); i++) {
      StickySession s = ses.get(i);
      String sT = f.format(new Date(s.timeTouched));
      String cT = f.format(new Date(s.timeCreation));
      boolean expired = s.timeTouched < timeLimit; 
      if (expired) { // tr with red background color
        buf.append("<tr style=\"background-color:#fccfc9\">");
      } else { // regular tr
        buf.append("<tr>");
      }
      buf.append("<td>"+escapeHtml(s.sessionId)+"</td>");
      buf.append("<td>"+sT+"</td>");
      buf.append("<td>"+cT+"</td>");
      buf.append("<td>"+escapeHtml(s.patId)+"</td>");
      buf.append("<td>"+s.renHost+"</td>");
      buf.append("</tr>");
    } 
    buf.append("</table>");
    buf.append("<br>");
    if (cleaner.isRunning) {
      buf.append("Cleaner is running and will clean up at: "+f.format(new Date(cleaner.nextCleanup)));
    } else {
      buf.append("Cleaner is not running.");
    }
    // Applied to the whole page after escaping, so it also affects session and patient ids.
    return UmlautUtils.replaceUmlaute(buf.toString());
  }
  
  private static String escapeHtml(final String value) {
    // A null value prints as the text "null".
    if (value == null) return "null";
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
  
}
