/*
 * Builds a Properties set of defaults, lets a fixed list of applet parameters override some of
 * them, adds the applet and codebase entries, then opens a GMAOGUI in its own window and starts
 * loading the configured XML file. The GUI only ever sees the finished Properties object, so every
 * key it reads must be set before the GMAOGUI constructor runs. getParameterInfo reports the
 * parameter table to the applet host, and the life-cycle methods do nothing.
 */
package com.PelneBex.GMAO;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class GMAOApplet extends JApplet {
    
    Properties props;
    /**
     * Each row is parameter name, accepted value form and description, the three-column layout
     * getParameterInfo returns to the host.
     */
    String paramInfo[][] = {
	{"imageHttpLocation", "url", "Location to load images from."},
	{"imageFileLocation", "path","Location of image files on disk, if using the local file system."},
	{"imageSource", "http or file", "Load images from http source or local file system."},
	{"xmlFile", "url", "Location of the .xml file to parse for manga translation."},
	{"updateServer", "host:port", "Update server to open mangas from and submit changes to."},
	{"drawAnnotationOutlines", "true or false", "Should we draw the outlines of the annotations or not?"},
	{"display.AnnotationLanguage", "Language name", "Name of the preferred language of annotations to display"},
	{"display.Annotator", "AnnotatorID", "ID of the preferred Annotator to display"},
	{"Annotator.Annotation.bgcolor", "Number that can parse to a color", "Color for the background of annotations, none for transparent"},
	{"Annotator.Annotation.fgcolor", "Number that can parse to a color", "Color for the foreground drawing of annotations.  Text too."}
    };
    GMAOGUI gui;

    public void init() {
	this.getContentPane().setBackground(Color.white);
	JLabel status = new JLabel("Loading GMAO");
	this.getContentPane().add(status);
	// Defaults come first, so a missing parameter leaves the default in place. memoryLimit,
	// cacheSize, Annotator.backgroundColor and compressXMLTreeView have no parameter override
	// below and always keep these values.
	props = new Properties();
        props.put("drawAnnotationOutlines", "true");
        props.put("memoryLimit", "1024");
        props.put("Annotator.Annotation.bgcolor", "-1");
        props.put("Annotator.Annotation.fgcolor", "16000");
        props.put("Annotator.backgroundColor", "32767");
        props.put("compressXMLTreeView", "true");
	props.put("imageFileLocation", "c\\:/inetpub/wwwroot/images/Gto_02/");
	props.put("compressXMLTreeView", "true");

	props.put("display.AnnotationLanguage", "English");
	props.put("display.Annotator", "annotator1");
	props.put("imageSource", "http");
	props.put("imageHttpLocation", "http://gmao.example/images/Gto_01/");
	props.put("xmlFile", "http://gmao.example/images/Gto_01/GTO01.xml");
	props.put("updateServer", "gmao.example");
	props.put("cacheSize", "3");

        // getParameter returns null for an absent parameter, and only non-null values are stored,
        // so each override replaces a default rather than removing it.
        String parm = getParameter("imageHttpLocation");
        if (parm != null) props.put("imageHttpLocation", parm);
        parm = getParameter("imageFileLocation");
        if (parm != null) props.put("imageFileLocation", parm);
	parm = getParameter("imageSource");
        if (parm != null) props.put("imageSource", parm);
	parm = getParameter("xmlFile");
        if (parm != null) props.put("xmlFile", parm);
	parm = getParameter("updateServer");
        if (parm != null) props.put("updateServer", parm);
	parm = getParameter("display.AnnotationLanguage");
        if (parm != null) props.put("display.AnnotationLanguage", parm);
	parm = getParameter("display.Annotator");
        if (parm != null) props.put("display.Annotator", parm);
	parm = getParameter("drawAnnotationOutlines");
        if (parm != null) props.put("drawAnnotationOutlines", parm);
	parm = getParameter("Annotator.Annotation.bgcolor");
        if (parm != null) props.put("Annotator.Annotation.bgcolor", parm);
	parm = getParameter("Annotator.Annotation.fgcolor");
        if (parm != null) props.put("Annotator.Annotation.fgcolor", parm);

	// These two entries are set after the parameter overrides, so no parameter can change them.
	props.put("applet", "true");
	props.put("codebase", getCodeBase().toString());

	gui = new GMAOGUI("GMAO2k", props);
	gui.addWindowListener(
		new WindowAdapter() {
		    // Closing the window only hides the GUI, so the applet's host keeps running and the
		    // same GUI instance stays alive.
		    public void windowClosing(WindowEvent e) { gui.hide(); }});
	gui.pack();
	gui.setVisible(true);
	status.setText("Loaded GMAO - should be in a new window");

	// xmlFile has a default and is only ever replaced by a non-null parameter, so this load is
	// attempted on every init.
	if (props.getProperty("xmlFile") != null) {
	    AnnotatePanel.setInfoDisplayText("Auto-loading " + props.getProperty("xmlFile") + " please wait...");
	    try {
	    gui.loadFileWithProgressBar(new URL(props.getProperty("xmlFile")));
	    } catch (MalformedURLException mue) {
		// Load failures are only printed; the GUI window stays open with nothing loaded.
		System.out.println("Malformed URL: " + mue);
		    mue.printStackTrace();
	    } catch (IOException ioe) {
		System.out.println("IOException: " + ioe);
		    ioe.printStackTrace();
	    }
	}
    }

    public String[][] getParameterInfo() {
	return paramInfo;
    }

    // Life cycle stuff
    public void start() {
    }
    public void stop() {
    }
    public void destroy() {
    }
}
