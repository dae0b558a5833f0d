/*
 * Builds a named query parameter from a DOM element or from a name and type code. The key and name
 * from XML always start with ":". "numeric" (in any case) gives type 0 and any other type gives 1.
 * The values are the texts of direct child elements named Value.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.KeyValueItem;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class QueryParam extends KeyValueItem {
    public String Name;
    public int ParamType;
    public Vector<String> Values;

    public QueryParam(Node node) {
        // Putting "" in front turns a null attribute into text. A missing Name gives the key ":".
        this.Name = "" + ((Element) node).getAttribute("Name");
        this.Key = this.Name;
        if (this.Key.startsWith(":") == false) {
            this.Key = ":" + this.Key;
            this.Name = this.Key;
        }
        String type = ("" + ((Element) node).getAttribute("ParamType")).toLowerCase();
        if ("numeric".equals(type)) {
            this.ParamType = 0;
        } else this.ParamType = 1;

        this.Values = new Vector<String>();
        if (node.hasChildNodes()) {
            NodeList nodes = node.getChildNodes();
            Node nd = null;
            String value;
            for (int i = 0, len = nodes.getLength(); i < len; i++) {
                nd = nodes.item(i);
                // Only direct children are read; Value elements nested deeper are ignored.
                if ("Value".equals(nd.getNodeName())) {
                    value = ((Element) nd).getTextContent();
                    this.Values.add(value);
                }
            }
        }
    }
    /**
     * Unlike the XML constructor, this one does not add ":" to the name.
     */
    public QueryParam(String name, int pType) {
        this.Name = name;
        this.Key = name;
        this.ParamType = pType;
        this.Values = new Vector<String>();
    }
    @Override
    public void Dispose() {
        if (this.Values != null) {
            this.Values.clear();
            this.Values = null;
        }
    }
}
