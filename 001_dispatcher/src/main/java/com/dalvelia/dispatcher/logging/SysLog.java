/*
 * Keeps recent messages in a fixed ring of 200 preallocated entries and renders them as text. log
 * and exp claim the next slot through getEntry and then fill in its time and message. dump walks
 * the ring oldest first under the same class lock and appends an HTML legend. log also forwards to
 * the slf4j logger; exp does not. toString formats maps of string arrays for use in messages.
 */
package com.dalvelia.dispatcher.logging;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysLog {
	private static final Logger Log = LoggerFactory.getLogger(SysLog.class);

	private static class SysLogEntry {
		public long time;
		public String msg;
	}
	
	protected static final SysLogEntry [] logs;
	/**
	 * Index of the next slot to write, kept in 0..199 and only changed under the SysLog class
	 * lock.
	 */
	protected static int pos;
	
	static {
		logs = new SysLogEntry[200];
		pos = 0;
		
		for(int i = 0; i < logs.length; i++) {
			logs[i] = new SysLogEntry();
		}
	}
	
	/**
	 * Single values print bare and longer arrays through Arrays.toString, so {a=[x], b=[y, z]}
	 * gives {a=x,b=[y, z]}; a null array prints null and an empty one prints empty.
	 */
	public static String toString(Map<String,String[]> map) {
		if(map == null) {
			return null;
		}
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("{");
		Iterator<Map.Entry<String, String[]>> itr = map.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, String[]> e = itr.next();
			buf.append(e.getKey());
			buf.append("=");
			String [] v = e.getValue();
			if(v == null) {
				buf.append("null");
			} else if(v.length == 0) {
				buf.append("empty");
			} else if(v.length == 1) {
				buf.append(v[0]);
			} else {
				buf.append(Arrays.toString(v));
			}
			if(itr.hasNext()) {
				buf.append(",");
			}
		}
		buf.append("}");
		
		return buf.toString();
	}

	public static void log(String msg) {
		Log.info(msg);
		SysLogEntry e = getEntry();
		e.time = System.currentTimeMillis();
		e.msg = msg;
	}
	
	public static void exp(Throwable th) {
		StringBuilder buf = new StringBuilder();
		buf.append("EXCEPTION:  ");
		buf.append(th.toString());
		buf.append("\n");
		
		StackTraceElement [] eles = th.getStackTrace();
		for(int i = 0; i < eles.length; i++) {
			buf.append("  ");
			buf.append(eles[i]);
			buf.append("\n");
		}
		
		String msg = buf.toString();
		SysLogEntry e = getEntry();
		e.time = System.currentTimeMillis();
		e.msg = msg;
	}
	
	protected static SysLogEntry getEntry() {
		int p;
		synchronized (SysLog.class) {
			p = pos;
			// Wraps from 199 back to 0, so the 201st message overwrites the first.
			pos = ((pos + 1) % logs.length);
		}
		// Only the index is reserved under the lock; time and msg are set afterwards without it.
		return logs[p];
	}
	
	public static String dumpHtml() {
		return dump("<BR>");
	}
	
	public static synchronized String dump(String post) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		StringBuilder buf = new StringBuilder();
		// Starts one past pos and stops before reaching it, so slot pos is not printed and at most
		// 199 entries appear. After three messages pos is 3: slots 4 to 199 are empty and skipped,
		// then slots 0, 1 and 2 print in order.
		int i = ((pos + 1) % logs.length);
		while(i != pos) {
			SysLogEntry e = logs[i];
			if(e.msg != null) {
				buf.append(df.format(new Date(e.time)));
				buf.append("  ");
				// Newlines inside a message, such as the stack trace lines from exp, become post,
				// so each prints on its own line.
				buf.append(e.msg.replace("\n", post));
				buf.append(post);
			}
			i = ((i + 1) % logs.length);
		}
		

		
		// The legend is HTML whatever post is.
		buf.append("<br>");
		buf.append("<br>");
		buf.append("<br>");
		
		buf.append("<table>");
		buf.append("<tr><th>Marker</th><th>Meaning</th></tr>");
		buf.append("<tr><td>  W   </td><td>Web viewer</td></tr>");
		buf.append("<tr><td>  J   </td><td>Java viewer</td></tr>");
		buf.append("</table>");
		
		buf.append("<table>");
		buf.append("<tr><th>Marker</th><th> Action                         </th><th> Cause                               </th></tr>");
		buf.append("<tr><td>  N   </td><td> Created session                </td><td> New session                         </td></tr>");
		buf.append("<tr><td>  K   </td><td> Kept session on server         </td><td> Same patient, different server      </td></tr>");
		buf.append("<tr><td>  P   </td><td> Kept session on server         </td><td> Same patient, same server           </td></tr>");
		buf.append("<tr><td>  R   </td><td> Kept session on server         </td><td> Different patient, same server      </td></tr>");
		buf.append("<tr><td>  S   </td><td> Switched session to new server </td><td> Different patient, different server </td></tr>");
		buf.append("<tr><td>  E   </td><td> Switched session to new server </td><td> No Patient Id given                 </td></tr>");
		buf.append("</table>");


		
		return buf.toString();
	}
}
