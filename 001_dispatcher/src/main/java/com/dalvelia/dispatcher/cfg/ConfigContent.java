/*
 * Mutable holder for one parsed dispatcher configuration, filled field by field by ConfigFile and
 * read by Config; asJSONString serializes every field into one JSON string.
 */
package com.dalvelia.dispatcher.cfg;

import com.dalvelia.config.nodes.ICfg;
import com.dalvelia.dispatcher.internal.RenderHosts;
import com.dalvelia.dispatcher.internal.Site;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ConfigContent implements ICfg {

    public String loc;
    public Set<String> selection;
    public Set<String> single;
    public RenderHosts renHosts;
    /**
     * Default to empty strings so Config's prefix joining and singlePat search have a string to
     * work on when a reader leaves them unset.
     */
    public String lparams = "";
    public String rparams = "";
    public boolean sslvali = false;
    /**
     * Sticky sessions are on and SSL validation off unless a reader sets them otherwise.
     */
    public boolean stickys = true;
    public Map<String, Site> aets;
    public Map<String, String> renderingOptions;
    public Map<String, String> loadingOptions;

    /**
     * Dereferences renHosts and aets directly, so both must be set before calling; each Site is
     * written as an object with name, aet and host under its map key.
     */
    public String asJSONString() {
        JSONObject cfg = new JSONObject();
        cfg.put("loc", loc);
        cfg.put("selection", JSONUtil.asJsonObject(selection));
        cfg.put("single", JSONUtil.asJsonObject(single));
        cfg.put("mapping", renHosts.asJSON());
        cfg.put("lparams", lparams);
        cfg.put("rparams", rparams);
        cfg.put("sslvali", sslvali);
        cfg.put("stickys", stickys);

        JSONObject aes = new JSONObject();
        for (Iterator<Map.Entry<String, Site>> itrAets = aets.entrySet().iterator(); itrAets.hasNext(); ) {
            Map.Entry<String, Site> e = itrAets.next();
            JSONObject aet = new JSONObject();
            aet.put("name", e.getValue().name);
            aet.put("aet", e.getValue().aet);
            aet.put("host", e.getValue().host);
            aes.put(e.getKey(), aet);
        }
        cfg.put("aets", aes);

        cfg.put("optsRen", JSONUtil.asJsonObject(renderingOptions));
        cfg.put("optsLoa", JSONUtil.asJsonObject(loadingOptions));

        return cfg.toString();
    }
}
