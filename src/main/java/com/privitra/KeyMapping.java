/*
 * Holds one key mapping, parsed from a text line: a character, its key code and its shift, ctrl
 * and alt flags.
 */
package com.privitra;

public final class KeyMapping
{
	public char keyChar;
	public int keyCode = 0;
	
	public boolean flagShift = false;
	public boolean flagCtrl = false;
	public boolean flagAlt = false;

	protected KeyMapping() {};
	
	/**
	 * The line "A 1e 1" gives keyChar 'A', keyCode 0x1E (30) and flag 1, which sets shift only. A
	 * malformed line throws from charAt, substring or parseInt.
	 */
	public KeyMapping(String line)
	{
		keyChar = line.charAt(0);
		int lastIndexOfSpace = line.lastIndexOf(' ');
		// char, separator, hex key code, space, flag bits
		keyCode = Integer.parseInt(line.substring(2, lastIndexOfSpace), 16);
		int flag = Integer.parseInt(line.substring(lastIndexOfSpace+1));
		
		flagShift = (flag & 1) != 0;
		flagCtrl = (flag & 2) != 0;
		flagAlt = (flag & 4) != 0;
	}
}
