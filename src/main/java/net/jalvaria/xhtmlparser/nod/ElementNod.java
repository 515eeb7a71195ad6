/*
 * Base node for markup elements: it holds the element's namespace and attributes and, unless a
 * subclass overrides it, returns its input untouched.
 */
package net.jalvaria.xhtmlparser.nod;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An element of the markup. It works on the node built from its content; this base class leaves
 * the content as it is, so elements without a node of their own keep just their text.
 */
public class ElementNod extends Nod
{
    protected String mNamespace;
    /**
     * HtmlParser passes null here for plain elements, so code reading it must allow for null.
     */
    protected Attributes mAttributes;

    public ElementNod(String namespace, Attributes attributes)
    {
        mNamespace = namespace;
        mAttributes = attributes;
    }

    public Nod execute(Nod input) throws SAXException
    {
        return input;
    }
}
