package com.PelneBex.GMAO;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

// A read-only table of MangaMetaInfo objects: one row per manga, one
// column per piece of information, in the order
// series name, series number, manga URL, images URL, loadable over RMI.
public class MangaInfoTableModel extends AbstractTableModel {
	Vector	mangaInfo;	// The MangaMetaInfo objects shown...

	String[] columnNames = { "Series", "#", "Manga URL", "Images URL", "RMI" };

	// Constructor
	public MangaInfoTableModel(Vector mangaInfo) {
		this.mangaInfo = mangaInfo;
	}

	public int getRowCount() {
		return mangaInfo.size();
	}

	public int getColumnCount() {
		return MangaMetaInfo.getInfoCount();
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	// The RMI column is shown as a check box
	public Class getColumnClass(int column) {
		if (column == 4)
			return Boolean.class;
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		MangaMetaInfo info = (MangaMetaInfo) mangaInfo.elementAt(row);
		switch (column) {
			case 0:
				return info.getSeriesName();
			case 1:
				return info.getSeriesNumber();
			case 2:
				return info.getMangaURL();
			case 3:
				return info.getImagesURL();
			case 4:
				return Boolean.valueOf(info.getLoadableOverRMI());
		}
		return null;
	}
}
