/*
 * Underlines the whole text of a TextNod passed to execute, changing its value in place and
 * returning the same node; any other input is rejected with IllegalFormatException.
 */
package net.jalvaria.xhtmlparser.nod;

import android.text.Spanned;
import android.text.style.UnderlineSpan;

import net.jalvaria.xhtmlparser.IllegalFormatException;

import org.xml.sax.SAXException;

public class UnderlineNod extends ElementNod
{
    public UnderlineNod(String namespace)
    {
        super(namespace, null);
        
    }
    
    @Override
    public Nod execute(Nod input) throws SAXException
    {
        if(!(input instanceof TextNod))
        {
            throw new IllegalFormatException("expected TextNod, but: " + input);
        }
        TextNod txNod = (TextNod)input;
        // SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either end is not underlined.
        txNod.getValue().setSpan(new UnderlineSpan(), 0, txNod.getValue().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return txNod;
    }

}
