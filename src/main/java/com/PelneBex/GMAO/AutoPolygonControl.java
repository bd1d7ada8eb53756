package com.PelneBex.GMAO;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

/**
 * Controls the AutoPolygon process.
 * Includes information and cancel button, parameters that control the search, etc.
 */
public class AutoPolygonControl extends JPanel implements ActionListener, ChangeListener, MouseListener {

    private Properties props = null;
 
    // These are set up as the standard values.
    private int weakThreshold = 100;
    /**
     * This is kept below the weak threshold, as the strong spinner's tooltip advises.
     */
    private int strongThreshold = 20;
    private int maxDistanceFromWall = 7;

    private JSpinner weakSpinner;
    private JSpinner strongSpinner;
    private JSpinner distSpinner;
    private JButton stop;
    private JLabel info;
    // Shows whether the related process is running or not.
    private JProgressBar busy = null;
    
    // Used if the AutoPolygon process gets stuck to get outside influence
    // If true, certain events, like clicks on the source image can be interpreted as a request to continue at the given point.
    // Volatile, as the Swing thread sets them while the tracing thread polls them.
    private volatile boolean listeningForContinuePoint = false;
    // If set and listening is active, this is the point to continue from.
    private volatile Point continuePoint = null;

    public AutoPolygonControl(Properties props) {
	super();
	this.props = props;
	// First check whether we have any properties for the procedure we can get.
	if (props.getProperty("autoPoly.weakThreshold") != null) {
	    try {
		weakThreshold = Integer.parseInt(props.getProperty("autoPoly.weakThreshold"));
	    } catch (java.lang.NumberFormatException nfe) {
		System.err.println("Trying to get autoPoly.weakThreshold but: " + nfe);
	    }
	}
	if (props.getProperty("autoPoly.strongThreshold") != null) {
	    try {
		strongThreshold = Integer.parseInt(props.getProperty("autoPoly.strongThreshold"));
	    } catch (java.lang.NumberFormatException nfe) {
		System.err.println("Trying to get autoPoly.strongThreshold but: " + nfe);
	    }
	}
	if (props.getProperty("autoPoly.maxDistanceFromWall") != null) {
	    try {
		maxDistanceFromWall = Integer.parseInt(props.getProperty("autoPoly.maxDistanceFromWall"));
	    } catch (java.lang.NumberFormatException nfe) {
		System.err.println("Trying to get autoPoly.maxDistanceFromWall but: " + nfe);
	    }
	}
	// Only the exact, case-sensitive value "true" turns debug on. A missing key counts as "false".
	if ("true".equals(props.getProperty("autoPoly.debug", "false"))) {
	    AutoPolygon.debug = true;
	} else {
	    AutoPolygon.debug = false;
	}
	// AutoPolygon reads these static fields, so the loaded values apply before any spinner is
	// touched. If several controls are created, the last one's values win.
	AutoPolygon.maxDistanceFromWall = maxDistanceFromWall;
	AutoPolygon.weak_threshold = weakThreshold;
	AutoPolygon.strong_threshold = strongThreshold;

	// Two columns and five rows. Cell strings are "column,row", and "0,3,1,3" spans both columns
	// of row 3.
	double[][] size = {{TableLayout.FILL, TableLayout.FILL}, // Columns
			   {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}}; // Rows
	this.setLayout(new TableLayout(size));
	// SpinnerNumberModel rejects a starting value outside its bounds, so a stored threshold must
	// be within 0 to 255. The same holds for a distance of at least 1.
	strongSpinner = new JSpinner(new SpinnerNumberModel(strongThreshold, 0, 255, 1));
	strongSpinner.addChangeListener(this);
	info = new JLabel("Strong Threshold");
	info.setToolTipText("<HTML>This threshold specifies the intensity within which a pixel can vary and still be considered a bubble" +
			    " pixel when computing the next place the scout point can move.  It should be a smaller value than the weak" +
			    " threshold for best results.");
	info.setLabelFor(strongSpinner);
	this.add(info, "0,0");
	this.add(strongSpinner, "1,0");
	weakSpinner = new JSpinner(new SpinnerNumberModel(weakThreshold, 0, 255, 1));
	weakSpinner.addChangeListener(this);
	info = new JLabel("Weak Threshold");
	info.setToolTipText("<HTML>This threshold specifies the intensity within which a pixel can vary and still be considered a bubble" +
			    " pixel when computing the line back to the previous point.</HTML>");
	info.setLabelFor(weakSpinner);
	this.add(info, "0,1");
	this.add(weakSpinner, "1,1");
	distSpinner = new JSpinner(new SpinnerNumberModel(maxDistanceFromWall, 1, Integer.MAX_VALUE, 1));
	distSpinner.addChangeListener(this);
	info = new JLabel("Max Distance from wall");
	info.setToolTipText("<HTML>Specifies the maximum distance from the wall that a line back to a previous point on the polygon can be" +
			    "before we decide to add a new point.  Larger values means bigger gaps from the bubble wall.</HTML>");
	info.setLabelFor(distSpinner);
	this.add(info, "0,2");
	this.add(distSpinner, "1,2");
	info = new JLabel("Information about the autoPolygon process goes here.");
	// The info field keeps this status label, so setInfoText changes only this label and not
	// the spinner captions above.
	this.add(info, "0,3,1,3");
	stop = new JButton("Stop");
	stop.addActionListener(this);
	stop.setToolTipText("<HTML>When the Auto Polygon tool is active, you can cancel it using this button.</HTML>");
	stop.setEnabled(false);
	this.add(stop, "1,4");
	busy = new JProgressBar();
	busy.setEnabled(false); // initially not active, so not busy
	this.add(busy, "0,4");
    }

    public void setInfoText(String text) {
	info.setText(text);
    }

    public void actionPerformed(ActionEvent e) {
	System.out.println("Got an event: " + e);
	if (e.getSource() == stop) {
	    // This only raises a flag. The running search decides when it actually stops.
	    AutoPolygon.setShouldStop(true);
	}
    }
    
    public static void main(String[] args) {
	JFrame f = new JFrame("AutoPolygonControl");
	// Empty properties, so every default above is used.
	AutoPolygonControl apc = new AutoPolygonControl(new Properties());
	f.add(apc);
	f.pack();
	f.setVisible(true);
    }

    /**
     * Gets a notification of a change in the values specifying how AutoPolygon operates.
     * We update our values to the new value.
     */
    public void stateChanged(ChangeEvent e) {
	if (e.getSource() == weakSpinner) {
	    // The cast holds because the model was built with int values. The new value also goes into
	    // the Properties object passed to the constructor, so its owner sees the change.
	    AutoPolygon.weak_threshold = (Integer) weakSpinner.getValue();
	    weakThreshold = AutoPolygon.weak_threshold;
	    props.setProperty("autoPoly.weakThreshold", weakThreshold+"");
	} else if (e.getSource() == strongSpinner) {
	    AutoPolygon.strong_threshold = (Integer) strongSpinner.getValue();
	    strongThreshold = AutoPolygon.strong_threshold;
	    props.setProperty("autoPoly.strongThreshold", strongThreshold+"");
	} else if (e.getSource() == distSpinner) {
	    AutoPolygon.maxDistanceFromWall = (Integer) distSpinner.getValue();
	    maxDistanceFromWall = AutoPolygon.maxDistanceFromWall;
	    props.setProperty("autoPoly.maxDistanceFromWall", maxDistanceFromWall+"");
	} else {
	    System.err.println("Got a change event from a source that we don't know about: " + e);
	}
    }

    public void setBusy(boolean busy) {
	if (busy) {
	    // Stop is enabled only while busy. The indeterminate bar shows activity without a
	    // percentage.
	    stop.setEnabled(true);
	    this.busy.setEnabled(true);
	    this.busy.setIndeterminate(true);
	} else {
	    stop.setEnabled(false);
	    this.busy.setEnabled(false);
	    this.busy.setIndeterminate(false);
	}
    }
    
    /**
     * This method gets called when the AutoPolygon algorithm gets stuck and the user needs to help it out by pointing from where to continue.
     * This method blocks until the user has clicked a point.
     * @return the point the user clicked, from which the search should continue
     */
    public Point requestUserIntervention() {
	// This blocks by polling, so it must not run on the Swing event thread: the click that ends
	// the wait is delivered there, and the loop would never end. The dialog is queued with
	// invokeLater so that showing it does not block this caller.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    setInfoText("Auto Polygon got stuck! Please click on a point from which to continue.");
		    JOptionPane.showMessageDialog(null, "AutoPolygon got stuck!  Please click a point from which to continue.", "Please click a point!", JOptionPane.ERROR_MESSAGE);
		}
	    });
	// Cleared so a point left over from an earlier request is not returned at once, before
	// listening starts, so the first click is not wiped out.
	continuePoint = null;
	// Now let's wait until the continuePoint is set by the mouse listener.
	listeningForContinuePoint = true;
	while (continuePoint == null) {
	    try {
		// The click is picked up at most about 100 ms after it happens.
		Thread.sleep(100);
	    } catch (InterruptedException e) {
		System.err.println("We were interrupted while polling and sleeping to get a point from which to continue from the user: " + e);
		e.printStackTrace();
	    }
	}
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    setInfoText("Continuing search...");
		}
	    });
	return continuePoint;
    }

    public void mouseClicked(MouseEvent e) {
	if (listeningForContinuePoint) {
	    // Only the first click after a request is taken, because the flag is then cleared.
	    // The pad's click is taken in page coordinates, as the trace is made in them.
	    java.awt.geom.Point2D p = ((AnnotatorPanel) e.getComponent()).toImage(e);
	    continuePoint = new Point((int) p.getX(), (int) p.getY());
	    listeningForContinuePoint = false;
	}
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
    
    public boolean isListeningForContinuePoint() {
	return listeningForContinuePoint;
    }
}
