/*
 * Text node holding one SpannableStringBuilder that parsing fills and elements style in place.
 */
package net.jalvaria.xhtmlparser.nod;

import android.text.SpannableStringBuilder;

public class TextNod extends Nod
{
    /**
     * Never replaced, so a reference taken from getValue stays current.
     */
    private SpannableStringBuilder mValue = new SpannableStringBuilder();

    /**
     * The styled text, changed in place by the elements and by appending.
     */
    public SpannableStringBuilder getValue()
    {
        return mValue;
    }
}
