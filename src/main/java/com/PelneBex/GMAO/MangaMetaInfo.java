package com.PelneBex.GMAO;

// The meta information about one manga offered by the remote server:
// which series and volume it is, where its XML file and its images are,
// and whether it can be loaded over RMI.  GMAORemoteOpenDialog shows
// one per table row.
public class MangaMetaInfo {
	String	seriesName;
	String	seriesNumber;
	String	mangaURL;
	String	imagesURL;
	boolean	loadableOverRMI;

	// The number of pieces of information, one table column each...
	private static final int INFO_COUNT = 5;

	// Constructor
	public MangaMetaInfo(String seriesName, String seriesNumber, String mangaURL,
			String imagesURL, boolean loadableOverRMI) {
		this.seriesName		= seriesName;
		this.seriesNumber	= seriesNumber;
		this.mangaURL		= mangaURL;
		this.imagesURL		= imagesURL;
		this.loadableOverRMI	= loadableOverRMI;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public String getSeriesNumber() {
		return seriesNumber;
	}

	public String getMangaURL() {
		return mangaURL;
	}

	public String getImagesURL() {
		return imagesURL;
	}

	public boolean getLoadableOverRMI() {
		return loadableOverRMI;
	}

	// How many pieces of information each manga has (the table's columns)
	public static int getInfoCount() {
		return INFO_COUNT;
	}
}
