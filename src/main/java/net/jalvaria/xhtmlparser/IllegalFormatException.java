/*
 * A SAXException for nodes, so a node's error leaves the parse through SAX's own error path.
 */
package net.jalvaria.xhtmlparser;

import org.xml.sax.SAXException;

/**
 * Thrown by a node given input of a type it cannot work on.
 */
public class IllegalFormatException extends SAXException
{
    private static final long serialVersionUID = 1L;

    public IllegalFormatException(String message)
    {
        super(message);
    }
}
