/*
 * Helpers for reading XML definitions: getRootElement parses text into a jdom tree, and getChild,
 * getChildrens and getAttribute walk it. Each either returns an empty result or throws
 * XmlParsingException, as required says. A null parent or element is treated like one with nothing
 * in it, so calls can be chained down a tree without null checks in between.
 */
package com.gallarel.portal.comm.xml;

import com.gallarel.portal.comm.exception.XmlParsingException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Base of the studio's XML readers (jdom 1.1): parses a document and reads children and attributes,
 * throwing XmlParsingException for a missing required one. The fourth argument of getAttribute
 * says whether the value is trimmed; the three-argument form trims.
 */
public class XmlParser {

    /**
     * Parses the text. A DOCTYPE is refused, so no entity is ever resolved (with jdom 1.1 turning
     * off the external-entity features alone does not stop external entities from being read).
     */
    public Element getRootElement(String xml) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return builder.build(new StringReader(xml)).getRootElement();
    }


    /** The first child of that name; null when there is none (or parent is null) and not required. */
    public Element getChild(Element parent, String name, boolean required) throws XmlParsingException {
        // jdom's getChild(name) matches only children in no namespace, so a namespaced element is
        // not found by name alone.
        Element child = parent == null ? null : parent.getChild(name);
        if (child == null && required) {
            throw new XmlParsingException("Element <" + name + "> is missing" + under(parent));
        }
        return child;
    }


    /** The children of that name; an empty list when there are none (or parent is null) and not required. */
    @SuppressWarnings("unchecked")
    public List<Element> getChildrens(Element parent, String name, boolean required) throws XmlParsingException {
        // This is jdom's live child list, so adding to or removing from it changes the document.
        List<Element> children = parent == null ? new ArrayList<Element>() : (List<Element>) parent.getChildren(name);
        if (children.isEmpty() && required) {
            throw new XmlParsingException("Element <" + name + "> is missing" + under(parent));
        }
        return children;
    }


    /**
     * For example, "  A1 " gives "A1".
     */
    public String getAttribute(Element element, String name, boolean required) throws XmlParsingException {
        return getAttribute(element, name, required, true);
    }


    /** The attribute value, trimmed when trim is true; "" when it is missing and not required. */
    public String getAttribute(Element element, String name, boolean required, boolean trim) throws XmlParsingException {
        String value = element == null ? null : element.getAttributeValue(name);
        if (value == null) {
            if (required) {
                // Without an element, the message names only the attribute.
                String elementName = element == null ? "" : " of <" + element.getName() + ">";
                throw new XmlParsingException("Attribute " + name + elementName + " is missing");
            }
            // Returns "" rather than null, so a missing optional attribute reads the same as an
            // empty one.
            return "";
        }
        return trim ? value.trim() : value;
    }


    private String under(Element parent) {
        return parent == null ? "" : " under <" + parent.getName() + ">";
    }
}
