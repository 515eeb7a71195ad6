package net.jalvaria.xhtmlparser.nod;

/**
 * A node of a parsed text: either text (TextNod) or an element working on its content
 * (ElementNod).
 */
public abstract class Nod
{
}
