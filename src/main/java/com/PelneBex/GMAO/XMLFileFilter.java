package com.PelneBex.GMAO;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories (so the user can move around)
 * and files ending in .xml, in any case.
 */
public class XMLFileFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return f.getName().toLowerCase().endsWith(".xml");
	}

	public String getDescription() {
		return "XML files (*.xml)";
	}
}
