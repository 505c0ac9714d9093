/*
 * Filename filter that accepts names ending in ".rdp" in any letter case, so "Office.RDP" matches;
 * neither the directory nor the held list is consulted.
 */
package org.privitra.serversmanager;

import java.io.File;
import java.io.FilenameFilter;

final class RdpFileFilter implements FilenameFilter {

	final ServersList list;

	RdpFileFilter(ServersList sl) {
		this.list = sl;
	}

	@Override
	public final boolean accept(File dir, String filename) {
		filename = filename.toLowerCase();
		return filename.endsWith(".rdp");
	}
}
