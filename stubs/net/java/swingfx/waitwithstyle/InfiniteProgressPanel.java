// A stand-in written for GMAO for the unavailable SwingFX InfiniteProgressPanel.
package net.java.swingfx.waitwithstyle;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A glass pane that veils its window while a task runs: a translucent fill, a ring of bars
 * turning round and a line of text under them. While shown it takes every mouse and key event,
 * so the window beneath cannot be used. start() and stop() may be called from any thread.
 */
public class InfiniteProgressPanel extends JComponent implements ActionListener {
	static final int BARS = 12;
	static final Color VEIL = new Color(255, 255, 255, 170);

	private String text;
	/** Which bar is brightest; moves on at each tick **/
	private int step = 0;
	private Timer timer = new Timer(80, this);

	public InfiniteProgressPanel(String text) {
		this.text = text;
		setOpaque(false);
		setFont(new Font("Dialog", Font.BOLD, 14));
		setVisible(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Listening for the mouse is enough for a glass pane to keep it from the window below
		MouseAdapter swallow = new MouseAdapter() {
		};
		addMouseListener(swallow);
		addMouseMotionListener(swallow);
		addMouseWheelListener(swallow);
		// The keys are taken by holding the focus while shown
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.consume();
			}

			public void keyReleased(KeyEvent e) {
				e.consume();
			}

			public void keyTyped(KeyEvent e) {
				e.consume();
			}
		});
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	/** Shows the panel and sets the bars turning **/
	public void start() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
				requestFocusInWindow();
				timer.start();
			}
		});
	}

	/** Stops the bars and hides the panel **/
	public void stop() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				timer.stop();
				setVisible(false);
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		// Taken off its window (stop came before start ran): no more ticks
		if (!isShowing()) {
			timer.stop();
			return;
		}
		step = (step + 1) % BARS;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		g2.setColor(VEIL);
		g2.fillRect(0, 0, w, h);

		int cx = w / 2;
		int cy = h / 2;
		int inner = 10;
		int outer = 26;
		g2.translate(cx, cy);
		for (int i = 0; i < BARS; i++) {
			// The bar at step is darkest, the ones behind it fade out
			int age = (step - i + BARS) % BARS;
			int alpha = 230 - age * 200 / BARS;
			g2.setColor(new Color(40, 40, 40, alpha));
			double angle = 2 * Math.PI * i / BARS;
			Graphics2D bar = (Graphics2D) g2.create();
			bar.rotate(angle);
			bar.fillRoundRect(inner, -3, outer - inner, 6, 6, 6);
			bar.dispose();
		}
		g2.translate(-cx, -cy);

		if (text != null && text.length() > 0) {
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(Color.BLACK);
			g2.drawString(text, cx - fm.stringWidth(text) / 2, cy + outer + 10 + fm.getAscent());
		}
		g2.dispose();
	}
}
