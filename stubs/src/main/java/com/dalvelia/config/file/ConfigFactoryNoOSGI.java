/*
 * Builds a node tree from an XML file and refuses DOCTYPE declarations. A child element whose tag
 * has a registered parser becomes a parsed string value of its parent, and any other becomes a
 * child node. getConfig follows dotted names through the first child of each name.
 */
package com.dalvelia.config.file;

import com.dalvelia.config.file.internal.syntax.StringParser;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's config library: reads a config.xml. An element whose name has a
 * registered syntax parser is a value of that key, its text read by the parser; every other
 * element is a node, named and classed by its element name. The root element is the node returned.
 */
public class ConfigFactoryNoOSGI {

	protected static final Map<String, StringParser> parsers = new ConcurrentHashMap<>();

	public static void registerSyntaxParser(String key, StringParser parser) {
		parsers.put(key, parser);
	}

	public static ICfgNode readFile(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return new CfgNode(dbf.newDocumentBuilder().parse(file).getDocumentElement());
	}

	protected static class CfgNode implements ICfgNode {
		protected final Map<String, List<ICfgValue>> values = new LinkedHashMap<>();
		protected final List<CfgNode> children = new ArrayList<>();
		protected final String name;

		protected CfgNode(Element elem) {
			name = elem.getTagName();
			NodeList subs = elem.getChildNodes();
			for (int i = 0; i < subs.getLength(); i++) {
				if (subs.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element sub = (Element) subs.item(i);
				StringParser parser = parsers.get(sub.getTagName());
				if (parser == null) {
					children.add(new CfgNode(sub));
				} else {
					final String val = parser.parse(sub.getTextContent());
					values.computeIfAbsent(sub.getTagName(), k -> new ArrayList<>()).add(() -> val);
				}
			}
		}

		@Override
		public ICfgNode getConfig(String path) {
			CfgNode node = this;
			for (String part : path.split("\\.")) {
				CfgNode next = null;
				for (CfgNode child : node.children)
					if (child.name.equals(part)) {
						next = child;
						break;
					}
				if (next == null)
					return null;
				node = next;
			}
			return node;
		}

		@Override
		public List<ICfgValue> get(String key) {
			return values.get(key);
		}

		@Override
		public List<ICfgNode> getConfigsByClass(String cls) {
			List<ICfgNode> found = new ArrayList<>();
			for (CfgNode child : children)
				if (child.name.equals(cls))
					found.add(child);
			return found;
		}

		@Override
		public String getString(String key) {
			List<ICfgValue> vals = values.get(key);
			return vals == null ? null : vals.get(0).getString();
		}
	}
}
