package com.privitra.text;

/** Splits a string on one character; empty pieces between separators are returned as "". */
public final class Tokenizer
{
	private final String s;
	private final char sep;
	private int pos;

	public Tokenizer(String s, char sep)
	{
		this.s = s;
		this.sep = sep;
		this.pos = (s == null || s.length() == 0) ? -1 : 0;
	}

	public boolean hasMoreTokens() { return pos >= 0; }

	public String nextToken()
	{
		if(pos < 0)
			return null;
		int i = s.indexOf(sep, pos);
		String t = s.substring(pos, i < 0 ? s.length() : i);
		pos = i < 0 ? -1 : i + 1;
		return t;
	}
}
