/*
 * Holds the dispatcher's configuration as one shared instance and answers lookups against it. The
 * instance is built during class initialisation, and its constructor calls reload, which asks
 * ConfigFile for a fresh ConfigContent; the getters read fields of whatever content reload last
 * stored. Loading and rendering parameters come from resolve, which joins a base string with an
 * option matched to the client address or a dotted prefix of it. The separate-sessions flag is
 * parsed lazily from the loading parameters and cached until the next reload, and toHtml and
 * toJson render the same content for display.
 */
package com.dalvelia.dispatcher.cfg;

import com.dalvelia.dispatcher.internal.RenderHost;
import com.dalvelia.dispatcher.internal.RenderHosts;
import com.dalvelia.dispatcher.internal.RenderMapping;
import com.dalvelia.dispatcher.internal.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {

    /**
     * Marker that calcPatSepParam searches for in the loading parameters; its value runs from just
     * after the marker to the next '&'.
     */
    private static final String SinglePatParam = "singlePat=";

    /**
     * Replaced as a whole by reload; null when ConfigFile found no file or failed to parse it, a
     * case toHtml and toJson report as an error.
     */
    protected ConfigContent cont;
    /**
     * Cache for calcPatSepParam, where null means not yet computed for the current content.
     */
    protected Boolean patSeparateSessions;

    /**
     * Created eagerly, so the first use of Config already reads the configuration from disk.
     */
    protected static Config instance = new Config();
    public static Config getInstance() { return instance; }

    protected Config() { reload(); }

    /**
     * Clears the cached flag before swapping in new content so the next isPatSeparateSessions call
     * recomputes it; both methods hold the same lock, so the cache cannot be refilled from the old
     * content in between.
     */
    public synchronized void reload() {
        patSeparateSessions = null;
        cont = new ConfigFile().read();
    }

    public Set<String> getSelection() {
        return cont.selection;
    }

    public Set<String> getSingle() {
        return cont.single;
    }

    public RenderHosts getMapping() {
        return cont.renHosts;
    }

    /**
     * Base loading parameters plus any option configured for adr or for one of its two shorter
     * dotted prefixes.
     */
    public String getLoadingParams(String adr) {
        return resolve(cont.loadingOptions, cont.lparams, adr);
    }

    /**
     * Same lookup as getLoadingParams, using the rendering base string and rendering options.
     */
    public String getRenderingParams(String adr) {
        return resolve(cont.renderingOptions, cont.rparams, adr);
    }

    protected String resolve(Map<String, String> map, String prefix, String adr) {
        if (map == null)
            return prefix;
        String app = map.get(adr);
        if (app != null)
            return prefix + "&" + app;
        int idx = adr.lastIndexOf('.');
        if (idx < 0)
            return prefix;
        adr = adr.substring(0, idx);
        app = map.get(adr);
        if (app != null)
            return prefix + "&" + app;
        idx = adr.lastIndexOf('.');
        if (idx < 0)
            return prefix;
        adr = adr.substring(0, idx);
        app = map.get(adr);
        if (app != null)
            return prefix + "&" + app;
        return prefix;
    }

    public boolean getDoSSLValidation() {
        return cont.sslvali;
    }

    /**
     * Computes the flag on the first call after each reload and returns the cached value
     * afterwards; synchronized with reload so the reset and the computation do not interleave.
     */
    public synchronized boolean isPatSeparateSessions() {
        if (patSeparateSessions == null)
            patSeparateSessions = calcPatSepParam();
        return patSeparateSessions;
    }

    public boolean useStickySessions() {
        return cont.stickys;
    }

    /**
     * Reverse lookup from a host key to its AET; when loaded from config.xml the keys are the
     * entries' ip values. Returns null when no AET mapping is configured or host has no entry.
     */
    public String getAET(String host) {
        if (cont.aets == null)
            return null;
        Site site = cont.aets.get(host);
        if (site == null)
            return null;
        return site.aet;
    }

    /**
     * True only when the loading parameters contain singlePat= followed by exactly "sessions".
     * Example: in "x=1&singlePat=sessions&y=2" the value is read from just past the marker up to
     * the next '&', giving "sessions" and true; "singlePat=session" gives false, as do null
     * parameters or a missing marker.
     */
    private boolean calcPatSepParam() {
        if (cont.lparams == null)
            return false;
        int idxFr = cont.lparams.indexOf(SinglePatParam);
        if (idxFr < 0)
            return false;
        // Moves the start past the marker so the substring holds only the value.
        idxFr += SinglePatParam.length();
        int idxTo = cont.lparams.indexOf('&', idxFr);
        // Without a following '&' the value runs to the end of the string, as for a marker placed
        // last.
        if (idxTo < 0)
            idxTo = cont.lparams.length();
        String val = cont.lparams.substring(idxFr, idxTo);
        return "sessions".equals(val);
    }

    /**
     * Builds an HTML summary section by section, writing a "not configured" line for each absent
     * section. Sets and option rows are sorted in copies, so the stored collections keep their own
     * order.
     */
    public String toHtml() {
        if (cont == null)
            return "Error: Could not load config";

        StringBuilder buf = new StringBuilder();

        buf.append("Location: " + cont.loc + "<br>");
        buf.append("<br>");

        if (cont.selection != null) {
            buf.append("Selection - subnets<br>");
            buf.append("<div class='sub'>");
            List<String> sortSelection = new ArrayList<>(cont.selection);
            Collections.sort(sortSelection);
            for (Iterator<String> selItr = sortSelection.iterator(); selItr.hasNext(); ) {
                String entry = selItr.next();
                buf.append("  " + entry + "<br>");
            }
            buf.append("</div>");

            // Single entries are listed only inside the selection section, so nothing of them is
            // shown when subnets are not configured.
            if (cont.single != null) {
                buf.append("Selection - single<br>");
                buf.append("<div class='sub'>");
                List<String> sortSingle = new ArrayList<>(cont.single);
                Collections.sort(sortSingle);
                for (Iterator<String> singleItr = sortSingle.iterator(); singleItr.hasNext(); ) {
                    String entry = singleItr.next();
                    buf.append("  " + entry + "<br>");
                }
                buf.append("</div>");
            }
        } else { buf.append("Selection not configured.<br>"); }
        buf.append("<br>");

        if (cont.renHosts != null) {
            buf.append("Mapping:<br>");
            buf.append("<div class='sub'>");
            // Each mapping line shows host name, IP and FQDN, then its alternative render hosts in
            // stored order, written through string concatenation.
            for (Iterator<RenderMapping> mapItr = cont.renHosts.getMappings().iterator(); mapItr.hasNext(); ) {
                RenderMapping entry = mapItr.next();
                buf.append("  " + entry.getHostName() + "/" + entry.getIP() + " (" + entry.getFQDNName() + ")<br>");
                buf.append("<div class='sub'>");
                List<RenderHost> alternatives = entry.getAlternatives();
                for (int i = 0; i < alternatives.size(); i++) {
                    buf.append("    " + alternatives.get(i) + "<br>");
                }
                buf.append("</div>");
            }
            buf.append("</div>");
        } else { buf.append("Mapping not configured.<br>"); }
        buf.append("<br>");

        if (cont.aets != null) {
            buf.append("AET reverse mapping:<br>");
            buf.append("<div class='sub'>");
            // AET entries follow the map's iteration order unsorted, laid out as key, AET and site
            // name columns.
            for (Iterator<Map.Entry<String, Site>> mapItr = cont.aets.entrySet().iterator(); mapItr.hasNext(); ) {
                Map.Entry<String, Site> entry = mapItr.next();
                buf.append("<span style=\"min-width:130px; display: inline-block\">" + entry.getKey() + "</span>" +
                    "<span style=\"min-width:130px; display: inline-block\">" + entry.getValue().aet + "</span>" + entry.getValue().name + "<br>");
            }
            buf.append("</div>");
        } else { buf.append("AET reverse mapping not configured.<br>"); }
        buf.append("<br>");

        buf.append("Loading   params: " + cont.lparams + "<br>");
        if (cont.loadingOptions != null) {
            buf.append("<div class='sub'>");
            // Rows are sorted as whole strings; each begins with identical span markup, so the
            // order is effectively by key.
            List<String> sortSingle = new ArrayList<>(cont.loadingOptions.size());
            for (Iterator<Map.Entry<String, String>> itr = cont.loadingOptions.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry<String, String> e = itr.next();
                sortSingle.add("<span style=\"min-width:130px; display: inline-block\">" + e.getKey() + "</span>" + e.getValue());
            }
            Collections.sort(sortSingle);
            for (Iterator<String> selItr = sortSingle.iterator(); selItr.hasNext(); ) {
                String entry = selItr.next();
                buf.append("  " + entry + "<br>");
            }
            buf.append("</div><br>");
        }
        buf.append("Rendering params: " + cont.rparams + "<br>");
        if (cont.renderingOptions != null) {
            buf.append("<div class='sub'>");
            List<String> sortSingle = new ArrayList<>(cont.renderingOptions.size());
            for (Iterator<Map.Entry<String, String>> itr = cont.renderingOptions.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry<String, String> e = itr.next();
                sortSingle.add("<span style=\"min-width:130px; display: inline-block\">" + e.getKey() + "</span>" + e.getValue());
            }
            Collections.sort(sortSingle);
            for (Iterator<String> selItr = sortSingle.iterator(); selItr.hasNext(); ) {
                String entry = selItr.next();
                buf.append("  " + entry + "<br>");
            }
            buf.append("</div><br>");
        }
        buf.append("SSL validation:   " + cont.sslvali + "<br>");
        buf.append("Session sticky:   " + cont.stickys + "<br>");

        return buf.toString();
    }

    /**
     * Returns the same content as a JSONObject, putting "Not configured." strings in place of
     * absent sections. Unlike toHtml it checks the loading and rendering base strings for null,
     * copies options as object members instead of sorted rows, and turns AET entries into an array
     * of from, to and name objects.
     */
    public JSONObject toJson() {
        if (cont == null)
            return new JSONObject().put("error", "Could not load config");

        JSONObject buf = new JSONObject();

        buf.put("Location", cont.loc);

        if (cont.selection == null) {
            buf.put("Selection", "Not configured.");
        } else {
            JSONObject sel = new JSONObject();
            buf.put("Selection", sel);
            if (cont.selection != null) {
                JSONArray subnets = new JSONArray();
                sel.put("Subnets", subnets);
                List<String> sortSubnets = new ArrayList<>(cont.selection);
                Collections.sort(sortSubnets);
                for (Iterator<String> subItr = sortSubnets.iterator(); subItr.hasNext(); ) {
                    String entry = subItr.next();
                    subnets.put(entry);
                }
            }
            if (cont.single != null) {
                JSONArray single = new JSONArray();
                sel.put("Single", single);
                List<String> sortSingle = new ArrayList<>(cont.single);
                Collections.sort(sortSingle);
                for (Iterator<String> selItr = sortSingle.iterator(); selItr.hasNext(); ) {
                    String entry = selItr.next();
                    single.put(entry);
                }
            }
        }

        if (cont.renHosts != null) {
            JSONObject mapping = new JSONObject();
            buf.put("Mapping", mapping);
            for (Iterator<RenderMapping> mapItr = cont.renHosts.getMappings().iterator(); mapItr.hasNext(); ) {
                RenderMapping entry = mapItr.next();
                JSONArray targets = new JSONArray();
                // The mapping's display label is used as the key, so two mappings with the same
                // label leave only the last one in the object.
                mapping.put(entry.getHostName() + "/" + entry.getIP() + " (" + entry.getFQDNName() + ")", targets);
                List<RenderHost> alternatives = entry.getAlternatives();
                for (int i = 0; i < alternatives.size(); i++) {
                    targets.put(alternatives.get(i));
                }
            }
        } else { buf.put("Mapping", "Not configured."); }

        if (cont.aets != null) {
            JSONArray reverses = new JSONArray();
            buf.put("AET reverse mapping", reverses);
            for (Iterator<Map.Entry<String, Site>> mapItr = cont.aets.entrySet().iterator(); mapItr.hasNext(); ) {
                Map.Entry<String, Site> entry = mapItr.next();
                JSONObject reverse = new JSONObject();
                reverses.put(reverse);
                reverse.put("from", entry.getKey());
                reverse.put("to", entry.getValue().aet);
                reverse.put("name", entry.getValue().name);
            }
        } else { buf.put("AET reverse mapping", "Not configured."); }

        if (cont.lparams == null) {
            buf.put("Loading params", "Not configured.");
        } else {
            JSONObject params = new JSONObject();
            buf.put("Loading params", params);
            params.put("Parameters", cont.lparams);
            if (cont.loadingOptions != null) {
                JSONObject options = new JSONObject();
                params.put("Options", options);
                for (Iterator<Map.Entry<String, String>> itr = cont.loadingOptions.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry<String, String> e = itr.next();
                    options.put(e.getKey(), e.getValue());
                }
            }
        }
        if (cont.rparams == null) {
            buf.put("Rendering params", "Not configured.");
        } else {
            JSONObject params = new JSONObject();
            buf.put("Rendering params", params);
            params.put("Parameters", cont.rparams);
            if (cont.renderingOptions != null) {
                JSONObject options = new JSONObject();
                params.put("Options", options);
                for (Iterator<Map.Entry<String, String>> itr = cont.renderingOptions.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry<String, String> e = itr.next();
                    options.put(e.getKey(), e.getValue());
                }
            }
        }
        buf.put("SSL validation", cont.sslvali);
        buf.put("Session sticky", cont.stickys);

        return buf;
    }
}
