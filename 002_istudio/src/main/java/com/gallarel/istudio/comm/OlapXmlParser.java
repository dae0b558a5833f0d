package com.gallarel.istudio.comm;

import com.gallarel.portal.comm.xml.XmlParser;

/**
 * OlapXmlParser.java
 */
public class OlapXmlParser extends XmlParser {
}
