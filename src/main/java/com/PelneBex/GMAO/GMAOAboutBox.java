package com.PelneBex.GMAO;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 *  Shows the GMAO_About.html file in a scrolling pane.  It must be findable
 *  via the class loader (that is, the file has to be on the classpath).
 */

public class GMAOAboutBox extends JFrame {
    GMAOCreditsBox cbox;

    public GMAOAboutBox() {
	this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	JEditorPane ta = null;
	try {
	    // Uses GMAOGUI's class loader, so the HTML file must be on that class path.
	    ClassLoader cl = GMAOGUI.class.getClassLoader();
	    URL res = cl.getResource("GMAO_About.html");
	    ta = new JEditorPane(res);
	} catch (Exception e) {
	    // Any failure, including a resource that is not found, shows an error page containing the
	    // exception text.
	    ta = new JEditorPane("text/html", "<HTML><HEAD><TITLE>Error loading info</TITLE></HEAD><BODY><h1>Error</h1>There were problems trying to load the what's new data.  Specifically: " + e + "</BODY></HTML>");
	}
	ta.setEditable(false);
	this.getContentPane().add(new JScrollPane(ta));
	this.setSize(600, 400);
	this.setTitle("About GMAO");
	// Built hidden; whoever owns it calls setVisible to show it.
	this.setVisible(false);
    }
}
