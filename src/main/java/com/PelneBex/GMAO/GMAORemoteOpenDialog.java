package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

// Lists the Manga metainformation associated with the XML file
// sent over from the server...  Allows user to choose which one to
// load...
public class GMAORemoteOpenDialog extends JDialog implements ActionListener {
	Vector	mangaInfo;  // A collection of MangaMetaInfo objects to show...
	/**
	 * -1 means nothing is selected; every getter checks it before indexing mangaInfo.
	 */
	int selectedIndex = -1;
	JLabel selectLabel;
	/**
	 * Stays false unless OK is pressed with a row selected.
	 */
	boolean	loadOrNot = false;
	JButton	okButton;

	// Constructor...
	public GMAORemoteOpenDialog(Frame owner, Vector mangaInformation) {
		super(owner, "Open Manga from Remote Server...", true); 

		mangaInfo = mangaInformation;

		// Setup a table with which to show the manga info from...
		MangaInfoTableModel mitm = new MangaInfoTableModel(mangaInfo);

		// Create a new table using the MangaInfoTableModel...
		JTable mangaTable = new JTable(mitm);

		// Setup the width of the columns...
	  JScrollPane tscroll = new JScrollPane(mangaTable);

	  TableColumn column = null;
	  // One column per info field. The model needs at least getInfoCount() columns, or getColumn
	  // throws. Column 1 is kept between 20 and 40 pixels.
	  for (int i = 0; i < MangaMetaInfo.getInfoCount(); i++) {
		  column = mangaTable.getColumnModel().getColumn(i);
		  if (i == 1) {
			  column.setPreferredWidth(30);
			  column.setMinWidth(20);
			  column.setMaxWidth(40);
		  } else {
			  column.setPreferredWidth(50);
			  column.setMinWidth(40);
		  }
	  }

		// Setup the preferred size for the table...
		mangaTable.setPreferredScrollableViewportSize(new Dimension(500, 70));

		// Setup the table selection model...
		mangaTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionModel rowSM = mangaTable.getSelectionModel();

		// Selection label
		selectLabel = new JLabel("Current selection: (none)");
		
		// Add the selection handler...
		rowSM.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Skip the events fired while a selection is still being dragged; act only on
					// the final one.
					if (e.getValueIsAdjusting()) return;

					ListSelectionModel lsm = (ListSelectionModel) e.getSource();
					// Clearing the selection keeps the previous selectedIndex, and OK stays
					// enabled.
					if (!lsm.isSelectionEmpty()) {
						// Find out which indexes are selected.
						int selectedRow = lsm.getMinSelectionIndex();

						// Enable the Ok button...
						if (!okButton.isEnabled()) okButton.setEnabled(true);

						selectedIndex = selectedRow; // Set the selected...
						selectLabel.setText("Current selection: " +
							((MangaMetaInfo) mangaInfo.elementAt(selectedRow)).getSeriesName() + " " +
							((MangaMetaInfo) mangaInfo.elementAt(selectedRow)).getSeriesNumber());
					}
				}
			}
		);

		// Ok, now add the table to the dialog...
		// The table is going to be the main component in the dialog...
		getContentPane().add(tscroll);

		// Okay, time to get a box we can place a Cancel/OK button in...
		Box buttonBox = new Box(BoxLayout.X_AXIS);
		buttonBox.add(selectLabel);
		buttonBox.add(Box.createHorizontalGlue());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		buttonBox.add(cancelButton);

		okButton = new JButton("OK");
		okButton.addActionListener(this);
		// OK is enabled by the first selection and never disabled again.
		okButton.setEnabled(false); // Ok button is initially disabled
		buttonBox.add(okButton);

		// Add the existing box to the south of the dialog
		getContentPane().add(buttonBox, BorderLayout.SOUTH);

		pack();
	}

	// Button/menu handler...
	public void actionPerformed(ActionEvent e) {
		String ac = e.getActionCommand();
		if (ac.equals("OK")) {
			// OK with no row selected does nothing, and the dialog stays open.
			if (selectedIndex != -1) { // We've got to have something selected!
				loadOrNot = true;
				hide(); // Close the dialog
			}
		} else if (ac.equals("Cancel")) {
			loadOrNot = false;
			hide();
		}
	}

	// Returns if the user ever wants to load the something...
	public boolean loadOrNot() {
		// Modal: show() returns only after a handler or the window's close box hides the dialog,
		// so the flag is read after the user's choice.
		show();
		return loadOrNot; // We don't return untill the dialog is closed...
	}

	// Given the currently selected meta info about a manga, return the manga URL
	// associated with the entry...
	public String getSelectedMangaURL() {
		if (selectedIndex == -1) {
			return null;
		}

		// Grab a String to deal with, and then test for a blank String
		// match...
		String t = ((MangaMetaInfo) mangaInfo.elementAt(selectedIndex)).getMangaURL().trim();
		// A blank or whitespace-only URL counts as not set and gives null.
		if ("".equals(t)) {
			return null; // Essentially null - not set...
		} else {
			return t;
		}
	}

	// get the selected images url...
	public String getSelectedImagesURL() {
		if (selectedIndex == -1) {
			return null;
		}
		String t = ((MangaMetaInfo) mangaInfo.elementAt(selectedIndex)).getImagesURL().trim();
		if ("".equals(t)) {
			return null;
		} else {
			return t;
		}
	}

	// Returns if the selected manga is loadable over RMI...
	public boolean rmiLoadable() {
		if (selectedIndex == -1) {
			return false;
		}
		// Reports false when nothing is selected.
		return ((MangaMetaInfo) mangaInfo.elementAt(selectedIndex)).getLoadableOverRMI();
	}

	// Return the meta information about the selected manga...
	public MangaMetaInfo getSelectedMetaInfo() {
		if (selectedIndex == -1) {
			return null;
		}
		return (MangaMetaInfo) mangaInfo.elementAt(selectedIndex);
	}
}
