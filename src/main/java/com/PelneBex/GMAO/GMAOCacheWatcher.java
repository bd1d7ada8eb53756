/*
 * A background thread that polls a shared image Hashtable every five seconds and, while it holds
 * more entries than cacheSize, removes the entry whose key sorts first as a String and asks for
 * garbage collection. The Hashtable is the caller's own object, so removals are seen directly by
 * whatever code fills it.
 */
package com.PelneBex.GMAO;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Keeps an eye on the size of an image cache, removing images
 * when it holds more than the configured cache size.
 */

public class GMAOCacheWatcher extends Thread {
    Hashtable imageCache;
    Properties props;
    int MEMORY_LIMIT = 1024;
    int cacheSize = 3;

    public GMAOCacheWatcher(Hashtable imgCache, Properties p) {
	imageCache = imgCache;
	props = p;
	// memoryLimit is only read when cacheSize is set. If cacheSize is "10" and memoryLimit is
	// absent, parseInt(null) throws after cacheSize is already 10, so cacheSize becomes 10 while
	// MEMORY_LIMIT stays 1024.
	if (props.getProperty("cacheSize") != null) {
	    try {
		this.cacheSize = Integer.parseInt(props.getProperty("cacheSize"));
		MEMORY_LIMIT = Integer.parseInt(props.getProperty("memoryLimit"));
	    } catch (Exception e) {
		System.out.println("Couldn't parse setting for cacheSize " + props.getProperty("cacheSize") + " or memoryLimit " + props.getProperty("memoryLimit"));
	    }
	}
    }

    public void setCacheSize(int size) {
	this.cacheSize = size;
    }

    /**
     * Requires a non-empty cache, since nextElement throws on an empty enumeration. Keys are
     * compared with String.compareTo, so for keys "page10", "page02" and "page01" the entry
     * "page01" is removed.
     */
    public void removeAnImage() {
	Enumeration keys = imageCache.keys();
	String smallest = (String)keys.nextElement();
	while (keys.hasMoreElements()) {
	    String b = (String)keys.nextElement();
	    if (smallest.compareTo(b) > 0) {
		smallest = b;
	    }
	}
	ImageIcon img = (ImageIcon)imageCache.remove(smallest);
	img = null;
	System.out.println("Removed image " + smallest + " from cache because we are low on memory.");
	AnnotatePanel.setInfoDisplayText("Removed image " + smallest + " from cache because we are low on memory.");
    }

    public void run() {
	System.out.println("Starting up GMAOCacheWatcher thread...");
	Runtime runtime = Runtime.getRuntime();
	for (;;) {
	    long freeMem = runtime.freeMemory();
	    long totMem = runtime.totalMemory();
	    while (imageCache.size() > cacheSize) {
		// The cache holds more images than allowed
		if (! imageCache.isEmpty()) {
		    removeAnImage();
		} else {
		    System.out.println("imageCache is empty, we are just low on memory.");
		    break;
		}
		System.gc();
		freeMem = runtime.freeMemory();
	    }
	    try {
		// An interrupt is only logged; the loop keeps polling.
		sleep(5000);
	    } catch (InterruptedException ie) {
		System.out.println("GMAOCacheWatcher interrupted from sleeping: " + ie);
	    }
	}
    }

}
