package com.PelneBex.GMAO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class GMAOCreditsBox extends JPanel implements Runnable {
    private Font textFont;
    private FontMetrics textFontMetrics;
    private boolean fontsSetup = false;
    private boolean scrolling = true;
    private int scrolly = 0;
    private int currentIndex = 0;
    /**
     * Shown one line at a time, in this order, wrapping back to the first.
     */
    private String title[] = {"Great Manga Applet Onidzuka", 
			      "Coding / Etc:",
			      "Sam Porter",
			      "Thanks to:",
			      "Onidzuka Eikichi",
			      "Chris Holloway",
			      "www.l2fprod.com", 
			      "Pat Lindqvist for his JpegEncoder class",
			      "(http://jpeg-encoder.example/jpeg.htm)",
			      "Robin Ferraro for his GIFEncoder class",
			      "(http://gif-encoder.example/)"
    };
    public static final int CREDIT_BOX_HEIGHT = 100;
    public static final int CREDIT_BOX_WIDTH = 200;
    public static final int CREDIT_SCROLL_INCREMENT = 2;

    public GMAOCreditsBox() {
	this.setBackground(Color.white);
	this.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    toggleScroll();
		}
	    } 
	);
	Dimension ourSize = getSize();
	setPreferredSize(new Dimension(CREDIT_BOX_WIDTH, CREDIT_BOX_HEIGHT));
	// Starting at half the height puts the first line halfway up the box.
	scrolly = CREDIT_BOX_HEIGHT / 2;
	(new Thread(this)).start();
	validate();
	repaint();
    }

    public GMAOCreditsBox(String t) {
	this();
	// Replaces only the first line of the credits.
	title[0] = t;
    }

    public void setTitle(String t) {
	title[0] = t;
    }

    /**
     * The font metrics are computed once, from the first Graphics painted on.
     */
    private void setFonts(Graphics g) {
	if (fontsSetup) return;
	textFont = new Font("System", Font.PLAIN, 14);
	textFontMetrics = g.getFontMetrics(textFont);
	fontsSetup = true;
    }

    public void paintComponent(Graphics g) {
	setFonts(g);
	Dimension ourSize = getSize();
	int titleWidth = textFontMetrics.stringWidth(title[currentIndex]);
	int client_width = ourSize.width;
	int client_height = ourSize.height;
	int titleX, titleY;
	titleX = (client_width - titleWidth) / 2;
	// The baseline rises as scrolly grows. With a height of 100 and scrolly at 50, the baseline is
	// at 50.
	titleY = client_height - scrolly;
	g.clearRect(0, 0, client_width, client_height);
	g.drawString(title[currentIndex], titleX, titleY);
    }

    public void init() {

    }

    public void run() {
	System.out.println("Running CreditsBox");
	for (;;) {
	    if (scrolling) {
		// Moves 2 pixels every 100 ms, 20 pixels a second, so at a height of 100 each line takes 5
		// seconds to cross.
		scrolly += 2;
		// Once the line reaches the top, the next title starts again at the bottom.
		if (scrolly >= getSize().height) {
		    scrolly = 0;
		    currentIndex++;
		    if (currentIndex >= title.length) {
			currentIndex = 0;
		    }
		}
		repaint();
	    }
	    // An interrupted sleep is ignored and scrolling continues.
	    try { Thread.sleep(100); } catch (Exception e) {}
	}
    }
    
    public void setScroll(boolean s) {
	scrolling = s;
    }

    /**
     * A mouse click on the box pauses or resumes scrolling.
     */
    public void toggleScroll() {
	if (scrolling) {
	    scrolling = false;
	} else {
	    scrolling = true;
	}
    }

}
