/*
 * Holds a single string constant, the prefix "wado:".
 */
package com.dalvelia.dispatcher.servlets.internal;

public class Viewer {
  
  public static final String Wado = "wado:";
  
}
