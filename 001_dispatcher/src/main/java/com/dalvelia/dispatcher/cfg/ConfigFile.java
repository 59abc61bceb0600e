/*
 * Loads the dispatcher configuration from disk into a ConfigContent, choosing the parser by file
 * name. A config.xml file goes through the node-based config reader, whose tree createFromICfg
 * maps into selection sets, render host mappings, AET entries and per-address loading and
 * rendering options; a proxy.xml file is parsed with a SAX handler. Both paths record the absolute
 * file path in loc. A missing file, a parse failure or an unrecognised name ends in null, which
 * Config then holds as its content.
 */
package com.dalvelia.dispatcher.cfg;

import com.dalvelia.config.ConfigResolver;
import com.dalvelia.config.file.ConfigFactoryNoOSGI;
import com.dalvelia.config.file.internal.syntax.StringParser;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;
import com.dalvelia.dispatcher.internal.RenderHost;
import com.dalvelia.dispatcher.internal.RenderHosts;
import com.dalvelia.dispatcher.internal.Site;
import com.dalvelia.dispatcher.logging.SysLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ConfigFile {

    /**
     * Returns null after logging when the detected file does not exist.
     */
    public ConfigContent read() {
        // locate proxy.xml or config.xml
        File configFile = ConfigResolver.detectConfig("proxy.xml", "config.xml");
        if (!configFile.exists()) {
            SysLog.log("No config file at: " + configFile.getAbsolutePath());
            return null;
        }

        return read(configFile);
    }

    /**
     * Chooses the parser by the suffix of the absolute path; any other suffix returns null without
     * reading the file.
     */
    public ConfigContent read(File configFile) {
        String cfgFileName = configFile.getAbsolutePath();

        if (cfgFileName.endsWith("config.xml")) {
            try {
                // Registers string parsers for element names, including those createFromICfg reads
                // as strings, before readFile parses the file.
                ConfigFactoryNoOSGI.registerSyntaxParser("subnet", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("single", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("hostname", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("alternate", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("view", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("load", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("site", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("ip", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("host", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("title", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("vendor", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("loading", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("rendering", new StringParser());
                ConfigFactoryNoOSGI.registerSyntaxParser("option", new StringParser());
                ICfgNode cfg = ConfigFactoryNoOSGI.readFile(configFile);
                ConfigContent cont = createFromICfg(cfg);
                if (cont != null)
                    cont.loc = cfgFileName;
                return cont;
            }
            catch (Exception e) {
                SysLog.exp(e);
                e.printStackTrace();
            }
        }

        // proxy.xml is parsed with SAX
        if (cfgFileName.endsWith("proxy.xml")) {
            // External general and parameter entities are switched off before the parser is
            // created, so entity references in the file are not resolved against outside
            // resources.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Try-with-resources closes the stream whether parsing succeeds or throws.
            try (FileInputStream in = new FileInputStream(configFile)) {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser sp = spf.newSAXParser();
                ConfigFileParser handler = new ConfigFileParser();
                sp.parse(in, handler);
                // The handler builds the content from SAX events during parse; whatever getRoot
                // holds is returned, with loc set only when it is non-null.
                ConfigContent cont = handler.getRoot();
                if (cont != null)
                    cont.loc = cfgFileName;
                return cont;
            } catch (Exception e) {
                SysLog.exp(e);
                e.printStackTrace();
                return null;
            }
        }

        // unknown file - noop
        return null;
    }

    /**
     * Maps the dispatcher-device node of the parsed tree into a new ConfigContent; absent sections
     * leave their fields null, while lparams and rparams are always assigned from the loading and
     * rendering settings.
     */
    protected ConfigContent createFromICfg(ICfgNode cfg) {
        ICfgNode content = cfg.getConfig("devices.dispatcher-device");
        ConfigContent cont = new ConfigContent();

        ICfgNode selection = content.getConfig("selection");
        if (selection != null) {
            cont.selection = new HashSet<String>();
            List<ICfgValue> subnets = selection.get("subnet");
            if (subnets != null)
                for (int i = 0; i < subnets.size(); i++)
                    cont.selection.add(subnets.get(i).getString());
            // When a selection node exists both sets are created, even if empty, so single is
            // non-null whenever selection is.
            cont.single = new HashSet<String>();
            List<ICfgValue> singles = selection.get("single");
            if (singles != null)
                for (int i = 0; i < singles.size(); i++)
                    cont.single.add(singles.get(i).getString());
        }

        ICfgNode mapping = content.getConfig("mapping");
        if (mapping != null) {
            cont.renHosts = new RenderHosts();
            // Each server node becomes one mapping keyed by its hostname; plain alternate values
            // come first as hosts built with a null second argument, followed by alternate-ext
            // entries carrying both view and load.
            List<ICfgNode> servers = mapping.getConfigsByClass("server");
            for (int i = 0; i < servers.size(); i++) {
                ICfgNode server = servers.get(i);
                List<RenderHost> alternates = new ArrayList<RenderHost>();
                cont.renHosts.put(server.getString("hostname"), alternates);
                List<ICfgValue> alts = server.get("alternate");
                if (alts != null) {
                    for (int a = 0; a < alts.size(); a++) {
                        alternates.add(new RenderHost(alts.get(a).getString(), null));
                    }
                }
                List<ICfgNode> exts = server.getConfigsByClass("alternate-ext");
                if (exts != null) {
                    for (int e = 0; e < exts.size(); e++) {
                        alternates.add(new RenderHost(exts.get(e).getString("view"), exts.get(e).getString("load")));
                    }
                }
            }
        }

        ICfgNode aets = content.getConfig("aets");
        if (aets != null) {
            cont.aets = new HashMap<>();
            List<ICfgNode> aes = aets.getConfigsByClass("aet");
            for (int i = 0; i < aes.size(); i++) {
                ICfgNode ae = aes.get(i);
                // Entries are keyed by the ip value, which Config.getAET looks up; a repeated ip
                // keeps only the last entry.
                cont.aets.put(ae.getString("ip"), new Site(ae.getString("title"),
                                                         ae.getString("site"),
                                                         ae.getString("host")));
            }
        }

        // Assigned even when the setting is absent, replacing the empty-string default with
        // whatever getString returns for it.
        cont.lparams = content.getString("loading");
        ICfgNode loaopts = content.getConfig("loadingoptions");
        if (loaopts != null) {
            cont.loadingOptions = new HashMap<String, String>();
            // Option keys are subnet or single addresses, later matched by Config.resolve against
            // a client address and its shorter dotted prefixes.
            fillOptions(cont.loadingOptions, loaopts, "loadingoption");
        }
        cont.rparams = content.getString("rendering");
        ICfgNode renopts = content.getConfig("renderingoptions");
        if (renopts != null) {
            cont.renderingOptions = new HashMap<String, String>();
            fillOptions(cont.renderingOptions, renopts, "renderingoption");
        }

        return cont;
    }

    /**
     * Appends each entry's option to every listed subnet and single key, joined by '&' in config
     * order. Example: two entries listing "10.1" with "a=1" and "b=2" give "10.1" -> "a=1&b=2".
     * An entry may list only subnets or only singles.
     */
    protected void fillOptions(Map<String, String> map, ICfgNode cfgNode, String cfgGroup) {
        List<ICfgNode> rops = cfgNode.getConfigsByClass(cfgGroup);
        for (int i = 0; i < rops.size(); i++) {
            ICfgNode rop = rops.get(i);
            String opt = rop.getString("option");
            List<ICfgValue> subs = rop.get("subnet");
            if (subs != null)
            for (int s = 0; s < subs.size(); s++) {
                String sub = subs.get(s).getString();
                String param = map.get(sub);
                // Subnet and single keys share one map, so a key listed under both, or in several
                // entries, accumulates every option in order.
                param = (param == null) ? opt : (param + "&" + opt);
                map.put(sub, param);
            }
            List<ICfgValue> sins = rop.get("single");
            if (sins != null)
            for (int s = 0; s < sins.size(); s++) {
                String sin = sins.get(s).getString();
                String param = map.get(sin);
                param = (param == null) ? opt : (param + "&" + opt);
                map.put(sin, param);
            }
        }
    }
}
