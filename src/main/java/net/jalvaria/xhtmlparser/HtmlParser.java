/*
 * Parses a small XHTML subset with SAX and builds styled text from the inside out. Each start tag
 * pushes a node chosen by createNod and an empty text buffer, character data goes into the
 * innermost buffer, and each end tag lets its node work on that buffer and appends the result to
 * the enclosing one. The outermost end tag leaves the finished text in mResult, which parseText
 * returns; images come from the Html.ImageGetter given to the constructor.
 */
package net.jalvaria.xhtmlparser;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import net.jalvaria.xhtmlparser.nod.ElementNod;
import net.jalvaria.xhtmlparser.nod.Nod;
import net.jalvaria.xhtmlparser.nod.TextNod;
import net.jalvaria.xhtmlparser.nod.UnderlineNod;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns XHTML text into styled text: &lt;u&gt; underlines its content, &lt;img src="name"/&gt;
 * shows the drawable the image getter finds for the name, any other element keeps just its text.
 */
public class HtmlParser
{
    /**
     * Asked once for each img element, with its src; may return null.
     */
    private Html.ImageGetter mImageGetter;

    public HtmlParser(Html.ImageGetter imageGetter)
    {
        mImageGetter = imageGetter;
    }

    /**
     * The text is parsed inside a root element, so it may hold several elements and bare text.
     * Text that is not well-formed comes back as it is without its tags, unstyled.
     */
    public Spannable parseText(String text)
    {
        // A fresh handler for each call, so its stacks start empty.
        Handler handler = new Handler();
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware, so SAX fills localName and createNod can match on it.
            factory.setNamespaceAware(true);
            // The root wrapper gives exactly one top element, whose end sets mResult; the text
            // goes in raw, so a bare & or < makes the parse fail.
            factory.newSAXParser().parse(new InputSource(new StringReader("<root>" + text + "</root>")), handler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The regex removes everything from a < to the next >; a < without a > stays.
            return new SpannableString(text.replaceAll("<[^>]*>", ""));
        }
        return handler.mResult.getValue();
    }

    private ElementNod createNod(String uri, String localName, Attributes attributes)
    {
        if ("u".equals(localName))
        {
            return new UnderlineNod(uri);
        }
        if ("img".equals(localName))
        {
            // The attributes are copied because SAX may reuse its Attributes object after
            // startElement returns.
            return new ImageNod(uri, new AttributesImpl(attributes));
        }
        // Every other element, root included, gets the base node, which passes its text on
        // unchanged.
        return new ElementNod(uri, null);
    }

    /**
     * Keeps, for each open element, its node and the text built from its content so far. When the
     * element ends its node runs on that text and the result is added to the parent's text.
     */
    private class Handler extends DefaultHandler
    {
        /**
         * Parallel stacks: entry n of each belongs to the n-th open element.
         */
        private ArrayList<ElementNod> mElements = new ArrayList<ElementNod>();
        private ArrayList<TextNod> mContents = new ArrayList<TextNod>();
        private TextNod mResult;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            mElements.add(createNod(uri, localName, attributes));
            mContents.add(new TextNod());
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            // SAX may split one run of text over several calls; appending keeps it together.
            mContents.get(mContents.size() - 1).getValue().append(new String(ch, start, length));
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            ElementNod element = mElements.remove(mElements.size() - 1);
            // The element's buffer is removed with it; the node works on that buffer in place and
            // returns it.
            TextNod output = (TextNod)element.execute(mContents.remove(mContents.size() - 1));
            // The stacks empty only at root's end, so this output is the whole result.
            if (mContents.isEmpty())
            {
                mResult = output;
            }
            else
            {
                // A SpannableStringBuilder keeps the appended text's spans, so underlines and
                // images survive nesting.
                mContents.get(mContents.size() - 1).getValue().append(output.getValue());
            }
        }
    }

    /**
     * Appends an object character carrying the drawable named by the src attribute; a name the
     * getter finds nothing for adds nothing.
     */
    private class ImageNod extends ElementNod
    {
        public ImageNod(String namespace, Attributes attributes)
        {
            super(namespace, attributes);
        }

        @Override
        public Nod execute(Nod input) throws SAXException
        {
            if (!(input instanceof TextNod))
            {
                // Being a SAXException, this ends the parse, and parseText falls back to the text
                // without its tags.
                throw new IllegalFormatException("expected TextNod, but: " + input);
            }
            TextNod txNod = (TextNod)input;
            // Any content inside img stays, and the image goes after it.
            Drawable drawable = mImageGetter.getDrawable(mAttributes.getValue("src"));
            if (drawable != null)
            {
                int start = txNod.getValue().length();
                // U+FFFC, the object replacement character, holds the place the ImageSpan draws
                // over.
                txNod.getValue().append('\uFFFC');
                // Exclusive at both ends, so text appended later does not take on the image span.
                txNod.getValue().setSpan(new ImageSpan(drawable), start, start + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return txNod;
        }
    }
}
