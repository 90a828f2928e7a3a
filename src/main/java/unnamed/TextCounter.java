/*
 * Holds a long value and the text shown for it, prefix then digits; each method sets both through
 * setValue, and height is the line height of the chosen font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A number shown as text behind a prefix, measured in one font.
 */
public final class TextCounter
{
	public long value = 0;
	public String text = "0";
	public final int height;
	private String prefix = "";

	public TextCounter(final int face, final int style, final int size)
	{
		height = Font.getFont(face, style, size).getHeight();
	}

	public void setPrefix(final String p)
	{
		prefix = p;
		// Rebuilds the text at once, so a new prefix shows with the current value.
		setValue(value);
	}

	public void setValue(final long v)
	{
		value = v;
		text = prefix + String.valueOf(v);
	}

	public void add(final long v)
	{
		setValue(value + v);
	}

	public void subtract(final long v)
	{
		setValue(value - v);
	}
}
