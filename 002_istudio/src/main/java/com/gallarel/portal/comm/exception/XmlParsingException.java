/*
 * A checked exception that carries only a message, so callers must declare or catch it.
 */
package com.gallarel.portal.comm.exception;

/**
 * A required element or attribute is missing from an XML document read by XmlParser.
 */
public class XmlParsingException extends Exception {

    public XmlParsingException(String message) {
        super(message);
    }
}
