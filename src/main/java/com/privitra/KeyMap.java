package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class KeyMap {
	private Hashtable entries = new Hashtable();
	
	public boolean loaded;

	// set by RdpView when the layout has no k<layout> file and k1033 stands in
	public boolean noFile;
	
	public final KeyMapping getEntry(int key) {
		return (KeyMapping) entries.get(key);
	}
	
	/**
	 * Clears earlier entries. Lines shorter than 5 characters and lines starting with // are
	 * skipped. A later line for the same character replaces an earlier one.
	 */
	public final void load(InputStream keyStream) {
		
		entries.clear();
		
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(keyStream));
		String line;
		 
		while(true){			
			try {
				line = reader.readLine();
				
				if(line == null)
					break;
				
				if(line.length() < 5)
					continue;
				
				if (line.startsWith("//"))
					continue;
				
				KeyMapping keyMapping = new KeyMapping(line);
				
				entries.put((int) keyMapping.keyChar, keyMapping);
			} catch (IOException e) {
				e.printStackTrace();
				
				break;
			}
		}

		// Space and tab are added last, so they override any file entries.
		KeyMapping keyMap = new KeyMapping();
		keyMap.keyChar = ' ';
		keyMap.keyCode = 0x39;
		entries.put((int) ' ', keyMap);
		
		keyMap = new KeyMapping();
		keyMap.keyChar = '\t';
		keyMap.keyCode = 0x0F;
		entries.put((int) '\t', keyMap);
	}
}
