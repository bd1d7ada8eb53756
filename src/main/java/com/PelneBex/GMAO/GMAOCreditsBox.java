package com.PelneBex.GMAO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/* This class implements a box that scrolls up the different credits of the
	applet.  The scroll position of where we should draw is here, as well as
   the font used and such. */
public class GMAOCreditsBox extends JPanel implements Runnable {
   private Font textFont;
   private FontMetrics textFontMetrics;
	private boolean fontsSetup = false;
   private boolean scrolling = true;

	private int scrolly = 0; //Current scroll position of text...
	private int currentIndex = 0; //Current index into the credits shown...

	//The text we should show, that will scroll up...
	private String title[] = { "Great Manga Applet Onidzuka",
										"Coding / Etc:",
										"Sam Porter",
										"Thanks to:",
										"Onidzuka Eikichi",
										"Lee K. Marsh",
                              "www.l2fprod.com",
										"Tom H. Vale for his JpegEncoder class",
										"(http://jpegencoder.example/essentialjpeg/jpeg.htm)",
										"Ray Kinsley for his GIFEncoder class",
										"(http://gifencoder.example/people/rk/)"
									 };

	public static final int CREDIT_BOX_HEIGHT = 100;
	public static final int CREDIT_BOX_WIDTH = 200;
	public static final int CREDIT_SCROLL_INCREMENT = 2;

	// Default constructor: sets up the box, a click handler that
	// stops/starts the scrolling, and starts the scrolling thread...
	public GMAOCreditsBox() {
		setBackground(Color.white);

		// Add in the mouse handler...
		this.addMouseListener(
			// Add an inner anonymous class for processing clicks
			// on the credits scroll box...
			new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					toggleScroll();
				}
			}
		);

		setPreferredSize(new Dimension(CREDIT_BOX_WIDTH, CREDIT_BOX_HEIGHT));

		// Start halfway up: with the preferred height of 100, scrolly 50 puts the first baseline
		// at y=50 rather than at the bottom edge.
		scrolly = CREDIT_BOX_HEIGHT >> 1;

		// Start up the scrolling...
		// A daemon, so it keeps no program alive
		Thread scroller = new Thread(this);
		scroller.setDaemon(true);
		scroller.start();

		validate();
		repaint();
	}

	// Constructor that lets you override the current title/credits
	public GMAOCreditsBox(String t) {
		this();
		// Only the first entry is replaced; the rest of the credits stay as they are.
		title[0] = t;
	}

	// Set the title text...
	public void setTitle(String t) {
		title[0] = t;
	}

	// In the paint method we want to set up the font(s) we are going to
   // use to draw with, so do that here...
	private void setFonts(Graphics g) {
		// Font metrics need a Graphics, so they are made on the first paint and reused by every
		// later paint.
		if (fontsSetup) {
			return;
		}

		textFont = new Font("System", Font.PLAIN, 14);
		textFontMetrics = g.getFontMetrics(textFont);
		fontsSetup = true;
	}

	// Time to paint this sucker...  We assume the component can grow in size
	// so we paint ourselves using the current size of the component...
   public void paintComponent(Graphics g) {
		// Make sure the fonts are all setup...
		setFonts(g);

		// Get the current size...  Not too exact, but who cares?
		Dimension ourSize = getSize();

		// Width of the title we want to show...
		int titleWidth	= textFontMetrics.stringWidth(title[currentIndex]);

		// Client size of our component...
		int cWidth	= ourSize.width;
		int cHeight = ourSize.height;

		// Start point of the title...
		int titlex		= (cWidth - titleWidth) / 2;
		// scrolly counts up from the bottom edge, so with height 100 and scrolly 30 the baseline
		// is at y=70.
		int titley = cHeight - scrolly;

		// Clear the image for repainting...
		g.clearRect(0, 0, cWidth, cHeight);

		// Blast away with the creditors' long list of names that
		// others will never know that they supported...
		g.drawString(title[currentIndex], titlex, titley);
	}

	// Does nothing; the scrolling thread is started by the constructor.
	// Kept so that other objects can call it generically...
	public void init() {
	}

	// Run the thread that updates the credits, changing them after
	// it's done scrolling
	public void run() {
		System.out.println("Running CreditsBox");
		// Loops until interrupted; a click only pauses the movement, and the thread
		// still wakes every 100 ms.
		while (true) {
			// Are we in scrolling mode?
			if (scrolling) {
				// Increment the position we are scrolling...
				scrolly += CREDIT_SCROLL_INCREMENT;

				// Are we at the end of the text?
				if (scrolly >= getSize().height) {
					// Once the baseline reaches the top, restart at the bottom with the next line.
					// Before layout the height is 0, so each tick moves on a line.
					scrolly = 0;

					// Increment the index of the title to show, set once wrapped so paint never
					// reads past the end...
					int nextIndex = currentIndex + 1;

					// Check for index wrap around...
					if (nextIndex >= title.length) {
						// Wraps back to the title so the list repeats.
						nextIndex = 0;
					}
					currentIndex = nextIndex;
				}

				// Repaint us!
				repaint();
			}

			// Delay...
			try {
				// Sets the speed: 2 pixels per 100 ms, so a line crosses a 100-pixel box in about
				// 5 seconds.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

   // Set to scroll or not...
   public void setScroll(boolean s) {
		scrolling = s;
	}

	// Toggle the scroll flag...
	public void toggleScroll() {
		// Flipped by every mouse click on the box.
		if (scrolling) {
			scrolling = false;
		} else {
			scrolling = true;
		}
	}
}
