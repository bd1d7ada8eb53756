package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// Creates a login dialog for the editing of the annotations...
public class GMAOLoginDialog extends JDialog implements ActionListener {
	JTextField annotatorID;
	JTextField annotatorName;
	JPasswordField annotatorPass;
	// True only when OK closed the dialog
	boolean okPressed = false;

	// Constructor...
	public GMAOLoginDialog(Frame owner) {
		// Modal, so show() blocks its caller until the dialog is hidden.
		super(owner, "Annotator Login", true);

		// Ok, setup to get the annotator ID, name, and password
		Box fieldPanel = new Box(BoxLayout.Y_AXIS);
		Box join = new Box(BoxLayout.X_AXIS);
		join.add(new JLabel("Annotator ID:", SwingConstants.LEFT));
		join.add(Box.createHorizontalStrut(10));
		annotatorID = new JTextField(15);
		join.add(annotatorID);
		fieldPanel.add(join); 

		join = new Box(BoxLayout.X_AXIS);
		join.add(new JLabel("Annotator Name:", SwingConstants.LEFT));
		join.add(Box.createHorizontalStrut(10));
		annotatorName = new JTextField(15);
		join.add(annotatorName);
		fieldPanel.add(join); 

		join = new Box(BoxLayout.X_AXIS);
		join.add(new JLabel("Password:", SwingConstants.LEFT));
		join.add(Box.createHorizontalStrut(10));
		annotatorPass = new JPasswordField(15);
		join.add(annotatorPass);
		fieldPanel.add(join); 

		// Add the fields now...
		getContentPane().add(fieldPanel, BorderLayout.CENTER);

		// Now we can blast away with the button panel...
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		// OK is the root pane's default button, so Enter in any field presses it.
		okButton.setDefaultCapable(true);
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);

		// Add the buttons now...
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		pack();
	}

	// Event processing method...
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		// The commands match the button labels because no action command is set. Both buttons
		// hide the dialog; okPressed tells the caller which one it was.
		if (actionCommand.equals("OK")) {
			okPressed = true;
			hide();
		} else if (actionCommand.equals("Cancel")) {
			okPressed = false;
			hide();
		}
	}

	// Test code...
	public static void main(String args[]) {
		JFrame frame = new JFrame("Testing");
		frame.getContentPane().add(new JLabel("Just testing"));
		frame.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					// Closing the test frame ends the whole program.
					System.exit(0);
				}
			}
		);

		// Open a login dialog..
		GMAOLoginDialog gld = new GMAOLoginDialog(frame);

		frame.pack();
		frame.show();

		// Blocks main until the dialog is closed, since the dialog is modal.
		gld.show();
	}
}
